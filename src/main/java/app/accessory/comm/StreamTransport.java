/*
 * Serializes Frame objects onto an output stream that can be swapped or cleared between links.
 */
package app.accessory.comm;

import java.io.IOException;
import java.io.OutputStream;

import ksp.protocol.ByteUtils;

/**
 * Writes frames in the layout FrameReader reads. One frame is written whole before the next, since
 * the reader thread (acks) and the writer thread (data) share the stream.
 */
public class StreamTransport {
	private OutputStream output = null;

	public synchronized OutputStream getOutputStream() {
		return output;
	}

	public synchronized void setOutputStream(OutputStream output) {
		this.output = output;
	}

	public synchronized void writeFrame(Frame frame) throws IOException {
		if (output == null) {
			throw new IOException("no output stream");
		}
		// A 5-byte payload gives a 16-byte array: header at 0 to 6, payload at 7 to 11, extra at
		// 12 to 15. The size field is copied from frame.size, not payload.length, and the reader
		// trusts it.
		byte[] data = new byte[3 + 4 + frame.payload.length + 4];
		data[0] = frame.type;
		data[1] = frame.seq;
		data[2] = frame.flags;
		System.arraycopy(ByteUtils.longToBytes(frame.size), 0, data, 3, 4);
		System.arraycopy(frame.payload, 0, data, 7, frame.payload.length);
		System.arraycopy(ByteUtils.longToBytes(frame.extra), 0, data, 7 + frame.payload.length, 4);
		output.write(data);
		output.flush();
	}
}
