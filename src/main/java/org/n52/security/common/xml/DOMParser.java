/*
 * Parses XML text into a namespace-aware W3C DOM document. Each parse call builds a fresh factory,
 * so instances hold no state and createNew only hands out a new one.
 */
package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A namespace-aware DOM parser that loads no external DTD.
 */
public class DOMParser {

    public static DOMParser createNew() {
        return new DOMParser();
    }

    /**
     * @throws IllegalArgumentException if the source cannot be parsed
     */
    public Document parse(InputSource pSource) {
        try {
            DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
            lFactory.setNamespaceAware(true);
            // Turning off external DTD loading stops a DOCTYPE from fetching its DTD. A factory
            // that does not know this feature rejects it, and that failure lands in the catch
            // below.
            lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return lFactory.newDocumentBuilder().parse(pSource);
        } catch (Exception e) {
            // Every failure, whether configuration, I/O or malformed XML, surfaces as this
            // unchecked exception with the cause kept.
            throw new IllegalArgumentException("Could not parse the document", e);
        }
    }
}
