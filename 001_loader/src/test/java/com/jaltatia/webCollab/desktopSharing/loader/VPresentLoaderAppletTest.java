/*
 * Runs the loader in child JVMs against a local HttpServer that serves the sample directory, then
 * checks their console lines, exit codes, cached jars and log files. Each child JVM gets
 * ClassPathLoader as its system class loader and aac.temp.dir set to the per-test temporary
 * folder, so the cache and logs land there. The server listens on a port the OS picks and rewrites
 * the sample descriptors to point at that port. Applet modes run under AppletHost or
 * SandboxedAppletHost, and the test drives them with send and await.
 */
package com.jaltatia.webCollab.desktopSharing.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.webCollab.desktopSharing.host.AppletHost;
import com.jaltatia.webCollab.desktopSharing.host.ChildJvm;
import com.jaltatia.webCollab.desktopSharing.host.SandboxedAppletHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The loader started as the README says, in a JVM of its own, against the sample descriptor and the
 * stand-in application served on this machine.
 */
public class VPresentLoaderAppletTest {

    private static final String LOADER = VPresentLoaderApplet.class.getName();
    private static HttpServer server;
    private static String baseUrl;

    @Rule
    public TemporaryFolder tempDir = new TemporaryFolder();

    @BeforeClass
    public static void serveSample() throws IOException {
        // The build must set sample.dir; without it new File(null) throws a NullPointerException.
        final File sampleDir = new File(System.getProperty("sample.dir"));
        // Port 0 lets the OS pick a free port; it is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path is resolved under the sample directory; a directory or an
                // absent file gets a 404 with no body.
                File file = new File(sampleDir, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    if (file.getName().endsWith(".jnlp")) {
                        // The fixed base address written in the sample descriptors is swapped for
                        // this server, so the codebase and jar downloads come here.
                        body = new String(body, "UTF-8").replace("http://localhost:8000", baseUrl).getBytes("UTF-8");
                    }
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void applicationModeStartsTheDownloadedApplicationWithTheDescriptorParamsAndTheUrlsLanguage() throws Exception {
        // The only argument is the descriptor URL, and the language travels in its lang query
        // parameter.
        ChildJvm loader = startLoader(LOADER, baseUrl + "/application.jnlp?lang=fr_FR");
        // The expected line lists the descriptor params as name, value pairs in descriptor order.
        loader.await("VPresent.main [mode, presenter, sessionId, demo-session]");
        assertEquals(0, loader.exit());
        // The jar is cached under .wcc_cache in the temporary folder because aac.temp.dir points
        // there.
        assertTrue(new File(tempDir.getRoot(), ".wcc_cache/vpresent.jar").isFile());
        assertTrue(readLog().contains("lang=fr_FR"));
    }

    @Test
    public void applicationModeLogsIntoTheTempDirAndDeletesLogsOlderThanFiveDays() throws Exception {
        // Age is judged by last-modified time, not by the date in the name: 6 days old must be
        // deleted, 4 days old must stay.
        File oldLog = tempDir.newFile("loader.log.20000101");
        assertTrue(oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)));
        File recentLog = tempDir.newFile("tunnel.log.20000101");
        assertTrue(recentLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)));

        // This form of the command passes the language as a separate argument, and de_DE must
        // reach the log.
        ChildJvm loader = startLoader(LOADER, baseUrl + "/application.jnlp", tempDir.newFile("comm").getPath(), "false", "de_DE", "false");
        loader.await("VPresent.main [mode, presenter, sessionId, demo-session]");
        assertEquals(0, loader.exit());

        assertFalse(oldLog.exists());
        assertTrue(recentLog.exists());
        String log = readLog();
        assertTrue(log, log.contains("lang=de_DE"));
        assertTrue(log, log.contains("Download finished, initializing application..."));
    }

    @Test
    public void appletModeStartsTheMainClassAsAppletWithTheDescriptorParams() throws Exception {
        // AppletHost runs the loader class as an applet and takes its parameters from the
        // name=value arguments.
        ChildJvm host = startLoader(AppletHost.class.getName(), LOADER, "jnlp_url=" + baseUrl + "/application.jnlp", "appletMode=true");
        host.await("VPresent.init mode=presenter sessionId=demo-session");
        host.await("VPresent.start");
        assertEquals(0, host.exit());
    }

    @Test
    public void preloadDownloadsAndStartsTheAppletOnlyWhenThePageAsks() throws Exception {
        ChildJvm host = startLoader(AppletHost.class.getName(), LOADER, "jnlp_url=" + baseUrl + "/application.jnlp",
                "appletMode=true", "preload=true");
        // In preload mode the loader downloads and then calls the page function, but must not init
        // the applet.
        host.await("JS eval (VPresentLoaderApplet): appletPreloaded()");
        assertTrue(new File(tempDir.getRoot(), ".wcc_cache/vpresent.jar").isFile());
        assertFalse(host.output(), host.output().contains("VPresent.init"));
        host.send("isPreloaded");
        host.await("isPreloaded -> true");

        // The viewer argument replaces the descriptor's mode, while sessionId still comes from the
        // descriptor.
        host.send("runApplet viewer");
        host.await("VPresent.init mode=viewer sessionId=demo-session");
        host.await("VPresent.start");
        // After runApplet, isPreloaded falls back to false.
        host.send("isPreloaded");
        host.await("isPreloaded -> false");
        host.send("isAlive");
        host.await("isAlive -> true");
        // exit reaches the running application, and afterwards isAlive reports false.
        host.send("exit");
        host.await("VPresent.exit");
        host.send("isAlive");
        host.await("isAlive -> false");
        assertEquals(0, host.exit());
    }

    @Test
    public void onlyTheDownloadedApplicationIsGrantedAllPermissions() throws Exception {
        // PolicyProbe waits for the loader to install its policy, then prints the result for the
        // downloaded main class and for itself.
        ChildJvm loader = startLoader(PolicyProbe.class.getName(), baseUrl + "/application.jnlp");
        loader.await("AllPermission for VPresent: true");
        loader.await("AllPermission for PolicyProbe: false");
        assertEquals(0, loader.exit());
    }

    @Test
    public void failedDownloadShowsTheErrorDialogAndExitsWithCode1() throws Exception {
        // missing.jnlp is answered with 404; ErrorDialogCloser prints each dialog title and
        // disposes the dialog, and the loader then exits with 1.
        ChildJvm loader = startLoader(ErrorDialogCloser.class.getName(), baseUrl + "/missing.jnlp");
        // The title is read from the loader resource bundle, so the check follows its text.
        loader.await("Dialog: " + ResourceBundle.getBundle("loader").getString("error.title"));
        assertEquals(1, loader.exit());
        assertTrue(readLog().contains("Error while downloading application resources"));
    }

    @Test
    public void sandboxedAppletTellsThePageToExitAndDownloadsNothing() throws Exception {
        // This JVM installs a security manager and gets no ClassPathLoader; the loader must only
        // ask the page to exit and fetch no jar.
        ChildJvm host = new ChildJvm("-Djava.security.manager=allow", "-Daac.temp.dir=" + tempDir.getRoot(),
                SandboxedAppletHost.class.getName(), LOADER, "jnlp_url=" + baseUrl + "/application.jnlp");
        host.await("JS eval (VPresentLoaderApplet): delayedExitOEA()");
        // The exit code is not checked for this host.
        host.exit();
        assertFalse(new File(tempDir.getRoot(), ".wcc_cache/vpresent.jar").exists());
    }

    /**
     * Every loader JVM needs ClassPathLoader as its system class loader, or
     * ClassPathLoader.addFile throws.
     */
    private ChildJvm startLoader(String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                "-Djava.system.class.loader=" + ClassPathLoader.class.getName(),
                "-Daac.temp.dir=" + tempDir.getRoot(), mainClass));
        command.addAll(Arrays.asList(args));
        return new ChildJvm(command.toArray(new String[0]));
    }

    private String readLog() throws IOException {
        // The log name ends in today's date as yyyyMMdd.
        File log = new File(tempDir.getRoot(), "loader.log." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
}
