/*
 * Lets readers tell a bad frame header apart from a broken stream, since both are IOExceptions.
 */
package app.accessory.comm;

import java.io.IOException;

/**
 * A frame whose header cannot be read as a frame. The reader stays usable.
 */
public class FrameException extends IOException {
	public FrameException(String message) {
		super(message);
	}
}
