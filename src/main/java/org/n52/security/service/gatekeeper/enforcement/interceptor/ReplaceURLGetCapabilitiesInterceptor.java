/*
 * Rewrites GetCapabilities responses so that service addresses point at the facade URL instead of
 * the backend endpoint. Requests pass through unchanged. For responses, isGetCapabilitiesRequest
 * checks the REQUEST parameter first. Only text or XML content with a non-empty facade URL is then
 * handed to replaceURLby. That method replaces every OnlineResource element with a fresh one
 * targeting the facade, for XML types only. It then literally replaces any remaining occurrences
 * of the backend endpoint anywhere in the text.
 */
package org.n52.security.service.gatekeeper.enforcement.interceptor;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.xml.sax.SAXException;

/**
 * Modifies WMS GetCapabilities responses: Corrects the OnlineResource URL.
 * 
 */
public class ReplaceURLGetCapabilitiesInterceptor implements Interceptor {

	/**
	 * The logger, initialized with the name of the class.
	 */
    private static Logger sLogger = Logger.getLogger(ReplaceURLGetCapabilitiesInterceptor.class);
    
    /**
     * The configuration properties map.
     */
	private Map properties;

    /**
     * Construct a new interceptor. Instances of this class will usually be
     * built with injection
     * 
     * @param props
     *            The configuration properties
     */
    public ReplaceURLGetCapabilitiesInterceptor(Map props) {
        // The map is kept as given; the methods here do not read it.
        this.properties = props;
    }

    /**
     *
     * @see org.n52.security.enforcement.chain.Interceptor#doRequest(javax.security.auth.Subject,
     *      org.n52.security.enforcement.chain.InterceptorRequest)
     */
    public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest serviceRequest) throws
        InterceptorException,
        EnforcementServiceException {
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

        // Only process GetCapabilities
        if (!this.isGetCapabilitiesRequest(req)) {
            // Responses to other operations, such as GetMap images, are returned untouched before
            // their content type is even inspected.
            return iresponse.getResponse();
        }

        Transferable res = iresponse.getResponse();
        String lMimeType = (String) res.getAttributeValue("Content-Type");

        //patch string or xml based payload
        if (lMimeType.indexOf("text") != -1 || lMimeType.indexOf("xml") != -1) {
            // Both addresses come from the forward, which must be an HttpRequestForward.
            String lServiceEndpoint = ((HttpRequestForward) req.getForward()).getServiceEndpoint();
            String lFacadeUrl = ((HttpRequestForward) req.getForward()).getFacadeUrl();
            String lEncoding = (String) res.getAttributeValue("Content-Encoding");
            // Without a facade URL the response is left unchanged, so the endpoint is never
            // replaced by an empty string on this path.
            if(lFacadeUrl != null && lFacadeUrl.length() > 0) {
            	res.setPayload( replaceURLby(lServiceEndpoint, lFacadeUrl, res.getPayload().toString(), lEncoding, lMimeType) );
            }                
        }
        
        return res;
    }
    
    /**
     * Checks whether or not the current request is a GetCapabilities request.
     * 
     * @param pRequest
     *            The incoming request
     * @return True, if pRequest is a GetCapabilities request
     */
    private boolean isGetCapabilitiesRequest(SecuredServiceRequest pRequest) {
        // A payload that is not already a QueryStringPayload is re-parsed from its string form;
        // any exception during that parse counts as "not GetCapabilities".
        Object payload = pRequest.getPayload();
        String lRequestParam = null;

        if (!(payload instanceof QueryStringPayload)) {
            try {
                payload = new QueryStringPayload(payload.toString());
            } catch (Exception e) {
                return false;
            }
        }

        // The value is compared case-insensitively: "SERVICE=WMS&REQUEST=getcapabilities" gives
        // true, while a query without REQUEST gives false.
        return (((lRequestParam = 
        	((QueryStringPayload) payload).getParameterValue("REQUEST")) != null) && 
        		lRequestParam.equalsIgnoreCase("GetCapabilities"));
    }
    

    /**
     * Replaces a substring pOldURL in pMessage with pNewURL.
     * 
     * @param pOldURL
     *            The substring to be replaced
     * @param pNewURL
     *            The new substring
     * @param pMessage
     *            The parent string
     * @param pEncoding
     *            The encoding to use
     * @return pMessage with all occurrences of pOldURL replaced by pNewURL
     */
    public Payload replaceURLby(String pOldURL, String pNewURL, String pMessage, String pEncoding, String pMimeType) {
        // A null new URL becomes empty, so the template href would be just "?" and every old URL
        // would be deleted.
        if (pNewURL == null) {
            pNewURL = "";
        }

        sLogger.debug("ResponseDocument before url replacement:\n" + pMessage);

        // replace all OnlineResources
        if (pMimeType.indexOf("xml") != -1) {
            // Only content types containing "xml" get the DOM rewrite; "text/plain" goes straight
            // to the string replacement below.
            SAXReader reader = new SAXReader();
            try {
                // If the parser rejects any of these features, the warning is logged and parsing
                // proceeds with its defaults.
                reader.setFeature("http://xml.org/sax/features/validation", false);
                // do not resolve external entities
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e1) {
                sLogger.warn("Could not disable dtd validation and loading", e1);
            }
            Document document = null;

            try {
                //create OnlineResource template
                Element lTemplate = new DefaultElement("OnlineResource");
                // The template is built once and cloned for each match, so every parent gets its
                // own element instead of sharing one node.
                lTemplate.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink")
                         .addAttribute("xlink:href", pNewURL + "?").addAttribute("xlink:type", "simple");

                //start replacing
                document = reader.read(new StringReader(pMessage));
                // Every OnlineResource is selected regardless of its parent, so contact and legend
                // links are redirected to the facade as well as operation endpoints.
                List list = document.selectNodes("//OnlineResource");
                Iterator iter = list.iterator();

                while (iter.hasNext()) {
                	//remove old OnlineResource
                    Element elem = (Element) iter.next();
                    Element lParent = elem.getParent();
                    // The old element is detached and the clone is appended at the end of the
                    // parent, so its position among its siblings can change and its original
                    // attributes are lost.
                    elem.detach(); 
                    //add new OnlineResource
                    lParent.add((Element) lTemplate.clone());
                }

                // On a DocumentException this line is skipped, and pMessage keeps the unmodified
                // text for the string pass below.
                pMessage = document.asXML();
            } catch (DocumentException e) {
                sLogger.error("Error while replacing URLs", e);
            }
        }
        
        // replace remaining URLs
        Pattern lPattern = Pattern.compile(Pattern.quote(pOldURL));
        Matcher lMatcher = lPattern.matcher(pMessage);

        pMessage = lMatcher.replaceAll(pNewURL);

        sLogger.debug("Modified ResponseDocument:\n" + pMessage);

        // The result is always textual, carrying the response's original Content-Encoding.
        return new TextualPayload(pMessage , pEncoding);
    }
}
