/*
 * Holds content as a byte array and reads it back either as a fresh stream or as UTF-8 text.
 */
package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The content of a transferable, held as bytes.
 */
public class Payload {

    private final byte[] m_bytes;

    /**
     * @param pBytes The content
     */
    public Payload(byte[] pBytes) {
        // The array is kept as passed, not copied, so the caller must not change it afterwards.
        m_bytes = pBytes;
    }

    public InputStream getAsStream() {
        // A new stream on each call lets the content be read any number of times.
        return new ByteArrayInputStream(m_bytes);
    }

    /**
     * @return The content as UTF-8 text
     */
    public String toString() {
        return new String(m_bytes, StandardCharsets.UTF_8);
    }
}
