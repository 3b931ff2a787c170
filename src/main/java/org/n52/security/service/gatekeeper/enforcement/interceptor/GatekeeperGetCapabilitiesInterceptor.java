/*
 * Rewrites text or XML responses in the enforcement chain so that clients see the gatekeeper's own
 * address instead of the backend service. Requests pass through unchanged. On the way back,
 * doResponse stores the address of the current Axis2 message in a field. replace then parses the
 * payload into a DOM and swaps each Get or Post element under an HTTP element for a SOAP element
 * pointing at that address. It serializes the document and substitutes every literal occurrence of
 * the backend endpoint. buildReplacement reads the field, so doResponse must set it before replace
 * runs.
 */
package org.n52.security.service.gatekeeper.enforcement.interceptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.XMLPathCtx;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Modifies WMS GetCapabilities responses: Corrects the OnlineResource URL.
 */
public class GatekeeperGetCapabilitiesInterceptor implements Interceptor {

    /**
     * The logger, initialized with the name of the class.
     */
    private static Logger sLogger = Logger.getLogger(GatekeeperGetCapabilitiesInterceptor.class);

    /**
     * The URL of the gatekeeper
     */
    private String m_gatekeeperURL;

    /**
     *
     * @see org.n52.security.enforcement.chain.Interceptor#doRequest(javax.security.auth.Subject,
     *      org.n52.security.enforcement.chain.InterceptorRequest)
     */
    public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest serviceRequest) throws
            InterceptorException,
            EnforcementServiceException {
        // Only responses are modified; the request is forwarded exactly as received.
        return serviceRequest.getRequest();
    }

    /**
     *
     * @see org.n52.security.enforcement.chain.Interceptor#doResponse(javax.security.auth.Subject,
     *      org.n52.security.enforcement.chain.InterceptorResponse)
     */
    public Transferable doResponse(Subject subject, InterceptorResponse iresponse) throws
            InterceptorException, EnforcementServiceException {
        sLogger.debug("intercepting response");

        SecuredServiceRequest req = iresponse.getRequest();
        Transferable res = iresponse.getResponse();

        //get service URL
        this.m_gatekeeperURL = MessageContext.getCurrentMessageContext().getTo().getAddress();

        // The content-type test is a plain substring check: "text/xml",
        // "application/vnd.ogc.wms_xml" and "text/plain" are all rewritten, while "image/png" is
        // returned untouched.
        String lMimeType = (String) res.getAttributeValue("Content-Type");
        //patch string or xml based payload
        if (lMimeType.indexOf("text") != -1 || lMimeType.indexOf("xml") != -1) {
            // The forward must be an HttpRequestForward for this cast; its endpoint is the literal
            // text that replace swaps for the gatekeeper address.
            String lServiceEndpoint = ((HttpRequestForward) req.getForward()).getServiceEndpoint();
            String lEncoding = (String) res.getAttributeValue("Content-Encoding");
            // The payload is always replaced on this path, even if no OnlineResource matched,
            // because re-serialization and the string pass run unconditionally.
            res.setPayload(replace(lServiceEndpoint, res, lEncoding, lMimeType));
        }

        return res;
    }

    /**
     * Replaces the value of all OnlineResource elements under the respective
     * Get/Post node (Http-node?).
     *
     * @param pOldURL Old URL, ex. "http://localhost"; used for constructing the
     *        new URL
     * @param res The payload to peform the replacement in
     * @param pEncoding Response encoding
     * @param pMimeType Response mime type
     * @return The updated payload
     */
    public Payload replace(String pOldURL, Transferable res, String pEncoding, String pMimeType) {
        Document doc = DOMParser.createNew().parse(new InputSource(res.getPayload().getAsStream()));

        XMLPathCtx ctx = XMLPathCtx.createNew();
        // Collects every OnlineResource element anywhere in the document, e.g. one under
        // Capability/Request/GetMap/DCPType/HTTP/Get.
        NodeList nodes = ctx.findIn(doc).all("//OnlineResource").get();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Get or Post
            if (node.getParentNode().getParentNode().getLocalName().equals("HTTP")) {
                // For HTTP/Get/OnlineResource the name is "Get"; it decides the binding recorded
                // in the replacement's constraint.
                String name = node.getParentNode().getLocalName(); // Get or Post
                // The whole Get or Post element is replaced, not just the OnlineResource, so any
                // other children of that element are dropped.
                node.getParentNode().getParentNode().replaceChild(this.buildReplacement(name, doc), node.getParentNode());
            }
        }

        DOMSerializer serializer = DOMSerializer.createNew();

        String response = serializer.serializeToString(doc);

        Pattern lPattern = Pattern.compile(Pattern.quote(pOldURL));
        Matcher lMatcher = lPattern.matcher(response);
        response = lMatcher.replaceAll(this.m_gatekeeperURL);

        sLogger.debug("Modified ResponseDocument:\n" + response);

        // The result is re-wrapped as text using the response's original Content-Encoding.
        return new TextualPayload(response, pEncoding);
    }

    /**
     * Builds a node that will replace the value of the OnlineResource element
     * under the Get / Post nodes (OnlineResource, constraint)
     * @param originalBinding The original binding of the node
     * @return The node to replace with
     */
    private Element buildReplacement(String originalBinding, Document doc) {
        // Builds SOAP > (OnlineResource, constraint name="OriginalBinding" > Value), recording how
        // the client originally reached the operation.
        Element soapElement = doc.createElement("SOAP");
        Element onlineElement = doc.createElement("OnlineResource");
        Element constraintElement = doc.createElement("constraint");
        Element valueElement = doc.createElement("Value");
        // "Get" yields "Get/KVP" and "Post" yields "Post/XML", case-insensitively; any other name
        // leaves Value empty.
        if (originalBinding.equalsIgnoreCase("Get"))
            valueElement.setTextContent("Get/KVP");
        else if (originalBinding.equalsIgnoreCase("Post"))
            valueElement.setTextContent("Post/XML");

        constraintElement.setAttribute("name", "OriginalBinding");
        constraintElement.appendChild(valueElement);

        // createElement is not namespace-aware, so the xlink namespace is declared as an ordinary
        // attribute alongside the prefixed ones.
        onlineElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        onlineElement.setAttribute("xlink:href", this.m_gatekeeperURL + "?");
        onlineElement.setAttribute("xlink:type", "simple");


        soapElement.appendChild(onlineElement);
        soapElement.appendChild(constraintElement);
        return soapElement;
    }
}
