/*
 * Bridges one accepted local socket to the remote websocket host. handle() opens a
 * WebsocketTunnel, starts one ForwardThread per direction, and returns without waiting for them.
 * Both threads report to the same ClientThread, so whichever direction ends first triggers
 * connectionBroken(), and tearDown() closes the tunnel.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Relays a local socket connection to the remote websocket host through a WebsocketTunnel.
 */
public class WebsocketRelayHandler implements SocketRequestHandler {
	private InputStream inputStream;
	private OutputStream outputStream;

    private URI targetWsHost;
    private final ClientThread clientThread;
    private WebsocketTunnel wsTunnel;

    public WebsocketRelayHandler(URI targetWsHost, ClientThread clientThread) throws Exception {
        this.targetWsHost = targetWsHost;
        this.clientThread = clientThread;
        // This only builds the tunnel object; no connection is made until handle() calls open().
        this.wsTunnel = new WebsocketTunnel(this.targetWsHost);
    }

    @Override
    public void handle(InputStream inputStream, OutputStream outputStream) throws IOException {
        this.inputStream = inputStream;
        this.outputStream = outputStream;

        VLog.info("Initializing tunneling for connection: " + clientThread);
        // This call blocks through the connect and any proxy CONNECT exchange; if it throws, no
        // forwarding thread has been started yet.
        wsTunnel.open();

        ForwardThread remoteToLocal = new ForwardThread(clientThread, wsTunnel.getInputStream(), this.outputStream);
        remoteToLocal.setName(Thread.currentThread().getName() + "(remote >> local)");
        ForwardThread localToRemote = new ForwardThread(clientThread, this.inputStream, wsTunnel.getOutputStream());
        localToRemote.setName(Thread.currentThread().getName() + "(local >> remote)");

        localToRemote.start();
        remoteToLocal.start();

        VLog.info("Tunneling started for connection: " + clientThread);
    }

    public void tearDown() {
        wsTunnel.close();
    }
}
