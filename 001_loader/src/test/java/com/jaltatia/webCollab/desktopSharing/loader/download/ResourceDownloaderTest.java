/*
 * Runs ResourceDownloader as a thread in this JVM against a local HttpServer or HttpsServer whose
 * handler serves byte arrays from the served map. The handler can answer a path with an error code
 * from failing, ignore Range for paths in ignoringRange, and record every request. Before each
 * test the cache is invalidated, the clear policy is set to NEVER, and the context's JNLP URL is
 * pointed at this server's app.jnlp. download starts a fresh downloader with a Run listener and
 * waits for it, and Run records which jars began, when the first began, and whether it finished or
 * failed. The handler runs on server threads, so the shared collections are concurrent.
 */
package com.jaltatia.webCollab.desktopSharing.loader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.webCollab.desktopSharing.loader.AppLoaderContext;
import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.exception.AppDescriptorException;
import com.jaltatia.webCollab.desktopSharing.loader.meta.AppDescriptorLoader;
import com.jaltatia.webCollab.desktopSharing.loader.meta.ApplicationDescriptor;
import com.jaltatia.webCollab.desktopSharing.loader.transport.DownloadException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The loader's download job: ResourceDownloader run as the loader runs it, against a descriptor and
 * jars served on this machine.
 */
public class ResourceDownloaderTest {

    /**
     * Keys are request paths without the leading slash, such as "a.jar" and "app.jnlp"; tests
     * change entries while the server is running.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    /**
     * A path here is answered with its mapped status code and no body.
     */
    private final Map<String, Integer> failing = new ConcurrentHashMap<String, Integer>();
    /**
     * For these paths the Range header is ignored and the whole body is sent with 200.
     */
    private final Collection<String> ignoringRange = new CopyOnWriteArrayList<String>();
    /** Each request's path, with its Range header if any. */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * The singleton's directory, also used by the downloader, so files written here are what it
     * sees.
     */
    private final File cacheDir = ApplicationCache.getInstance().getCacheDir();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        // Emptying the cache first keeps files from earlier tests out of each run.
        ApplicationCache.getInstance().invalidate(true);
        // NEVER keeps cached jars between the downloads of one test; the clear-policy test
        // switches to ALWAYS.
        AppLoaderContext.getInstance().setCachePolicy(ApplicationCache.ClearPolicy.NEVER);
        // startServer sets baseUrl, so it must run before serveDescriptor, which writes baseUrl as
        // the codebase.
        startServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
        // Each size also seeds the random content, so jars of different sizes hold different
        // bytes.
        served.put("a.jar", jar(5000));
        served.put("b.jar", jar(7000));
        serveDescriptor("a.jar", "b.jar");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstRunFillsTheCacheAndSecondRunDownloadsNothing() throws Exception {
        Run first = download();
        assertEquals(set("a.jar", "b.jar"), new HashSet<String>(first.begun));
        assertCached("a.jar", "b.jar");
        assertArrayEquals(served.get("app.jnlp"), Files.readAllBytes(ApplicationCache.getInstance().getAppDescriptor().toPath()));

        Run second = download();
        // With the descriptor unchanged and both jars cached, nothing begins, yet the run still
        // ends in downloadFinished.
        assertEquals(Collections.emptyList(), second.begun);
        assertTrue(second.finished);
    }

    @Test
    public void changedDescriptorDownloadsOnlyTheAddedJar() throws Exception {
        download();
        served.put("c.jar", jar(3000));
        // The new descriptor differs from the cached one only by c.jar, which is the only jar
        // fetched.
        serveDescriptor("a.jar", "b.jar", "c.jar");

        assertEquals(Arrays.asList("c.jar"), download().begun);
        assertCached("a.jar", "b.jar", "c.jar");
        assertEquals(3, ApplicationCache.getInstance().getCachedDescriptor().getResources().size());
    }

    @Test
    public void missingOrCutShortJarIsFetchedAgain() throws Exception {
        download();
        // a.jar is removed and b.jar cut from 7000 to 6000 bytes; both must be fetched again.
        assertTrue(new File(cacheDir, "a.jar").delete());
        RandomAccessFile cutShort = new RandomAccessFile(new File(cacheDir, "b.jar"), "rw");
        cutShort.setLength(6000);
        cutShort.close();

        assertEquals(set("a.jar", "b.jar"), new HashSet<String>(download().begun));
        assertCached("a.jar", "b.jar");
    }

    @Test
    public void jarSmallerThanItsShareOfTheProgressIsDownloaded() throws Exception {
        // A 10-byte a.jar must still finish and be cached byte for byte.
        served.put("a.jar", jar(10));

        assertTrue(download().finished);
        assertCached("a.jar", "b.jar");
    }

    @Test
    public void clearCachePolicyAlwaysDownloadsEverythingAgain() throws Exception {
        download();
        AppLoaderContext.getInstance().setCachePolicy(ApplicationCache.ClearPolicy.ALWAYS);

        // Under ALWAYS both jars begin again even though the cache is valid.
        assertEquals(set("a.jar", "b.jar"), new HashSet<String>(download().begun));
        assertCached("a.jar", "b.jar");
    }

    @Test
    public void partialDownloadsResumeOrRestartOrArePromoted() throws Exception {
        // a.jar resumes where its partial file ends; b.jar's partial file is longer than the jar, the
        // server answers 416 and it is fetched from scratch
        writePartial("a.jar", Arrays.copyOf(served.get("a.jar"), 2000));
        // 8000 bytes of seed 8000 are longer than b.jar's 7000, so the handler answers 416 and the
        // loader must retry with no Range, which is the last request.
        writePartial("b.jar", jar(8000));
        download();
        assertCached("a.jar", "b.jar");
        // The request log shows a.jar resumed at 2000; the handler answered 206 with the other
        // 3000 bytes.
        assertTrue(requests.contains("a.jar bytes=2000-"));
        assertTrue(requests.contains("b.jar bytes=8000-"));
        assertEquals("b.jar", requests.get(requests.size() - 1));

        // a complete partial file is taken as it is
        assertTrue(new File(cacheDir, "a.jar").renameTo(new File(cacheDir, "a.jar.download")));
        // The renamed file matches the jar's full length, so nothing begins.
        assertEquals(Collections.emptyList(), download().begun);
        assertCached("a.jar", "b.jar");

        // a server that ignores the range sends the whole jar, which replaces the partial file
        ignoringRange.add("a.jar");
        assertTrue(new File(cacheDir, "a.jar").delete());
        writePartial("a.jar", Arrays.copyOf(served.get("a.jar"), 2000));
        // The server sends all 5000 bytes with 200, and assertCached shows they replaced the
        // 2000-byte partial instead of being appended to it.
        download();
        assertTrue(requests.contains("a.jar bytes=2000-"));
        assertCached("a.jar", "b.jar");
    }

    @Test
    public void serverErrorEndsInDownloadErrorAfterThreeAttempts() throws Exception {
        // Every request for b.jar gets 500, the size check included.
        failing.put("b.jar", 500);

        Run run = download();
        assertFalse(run.finished);
        // The listener receives a DownloadException that carries the server's 500.
        assertEquals(500, ((DownloadException) run.error).getHttpResponseCode());
        // one size check, then three download attempts
        assertEquals(4, Collections.frequency(requests, "b.jar"));
        // The lock is removed even when the download fails.
        assertFalse(ApplicationCache.getInstance().getLock().exists());
    }

    @Test
    public void freshLockOfAnotherLoaderIsWaitedFor() throws Exception {
        File lock = ApplicationCache.getInstance().getLock();
        // A lock file holding a timestamp 18000 ms old must be treated as held by another loader:
        // the first jar begins at least 1500 ms later, and no lock remains at the end.
        Files.write(lock.toPath(), Long.toString(System.currentTimeMillis() - 18000).getBytes());

        long start = System.currentTimeMillis();
        Run run = download();
        assertTrue(run.finished);
        assertTrue(run.firstBegin - start >= 1500);
        assertFalse(lock.exists());
    }

    @Test
    public void httpsServerWithSelfSignedCertificate() throws Exception {
        // The plain server is replaced; served jars stay in the map, but the descriptor is rebuilt
        // because the scheme and port changed.
        server.stop(0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        startServer(httpsServer, "https");
        serveDescriptor("a.jar", "b.jar");

        assertTrue(download().finished);
        assertCached("a.jar", "b.jar");

        // other HTTPS connections of the JVM still check the certificate
        try {
            // A connection opened with default settings must fail the handshake against the
            // self-signed certificate.
            new URL(baseUrl + "/a.jar").openConnection().getInputStream();
            fail("Self-signed certificate accepted by a default connection");
        } catch (SSLHandshakeException expected) {
            // expected
        }
    }

    @Test
    public void cachedDescriptorEqualsTheServedOneAndMalformedOnesAreRejected() throws Exception {
        // downloadDescriptor parses and saves; getCachedDescriptor reads the saved XML back, and
        // equals compares base URL, main class, jars and params.
        ApplicationDescriptor served = AppDescriptorLoader.downloadDescriptor(baseUrl + "/app.jnlp");
        ApplicationDescriptor cached = ApplicationCache.getInstance().getCachedDescriptor();
        assertEquals(served, cached);
        assertEquals(baseUrl, cached.getResourceBaseUrl());
        assertEquals("com.grapesoftware.vnc2flash.VPresent", cached.getMainClass());
        // Param order follows the XML because the params map is a LinkedHashMap.
        assertEquals(Arrays.asList("mode", "sessionId"), new ArrayList<String>(cached.getParams().keySet()));

        // The first text is not well formed and the second has the wrong root; both must be
        // rejected from the cache file.
        for (String xml : new String[]{"<jnlp><resources>", "<html/>"}) {
            Files.write(ApplicationCache.getInstance().getAppDescriptor().toPath(), xml.getBytes());
            try {
                ApplicationCache.getInstance().getCachedDescriptor();
                fail("Accepted: " + xml);
            } catch (AppDescriptorException expected) {
                // expected
            }
        }
    }

    private void startServer(HttpServer httpServer, String scheme) {
        server = httpServer;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Strips the leading slash so the path matches the served keys.
                String path = exchange.getRequestURI().getPath().substring(1);
                String range = exchange.getRequestHeaders().getFirst("Range");
                requests.add(range == null ? path : path + " " + range);
                byte[] body = served.get(path);
                // Removing non-digits turns "bytes=2000-" into 2000; only an open-ended range of
                // that form is read correctly.
                int from = range == null || ignoringRange.contains(path) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // An unknown path gives 404, a failing path its code, and a start at or past the
                // end 416; none of them has a body.
                if (body == null || failing.containsKey(path) || from >= body.length) {
                    exchange.sendResponseHeaders(body == null ? 404 : failing.containsKey(path) ? failing.get(path) : 416, -1);
                } else {
                    // 206 with the remaining length when resuming, e.g. from 2000 of a 5000-byte
                    // jar sends 3000 bytes.
                    exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
                    exchange.getResponseBody().write(body, from, body.length - from);
                }
                exchange.close();
            }
        });
        server.start();
        // The port the OS picked is read back, and the https scheme is kept for the HTTPS server.
        baseUrl = scheme + "://127.0.0.1:" + server.getAddress().getPort();
        AppLoaderContext.getInstance().setJnlpURL(baseUrl + "/app.jnlp");
    }

    private void serveDescriptor(String... jars) {
        // The codebase is this server, so jar hrefs resolve against it.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp codebase=\"" + baseUrl + "\">\n<resources>\n");
        for (String jar : jars) {
            xml.append("<jar href=\"").append(jar).append("\"/>\n");
        }
        xml.append("</resources>\n<applet-desc main-class=\"com.grapesoftware.vnc2flash.VPresent\">\n")
                .append("<param name=\"mode\" value=\"presenter\"/>\n<param name=\"sessionId\" value=\"s1\"/>\n")
                .append("</applet-desc>\n</jnlp>\n");
        served.put("app.jnlp", xml.toString().getBytes());
    }

    private static byte[] jar(int size) {
        byte[] content = new byte[size];
        // Seeding with the size makes the content repeatable, so tests can take prefixes of served
        // jars as partial files.
        new Random(size).nextBytes(content);
        return content;
    }

    private static Collection<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private void writePartial(String jar, byte[] content) throws IOException {
        // The loader resumes from the file named after the jar plus ".download".
        Files.write(new File(cacheDir, jar + ".download").toPath(), content);
    }

    private void assertCached(String... jars) throws IOException {
        for (String jar : jars) {
            assertArrayEquals(jar, served.get(jar), Files.readAllBytes(new File(cacheDir, jar).toPath()));
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keyStore = File.createTempFile("self-signed", ".p12");
        // Only a unique name is wanted; the empty file is removed so that keytool creates the
        // keystore itself.
        assertTrue(keyStore.delete());
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Uses the keytool of the running Java to make an RSA key for CN=localhost that is valid
        // for 2 days.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, process.waitFor());

        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keyStore);
        store.load(in, "changeit".toCharArray());
        in.close();
        keyStore.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // A server context needs only key managers; null trust managers and randomness select the
        // defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The request log is cleared so that assertions see only this run; join waits at most 60 s,
     * after which Run holds whatever the listener got by then.
     */
    private Run download() throws InterruptedException {
        requests.clear();
        Run run = new Run();
        ResourceDownloader downloader = new ResourceDownloader();
        downloader.addDownloadListener(run);
        downloader.start();
        downloader.join(60000);
        return run;
    }

    /** What the downloader told its listener. */
    private static class Run extends ResourceDownloadAdapter {
        /**
         * Listener callbacks come from the downloader thread while the test thread reads, hence
         * the concurrent list and volatile fields.
         */
        final List<String> begun = new CopyOnWriteArrayList<String>();
        volatile long firstBegin;
        volatile boolean finished;
        volatile Exception error;

        @Override
        public void beginResourceDownload(String name) {
            // Records when the first jar began, which the lock test compares with its start time.
            if (begun.isEmpty()) {
                firstBegin = System.currentTimeMillis();
            }
            begun.add(name);
        }

        @Override
        public void downloadFinished() {
            finished = true;
        }

        @Override
        public void downloadError(Exception e) {
            error = e;
        }
    }
}
