/*
 * Immutable snapshot whose constructor is package-private, so only this package builds it; later
 * setOutput calls don't change it.
 */
package logging;

/**
 * The state of logging.Logger when getConfig() was called.
 */
public final class LoggerConfig {

	private final boolean enabled;

	LoggerConfig(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
