/*
 * Turns logging.Logger output back on by pointing it at app.common.Logger.DELEGATE.
 */
package logging;

public final class LogConfig {

	/**
	 * Restores the output that setOutput(null) turned off.
	 */
	public static void enable() {
		Logger.setOutput(app.common.Logger.DELEGATE);
	}
}
