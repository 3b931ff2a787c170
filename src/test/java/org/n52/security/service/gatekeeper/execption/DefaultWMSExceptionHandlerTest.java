/*
 * Checks how DefaultWMSExceptionHandler answers a failed WMS request, depending on its EXCEPTIONS
 * parameter. It expects an XML exception report by default and a blank or message image of the
 * requested size and format when asked. It expects a report when the image would be too large, and
 * an internal-error report when the request holds no key-value parameters.
 */
package org.n52.security.service.gatekeeper.execption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DefaultWMSExceptionHandlerTest {

    /**
     * A 120 by 80 PNG GetMap request; tests append an EXCEPTIONS value or change the size.
     */
    private static final String QUERY = "SERVICE=WMS&REQUEST=GetMap&LAYERS=roads&WIDTH=120&HEIGHT=80&FORMAT=image/png";

    private Transferable handle(Payload pRequestPayload) {
        // The message holds <, > and & to check that the report escapes them and that parsing
        // restores the original text.
        return new DefaultWMSExceptionHandler().handleException(new Exception("Access to <roads> & rivers denied"),
                new Transferable(pRequestPayload, null, null));
    }

    private static Element serviceException(Transferable pReport) {
        assertEquals("text/xml", pReport.getAttributeValue("Content-Type"));
        // Parsing from the byte stream checks that the bytes themselves form a well-formed
        // document, with its root in the OGC namespace.
        Element lRoot = DOMParser.createNew().parse(new InputSource(pReport.getPayload().getAsStream())).getDocumentElement();
        assertEquals("http://www.opengis.net/ogc", lRoot.getNamespaceURI());
        assertEquals("ServiceExceptionReport", lRoot.getLocalName());
        assertEquals("1.3.0", lRoot.getAttribute("version"));
        return (Element) lRoot.getElementsByTagNameNS("http://www.opengis.net/ogc", "ServiceException").item(0);
    }

    @Test
    public void answersXmlReportWithMessageByDefault() {
        Element lException = serviceException(handle(new SOAPMessagePayloadKVP(QUERY)));
        assertEquals("AuthorizationFailed", lException.getAttribute("code"));
        assertEquals("Access to <roads> & rivers denied", lException.getTextContent());
    }

    @Test
    public void answersBlankImageOfRequestedSizeAndFormat() throws Exception {
        Transferable lAnswer = handle(new SOAPMessagePayloadKVP(QUERY + "&EXCEPTIONS=application/vnd.ogc.se_blank"));
        assertEquals("image/png", lAnswer.getAttributeValue("Content-Type"));
        BufferedImage lImage = ImageIO.read(lAnswer.getPayload().getAsStream());
        assertEquals(120, lImage.getWidth());
        assertEquals(80, lImage.getHeight());
    }

    @Test
    public void answersXmlReportForImageLargerThanLimit() {
        // A width of 5000 pixels is over the handler's size limit, so a report coded ServiceError
        // comes back instead of an image.
        Transferable lAnswer = handle(new SOAPMessagePayloadKVP(QUERY.replace("WIDTH=120", "WIDTH=5000") + "&EXCEPTIONS=BLANK"));
        assertEquals("ServiceError", serviceException(lAnswer).getAttribute("code"));
    }

    @Test
    public void answersImageWithMessageInRed() throws Exception {
        // Lower-casing the whole query checks that parameter names match regardless of case, while
        // the EXCEPTIONS value stays upper-case.
        Transferable lAnswer = handle(new SOAPMessagePayloadKVP(QUERY.toLowerCase() + "&exceptions=INIMAGE"));
        BufferedImage lImage = ImageIO.read(lAnswer.getPayload().getAsStream());
        boolean lRed = false;
        for (int x = 0; x < lImage.getWidth(); x++) {
            for (int y = 0; y < lImage.getHeight(); y++) {
                // getRGB returns opaque ARGB, so only a pixel of exactly pure opaque red matches.
                lRed |= lImage.getRGB(x, y) == Color.RED.getRGB();
            }
        }
        assertTrue(lRed);
    }

    @Test
    public void answersInternalErrorForRequestWithoutKeyValues() {
        // A plain Payload carries no parsed parameters, and the expected answer is a report coded
        // Internal Server Error.
        Element lException = serviceException(handle(new Payload("<GetMap/>".getBytes())));
        assertEquals("Internal Server Error", lException.getAttribute("code"));
    }
}
