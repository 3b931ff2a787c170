/*
 * Wraps the request passed to Interceptor.doRequest, which returns the request to forward as a
 * SecuredServiceRequest.
 */
package org.n52.security.enforcement.chain;

/**
 * The request handed to an interceptor.
 */
public class InterceptorRequest {

    private final SecuredServiceRequest m_request;

    /**
     * @param pRequest The request on its way to the secured service
     */
    public InterceptorRequest(SecuredServiceRequest pRequest) {
        m_request = pRequest;
    }

    public SecuredServiceRequest getRequest() {
        return m_request;
    }
}
