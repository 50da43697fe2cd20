/*
 * Lets another component collect log output, one call per message.
 */
package app.model;

/**
 * Receives a copy of each app.common.Logger message as "tag: message".
 */
public interface LogSink {
	void write(String message);
}
