package net.jalvovia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import logging.Logger;
import net.rentarex.ResultCallback;

/**
 * Class that does actual Http Get requests with a {@link ResultCallback}.
 * <p>
 * As a subclass of {@link HttpAsyncTask}, it sends Http Get requests on
 * another thread; {@link #onPreExecute} runs before the request and
 * {@link #onPostExecute} receives the result on the main thread.
 *
 * @param <T> the type object the server request call returns
 */
public class HttpGetTask<T> extends HttpAsyncTask<T> {

	private static final String logTag = "c";

	private final Context context;

	private final URL url;

	private final ResultCallback<T> callback;

	private final HttpURLConnection connection;

	/**
	 * Create an instance of HttpAsyncGetTask
	 *
	 * @param context  the current context
	 * @param strUrl   the URL of the service requested
	 * @param callback the callback to transform the service's response to its
	 *                 final type.
	 * @throws IllegalArgumentException if url is null, empty or malformed or
	 *                                  context is null
	 */
	public HttpGetTask(Context context, String strUrl, ResultCallback<T> callback) {
		// Throws instead of returning null. TaskFactory checks the same conditions first for
		// callers that want null.
		if (context == null || TextUtils.isEmpty(strUrl)) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.callback = callback;
		// Always null, so every attempt in doInBackground opens a fresh connection.
		this.connection = null;
		try {
			url = new URL(strUrl);
		} catch (MalformedURLException e) {
			Logger.error(logTag, e.toString());
			throw new IllegalArgumentException();
		}
	}

	private byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream bfInput = new BufferedInputStream(in);
		byte[] buffer = new byte[4096]; // 4 kb
		int len;
		// The loop stops when read returns 0 or -1. A cancel during the read returns null, and
		// callers check isCancelled before using the data.
		while ((len = bfInput.read(buffer)) > 0) {
			if (isCancelled()) {
				return null;
			}
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private void logResponse(byte[] responseData) {
		if (logResponses) {
			Log.d(logTag, "<== Http Response GET: url='" + url + "' responseData=" + HttpUtils.bytesToString(responseData));
		}
	}

	/**
	 * Send Http Get request in background thread and return transformed data.
	 */
	@Override
	protected T doInBackground(Void... voids) {

		Logger.debug(logTag, "doInBackGround has started.");
		final int maxRetries = getMaxRetries();
		final int connectionTimeout = getConnectTimeout();
		final int readTimeout = getReadTimeout();

		// Counts failed attempts that were deemed retryable.
		int numOfAttempts = 0;
		while (true) {
			// Checked at the start of each attempt, so a cancel stops any further retry.
			if (isCancelled()) {
				return null;
			}
			HttpURLConnection connection = null;
			try {
				connection = this.connection;
				if (connection == null) {
					// Params go into the GET URL, and the timeouts are passed as connect first,
					// then read.
					connection = HttpUtils.openConnection(url,
						new int[]{connectionTimeout, readTimeout},
						"GET",
						getParams(),
						getHeaders());
					if (connection == null) {
						throw new IOException();
					}
					HttpUtils.configureSecurity(connection, hostnameVerifier, trustManagers);
				}
				connection.connect();
				try (InputStream in = connection.getInputStream()) {
					byte[] responseData = readStream(in);
					if (isCancelled()) {
						return null;
					}
					logResponse(responseData);
					// A successful read ends the loop. The finally block still disconnects before
					// the value is returned.
					return callback == null ? null : callback.parseResponse(this, connection, responseData);
				}
			} catch (IOException e) {
				Logger.error(logTag, e.toString());
				// When no retry is wanted, the server's error body is parsed and returned instead
				// of being treated as a failure.
				if (!HttpUtils.shouldRetry(context, connection)) {
					// read the error response instead of retrying
					InputStream errorIn = null;
					try {
						errorIn = connection.getErrorStream();
						byte[] errorData = readStream(errorIn);
						if (isCancelled()) {
							return null;
						}
						logResponse(errorData);
						return callback == null ? null : callback.parseResponse(this, connection, errorData);
					} catch (IOException errorEx) {
						Logger.error(logTag, errorEx.toString());
						return null;
					} finally {
						if (errorIn != null) {
							try {
								errorIn.close();
							} catch (IOException closeEx) {
								Logger.error(logTag, closeEx.toString());
							}
						}
					}
				}
			} finally {
				// Runs on every path, including the returns above, so each attempt releases its
				// connection before the next one starts.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// Example: with maxRetries 2, the third failure makes the count 3, which is over 2.
			// The callback then gets null connection and null data.
			numOfAttempts++;
			// -1 means unlimited times of retries
			if (maxRetries != -1 && numOfAttempts > maxRetries) {
				/* When code reach here, request is deemed as a failure */
				return callback == null ? null : callback.parseResponse(this, null, null);
			}
		}
	}

	/**
	 * Deliver the result to the callback unless the task was cancelled.
	 */
	@Override
	protected void onPostExecute(T result) {
		// Runs on the main thread. The callback is skipped when it is null or the task was
		// cancelled.
		if (callback == null) {
			return;
		}
		// When user cancel the request, the result of request should be ignored.
		if (isCancelled()) {
			return;
		}
		callback.onResult(this, result);
	}

	/**
	 * Log constructed request
	 */
	@Override
	protected void onPreExecute() {
		if (logRequests) {
			Log.d(logTag,
				"==> Http Request GET: url='" + url + "' " + describeParams());
		}
		super.onPreExecute();
	}

	@Override
	public String toString() {
		return "HttpAsyncGetTask{" +
			"url=" + this.url +
			'}';
	}
}
