package org.n52.security.enforcement.chain;

import javax.security.auth.Subject;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.exception.EnforcementServiceException;

/**
 * A link of the enforcement chain that may change a request on its way to the
 * secured service and the response on its way back.
 */
public interface Interceptor {

    /**
     * Intercepts a request before it is forwarded.
     */
    SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest) throws
            InterceptorException, EnforcementServiceException;

    /**
     * Intercepts the response of the secured service.
     */
    Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) throws
            InterceptorException, EnforcementServiceException;
}
