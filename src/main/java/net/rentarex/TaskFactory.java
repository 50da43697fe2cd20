package net.rentarex;

import android.content.Context;
import android.text.TextUtils;

import logging.Logger;
import logging.LoggerConfig;
import net.jalvovia.HttpGetTask;
import net.jalvovia.HttpPostTask;

/**
 * Static entry points that build GET or POST tasks and return them unstarted; the caller adds
 * headers or params and then calls execute().
 */
public class TaskFactory {

	private static final String logTag = "a";

	/**
	 * Creates an instance of HttpAsyncGetTask, which can be executed
	 * asynchronously.
	 *
	 * @param context  the current context
	 * @param url      the URL of the service
	 * @param callback the callback to transform the server response
	 * @return an instance of HttpAsyncGetTask, or null if context or url is missing.
	 */
	public static <T> HttpTask createGetTask(Context context, String url, ResultCallback<T> callback) {
		// Checks the same input the task constructors reject, so a null context or an empty URL
		// gives null instead of an IllegalArgumentException. A malformed URL still throws from the
		// constructor.
		if (context == null || TextUtils.isEmpty(url)) {
			return null;
		}
		Logger.debug(logTag, String.format("createGetTask URL = %s", url));
		return new HttpGetTask<>(context, url, callback);
	}

	/**
	 * Creates an instance of HttpAsyncPostTask, which can be executed
	 * asynchronously.
	 *
	 * @param context  the current context
	 * @param url      the URL of the service
	 * @param callback the callback to transform the server response
	 * @return an instance of HttpAsyncPostTask, or null if context or url is missing.
	 */
	public static <T> HttpTask createPostTask(Context context, String url, ResultCallback<T> callback) {
		if (context == null || TextUtils.isEmpty(url)) {
			return null;
		}
		Logger.debug(logTag, String.format("createPostTask URL = %s", url));
		return new HttpPostTask<>(context, url, callback);
	}

	public static LoggerConfig getConfig() {
		return Logger.getConfig();
	}
}
