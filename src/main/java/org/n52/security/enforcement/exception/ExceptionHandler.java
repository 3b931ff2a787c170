package org.n52.security.enforcement.exception;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * Turns an exception into the response sent to the client.
 */
public interface ExceptionHandler {

    /**
     * Builds the response for the exception raised by the request.
     */
    Transferable handleException(Exception pException, Transferable pRequest);
}
