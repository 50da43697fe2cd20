package net.rentarex;

import java.net.HttpURLConnection;

/**
 * HttpGetTask and HttpPostTask call parseResponse on the worker thread and pass its result to
 * onResult on the main thread.
 */
public interface ResultCallback<T> {
	T parseResponse(HttpTask connection, HttpURLConnection httpConn, byte[] response);

	void onResult(HttpTask connection, T response);
}
