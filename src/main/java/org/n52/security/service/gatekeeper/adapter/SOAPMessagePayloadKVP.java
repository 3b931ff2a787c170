/*
 * Gives gatekeeper key-value parameters their own type, while parsing them exactly as
 * QueryStringPayload does.
 */
package org.n52.security.service.gatekeeper.adapter;

import org.n52.security.enforcement.artifact.QueryStringPayload;

/**
 * The key-value parameters of a gatekeeper request.
 */
public class SOAPMessagePayloadKVP extends QueryStringPayload {

    /**
     * @param pQuery The parameters as a query string
     */
    public SOAPMessagePayloadKVP(String pQuery) {
        super(pQuery);
    }
}
