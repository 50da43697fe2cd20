/*
 * Receives what a CommSession reports: a link coming up or going down, each incoming message, and
 * failures classed by ErrorType; KdiServerService implements it to track the link and answer
 * messages.
 */
package app.accessory.comm;

import java.util.Map;

/**
 * Callbacks of a CommSession. CommSession delivers them on one dispatcher thread, in order.
 */
public interface SessionListener {
	/**
	 * Unknown: init or listener failure. TypeFrame: malformed or unknown frame. TypeSEQ: a data
	 * frame out of sequence. TypeRx: the input loop failed. TypeTx: no ack after all retries.
	 */
	enum ErrorType {
		Unknown,
		TypeFrame,
		TypeSEQ,
		TypeRx,
		TypeTx
	}

	void onConnected(CommSession session, Map<String, Object> info);

	void onDisconnected(CommSession session, Map<String, Object> info);

	void onError(CommSession session, ErrorType errorType, Exception e);

	void onMessage(CommSession session, byte[] message);
}
