package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TCP-tunneling thread providing local port for Websockets relaying
 *
 */
public class WebsocketTunnelServer extends Thread {
	/**
	 * First port tried; the applet scans upward from here.
	 */
	public static final int DEFAULT_ACTIVITY_SOCKET_PORT = 7777;

	
	private int port;
	private final String remoteUrl;
    private boolean end;
    private ServerSocket serverSocket;
    /**
     * Handlers are added by the accept thread and closed from finish() on another thread, so a
     * copy-on-write set is used.
     */
    private Collection<ConnectionHandlerThread> activeThreads = new CopyOnWriteArraySet<ConnectionHandlerThread>();

    /**
     * Binds immediately, so a taken port fails in the constructor before the thread starts.
     */
    public WebsocketTunnelServer(int port, String remoteUrl) throws IOException {
        super("WS_TUNNEL_SERVER_THREAD");
        this.port = port;
        this.remoteUrl = remoteUrl;
        
        // A bind failure must stay a BindException: the applet's port scan catches exactly that
        // type to try the next port.
        try {
            init();
        }
        catch(BindException be) {
        	//most likely for duplicate java app
        	throw new BindException("Socket already in use for port: " + port+", this is likely for duplicate java app... ");
		} 
        catch (IOException e) {
			VLog.warn("Could not initialize WSTunnelServer", e);
			throw e;
		}
    }

    /**
     * Opens and starts a ConnectionHandlerThread when a new connection arrives
     * @param serverSocket port where connection is waiting
     * @throws Exception problem with tunneling
     */
    private void awaitForConnection(ServerSocket serverSocket) throws Exception {
    	VLog.info("Awaiting for new connection...");
        // Wait for client, accept connection
        //
        // new connection received, start new socket thread
        Socket socketConnection = serverSocket.accept();
        ConnectionHandlerThread connHandlerThread = new ConnectionHandlerThread(socketConnection);
        connHandlerThread.start();
        activeThreads.add(connHandlerThread);
    }

    /**
     *
     * Handles connection from client.
     */
    private class ConnectionHandlerThread extends Thread implements ClientThread {

        /**
         * Socket connection
         */
        private final Socket socketConnection;

        /**
         * Socket request handler
         */
        private SocketRequestHandler handler;

        /**
         * Creates connection handler thread
         *
         * @param socket
         *            Socket connection
         */
        private ConnectionHandlerThread(Socket socket) {
            socketConnection = socket;
            // Named after the client's remote port, e.g. "Connection-54321".
            setName("Connection-" + socket.getPort());
        }

        /**
         * Starts relaying between client and remote WS.
         */
        public void run() {
            VLog.info("Handling incoming local connection: " + socketConnection);
            try{
                // One byte is read to choose the handler: '<' goes to FlashPolicyRequestHandler,
                // anything else goes to the websocket relay. A client that closed before sending
                // anything is only closed.
                int firstByte = socketConnection.getInputStream().read();
                if (firstByte == -1) {
                    closeSocket();
                    return;
                }
                char firstChar = (char) firstByte;
                if (firstChar == '<') {
                    handler = new FlashPolicyRequestHandler();
                }
                else{
                    handler = new WebsocketRelayHandler(new URI(remoteUrl), this);
                }

                //
                // put the already consumed first byte back in front of the stream
                SequenceInputStream sequenceInputStream = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte)firstByte}), socketConnection.getInputStream());
                // The peeked byte is put back in front, so the handler sees the stream from its
                // first byte. For the relay, handle() returns once forwarding starts and this
                // thread ends.
                handler.handle(sequenceInputStream, socketConnection.getOutputStream());
            }
            catch(Exception e){
                VLog.error("Error while handling socket connection", e);
                // e.g. the proxy refused the CONNECT: the local client must not wait for a relay
                closeSocket();
            }
        }

        /**
         * Can run several times for one connection: once per forwarding thread and again from
         * finish(), or once when handling failed or the client sent nothing. A tunnel that never
         * opened fails its tearDown(), which is only logged.
         */
        private void closeSocket(){
            VLog.info("Closing local connection: " + socketConnection);
            try {
                socketConnection.close();
                // handler is null if the first read or handler creation failed, or nothing was read.
                if (handler != null) {
                    handler.tearDown();
                }
            }
            catch (Exception e) {
                VLog.error(e);
            }
        }

        public void finish(){
            closeSocket();
        }
        
        @Override
    	public void connectionBroken() {
        	closeSocket();
		}

        @Override
        public String toString() {
            return getName() + "{" + socketConnection + '}';
        }
    }

    @Override
    public void run() {
        try{
            // end is checked only between accepts. finish() ends a blocked accept by closing the
            // server socket, which leaves through the IOException branch.
            while(!end) {
                awaitForConnection(serverSocket);
            }
        }
		catch(IOException ioe) {
			VLog.warn("Detected IO error, probably socket closed?", ioe);
		}
		catch(InterruptedException ie) {
			VLog.warn("Thread was interrupted: " + ie.getMessage(), ie);
		}
		catch(Exception e) {
			VLog.error("Unexpected error occured while waiting for connection: " + e.getMessage(), e);
		}
    }

    /**
     * Opens the tunnel server socket
     * 
     * @throws IOException problem making socket
     */
    private void init() throws IOException {
    	VLog.info("Starting WSTunnelServer on port: " + port);
    	// Backlog 50, bound to the loopback address only, so only local processes can connect.
    	serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
    }

    /**
     * Stops the tunnel server and closes all active connections
     */
    public void finish() {
    	VLog.info("Stopping WSTunnelServer");
    	try {
            // Set before the socket closes, so the run loop does not accept again.
            end = true;
            Iterator<ConnectionHandlerThread> iterator = activeThreads.iterator();
            while(iterator.hasNext()){
                ConnectionHandlerThread activeThread = iterator.next();
                activeThread.finish();
                activeThreads.remove(activeThread);
            }
            if(serverSocket != null) {
            	serverSocket.close();
            }
    	}catch(IOException e) {
    		VLog.warn("Problems with killing WSTunnelServer", e);
    	}
    }

    /**
     * The port actually bound, which is higher than the default when the scan moved on.
     */
    public int getPort() {
        return port;
    }

    /**
     * Method used only for debug
     */
    @Deprecated
    public static void main(String[] args) throws Exception {
        WebsocketTunnelServer serverThread = new WebsocketTunnelServer(DEFAULT_ACTIVITY_SOCKET_PORT, "https://203.0.113.10:7004/TC_WCS_WS/WebSocket");
        serverThread.start();
    }
}
