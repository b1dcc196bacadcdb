package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers a Flash socket policy request ("&lt;policy-file-request/&gt;" ending in a NUL byte) with a
 * policy that lets the tunnel's clients connect, then closes the connection.
 */
public class FlashPolicyRequestHandler implements SocketRequestHandler {

    /**
     * Any domain and any port: the handler is not told which port the tunnel listens on.
     */
    private static final String POLICY = "<?xml version=\"1.0\"?>\n" +
            "<cross-domain-policy>\n" +
            "<allow-access-from domain=\"*\" to-ports=\"*\"/>\n" +
            "</cross-domain-policy>";

    private InputStream inputStream;
    private OutputStream outputStream;

    @Override
    public void handle(InputStream inputStream, OutputStream outputStream) throws IOException {
        this.inputStream = inputStream;
        this.outputStream = outputStream;

        // the request ends with a NUL byte (or the end of the stream)
        StringBuilder request = new StringBuilder();
        int b;
        while ((b = inputStream.read()) > 0) {
            request.append((char) b);
        }
        VLog.info("Flash policy request: " + request);

        outputStream.write(POLICY.getBytes("UTF-8"));
        outputStream.write(0);
        outputStream.flush();
        tearDown();
    }

    @Override
    public void tearDown() {
        try {
            inputStream.close();
            outputStream.close();
        }
        catch (IOException e) {
            VLog.error(e);
        }
    }
}
