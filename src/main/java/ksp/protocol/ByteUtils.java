/*
 * Converts between Java numbers and strings and the big-endian byte fields and zero-terminated
 * strings used in packets. The methods are static and share no state. PacketBuilder builds its
 * headers and bodies with shortToBytes, longToBytes and stringToBytes. The bytesTo methods read
 * those fields back.
 */
package ksp.protocol;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Reads exactly four bytes as an unsigned big-endian 32-bit value and is the inverse of
     * longToBytes.
     */
    public static long bytesToLong(byte[] src) {
        if (src == null || src.length != 4) {
            throw new IllegalArgumentException();
        }

        // The top byte is shifted as a long, so the result is unsigned
        long ret = 0;
        // For example, {0x80,0,0,0} yields 2147483648.
        ret |= (long) (src[0] & 0xFF) << 24;
        ret |= (src[1] & 0xFF) << 16;
        ret |= (src[2] & 0xFF) << 8;
        ret |= src[3] & 0xFF;
        return ret;
    }

    /**
     * Copies bytes up to the first zero byte, or to the end if there is none. A byte of 0x80 or
     * above is cast as a negative value, so it becomes a char from U+FF80 upward, not Latin-1.
     */
    public static String bytesToAsciiString(byte[] src) {
        if (src == null || src.length <= 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder s_builder = new StringBuilder();
        for (byte t : src) {
            if (t == 0x00) {
                break;
            }
            s_builder.append((char) t);
        }
        return s_builder.toString();
    }

    /**
     * Unlike bytesToAsciiString, this needs a zero terminator: it returns null when there is none.
     * A leading zero gives an empty string.
     */
    public static String bytesToUtf8String(byte[] src) {
        if (src == null || src.length <= 0) {
            throw new IllegalArgumentException();
        }

        boolean isContainNull = false;
        int arrayLength = src.length;
        int length = 0;
        for (int i = 0; i < arrayLength; i += 1) {
            if (src[i] == 0x00) {
                isContainNull = true;
                break;
            }
            length += 1;
        }
        if (!isContainNull) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(src, 0, length);
            try {
                return new String(outputStream.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The length is not checked, and fewer than two bytes throws. For example, {0x81,0x11} gives
     * 33041.
     */
    public static int bytesToUint16(byte[] src) {
        int firstByte = (src[0] & 255) << 8;
        return (src[1] & 255) | firstByte;
    }

    /**
     * Keeps only the low 32 bits. For example, 0x100000001L gives 00 00 00 01.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 255);
        bytes[1] = (byte) ((value >> 16) & 255);
        bytes[2] = (byte) ((value >> 8) & 255);
        bytes[3] = (byte) (value & 255);
        return bytes;
    }

    /**
     * Returns bits 4 to 7 of the low byte. For example, 0xA5 gives 10.
     */
    public static int getUpperNibble(int value) {
        return (((value & 255) >> 4) & 15);
    }

    /**
     * getUpperNibble(1) is 0, so this is true only when the low byte is below 16. For example,
     * 0x0F is true and 0x10 is false.
     */
    public static boolean isNibbleOne(int value) {
        return getUpperNibble(value) == getUpperNibble(1);
    }

    /**
     * Returns null for null, empty or non-ASCII input. With a terminator, "OK" gives 4F 4B 00.
     */
    public static byte[] stringToBytes(String inputString, boolean isNeedTerminate) {
        if (inputString == null || TextUtils.isEmpty(inputString)) {
            return null;
        }

        int arrayLength = inputString.length();
        if (isNeedTerminate) {
            arrayLength += 1;
        }

        byte[] resultByteArray = new byte[arrayLength];
        for (int i = 0; i < inputString.length(); i += 1) {
            char c = inputString.charAt(i);
            if (!String.format("%c", c).matches("\\p{ASCII}*")) {
                return null;
            } else {
                resultByteArray[i] = (byte) (inputString.charAt(i));
            }
        }

        if (isNeedTerminate) {
            resultByteArray[arrayLength - 1] = 0x00;
        }
        return resultByteArray;
    }

    /**
     * Keeps the low 16 bits. For example, 33045 gives 81 15.
     */
    public static byte[] shortToBytes(int n) {
        return new byte[]{(byte) ((n >> 8) & 255), (byte) (n & 255)};
    }

}
