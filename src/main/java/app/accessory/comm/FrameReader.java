/*
 * Parses frames one at a time from a blocking stream, filling each field completely before moving
 * on to the next.
 */
package app.accessory.comm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import ksp.protocol.ByteUtils;

/**
 * Reads the frames StreamTransport writes: type, seq and flags (1 byte each), size (4 bytes,
 * big-endian), size bytes of payload, extra (4 bytes, big-endian).
 */
public class FrameReader {
	private final InputStream input;

	public FrameReader(InputStream input) {
		this.input = input;
	}

	/**
	 * Throws EOFException when the stream ends, and FrameException when the declared size has its
	 * top bit set; only the 7 header bytes of such a frame are consumed.
	 */
	public Frame readFrame() throws IOException {
		Frame frame = new Frame();
		byte[] header = readFully(3);
		frame.type = header[0];
		frame.seq = header[1];
		frame.flags = header[2];
		// The size is kept as a long, so a header value with its top bit set, such as 0x80000000,
		// reads as 2147483648 and is rejected before any payload is read.
		frame.size = ByteUtils.bytesToLong(readFully(4));
		if (frame.size > Integer.MAX_VALUE) {
			throw new FrameException("bad frame size " + frame.size);
		}
		// Frames with no payload share Constants.EMPTY instead of getting a new array.
		frame.payload = (frame.size == 0) ? Constants.EMPTY : readFully((int) frame.size);
		frame.extra = (int) ByteUtils.bytesToLong(readFully(4));
		return frame;
	}

	private byte[] readFully(int length) throws IOException {
		byte[] buffer = new byte[length];
		int offset = 0;
		while (offset < length) {
			// read may return fewer bytes than asked, so this loops; an end of stream partway
			// through throws and drops the partial frame.
			int count = input.read(buffer, offset, length - offset);
			if (count < 0) {
				throw new EOFException();
			}
			offset += count;
		}
		return buffer;
	}
}
