/*
 * An immutable pair: the secured service's URL and the URL that clients use in its place.
 * Interceptors read both through the getters.
 */
package org.n52.security.enforcement.chain.impl;

/**
 * Forwards a request over HTTP to the secured service.
 */
public class HttpRequestForward {

    private final String m_serviceEndpoint;

    /**
     * May be null or empty. The gatekeeper test passes null, and the replace-URL test expects an
     * empty value to leave the response untouched.
     */
    private final String m_facadeUrl;

    /**
     * @param pServiceEndpoint The URL of the secured service
     * @param pFacadeUrl The URL that clients call instead
     */
    public HttpRequestForward(String pServiceEndpoint, String pFacadeUrl) {
        m_serviceEndpoint = pServiceEndpoint;
        m_facadeUrl = pFacadeUrl;
    }

    public String getServiceEndpoint() {
        return m_serviceEndpoint;
    }

    public String getFacadeUrl() {
        return m_facadeUrl;
    }
}
