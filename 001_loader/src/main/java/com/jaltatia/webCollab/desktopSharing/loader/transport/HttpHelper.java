/*
 * Runs HTTP GET requests described by an HttpRequestVO and hands each response body to the
 * request's InputStreamWorker. performGet builds the connection, sets no-cache headers and a
 * timeout that grows with the retry count, and lets the worker add its own headers. It then reads
 * Content-Length for the status listener and passes the body stream to the worker. Failures are
 * traced through readErrorStream and rethrown as DownloadException with the HTTP status code, or
 * -1 if none could be read. HTTPS connections may use an HTTP proxy found by a proxy search, plus
 * a socket factory that is built once and shared in a static field.
 */
package com.jaltatia.webCollab.desktopSharing.loader.transport;

import com.jaltatia.webCollab.desktopSharing.loader.download.DownloadStatusListener;
import com.jaltatia.webCollab.desktopSharing.loader.util.IoUtils;
import com.jaltatia.webCollab.desktopSharing.loader.util.VLog;
import com.btr.proxy.search.ProxySearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpHelper {

	private static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String urlHostName, SSLSession session) {
			return true;
		}
	};

	private static final int DEFAULT_TIMEOUT = 5000;

	static {
		// Set at class load as a JVM-wide property, so it affects every HttpURLConnection in the
		// process, not only those opened here.
		System.setProperty("http.keepAlive", "true");
	}

	/**
	 * Null until initSSLSocketFactory builds it on the first HTTPS connection; every later HTTPS
	 * connection reuses it.
	 */
	private static SSLSocketFactory selfSignedAcceptingSocketFactory;

	public static <T> T performGet(HttpRequestVO<T> req) throws IOException {
		VLog.log("Starting download: " + req.getSrcUrl());

		HttpURLConnection uc = createConnection(req.getSrcUrl());
		uc.setUseCaches(false);
		uc.setDefaultUseCaches(false);
		uc.setRequestMethod("GET");
		uc.setDoInput(true);
		uc.setDoOutput(false);

		// Example with DEFAULT_TIMEOUT 5000 ms: retry 0 gives 5000, retry 1 gives 10000 and retry
		// 2 gives 15000, used for both the connect and the read timeout.
		int timeout = req.getRetryCount() == 0 ? DEFAULT_TIMEOUT : ((req.getRetryCount() + 1) * DEFAULT_TIMEOUT);

		uc.setConnectTimeout(timeout);
		uc.setReadTimeout(timeout);

		uc.setRequestProperty("Pragma", "no-cache");
		uc.setRequestProperty("Cache-Control", "no-cache");
		uc.setRequestProperty("Connection", "Keep-Alive");

		// Must come before any header lookup, because reading a header field below sends the
		// request, and after that request properties such as a Range header can no longer be set.
		req.getWorker().prepareConnection(uc);

		if (VLog.isEnabled()) {
			log(uc);
		}

		// Stays -1 when the header is missing or below 1, so the listener sees -1 both for an
		// unknown length and for a declared length of 0.
		long knownContentLength = -1;
		String contentLengthHeader = uc.getHeaderField("Content-Length");
		if (contentLengthHeader == null) {
			VLog.log("WARN: Content-Length header not found");
		}
		else {
			long contentLength = Long.parseLong(contentLengthHeader);
			if (contentLength < 1) {
				VLog.log("WARN: Invalid Content-Length: " + contentLength);
			}
			else {
				knownContentLength = contentLength;
			}
		}

		DownloadStatusListener statusListener = req.getStatusListener();
		if (statusListener != null) {
			statusListener.setContentLength(knownContentLength);
		}

		InputStream in = null;
		try {
			in = uc.getInputStream();
			return req.getWorker().workOnInputStream(in, statusListener);
		}
		catch (IOException e) {
			// Catches I/O failures from opening the body stream and also from the worker's own
			// processing, such as a failed rename.
			int rc = readErrorStream(uc, e);

			throw new DownloadException("Error while executing HTTP request: " + req.getSrcUrl(), e, rc);
		}
		finally {
			IoUtils.closeQuietly(in);

			uc.disconnect();
		}
	}

	/**
	 * Logs the response code and any error body as diagnostics and swallows every exception, so
	 * the caller's original error is the one reported. Returns the status code, or -1 when it
	 * could not be read.
	 */
	private static int readErrorStream(HttpURLConnection uc, IOException ex) {
		VLog.log("Error occurred, trying to trace I/O error...", ex);

		int respCode = -1;

		try {
			byte[] buf = new byte[4096];
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				respCode = uc.getResponseCode();
				VLog.log("ResponseCode=" + respCode);
			}
			catch (IOException e) {
				VLog.log("Could not get responseCode...", e);
			}

			InputStream es = uc.getErrorStream();

			if (es != null) {
				int ret = 0;
				// Stops at end of stream (-1) and also on a zero-length read.
				while ((ret = es.read(buf)) > 0) {
					os.write(buf, 0, ret);
				}
				os.flush();
				es.close();
				// The error body is decoded with the platform default charset.
				VLog.log("ERROR: Error response " + respCode + ": " + new String(os.toByteArray()));
			}
			else {
				VLog.log("No error stream available...");
			}
		}
		catch (Exception internalEx) {
			VLog.log("WARN: Could not read error stream...", internalEx);
		}

		return respCode;
	}

	/**
	 * @param serverUrl
	 * @return an instance of a HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private static HttpURLConnection createConnection(String serverUrl)
	throws IOException {
		URL url = new URL(serverUrl);

		// The scheme check ignores case. Only HTTPS targets get a proxy lookup; plain HTTP is
		// opened without an explicit proxy.
		if (serverUrl.toLowerCase().startsWith("https")) {
			Proxy proxy = null;
			try {
				proxy = findProxy(url.toURI());
			} catch (URISyntaxException e) {
				// A URL that is not a valid URI only skips the proxy lookup, and the connection is
				// then opened without an explicit proxy.
				VLog.log("Error while creating server URI", e);
			}
			final HttpsURLConnection conn;
			if (proxy != null) {
			    conn = (HttpsURLConnection) url.openConnection(proxy);
			} else {
			    conn = (HttpsURLConnection) url.openConnection();
			}
			initSSLSocketFactory();
			conn.setSSLSocketFactory(selfSignedAcceptingSocketFactory);
			conn.setHostnameVerifier(HOSTNAME_VERIFIER);

			return conn;
		}
		else {
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * Returns the first proxy of type HTTP in the selector's list for this URI. DIRECT and SOCKS
	 * entries are skipped, and null means connect without an explicit proxy.
	 */
	private static Proxy findProxy(URI target) {
		// Turn off the JVM's own system proxy lookup; the proxy search below is used instead
		System.setProperty("java.net.useSystemProxies", "false");
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
		ProxySelector proxySelector = proxySearch.getProxySelector();
		if (proxySelector != null) {
			List<Proxy> proxyList = proxySelector.select(target);

			if (proxyList != null && !proxyList.isEmpty()) {
				for (final Proxy proxy : proxyList) {
					if (proxy.type() == Proxy.Type.HTTP) {
						VLog.log("Found proxy: " + proxy);
						return proxy;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns at once when the shared factory already exists. A GeneralSecurityException, such as
	 * TLSv1.2 being unavailable, is rethrown as IOException so callers handle a single exception
	 * type.
	 */
	private static void initSSLSocketFactory() throws IOException {
		if (selfSignedAcceptingSocketFactory != null) {
			return;
		}

		try {
			trustAllHttpsCertificates();
		}
		catch (GeneralSecurityException e) {
			throw new IOException("Could not create SSLSocketFactory", e);
		}
	}

	private static void trustAllHttpsCertificates()
	throws NoSuchAlgorithmException, KeyManagementException {

		// Create a trust manager that does not validate certificate chains:
		TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllTrustManager()};
		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		sc.init(null, trustAllCerts, null);

		// used by this helper's own connections only, not made the default of every HTTPS connection
		selfSignedAcceptingSocketFactory = sc.getSocketFactory();
	}

	private static class TrustAllTrustManager implements
	TrustManager, X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType)
		throws CertificateException {
			return;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType)
		throws CertificateException {
			return;
		}
	}

	/**
	 * getHeaderFields connects and sends the request, so this runs only after the worker has set
	 * its headers.
	 */
	private static void log(HttpURLConnection uc) throws IOException {
		StringBuilder sbs = new StringBuilder();
		Map<String, List<String>> requestProperties = uc.getRequestProperties();
		for (String key : requestProperties.keySet()) {
			List<String> values = requestProperties.get(key);
			sbs.append(key).append("=");
			for (String val : values) {
				sbs.append(val).append(",");
			}
			sbs.append("\n");
		}
		VLog.log("Request properties: \n" + sbs.toString());

		Map<String, List<String>> headerFields = uc.getHeaderFields();
		StringBuilder sb = new StringBuilder();
		for (String key : headerFields.keySet()) {
			List<String> values = headerFields.get(key);
			// HttpURLConnection stores the status line under a null key, so it is written without
			// a key prefix.
			if (key != null) {
				sb.append(key).append("=");
			}
			for (String val : values) {
				sb.append(val).append(",");
			}
			sb.append("\n");
		}
		VLog.log("Response Headers: \n" + sb.toString());
	}

	/**
	 * Sends a GET and returns the Content-Length from the response headers without reading the
	 * body. Returns -1 when the header is absent, when getContentLength cannot fit the value in an
	 * int, or on any I/O error. Unlike performGet, it sets no timeouts.
	 */
	public static int tryGetFileSize(String url) {
		HttpURLConnection uc = null;
		InputStream is = null;
		try {
			uc = createConnection(url);
			uc.setRequestMethod("GET");
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
			uc.setDoInput(true);
			uc.setDoOutput(false);
			uc.setRequestProperty("Pragma", "no-cache");
			uc.setRequestProperty("Cache-Control", "no-cache");
			uc.setRequestProperty("Connection", "Keep-Alive");
			is = uc.getInputStream();
			return uc.getContentLength();
		}

		catch (IOException e) {
			return -1;
		}
		finally{
			IoUtils.closeQuietly(is);
			if(uc != null){
				uc.disconnect();
			}
		}
	}
}
