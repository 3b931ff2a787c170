/*
 * An exception carrying an OGC exception code. It can render itself as an XML exception report for
 * the client.
 */
package org.n52.security.service.base;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;

/**
 * An OGC service exception with its exception code.
 */
public class ServiceException extends Exception {

    private static final String OGC_NAMESPACE = "http://www.opengis.net/ogc";

    private final String m_code;

    /**
     * @param pMessage The message
     * @param pCode The exception code
     */
    public ServiceException(String pMessage, String pCode) {
        super(pMessage);
        m_code = pCode;
    }

    /**
     * @return A WMS 1.3.0 ServiceExceptionReport holding this exception, as text/xml
     */
    public Transferable getAsTransferable() {
        Document lDocument = DocumentHelper.createDocument();
        // Both elements go in the OGC namespace. The code becomes the code attribute, and a null
        // message is written as empty text.
        lDocument.addElement("ServiceExceptionReport", OGC_NAMESPACE).addAttribute("version", "1.3.0")
                .addElement("ServiceException", OGC_NAMESPACE).addAttribute("code", m_code).addText(getMessage() == null ? "" : getMessage());
        // dom4j's asXML escapes the message, and a null encoding makes the text UTF-8.
        // Content-Encoding stays null.
        return new Transferable(new TextualPayload(lDocument.asXML(), null), "text/xml", null);
    }
}
