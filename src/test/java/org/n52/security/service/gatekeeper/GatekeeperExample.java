/*
 * Runs one of two flows from the command line. It either renders an exception through
 * DefaultWMSExceptionHandler and writes the result to a file, or sends a query through a
 * capabilities interceptor. In the second flow it sets the Axis2 message context first, then calls
 * doRequest, then doResponse on the service answer read from a capabilities file, and prints the
 * result.
 */
package org.n52.security.service.gatekeeper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;
import org.n52.security.service.gatekeeper.enforcement.interceptor.GatekeeperGetCapabilitiesInterceptor;
import org.n52.security.service.gatekeeper.enforcement.interceptor.ReplaceURLGetCapabilitiesInterceptor;
import org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler;

/**
 * Example, not a test: plays the part of the host, a gatekeeper service's
 * interceptor chain inside Axis2, which is not part of this project.
 * <pre>
 * gatekeeper|facade QUERY CAPABILITIES_FILE SERVICE_ENDPOINT URL
 * exception QUERY MESSAGE OUTPUT_FILE
 * </pre>
 */
public final class GatekeeperExample {

    public static void main(String[] pArgs) throws Exception {
        // Exception mode: the query becomes a key-value payload and the message becomes the
        // exception text. The answer's bytes overwrite the output file, and the printed content
        // type shows whether a report or an image came back.
        if ("exception".equals(pArgs[0])) {
            Transferable lRequest = new Transferable(new SOAPMessagePayloadKVP(pArgs[1]), null, null);
            Transferable lAnswer = new DefaultWMSExceptionHandler().handleException(new Exception(pArgs[2]), lRequest);
            Files.copy(lAnswer.getPayload().getAsStream(), Paths.get(pArgs[3]), StandardCopyOption.REPLACE_EXISTING);
            System.out.println(lAnswer.getAttributeValue("Content-Type"));
            return;
        }
        // Axis2 sets the current message context, To being the service's address
        MessageContext lContext = new MessageContext();
        // The fifth argument serves both as the To address here and, below, as the facade URL.
        lContext.setTo(new EndpointReference(pArgs[4]));
        MessageContext.setCurrentMessageContext(lContext);

        // Any first argument other than "gatekeeper" selects the replace-URL interceptor, built
        // with an empty map.
        Interceptor lInterceptor = "gatekeeper".equals(pArgs[0])
                ? new GatekeeperGetCapabilitiesInterceptor()
                : new ReplaceURLGetCapabilitiesInterceptor(new HashMap<String, String>());
        // No subject is passed, and the request that doRequest returns, not the original, goes
        // into the response step.
        SecuredServiceRequest lRequest = lInterceptor.doRequest(null, new InterceptorRequest(
                new SecuredServiceRequest(new QueryStringPayload(pArgs[1]), new HttpRequestForward(pArgs[3], pArgs[4]))));
        Transferable lResponse;
        try (InputStream lIn = new FileInputStream(pArgs[2])) {
            // The content type is fixed to the WMS capabilities type; the gatekeeper test shows
            // that an image type is left untouched.
            lResponse = TransferableFactory.getInstance().createStreamTransferable("application/vnd.ogc.wms_xml", lIn, null);
        }
        System.out.println(lInterceptor.doResponse(null, new InterceptorResponse(lRequest, lResponse)).getPayload());
    }
}
