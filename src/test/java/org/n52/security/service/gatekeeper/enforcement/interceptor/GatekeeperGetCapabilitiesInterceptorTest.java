/*
 * Checks that the gatekeeper capabilities interceptor turns every HTTP binding into a SOAP binding
 * at the gatekeeper address, leaves no link naming the secured endpoint, and passes images
 * through. Each test sets an Axis2 current message context whose To address is the gatekeeper,
 * then runs doRequest and doResponse in order.
 */
package org.n52.security.service.gatekeeper.enforcement.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class GatekeeperGetCapabilitiesInterceptorTest {

    private static final String ENDPOINT = "http://localhost:8080/wms";

    private static final String GATEKEEPER = "http://localhost:8080/gatekeeper/services/WMS";

    private final GatekeeperGetCapabilitiesInterceptor m_interceptor = new GatekeeperGetCapabilitiesInterceptor();

    /**
     * Runs before each test, because the expected links are built from the context's To address.
     */
    @Before
    public void setCurrentMessageContext() {
        MessageContext lContext = new MessageContext();
        lContext.setTo(new EndpointReference(GATEKEEPER));
        MessageContext.setCurrentMessageContext(lContext);
    }

    private Transferable intercept(Transferable pResponse) throws Exception {
        // Uses a fixed GetCapabilities query with a null facade URL. The response step receives
        // the request that doRequest returned.
        SecuredServiceRequest lRequest = m_interceptor.doRequest(null, new InterceptorRequest(new SecuredServiceRequest(
                new QueryStringPayload("SERVICE=WMS&REQUEST=GetCapabilities"), new HttpRequestForward(ENDPOINT, null))));
        return m_interceptor.doResponse(null, new InterceptorResponse(lRequest, pResponse));
    }

    private Transferable response(String pContentType) throws Exception {
        // Reads capabilities.xml from the test classpath; only the content type differs between
        // tests.
        return TransferableFactory.getInstance().createStreamTransferable(pContentType,
                getClass().getResourceAsStream("/capabilities.xml"), null);
    }

    @Test
    public void rewritesBindingsToSoapAndEndpointToGatekeeper() throws Exception {
        String lText = intercept(response("application/vnd.ogc.wms_xml")).getPayload().toString();
        Document lDoc = DOMParser.createNew().parse(new InputSource(new StringReader(lText)));
        XPath lPath = XPathFactory.newInstance().newXPath();
        // Matching href by local name avoids binding the xlink prefix in the XPath. The unprefixed
        // steps match only elements in no namespace.
        String lHref = "OnlineResource/@*[local-name()='href']";

        // count yields a number, which evaluate renders as "0" when no HTTP Get or Post element is
        // left.
        assertEquals("0", lPath.evaluate("count(//HTTP/Get | //HTTP/Post)", lDoc));
        // Order matters: the first SOAP binding records Get/KVP as its origin and the second
        // Post/XML. Both point at the gatekeeper with a trailing "?".
        assertEquals(GATEKEEPER + "?", lPath.evaluate("//HTTP/SOAP[1]/" + lHref, lDoc));
        assertEquals("Get/KVP", lPath.evaluate("//HTTP/SOAP[1]/constraint[@name='OriginalBinding']/Value", lDoc));
        assertEquals(GATEKEEPER + "?", lPath.evaluate("//HTTP/SOAP[2]/" + lHref, lDoc));
        assertEquals("Post/XML", lPath.evaluate("//HTTP/SOAP[2]/constraint[@name='OriginalBinding']/Value", lDoc));
        // The service link gets the bare address, while the legend link keeps its own query part
        // after the replaced endpoint.
        assertEquals(GATEKEEPER, lPath.evaluate("//Service/" + lHref, lDoc));
        assertEquals(GATEKEEPER + "?REQUEST=GetLegendGraphic&LAYER=roads", lPath.evaluate("//LegendURL/" + lHref, lDoc));
        assertFalse(lText.contains(ENDPOINT));
    }

    @Test
    public void leavesImageResponseUntouched() throws Exception {
        Transferable lResponse = response("image/png");
        Payload lPayload = lResponse.getPayload();
        // assertSame shows that the payload object itself is not replaced for an image response.
        assertSame(lPayload, intercept(lResponse).getPayload());
    }
}
