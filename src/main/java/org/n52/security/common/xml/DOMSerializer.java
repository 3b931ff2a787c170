/*
 * Writes a whole DOM document into a String through an identity transformer with default output
 * settings, creating a new transformer on each call.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML text.
 */
public class DOMSerializer {

    public static DOMSerializer createNew() {
        return new DOMSerializer();
    }

    public String serializeToString(Document pDocument) {
        StringWriter lWriter = new StringWriter();
        try {
            // A transformer error becomes an unchecked IllegalStateException, so callers need not
            // declare TransformerException.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pDocument),
                    new StreamResult(lWriter));
        } catch (TransformerException e) {
            throw new IllegalStateException("Could not serialize the document", e);
        }
        return lWriter.toString();
    }
}
