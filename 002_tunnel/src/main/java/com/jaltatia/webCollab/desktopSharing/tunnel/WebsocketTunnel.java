/*
 * Opens a plain TCP connection toward a websocket URI's host and port and exposes the socket's raw
 * streams. open() asks findProxy() for HTTP proxies. An empty result means a direct socket;
 * otherwise tryConnect() reaches the first proxy that accepts, and open() sends it a CONNECT
 * request to reach the target. No websocket handshake happens here: later bytes pass through
 * unchanged. close() releases what open() created.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import com.btr.proxy.search.ProxySearch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class WebsocketTunnel {
    /**
     * The URI must carry an explicit port: getPort() is -1 otherwise, and that value is used for
     * both the direct address and the CONNECT line.
     */
    private final URI targetUri;
    private Socket remoteSocket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public WebsocketTunnel(URI targetUri) throws Exception {
        this.targetUri = targetUri;
    }

    public void open() throws IOException {
        VLog.info("Starting WS tunnel to target host: " + targetUri);

        Collection<InetSocketAddress> proxyList = findProxy(targetUri);
        // A non-empty proxy set means the socket reaches a proxy, not the target, so the CONNECT
        // exchange below is needed before any data flows.
        boolean usingProxy = proxyList != null && !proxyList.isEmpty();

        //
        // connecting...
        remoteSocket = tryConnect(proxyList, targetUri);
        remoteSocket.setKeepAlive(true);

        outputStream = remoteSocket.getOutputStream();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream));
        inputStream = remoteSocket.getInputStream();

        //
        // PROXY support (using choosen proxy)
        if(usingProxy) {

            String str = "CONNECT " + targetUri.getHost() + ":" + targetUri.getPort() + " HTTP/1.1";
            out.write(str);
            out.write("\r\n");
            VLog.debug("[PROXY]>> " + str);
            str = "Host: " + targetUri.getHost();
            out.write(str);
            out.write("\r\n");
            VLog.debug("[PROXY]>> " + str);
            str = "Proxy-Connection: keep-alive";
            out.write(str);
            out.write("\r\n");
            VLog.debug("[PROXY]>> " + str);
            out.write("\r\n");
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            int responseCode = -1;
            String fromServer;
            // Reads header lines until the blank line that ends the response, or until end of
            // stream.
            while((fromServer = in.readLine()) != null && fromServer.length() > 0) {
                VLog.debug("[PROXY]<< " + fromServer);
                if(fromServer.startsWith("HTTP/1.")) {
                    String[] tokens = fromServer.trim().split(" ");
                    // For "HTTP/1.1 200 Connection established", tokens[1] is "200"; a non-numeric
                    // token throws NumberFormatException.
                    responseCode = Integer.parseInt(tokens[1].trim());
                }
            }

            // This also fails when no status line arrived, because responseCode then stays -1.
            if(responseCode != 200) {
                throw new IOException("Could not establish proxy tunnel, CONNECT request returned with response code:" + responseCode);
            }
        }

        VLog.info("WebsocketTunnel started: " + this.targetUri);
    }

    private static Socket tryConnect(Collection<InetSocketAddress> proxyList, URI targetUri) throws IOException {
        boolean usingProxy = proxyList != null && !proxyList.isEmpty();

        //
        // DIRECT connection
        if (!usingProxy) {
            VLog.info("Connecting DIRECTLY: " + targetUri);
            InetSocketAddress remoteAddress = new InetSocketAddress(targetUri.getHost(), targetUri.getPort());
            // The direct path has no connect timeout, unlike the 4000 ms timeout used for each
            // proxy.
            return new Socket(remoteAddress.getHostName(), remoteAddress.getPort());
        }

        //
        // PROXY connection
        for(InetSocketAddress proxy : proxyList) {
            try{
                VLog.info("Trying to connect through PROXY: " + proxy);
                InetSocketAddress remoteAddress = new InetSocketAddress(proxy.getHostName(), proxy.getPort());
                // Turns off JVM-wide proxy selection so this socket goes straight to the proxy;
                // the change holds for every later connection in the process.
                System.setProperty("java.net.useSystemProxies", "false");
                ProxySelector.setDefault(null);
                Socket socket = new Socket();
                socket.connect(remoteAddress, 4000);
                return socket;
            }
            catch(IOException e){
                VLog.error("Could not connect to proxy: " + proxy, e);
            }
        }
        throw new IOException("Failed to connect through proxy: " + proxyList);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * The fields are set by open() and are null before it. Each close has its own try, so one
     * failure does not skip the rest.
     */
    public void close() {
        try {
            outputStream.close();
        }
        catch (IOException e) {
            VLog.error(e);
        }

        try {
            inputStream.close();
        }
        catch (IOException e) {
            VLog.error(e);
        }

        try {
            remoteSocket.close();
        }
        catch (IOException e) {
            VLog.error(e);
        }
    }

    /**
     * Returns the HTTP-type proxies that the default ProxySearch selector picks for the target.
     * The result is a set, so duplicates collapse; it is never null, and an empty set means
     * connect directly.
     */
    public static Collection<InetSocketAddress> findProxy(URI target) {
        URI finalTarget;

        // first, resolve ws:// wss:// protocols to http://, https:// as ProxySelector senses it
        try {
            String protocol = target.getScheme();
            // A URI without a scheme leaves protocol null, and this line throws
            // NullPointerException.
            if(protocol.equals("wss")){
                finalTarget = new URI("https", target.getUserInfo(), target.getHost(), target.getPort(), target.getPath(), target.getQuery(), target.getFragment());
            }
            else if(protocol.equals("ws")){
                finalTarget = new URI("http", target.getUserInfo(), target.getHost(), target.getPort(), target.getPath(), target.getQuery(), target.getFragment());
            }
            else{
                finalTarget = target;
            }

        } catch (URISyntaxException e) {
            VLog.error("Error while resolving proxy address for target: " + target, e);
            finalTarget = target;
        }

        Collection<InetSocketAddress> result = new HashSet<InetSocketAddress>();
        ProxySelector proxySelector = ProxySearch.getDefaultProxySearch().getProxySelector();
        if (proxySelector != null) {
            List<Proxy> proxyList = proxySelector.select(finalTarget);
            if(proxyList != null && !proxyList.isEmpty()){
                for(Proxy proxy : proxyList){
                    // DIRECT and SOCKS entries are dropped because open() speaks only HTTP
                    // CONNECT.
                    if(proxy.type() == Proxy.Type.HTTP){
                        result.add((InetSocketAddress)proxy.address());
                    }
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        WebsocketTunnel tunnel = new WebsocketTunnel(new URI("wss://tunnel-host.example:443/wcsws/WebSocket"));
        tunnel.open();
    }
}
