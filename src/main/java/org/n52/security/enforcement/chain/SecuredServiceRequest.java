/*
 * A transferable whose content type and encoding are always null. It carries an untyped forward
 * that tells how to reach the secured service.
 */
package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;

/**
 * A request to the secured service, with the forward that delivers it.
 */
public class SecuredServiceRequest extends Transferable {

    /**
     * Typed as Object, so users must cast it; GatekeeperExample and the tests always pass an
     * HttpRequestForward.
     */
    private final Object m_forward;

    /**
     * @param pPayload The request's payload
     * @param pForward How the request reaches the secured service
     */
    public SecuredServiceRequest(Payload pPayload, Object pForward) {
        super(pPayload, null, null);
        m_forward = pForward;
    }

    public Object getForward() {
        return m_forward;
    }
}
