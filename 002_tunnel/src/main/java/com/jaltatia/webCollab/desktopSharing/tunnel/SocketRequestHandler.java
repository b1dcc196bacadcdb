/*
 * Serves one accepted local connection: handle() gets its two streams, and tearDown() releases
 * what handling opened.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketRequestHandler {

    void handle(InputStream inputStream, OutputStream outputStream) throws IOException;

    void tearDown();
}
