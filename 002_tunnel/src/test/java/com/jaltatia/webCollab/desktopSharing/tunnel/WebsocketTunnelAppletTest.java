/*
 * Runs the tunnel end to end. Each test starts it in one of two places: in a child JVM, as an
 * application or as a page's applet, or in this JVM through startApplet. It then talks to the
 * tunnel over loopback sockets with connect and assertEcho. RemoteHost accepts on its own thread
 * and gives each connection an echo thread. That thread records the bytes in received, the socket
 * in connections and the final read result in ends, so tests block on those queues to see the far
 * side. Every test gets a fresh RemoteHost, and teardown stops the in-process applet, closes the
 * server and clears the proxy properties.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.webCollab.desktopSharing.host.AppletHost;
import com.jaltatia.webCollab.desktopSharing.host.ChildJvm;
import com.jaltatia.webCollab.desktopSharing.host.SandboxedAppletHost;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tunnel relaying local connections to a TCP server on this machine that stands for the websocket
 * host, started as the README says or created as a page's applet.
 */
public class WebsocketTunnelAppletTest {

    /**
     * Each test gets its own directory, passed to child JVMs as aac.temp.dir, so the comm and log
     * files a test reads are its own.
     */
    @Rule
    public TemporaryFolder tempDir = new TemporaryFolder();

    private RemoteHost remoteHost;
    private WebsocketTunnelApplet applet;

    @Before
    public void startRemoteHost() throws IOException {
        remoteHost = new RemoteHost();
    }

    @After
    public void stop() throws IOException {
        if (applet != null) {
            applet.stop();
        }
        // Closing the server makes the blocked accept() throw, which ends RemoteHost.run through
        // its catch.
        remoteHost.server.close();
        // System properties are global to the JVM, so the proxy settings of one test would
        // otherwise reach the tests after it.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void applicationWritesTheFirstFreePortFrom7777IntoCommFileAndDeletesItAtExit() throws Exception {
        ServerSocket taken = null;
        try {
            // Holding 7777 on loopback pushes the tunnel to a later port; if another program
            // already holds it the test's condition holds anyway, so the BindException is
            // swallowed and taken stays null.
            taken = new ServerSocket(7777, 50, InetAddress.getByName(null));
        } catch (BindException alreadyTaken) {
            // taken by another program, as the test needs
        }
        File commFile = new File(tempDir.getRoot(), "tunnel.port");
        ChildJvm tunnel = new ChildJvm("-Daac.temp.dir=" + tempDir.getRoot(), WebsocketTunnelApplet.class.getName(),
                commFile.getPath(), remoteHost.wsUrl());
        try {
            // The comm file is read only after the ready script is printed, relying on the port
            // being written by then.
            tunnel.await("JS eval (WebsocketTunnelApplet): tunnelAppletReady()");
            int port = Integer.parseInt(new String(Files.readAllBytes(commFile.toPath()), "UTF-8"));
            // Greater than 7777 because 7777 is held, either by taken or by the other program.
            assertTrue(port > 7777);
            assertEcho(connect(port), "over the first free port");
        } finally {
            // terminate asks the process to end with destroy rather than a forced kill, so the
            // comm file's removal asserted after this block can happen at exit.
            tunnel.terminate();
            if (taken != null) {
                taken.close();
            }
        }
        assertFalse(commFile.exists());
    }

    @Test
    public void unwritableCommFileIsLoggedWithItsStackTraceAndEndsTheApplication() throws Exception {
        ChildJvm tunnel = new ChildJvm("-Daac.temp.dir=" + tempDir.getRoot(), WebsocketTunnelApplet.class.getName(),
                new File(tempDir.getRoot(), "missing/tunnel.port").getPath(), remoteHost.wsUrl());
        assertEquals(255, tunnel.exit());

        // The log name is tunnel.log. followed by today's date in yyyyMMdd.
        File log = new File(tempDir.getRoot(), "tunnel.log." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(logged, logged.contains("Error while initializing tunnel in app mode\njava.io.FileNotFoundException"));
        assertTrue(logged, logged.contains("at com.jaltatia.webCollab.desktopSharing.tunnel.WebsocketTunnelApplet.main("));
    }

    @Test
    public void applicationNeedsCommFileAndWsUrl() {
        try {
            // With a single argument main must throw, and the message is matched word for word.
            WebsocketTunnelApplet.main(new String[]{"tunnel.port"});
            fail("Started without wsUrl");
        } catch (RuntimeException e) {
            assertEquals("Application requires at least 2 params: 1. commFile and 2. wsUrl", e.getMessage());
        }
    }

    @Test
    public void bytesAreRelayedBothWaysAndClosingEitherSideClosesTheOther() throws Exception {
        int port = startApplet(remoteHost.wsUrl());

        Socket local = connect(port);
        assertEcho(local, "hello tunnel");
        assertEquals("hello tunnel", remoteHost.received.toString());
        // The echo thread queues the socket before echoing, so this take returns at once and
        // leaves the queue empty, letting the later take get the second connection.
        remoteHost.connections.take();
        local.close();
        // The local close must reach the far side as end of stream, which serve records as -1; the
        // poll bounds the wait to 10 seconds.
        assertEquals(-1, remoteHost.ends.poll(10, TimeUnit.SECONDS).intValue());

        local = connect(port);
        assertEcho(local, "second");
        // Closing the far end must close the local socket too, seen here as -1.
        remoteHost.connections.take().close();
        assertEquals(-1, local.getInputStream().read());
    }

    @Test
    public void proxyConnectIsSentAndTheConnectionRelayedOnlyAfter200() throws Exception {
        // The proxy is RemoteHost itself, which plays the proxy when proxyAnswer is set; .test
        // names never resolve, so the echo can only arrive through a CONNECT.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(remoteHost.server.getLocalPort()));
        int port = startApplet("wss://tunnel-host.test:443/ws");

        // Set before connecting because the echo thread reads the field when the tunnel's
        // connection arrives.
        remoteHost.proxyAnswer = "HTTP/1.1 200 Connection established";
        assertEcho(connect(port), "through the proxy");
        assertEquals("CONNECT tunnel-host.test:443 HTTP/1.1", remoteHost.proxyRequests.take());

        // On 403 serve answers and returns without echoing or queueing the socket; the tunnel must
        // then close the local side, so "lost" never comes back and read gives -1.
        remoteHost.proxyAnswer = "HTTP/1.1 403 Forbidden";
        Socket refused = connect(port);
        refused.getOutputStream().write("lost".getBytes());
        assertEquals("CONNECT tunnel-host.test:443 HTTP/1.1", remoteHost.proxyRequests.take());
        assertEquals(-1, refused.getInputStream().read());
    }

    @Test
    public void policyRequestIsAnsweredWithThePolicyInsteadOfARelay() throws Exception {
        Socket local = connect(startApplet(remoteHost.wsUrl()));
        // The NUL byte ends the request the policy handler reads.
        local.getOutputStream().write("<policy-file-request/>\0".getBytes("UTF-8"));

        String answer = new String(readAll(local.getInputStream()), "UTF-8");
        assertTrue(answer, answer.contains("<allow-access-from domain=\"*\" to-ports=\"*\"/>"));
        assertTrue(answer.endsWith("</cross-domain-policy>\0"));
        // An empty queue means no relay to the remote host was opened for this connection.
        assertEquals(0, remoteHost.connections.size());
    }

    @Test
    public void appletAnswersThePageAndStopClosesTheServerAndItsConnections() throws Exception {
        ChildJvm page = new ChildJvm("-Daac.temp.dir=" + tempDir.getRoot(), AppletHost.class.getName(),
                WebsocketTunnelApplet.class.getName(), "wsUrl=" + remoteHost.wsUrl());
        page.await("JS eval (WebsocketTunnelApplet): tunnelAppletReady()");
        page.send("findTunnelPort");
        String answer = page.await("findTunnelPort -> ");
        // The answer line reads "findTunnelPort -> 7778", for example; the port follows the arrow.
        int port = Integer.parseInt(answer.substring(answer.indexOf("-> ") + 3));
        // A second call must give the same port.
        page.send("findTunnelPort");
        page.await("findTunnelPort -> " + port);
        page.send("isAlive");
        page.await("isAlive -> true");
        page.send("isActive");
        page.await("isActive -> true");

        Socket local = connect(port);
        assertEcho(local, "from the page");
        page.send("stop");
        // stop returns void, so the reflective call prints null.
        page.await("stop -> null");
        assertEquals(-1, local.getInputStream().read());
        // the JDK releases a listening socket that a thread is accepting on a moment after close()
        long deadline = System.currentTimeMillis() + 2000;
        // Connections are retried every 50 ms until one is refused; success after the 2 second
        // deadline fails the test.
        try {
            while (true) {
                connect(port).close();
                assertTrue("Server still open after stop()", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        } catch (ConnectException closed) {
            // exit closes the child's input, so AppletHost calls stop and destroy before the
            // process ends with 0.
            assertEquals(0, page.exit());
        }
    }

    @Test
    public void sandboxedAppletAsksThePageToCloseIt() throws Exception {
        // The allow setting lets SandboxedAppletHost install its security manager at run time,
        // which refuses setting the default exception handler; the applet must then ask the page
        // to close it.
        ChildJvm page = new ChildJvm("-Djava.security.manager=allow", "-Daac.temp.dir=" + tempDir.getRoot(),
                SandboxedAppletHost.class.getName(), WebsocketTunnelApplet.class.getName(), "wsUrl=" + remoteHost.wsUrl());
        page.await("JS eval (WebsocketTunnelApplet): closeTunnelApplet()");
        assertEquals(0, page.exit());
    }

    private int startApplet(final String wsUrl) {
        applet = new WebsocketTunnelApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {return true;}
            public URL getDocumentBase() {return null;}
            public URL getCodeBase() {return null;}
            // Only wsUrl is answered; every other parameter is null.
            public String getParameter(String name) {return name.equals("wsUrl") ? wsUrl : null;}
            public AppletContext getAppletContext() {return null;}
            public void appletResize(int width, int height) {}
        });
        int port = applet.findTunnelPort();
        assertTrue(port >= WebsocketTunnelServer.DEFAULT_ACTIVITY_SOCKET_PORT);
        return port;
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getByName(null), port);
        // A 10 second read timeout makes a missing answer fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void assertEcho(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes("UTF-8"));
        // Sized by character count, which equals the byte count for the ASCII texts the tests
        // send.
        byte[] echo = new byte[text.length()];
        int read = 0;
        while (read < echo.length) {
            // A read may return fewer bytes than asked, so it loops until the whole echo is in.
            int n = socket.getInputStream().read(echo, read, echo.length - read);
            // -1 means the tunnel closed before echoing everything.
            assertTrue("Connection closed", n > 0);
            read += n;
        }
        assertEquals(text, new String(echo, "UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Stands for the websocket host: echoes what it receives. With a proxy answer set, it stands for an
     * HTTP proxy first: it reads the request, answers, and echoes after a 200 answer only.
     */
    private static class RemoteHost extends Thread {
        /**
         * Port 0 picks a free port, bound to loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(null));
        final BlockingQueue<Socket> connections = new LinkedBlockingQueue<Socket>();
        final BlockingQueue<String> proxyRequests = new LinkedBlockingQueue<String>();
        final BlockingQueue<Integer> ends = new LinkedBlockingQueue<Integer>();
        /**
         * A StringBuffer because echo threads append while the test thread reads.
         */
        final StringBuffer received = new StringBuffer();
        /**
         * Volatile because the test thread writes it while echo threads read it.
         */
        volatile String proxyAnswer;

        RemoteHost() throws IOException {
            // A daemon, so a thread still blocked in accept does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        String wsUrl() {
            return "ws://127.0.0.1:" + server.getLocalPort() + "/ws";
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final Socket socket = server.accept();
                    Thread echo = new Thread() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    };
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        private void serve(Socket socket) {
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                if (proxyAnswer != null) {
                    // ISO-8859-1 maps each byte to one char, so the request line reads back
                    // unchanged.
                    BufferedReader request = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                    proxyRequests.add(request.readLine());
                    // Header lines are skipped up to the empty line that ends the request.
                    while (request.readLine().length() > 0) {
                        // headers
                    }
                    out.write((proxyAnswer + "\r\n\r\n").getBytes("ISO-8859-1"));
                    if (!proxyAnswer.contains(" 200 ")) {
                        return;
                    }
                }
                connections.add(socket);
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
                while ((n = in.read(buffer)) > 0) {
                    received.append(new String(buffer, 0, n, "UTF-8"));
                    out.write(buffer, 0, n);
                }
                // -1 for an orderly end; -2 below for a failed read, such as a reset connection.
                ends.add(n);
            } catch (IOException e) {
                ends.add(-2);
            }
        }
    }
}
