/*
 * Turns an exception raised while handling a request into a WMS-style exception response. The
 * format is chosen from the request's EXCEPTIONS parameter. BLANK yields a white image of the
 * requested WIDTH, HEIGHT and FORMAT. INIMAGE yields an image with the exception message drawn in
 * red. Anything else yields an XML ServiceException with code "AuthorizationFailed". Failures
 * while building an image are reported as ServiceError exceptions, and a request that is not a
 * SOAPMessagePayloadKVP always gets a generic "Internal Server Error" report.
 */
package org.n52.security.service.gatekeeper.execption;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;

/**
 * Exception handler producing WMS specific responses.
 *
 */
public class DefaultWMSExceptionHandler implements ExceptionHandler {

    /**
     * The logger, initialized with the name of this class.
     */
    private static Logger sLogger = Logger.getLogger(DefaultWMSExceptionHandler.class);

    /**
     * The largest WIDTH and HEIGHT of an exception image.
     */
    private static final int MAX_IMAGE_SIZE = 4096;

    /**
     * Handles the exception by converting it into the WMS exception format. This responses can be of
     * three different types depending on the request: Either a XML exception response, a blank image  
     * or an image with the exception message displayed. See the section "exceptions" in 
     * OpenGIS Web Map Server 1.3 Implementation Specification document.
     *
     * @param e The exception to be handled
     * @param req The request causing the exception
     * @return The exception report to be displayed
     */
    public Transferable handleException(Exception e, Transferable req) {
        // Only a SOAPMessagePayloadKVP exposes the KVP parameters needed to choose the response
        // format.
        Payload lReqPayload = req.getPayload();
        //depending on the exception type, display an xml, a blank image or an image with the message
        SOAPMessagePayloadKVP lQueryString = null;
        if (lReqPayload instanceof SOAPMessagePayloadKVP) {
            lQueryString = (SOAPMessagePayloadKVP) lReqPayload;
            //try to get exception type, default is "xml"
            String exceptionType = lQueryString.getParameterValue("EXCEPTIONS");
            // A missing EXCEPTIONS value defaults to XML; upper-casing makes the checks below
            // case-insensitive, e.g. "application/vnd.ogc.se_inimage" matches INIMAGE.
            exceptionType = exceptionType == null ? "XML" : exceptionType.toUpperCase();
            // Substring match, so "application/vnd.ogc.se_blank" and "BLANK" both select the blank
            // image.
            if (exceptionType.indexOf("BLANK") != -1) {
                //return blank image
                int width = Integer.parseInt(lQueryString.getParameterValue("WIDTH"));
                int height = Integer.parseInt(lQueryString.getParameterValue("HEIGHT"));
                String format = lQueryString.getParameterValue("FORMAT");
                // The cap bounds memory: a 4096 x 4096 ARGB image is 16,777,216 pixels at 4 bytes
                // each, 64 MiB.
                if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                    return new ServiceException("WIDTH and HEIGHT may not exceed " + MAX_IMAGE_SIZE, "ServiceError").getAsTransferable();
                }
                //create blank image
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                // New ARGB pixels start fully transparent, so the rectangle is filled to make the
                // image visibly white.
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                //write image into stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                	//if not set, default format is PNG
                    if ((format == null) || (format.equals(""))) {
                    	// With no FORMAT the image is written as PNG, and the content type is set
                    	// to match.
                    	ImageIO.write(img, "png" , baos);
                    	format = "image/png";
                    }
                    else {
	                    // The MIME type is split on '/' and ';': "image/jpeg" gives writer name
	                    // "jpeg", and "image/png; mode=8bit" gives "png".
	                    StringTokenizer formatTokenizer = new StringTokenizer(format, "/;");
	                    formatTokenizer.nextToken();
	                    // ImageIO.write returns false when no writer exists for the name; that is
	                    // turned into an IOException so it is reported as a ServiceError.
	                    if (!ImageIO.write(img, formatTokenizer.nextToken() , baos)) {
	                        throw new IOException("No image writer for " + format);
	                    }
                    }
                } catch (IOException e1) {
                    return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
                }
                //build transferable
                try {
                    // The content type passed on is the FORMAT string as requested, not the
                    // shortened writer name.
                    return TransferableFactory.getInstance().createStreamTransferable(format , new ByteArrayInputStream(
                                                 baos.toByteArray()) , null);
                } catch (IOException e1) {
                    return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
                }
            } else if (exceptionType.indexOf("INIMAGE") != -1 || exceptionType.indexOf("inimage") != -1) {
                //return image containing the text of the exception
                int width = Integer.parseInt(lQueryString.getParameterValue("WIDTH"));
                int height = Integer.parseInt(lQueryString.getParameterValue("HEIGHT"));
                String format = lQueryString.getParameterValue("FORMAT");
                if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                    // The same size limit applies here as for blank images.
                    return new ServiceException("WIDTH and HEIGHT may not exceed " + MAX_IMAGE_SIZE, "ServiceError").getAsTransferable();
                }
                //create image and write message into it
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                // The background is left transparent; only the message text is painted.
                Graphics2D g = img.createGraphics();
                g.setColor(Color.RED);
                // Exceptions without a message fall back to toString(); the text is drawn with its
                // baseline at (20, 20) and is clipped if the image is smaller.
                g.drawString(e.getMessage() != null ? e.getMessage() : e.toString(), 20, 20);
                //write image into stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                	//use png if not set
                    if ((format == null) || (format.equals(""))) {
                    	ImageIO.write(img, "png" , baos);
                    	format = "image/png";
                    }
                    else {
	                    // Same format handling as the blank-image branch: the subtype after '/'
	                    // selects the ImageIO writer.
	                    StringTokenizer formatTokenizer = new StringTokenizer(format, "/;");
	                    formatTokenizer.nextToken();
                    	if (!ImageIO.write(img, formatTokenizer.nextToken() , baos)) {
                    	    throw new IOException("No image writer for " + format);
                    	}
                    }
                } catch (IOException e1) {
                    return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
                }
                //build transferable
                try {
                    // The stream wraps a copy of the encoded bytes, so the response does not
                    // depend on baos afterwards.
                    return TransferableFactory.getInstance().createStreamTransferable(format , new ByteArrayInputStream(
                                                 baos.toByteArray()) , null);
                } catch (IOException e1) {
                    return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
                }
            } else {
                //return exception as xml response
                return new ServiceException(e.getMessage(), "AuthorizationFailed").getAsTransferable();
            }
        }
        //not a KVP request, could not determine type of response
        return new ServiceException("Internal Server Error", "Internal Server Error").getAsTransferable();
    }
}
