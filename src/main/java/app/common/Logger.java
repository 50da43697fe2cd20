/*
 * Sends each message to Android's Log and, when a LogSink has been set, also writes "tag: message"
 * to that sink; the throwable goes only to Log. install makes app.permission.Logger route its
 * calls through DELEGATE, which maps warn to debug with the throwable and verbose to info.
 */
package app.common;

import android.util.Log;

import app.model.LogSink;

public class Logger {

	private static LogSink delegate = null;

	public static int debug(String tag, String text) {
		log(tag, text);
		return Log.d(tag, text);
	}

	public static int debug(String tag, String text, Throwable throwable) {
		log(tag, text);
		return Log.d(tag, text, throwable);
	}

	public static int error(String tag, String text) {
		log(tag, text);
		return Log.e(tag, text);
	}

	public static int error(String tag, String text, Throwable throwable) {
		log(tag, text);
		return Log.e(tag, text, throwable);
	}

	private static void log(String tag, String message) {
		// Reads the field once, so a concurrent setDelegate(null) between the check and the write
		// cannot cause a NullPointerException.
		final LogSink s = Logger.delegate;
		if (s != null) {
			s.write(String.format("%s: %s", tag, message));
		}
	}

	public static void setDelegate(LogSink delegate) {
		Logger.delegate = delegate;
	}

	public static void install() {
		// app.permission.Loggerの出力をこのクラス経由にする
		app.permission.Logger.setDelegate(DELEGATE);
	}

	/**
	 * Writes each level through this class: app.permission.Logger's and logging.Logger's output.
	 */
	public static final app.permission.Logger.LogDelegate DELEGATE = new app.permission.Logger.LogDelegate() {
			@Override
			public int error(String tag, String msg, Throwable tr) {
				return Logger.error(tag, msg, tr);
			}

			@Override
			public int debug(String tag, String msg) {
				return Logger.debug(tag, msg);
			}

			@Override
			public int info(String tag, String msg) {
				return Logger.info(tag, msg);
			}

			@Override
			public int warn(String tag, String msg, Throwable tr) {
				return Logger.debug(tag, msg, tr);
			}

			@Override
			public int verbose(String tag, String msg) {
				return Logger.info(tag, msg);
			}
		};

	/**
	 * Writes at Android's verbose level, not at info.
	 */
	public static int info(String tag, String text) {
		log(tag, text);
		return Log.v(tag, text);
	}
}
