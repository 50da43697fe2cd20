/*
 * Holds one link frame, where CommSession uses type 0 for data and type 1 for acks, with reset and
 * a log dump.
 */
package app.accessory.comm;

public class Frame {
	private static final byte[] EMPTY_DATA = Constants.EMPTY;

	public byte type = 0;

	public byte seq = 0;

	public byte flags = 0;

	public long size = 0;

	public byte[] payload = EMPTY_DATA;

	public int extra = 0;

	public void reset() {
		type = 0;
		seq = 0;
		flags = 0;
		size = 0;
		payload = EMPTY_DATA;
		extra = 0;
	}

	@Override
	public String toString() {
		StringBuilder dst = new StringBuilder();

		dst.append("type=" + type + " ");
		dst.append("seq=" + seq + " ");
		dst.append("size=" + size + " ");

		dst.append("data(" + payload.length + "bytes)=");
		for (int i = 0; i < payload.length; i++) {
			dst.append(String.format("%02x ", payload[i]));
			// At most 21 bytes are shown: the check runs after byte 20 is appended, and "..."
			// follows even when nothing is left out.
			if (i >= 20) {
				dst.append("...");
				break;
			}
		}

		return dst.toString();
	}
}
