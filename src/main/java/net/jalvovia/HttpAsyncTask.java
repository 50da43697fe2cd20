package net.jalvovia;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import logging.Logger;
import net.rentarex.HttpTask;

/**
 * 发起异步网络请求的抽象类, 默认是在单一线程中开启网络请求
 *
 */
public abstract class HttpAsyncTask<T> implements HttpTask {

	protected boolean logRequests = false;

	protected boolean logResponses = false;

	private volatile boolean cancelled = false;

	private int connectTimeout = 60000; // one minute

	private int readTimeout = 60000; // one minute

	/**
	 * With 2, a request is attempted up to three times. With 0, it is attempted once.
	 */
	private int maxRetries = -1; // unlimited

	protected HostnameVerifier hostnameVerifier = null;

	protected TrustManager[] trustManagers = null;

	private final Map<String, String> headers = new HashMap<>();

	private final Map<String, String> params = new HashMap<>();

	/**
	 * 0 means not started, 1 means running and 2 means finished. Only ResultDelivery moves it
	 * forward.
	 */
	private int status = 0;

	private int getStatus() {
		return status;
	}

	@Override
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	@Override
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Do actual Http requests on another thread. The subclasses
	 * implement {@link #doInBackground(Void...)} to make Http requests.
	 *
	 * A new Runnable ResultDelivery is created for each call; it delivers the
	 * result back to the main thread.
	 */
	@Override
	public void execute() {
		// onPreExecute runs on the caller's thread before any work is queued. Each call creates
		// its own single-thread executor, so calling execute twice sends the request twice. The
		// executor is shut down at once, so its thread ends after this request.
		onPreExecute();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new ResultDelivery());
		executor.shutdown();
	}

	@Override
	public void cancel() {
		// Only sets a flag. The request stops at the subclass's next isCancelled check, and the
		// result is then not delivered.
		cancelled = true;
	}

	@Override
	public boolean isRunning() {
		// The task is not running....
		if (getStatus() != 1) {
			return false;
		}
		// True only between the start and the end of doInBackground, and only if cancel has not
		// been called.
		return !cancelled;
	}

	protected abstract T doInBackground(Void... voids);

	protected int getConnectTimeout() {
		return connectTimeout;
	}

	protected int getMaxRetries() {
		return maxRetries;
	}

	protected int getReadTimeout() {
		return readTimeout;
	}

	protected Map<String, String> getParams() {
		return params;
	}

	protected Map<String, String> getHeaders() {
		return headers;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/* Called by ResultDelivery on the main thread */
	protected abstract void onPostExecute(T result);

	protected void onPreExecute() {

	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setLogRequests(boolean logRequests) {
		this.logRequests = logRequests;
	}

	public void setLogResponses(boolean logResponses) {
		this.logResponses = logResponses;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	protected void setStatus(int newState) {
		status = newState;
	}

	/**
	 * Gives the connect and read timeouts the same value, in the same unit as the one-minute
	 * defaults.
	 */
	public void setTimeouts(final int timeout) {
		setConnectTimeout(timeout);
		setReadTimeout(timeout);
	}

	/**
	 * Example: params a=1 and b=2 give "params={ a='1' b='2' }". The order follows HashMap
	 * iteration and is not fixed.
	 */
	public String describeParams() {
		StringBuilder message = new StringBuilder();
		message.append("params={ ");
		for (Map.Entry<String, String> param : params.entrySet()) {
			message.append(param.getKey());
			message.append("='");
			message.append(param.getValue());
			message.append("' ");
		}
		message.append("}");
		return message.toString();
	}

	/**
	 * Runnable that performs the request and delivers the result back to the
	 * main thread.
	 *
	 */
	private class ResultDelivery implements Runnable {

		/* Handler bound to the main looper */
		Handler handler = new Handler(Looper.getMainLooper());

		private void deliverResult(T result) {
			HttpAsyncTask.this.onPostExecute(result);
		}

		/**
		 * Runs on the executor thread. Only onPostExecute is posted to the main looper. It is
		 * posted even after a cancel, so onPostExecute must check isCancelled itself.
		 */
		@Override
		public void run() {

			// update status to running
			setStatus(1);

			/* requests are put on the background thread */
			T result = null;
			try {
				result = HttpAsyncTask.this
					.doInBackground();
			} catch (RuntimeException e) {
				// Delivered as a failed request (null), as an unreadable response is.
				Logger.error("HttpAsyncTask", e.toString());
			}
			final T delivered = result;

			// update status to finished
			setStatus(2); // FINISHED

			/* Use Handler to pass result back to the main thread */
			handler.post(() -> deliverResult(delivered));
		}
	}
}
