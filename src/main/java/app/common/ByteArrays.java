/*
 * Copies the tail of a byte array, or a bounded range of it, into a new array. A null source or an
 * offset at or past the end throws IllegalArgumentException.
 */
package app.common;

public class ByteArrays {

	public static byte[] copyFrom(byte[] src, int offset) {
		if (src == null || offset >= src.length) {
			throw new IllegalArgumentException();
		}

		byte[] dst = new byte[src.length - offset];
		System.arraycopy(src, offset, dst, 0, dst.length);
		return dst;
	}

	public static byte[] copyRange(byte[] src, int offset, int length) {
		if (src == null || offset >= src.length || src.length <= 0 || length <= 0) {
			throw new IllegalArgumentException();
		}

		// Clamps the length to the bytes that remain: with 10 bytes, offset 6 and length 8, only 4
		// bytes are copied.
		int actualLength = src.length > offset + length
		                   ? length
				: src.length - offset;
		byte[] dst = new byte[actualLength];
		System.arraycopy(src, offset, dst, 0, dst.length);
		return dst;
	}
}
