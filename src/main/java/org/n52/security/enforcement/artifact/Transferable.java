/*
 * Pairs a replaceable payload with a name-to-value attribute map that starts out holding the
 * content type and content encoding.
 */
package org.n52.security.enforcement.artifact;

import java.util.HashMap;
import java.util.Map;

/**
 * A payload with its attributes, such as "Content-Type" and "Content-Encoding".
 */
public class Transferable {

    /**
     * HashMap accepts null values, so a missing type is stored as null. getAttributeValue returns
     * null both for it and for unknown names.
     */
    private final Map<String, Object> m_attributes = new HashMap<>();

    private Payload m_payload;

    /**
     * @param pPayload The content
     * @param pContentType The value of "Content-Type"
     * @param pContentEncoding The value of "Content-Encoding"
     */
    public Transferable(Payload pPayload, String pContentType, String pContentEncoding) {
        m_payload = pPayload;
        m_attributes.put("Content-Type", pContentType);
        m_attributes.put("Content-Encoding", pContentEncoding);
    }

    public Object getAttributeValue(String pName) {
        return m_attributes.get(pName);
    }

    public Payload getPayload() {
        return m_payload;
    }

    /**
     * Lets a chain link swap the content while the attributes stay as they were built.
     */
    public void setPayload(Payload pPayload) {
        m_payload = pPayload;
    }
}
