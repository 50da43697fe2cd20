/*
 * Hides how a link is made, so a session can repeat init and wait for each new link and abort a
 * wait through cancel.
 */
package app.accessory.comm;

import java.io.IOException;

/**
 * Waits for one accessory link. CommSession calls init() before each wait, waitForAccessory() on
 * its watcher thread, and cancel() from another thread to end a wait.
 */
public interface AccessoryListener {
	void init() throws IOException;

	/**
	 * Blocks until a link is up. Throws when cancelled or when the link fails.
	 */
	Accessory waitForAccessory() throws IOException;

	void cancel();
}
