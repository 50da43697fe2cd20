package net.jalvovia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import logging.Logger;
import net.rentarex.ResultCallback;

/**
 * Class that does actual Http Post requests with a {@link ResultCallback}.
 * <p>
 * As a subclass of {@link HttpAsyncTask}, it sends Http Post requests on
 * another thread; {@link #onPreExecute} runs before the request and
 * {@link #onPostExecute} receives the result on the main thread.
 *
 * @param <T> the type object the server request call returns
 */
public class HttpPostTask<T> extends HttpAsyncTask<T> {

	private static final String logTag = "d";

	private final Context context;

	private final URL url;

	private final ResultCallback<T> callback;

	private final HttpURLConnection connection;

	// request body for an explicit payload if desired
	private byte[] requestBody = null;

	/**
	 * Create an instance of HttpAsyncPostTask
	 *
	 * @param context  the current context
	 * @param strUrl   the URL of the service requested
	 * @param callback the callback to transform the service's response to its
	 *                 final type.
	 * @throws IllegalArgumentException if url is null, empty or malformed or
	 *                                  context is null
	 */
	public HttpPostTask(Context context, String strUrl, ResultCallback<T> callback) {
		if (context == null || TextUtils.isEmpty(strUrl)) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.callback = callback;
		this.connection = null;
		// A body set later with setRequestBody overrides the encoded params.
		this.requestBody = null;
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
		// A read of 0 or -1 ends the loop. A cancel returns null partway through.
		byte[] buffer = new byte[4096]; // 4 kb
		int len;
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
	 * Send Http Post request in background thread and return transformed data.
	 */
	@Override
	protected T doInBackground(Void... voids) {

		Logger.debug(logTag, "doInBackGround has started.");
		final int maxRetries = getMaxRetries();
		final int connectionTimeout = getConnectTimeout();
		final int readTimeout = getReadTimeout();

		// Counts failed attempts. With maxRetries 2, up to three attempts are made before giving
		// up.
		int numRetries = 0;
		while (true) {
			// A cancel also stops further retries, not only the current read.
			if (isCancelled()) {
				return null;
			}

			HttpURLConnection connection = null;
			try {
				connection = this.connection;
				if (connection == null) {
					// Params are passed as null here because they are sent in the body, not in the
					// URL.
					connection = HttpUtils.openConnection(url, new int[]{connectionTimeout, readTimeout}, "POST", null, getHeaders());
					if (connection == null) {
						throw new IOException();
					}
				}

				// Rebuilt on each attempt, so params added before execute are all included.
				byte[] body = requestBody;
				if (body == null) {
					String postParams = HttpUtils.encodeParams(getParams());
					if (postParams != null) {
						// getBytes() uses the platform default charset, which is UTF-8 on Android.
						body = postParams.getBytes();
					}
				}
				// Must be set before connect(). HttpURLConnection rejects request properties once
				// it is connected.
				connection.setRequestProperty("Content-Length", body != null ? Integer.toString(body.length) : "0");
				connection.connect();
				// The body has to be fully written before getInputStream(), which sends the
				// request and waits for the reply.
				try (OutputStream os = connection.getOutputStream()) {
					os.write(body);
					os.flush();
				}
				try (InputStream in = connection.getInputStream()) {
					byte[] responseData = readStream(in);
					if (isCancelled()) {
						return null;
					}
					logResponse(responseData);
					return callback == null ? null : callback.parseResponse(this, connection, responseData);
				}
			} catch (IOException e) {
				Logger.error(logTag, e.toString());
				// When no retry is wanted, the server's error body is parsed and returned to the
				// callback.
				if (!HttpUtils.shouldRetry(context, connection)) {
					// read the error response instead of retrying
					InputStream errIn = null;
					try {
						errIn = connection.getErrorStream();
						byte[] errStateData = readStream(errIn);
						if (isCancelled()) {
							return null;
						}
						logResponse(errStateData);
						return callback == null ? null : callback.parseResponse(this, connection, errStateData);
					} catch (IOException err) {
						Logger.error(logTag, err.toString());
						return null;
					} finally {
						if (errIn != null) {
							try {
								errIn.close();
							} catch (IOException closeErr) {
								Logger.error(logTag, closeErr.toString());
							}
						}
					}
				}
			} finally {
				// Disconnects after every attempt, including ones that return, so retries never
				// reuse a connection.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// When maxRetries is -1, the loop ends only on success, on a non-retryable error or on
			// a cancel.
			numRetries++;
			// -1 means unlimited times of retries
			if (maxRetries != -1 && numRetries > maxRetries) {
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
		// Runs on the main thread. A cancelled task's result is dropped without a callback.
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
				"===> Http Request POST: url='" + url + "' " + describeParams());
		}
		super.onPreExecute();
	}

	/**
	 * Set an explicit request body for POST...will not use the
	 * getParams()
	 *
	 * @param body the raw request body to send
	 */
	public void setRequestBody(byte[] body) {
		// Must be called before execute() to take effect. A non-null body replaces the params as
		// the payload.
		requestBody = body;
	}

	@Override
	public String toString() {
		return "HttpAsyncPostTask{" +
			"url=" + this.url +
			'}';
	}
}
