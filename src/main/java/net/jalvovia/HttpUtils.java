/*
 * Builds and inspects HTTP connections without opening them. openConnection applies the method,
 * params, timeouts and headers; configureSecurity may then replace the HTTPS verifier and socket
 * factory; the caller connects. shouldRetry and bytesToString serve the caller after a request,
 * and no state is kept between calls.
 */
package net.jalvovia;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Connection helpers of {@link HttpGetTask} and {@link HttpPostTask}.
 */
public class HttpUtils {

	/**
	 * Opens an unconnected connection. timeouts holds the connect timeout, then the read timeout.
	 * GET params go into the query string; a POST connection is made ready for a body.
	 */
	public static HttpURLConnection openConnection(URL url, int[] timeouts, String method,
			Map<String, String> params, Map<String, String> headers) throws IOException {
		String query = encodeParams(params);
		// Only GET puts params in the URL, and an empty map adds no '?'; for POST the params are
		// not written here, so the caller writes the body.
		if ("GET".equals(method) && query != null && !query.isEmpty()) {
			url = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + query);
		}
		URLConnection opened = url.openConnection();
		// A non-HTTP scheme such as file: yields null, so callers must check the result before
		// using it.
		if (!(opened instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) opened;
		connection.setConnectTimeout(timeouts[0]);
		connection.setReadTimeout(timeouts[1]);
		connection.setRequestMethod(method);
		// Only a POST connection lets the caller get an output stream for the body.
		connection.setDoOutput("POST".equals(method));
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * Example: a=1 and b="x y" give "a=1&b=x+y" (application/x-www-form-urlencoded, UTF-8).
	 * Null params give null.
	 */
	public static String encodeParams(Map<String, String> params) {
		if (params == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				encoded.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				encoded.append('=');
				// A null value is sent as "k=" rather than "k=null".
				encoded.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not expected; if it is reached, the
			// method returns null as it does for a null map.
			return null;
		}
		return encoded.toString();
	}

	/**
	 * Applies the hostname verifier and the trust managers to an HTTPS connection, each only when
	 * given.
	 */
	public static void configureSecurity(HttpURLConnection connection, HostnameVerifier hostnameVerifier,
			TrustManager[] trustManagers) throws IOException {
		if (!(connection instanceof HttpsURLConnection)) {
			return;
		}
		HttpsURLConnection https = (HttpsURLConnection) connection;
		if (hostnameVerifier != null) {
			https.setHostnameVerifier(hostnameVerifier);
		}
		if (trustManagers != null) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null key managers and a null random source keep the platform defaults, so only
				// trust changes; this has to run before the connection connects.
				sslContext.init(null, trustManagers, null);
				https.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * After a failed attempt: true when the server gave no HTTP answer (no connection, timeout),
	 * false when it answered with a status whose error body should be read instead.
	 */
	public static boolean shouldRetry(Context context, HttpURLConnection connection) {
		if (connection == null) {
			return true;
		}
		try {
			// -1 means no valid HTTP status line came back; any real status, even 500, gives
			// false.
			return connection.getResponseCode() == -1;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The bytes as UTF-8 text; null gives "null".
	 */
	public static String bytesToString(byte[] bytes) {
		return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
	}
}
