/*
 * A single shared instance that turns an input stream into a transferable holding all of the
 * stream's bytes.
 */
package org.n52.security.enforcement.artifact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds transferables.
 */
public class TransferableFactory {

    private static final TransferableFactory sInstance = new TransferableFactory();

    public static TransferableFactory getInstance() {
        return sInstance;
    }

    /**
     * @return A transferable whose payload is the bytes read from the stream
     */
    public Transferable createStreamTransferable(String pContentType, InputStream pStream,
            String pContentEncoding) throws IOException {
        // The whole stream is read into memory and left open. The caller closes it, as
        // GatekeeperExample does with try-with-resources.
        return new Transferable(new Payload(pStream.readAllBytes()), pContentType, pContentEncoding);
    }
}
