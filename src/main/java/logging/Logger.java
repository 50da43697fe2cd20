/*
 * Static logging front that forwards each call to one shared LogDelegate, or drops the call and
 * returns 0 while that delegate is null; getConfig reports whether an output is set.
 */
package logging;

import app.permission.Logger.LogDelegate;

/**
 * Logger of the HTTP tasks and the billing wrapper. Writes to its output, app.common.Logger until
 * setOutput(null) turns it off and LogConfig.enable() turns it back on.
 */
public final class Logger {

	private static volatile LogDelegate output = app.common.Logger.DELEGATE;

	public static int debug(String tag, String message) {
		// The field is read once into a local, so a concurrent setOutput(null) cannot null it
		// between the check and the call.
		final LogDelegate o = output;
		return o == null ? 0 : o.debug(tag, message);
	}

	public static int info(String tag, String message) {
		final LogDelegate o = output;
		return o == null ? 0 : o.info(tag, message);
	}

	public static int error(String tag, String message) {
		final LogDelegate o = output;
		return o == null ? 0 : o.error(tag, message, null);
	}

	/**
	 * Passing null turns the output off.
	 */
	public static void setOutput(LogDelegate output) {
		Logger.output = output;
	}

	public static LoggerConfig getConfig() {
		return new LoggerConfig(output != null);
	}
}
