/*
 * A shared zero-length byte array for empty frame and ack payloads.
 */
package app.accessory.comm;

public class Constants {
	public static final byte[] EMPTY = new byte[0];
}
