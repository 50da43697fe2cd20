/*
 * Returned by AccessoryListener.waitForAccessory; BluetoothAccessory builds one over a connected
 * RFCOMM socket.
 */
package app.accessory.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * One open link: its two streams and a description of the remote end ("Address", "Name").
 */
public interface Accessory {
	InputStream getInputStream();

	OutputStream getOutputStream();

	Map<String, Object> getInfo();
}
