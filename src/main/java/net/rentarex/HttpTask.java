package net.rentarex;

/**
 * Contract that HttpAsyncTask implements: add headers and params, then execute, cancel or check
 * whether it is running.
 */
public interface HttpTask {

	void addHeader(String key, String value);

	void addParam(String key, String value);

	void execute();

	void cancel();

	boolean isRunning();
}
