/*
 * Checks two things. The replace-URL interceptor points capabilities links at the facade URL only
 * for GetCapabilities requests with a non-empty facade. replaceURLby swaps a literal endpoint
 * inside text.
 */
package org.n52.security.service.gatekeeper.enforcement.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Test;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;

public class ReplaceURLGetCapabilitiesInterceptorTest {

    private static final String ENDPOINT = "http://localhost:8080/wms";

    private static final String FACADE = "http://localhost:9090/facade/wms";

    /**
     * The exact serialized form that each rewritten OnlineResource must take: the facade URL
     * followed by "?".
     */
    private static final String ONLINE_RESOURCE = "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\""
            + FACADE + "?\" xlink:type=\"simple\"/>";

    private final ReplaceURLGetCapabilitiesInterceptor m_interceptor =
            new ReplaceURLGetCapabilitiesInterceptor(new HashMap<String, String>());

    private Transferable intercept(String pQuery, String pFacadeUrl, Transferable pResponse) throws Exception {
        SecuredServiceRequest lRequest = m_interceptor.doRequest(null, new InterceptorRequest(new SecuredServiceRequest(
                new QueryStringPayload(pQuery), new HttpRequestForward(ENDPOINT, pFacadeUrl))));
        return m_interceptor.doResponse(null, new InterceptorResponse(lRequest, pResponse));
    }

    private Transferable response() throws Exception {
        return TransferableFactory.getInstance().createStreamTransferable("application/vnd.ogc.wms_xml",
                getClass().getResourceAsStream("/capabilities.xml"), null);
    }

    @Test
    public void pointsGetCapabilitiesResponseAtFacade() throws Exception {
        // Lower-case parameter names still count as GetCapabilities, thanks to the
        // case-insensitive lookup.
        String lText = intercept("service=WMS&request=GetCapabilities", FACADE, response()).getPayload().toString();
        // Splitting counts occurrences: "a<X>b<X>c" yields three pieces, so two matches. Here all
        // four OnlineResource elements must equal the expected form.
        assertEquals(4, lText.split("<OnlineResource").length - 1);
        // Pattern.quote makes "?" and the other characters literal. Limit -1 keeps trailing empty
        // pieces, so a match at the very end still counts.
        assertEquals(4, lText.split(Pattern.quote(ONLINE_RESOURCE), -1).length - 1);
        assertFalse(lText.contains(ENDPOINT));
    }

    @Test
    public void leavesOtherRequestsAndMissingFacadeUntouched() throws Exception {
        Transferable lResponse = response();
        Payload lPayload = lResponse.getPayload();
        assertSame(lPayload, intercept("SERVICE=WMS&REQUEST=GetMap&LAYERS=roads", FACADE, lResponse).getPayload());
        // The same response is reused because neither call may replace its payload; an empty
        // facade URL counts as no facade.
        assertSame(lPayload, intercept("SERVICE=WMS&REQUEST=GetCapabilities", "", lResponse).getPayload());
    }

    @Test
    public void replacesEndpointHoldingQueryPart() {
        String lEndpoint = ENDPOINT + "?map=/maps/roads.map";
        // The endpoint's query part, including "?" and ".", must be matched as plain text, leaving
        // only the facade URL after "See ".
        assertEquals("See " + FACADE, m_interceptor.replaceURLby(lEndpoint, FACADE, "See " + lEndpoint, null, "text/plain").toString());
    }
}
