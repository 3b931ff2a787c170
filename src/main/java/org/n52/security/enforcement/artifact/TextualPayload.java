/*
 * Keeps both the original text and its encoded bytes, so toString returns the text exactly as
 * given.
 */
package org.n52.security.enforcement.artifact;

import java.nio.charset.Charset;

/**
 * A text payload, held as bytes in its encoding.
 */
public class TextualPayload extends Payload {

    private final String m_text;

    /**
     * @param pText The content
     * @param pEncoding The charset of the bytes; UTF-8 if null
     */
    public TextualPayload(String pText, String pEncoding) {
        // Charset.forName throws an unchecked exception for an unknown or illegal charset name.
        super(pText.getBytes(Charset.forName(pEncoding == null ? "UTF-8" : pEncoding)));
        m_text = pText;
    }

    public String toString() {
        return m_text;
    }
}
