/*
 * Pairs the secured service's response with the request that produced it. This lets
 * Interceptor.doResponse base its handling on that request's parameters and forward.
 */
package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * The response handed to an interceptor, with the request that caused it.
 */
public class InterceptorResponse {

    /**
     * The tests pass in the request that doRequest returned, not the one they built first.
     */
    private final SecuredServiceRequest m_request;

    private final Transferable m_response;

    /**
     * @param pRequest The request sent to the secured service
     * @param pResponse The response of the secured service
     */
    public InterceptorResponse(SecuredServiceRequest pRequest, Transferable pResponse) {
        m_request = pRequest;
        m_response = pResponse;
    }

    public SecuredServiceRequest getRequest() {
        return m_request;
    }

    public Transferable getResponse() {
        return m_response;
    }
}
