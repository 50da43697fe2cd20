package ksp.protocol;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.common.Logger;

public class PacketBuilder {
    private static final String TAG = "a";

    /**
     * Unlike the other builders this has no 8-byte header. It writes the command, two zero bytes,
     * then j and j2 as 4-byte big-endian values, 12 bytes in all. Only the low 32 bits of each
     * long are kept.
     */
    public static byte[] buildProbeInfoRequest(long j, long j2) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_GET_PROBE_INFO
            byte[] res = ByteUtils.shortToBytes(33045);
            byte[] firstValueBytes = ByteUtils.longToBytes(j);
            byte[] secondValueBytes = ByteUtils.longToBytes(j2);
            byteArrayOutputStream.write(res);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(firstValueBytes);
            byteArrayOutputStream.write(secondValueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e1) {
            // ByteArrayOutputStream does not fail on write. This catch exists only because
            // OutputStream.write(byte[]) declares IOException, so a null result is not expected in
            // practice.
            return null;
        }
    }

    public static byte[] buildValuePacket(int i, int i2, long j) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeValuePacket(byteArrayOutputStream, i, i2, j);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildNotifyProbeInfoUpload(int i, long j) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_NOTIFY_PROBE_INFO_UPLOAD
            byte[] commandBytes = ByteUtils.shortToBytes(33043);
            byte[] valueBytes = ByteUtils.longToBytes(j);
            byteArrayOutputStream.write(commandBytes);
            // This is the same 8-byte layout writeHeader produces with i3=0 and i4=1, written
            // inline. Only the low byte of i is kept.
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            // j follows the header as 4 bytes, giving 12 bytes in all.
            byteArrayOutputStream.write(valueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e1) {
            return null;
        }
    }

    public static byte[] buildNotifySystemStatus(int i, int i2, String str) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_NOTIFY_SYSTEM_STATUS
            byte[] commandBytes = ByteUtils.shortToBytes(32771);
            // A null, empty or non-ASCII str still sends one zero byte, so the string field is never
            // absent.
            byte[] stringBytes = new byte[]{0};
            if (!TextUtils.isEmpty(str)) {
                stringBytes = ByteUtils.stringToBytes(str, true);
            }
            if (stringBytes == null) {
                stringBytes = new byte[]{0};
            }
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            // i2 is a single byte after the header, followed by the zero-terminated ASCII text.
            // For example, i2=2 with "OK" appends 02 4F 4B 00.
            byteArrayOutputStream.write(i2);
            byteArrayOutputStream.write(stringBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildHeaderPacket(int i, int i2) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeHeader(byteArrayOutputStream, i, i2, 0, 1);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildDataPacket(int i, int i2, int i3, int i4, long j, long j2, byte[] bArr) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The two longs are passed in reverse order, so j2 is written right after the header
            // and j after it. bArr, if non-null, follows them.
            writeDataPacket(byteArrayOutputStream, i, i2, i3, i4, j2, j, bArr);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildReturnCancel(int i) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_CANCEL
            byteArrayOutputStream.write(ByteUtils.shortToBytes(36863));
            // With no payload after the header, the packet is 8 bytes long.
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e1) {
            return null;
        }
    }

    public static byte[] buildReturnProbeInfoUpload(int i, long j) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_PROBE_INFO_UPLOAD
            byte[] commandBytes = ByteUtils.shortToBytes(33041);
            byte[] valueBytes = ByteUtils.longToBytes(j);
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            byteArrayOutputStream.write(valueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildReturnSystemStatus(int i, int i2, String str) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_SYSTEM_STATUS
            byte[] commandBytes = ByteUtils.shortToBytes(32773);
            // As in buildNotifySystemStatus, a null, empty or non-ASCII str is sent as a single zero
            // byte.
            byte[] stringBytes = new byte[]{0};
            if (!TextUtils.isEmpty(str)) {
                stringBytes = ByteUtils.stringToBytes(str, true);
            }
            if (stringBytes == null) {
                stringBytes = new byte[]{0};
            }
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            byteArrayOutputStream.write(i2);
            byteArrayOutputStream.write(stringBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildEchoResponse(int i) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_ECHO_RESPONSE
            byteArrayOutputStream.write(ByteUtils.shortToBytes(65535));
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildReturnConnect(int i) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_CONNECT
            byteArrayOutputStream.write(ByteUtils.shortToBytes(32769));
            byteArrayOutputStream.write(i);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            // The only payload after the header is one byte, always 1.
            byteArrayOutputStream.write(1);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * This produces 12 bytes: a header with i3=0 and i4=1, then j cut to 4 big-endian bytes.
     */
    private static void writeValuePacket(ByteArrayOutputStream byteArrayOutputStream, int i, int i2, long j) throws IOException {
        byte[] valueBytes = ByteUtils.longToBytes(j);
        writeHeader(byteArrayOutputStream, i, i2, 0, 1);
        byteArrayOutputStream.write(valueBytes);
    }

    private static void writeDataPacket(ByteArrayOutputStream byteArrayOutputStream, int i, int i2, int i3, int i4, long j, long j2, byte[] bArr) throws IOException {
        byte[] firstValueBytes = ByteUtils.longToBytes(j);
        byte[] secondValueBytes = ByteUtils.longToBytes(j2);
        writeHeader(byteArrayOutputStream, i, i2, i3, i4);
        byteArrayOutputStream.write(firstValueBytes);
        byteArrayOutputStream.write(secondValueBytes);
        if (bArr != null) {
            byteArrayOutputStream.write(bArr);
        }
    }

    /**
     * Every header is 8 bytes: the big-endian command (low 16 bits of i), the low byte of i2, a
     * zero byte, then i3 and i4 as big-endian 16-bit fields. For example, i=33041, i2=5, i3=0,
     * i4=1 gives 81 11 05 00 00 00 00 01.
     */
    private static void writeHeader(ByteArrayOutputStream byteArrayOutputStream, int i, int i2, int i3, int i4) throws IOException {
        byteArrayOutputStream.write(ByteUtils.shortToBytes(i));
        byteArrayOutputStream.write(i2);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(ByteUtils.shortToBytes(i3));
        byteArrayOutputStream.write(ByteUtils.shortToBytes(i4));
    }

}
