/*
 * Parses a query string once, at construction, into a case-insensitive map of decoded values,
 * while keeping the raw text as the payload.
 */
package org.n52.security.enforcement.artifact;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A query string payload, "name=value&amp;name=value", whose parameter names
 * match without regard to case.
 */
public class QueryStringPayload extends TextualPayload {

    /**
     * The case-insensitive TreeMap lets getParameterValue("request") find a pair written
     * "REQUEST=GetMap".
     */
    private final Map<String, String> m_parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param pQuery The query string; values are URL-encoded as UTF-8
     */
    public QueryStringPayload(String pQuery) {
        // The raw, still-encoded query becomes the text, stored as UTF-8 bytes.
        super(pQuery, null);
        for (String lPair : pQuery.split("&")) {
            int lSplit = lPair.indexOf('=');
            // Pairs without '=' or with an empty name, such as "flag" or "=x", are skipped. A
            // repeated name keeps its last value.
            if (lSplit > 0) {
                // Only values are decoded, so "+" becomes a space, and a malformed percent escape
                // throws IllegalArgumentException. Names are stored as written.
                m_parameters.put(lPair.substring(0, lSplit),
                        URLDecoder.decode(lPair.substring(lSplit + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * @return The decoded value, or null if the parameter is absent
     */
    public String getParameterValue(String pName) {
        return m_parameters.get(pName);
    }
}
