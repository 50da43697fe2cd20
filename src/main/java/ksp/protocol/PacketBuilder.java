package ksp.protocol;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.common.Logger;

public class PacketBuilder {
    private static final String TAG = "a";

    /**
     * Unlike the other builders this has no 8-byte header. It writes the command, two zero bytes,
     * then firstValue and secondValue as 4-byte big-endian values, 12 bytes in all. Only the low
     * 32 bits of each long are kept.
     */
    public static byte[] buildProbeInfoRequest(long firstValue, long secondValue) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_GET_PROBE_INFO
            byte[] commandBytes = ByteUtils.shortToBytes(33045);
            byte[] firstValueBytes = ByteUtils.longToBytes(firstValue);
            byte[] secondValueBytes = ByteUtils.longToBytes(secondValue);
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(firstValueBytes);
            byteArrayOutputStream.write(secondValueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write. This catch exists only because
            // OutputStream.write(byte[]) declares IOException, so a null result is not expected in
            // practice.
            return null;
        }
    }

    public static byte[] buildValuePacket(int command, int id, long value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeValuePacket(byteArrayOutputStream, command, id, value);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildNotifyProbeInfoUpload(int id, long value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_NOTIFY_PROBE_INFO_UPLOAD
            byte[] commandBytes = ByteUtils.shortToBytes(33043);
            byte[] valueBytes = ByteUtils.longToBytes(value);
            byteArrayOutputStream.write(commandBytes);
            // This is the same 8-byte layout writeHeader produces with segmentIndex=0 and
            // segmentCount=1, written inline. Only the low byte of id is kept.
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            // value follows the header as 4 bytes, giving 12 bytes in all.
            byteArrayOutputStream.write(valueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildNotifySystemStatus(int id, int status, String statusText) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_NOTIFY_SYSTEM_STATUS
            byte[] commandBytes = ByteUtils.shortToBytes(32771);
            // A null, empty or non-ASCII statusText still sends one zero byte, so the string field
            // is never absent.
            byte[] stringBytes = new byte[]{0};
            if (!TextUtils.isEmpty(statusText)) {
                stringBytes = ByteUtils.stringToBytes(statusText, true);
            }
            if (stringBytes == null) {
                stringBytes = new byte[]{0};
            }
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            // status is a single byte after the header, followed by the zero-terminated ASCII text.
            // For example, status=2 with "OK" appends 02 4F 4B 00.
            byteArrayOutputStream.write(status);
            byteArrayOutputStream.write(stringBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildHeaderPacket(int command, int id) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeHeader(byteArrayOutputStream, command, id, 0, 1);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildDataPacket(int command, int id, int segmentIndex, int segmentCount, long secondValue, long firstValue, byte[] body) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The two longs are passed in reverse order, so firstValue is written right after the
            // header and secondValue after it. body, if non-null, follows them.
            writeDataPacket(byteArrayOutputStream, command, id, segmentIndex, segmentCount, firstValue, secondValue, body);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildReturnCancel(int id) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_CANCEL
            byteArrayOutputStream.write(ByteUtils.shortToBytes(36863));
            // With no payload after the header, the packet is 8 bytes long.
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildReturnProbeInfoUpload(int id, long value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_PROBE_INFO_UPLOAD
            byte[] commandBytes = ByteUtils.shortToBytes(33041);
            byte[] valueBytes = ByteUtils.longToBytes(value);
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            byteArrayOutputStream.write(valueBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildReturnSystemStatus(int id, int status, String statusText) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_SYSTEM_STATUS
            byte[] commandBytes = ByteUtils.shortToBytes(32773);
            // As in buildNotifySystemStatus, a null, empty or non-ASCII statusText is sent as a
            // single zero byte.
            byte[] stringBytes = new byte[]{0};
            if (!TextUtils.isEmpty(statusText)) {
                stringBytes = ByteUtils.stringToBytes(statusText, true);
            }
            if (stringBytes == null) {
                stringBytes = new byte[]{0};
            }
            byteArrayOutputStream.write(commandBytes);
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            byteArrayOutputStream.write(status);
            byteArrayOutputStream.write(stringBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    public static byte[] buildEchoResponse(int id) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_ECHO_RESPONSE
            byteArrayOutputStream.write(ByteUtils.shortToBytes(65535));
            byteArrayOutputStream.write(id);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtils.shortToBytes(0));
            byteArrayOutputStream.write(ByteUtils.shortToBytes(1));
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildReturnConnect(int id) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // KSP_CMD_RETURN_CONNECT
            byteArrayOutputStream.write(ByteUtils.shortToBytes(32769));
            byteArrayOutputStream.write(id);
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
     * This produces 12 bytes: a header with segmentIndex=0 and segmentCount=1, then value cut to 4
     * big-endian bytes.
     */
    private static void writeValuePacket(ByteArrayOutputStream byteArrayOutputStream, int command, int id, long value) throws IOException {
        byte[] valueBytes = ByteUtils.longToBytes(value);
        writeHeader(byteArrayOutputStream, command, id, 0, 1);
        byteArrayOutputStream.write(valueBytes);
    }

    private static void writeDataPacket(ByteArrayOutputStream byteArrayOutputStream, int command, int id, int segmentIndex, int segmentCount, long firstValue, long secondValue, byte[] body) throws IOException {
        byte[] firstValueBytes = ByteUtils.longToBytes(firstValue);
        byte[] secondValueBytes = ByteUtils.longToBytes(secondValue);
        writeHeader(byteArrayOutputStream, command, id, segmentIndex, segmentCount);
        byteArrayOutputStream.write(firstValueBytes);
        byteArrayOutputStream.write(secondValueBytes);
        if (body != null) {
            byteArrayOutputStream.write(body);
        }
    }

    /**
     * Every header is 8 bytes: the big-endian command (low 16 bits), the low byte of id, a zero
     * byte, then segmentIndex and segmentCount as big-endian 16-bit fields. For example,
     * command=33041, id=5, segmentIndex=0, segmentCount=1 gives 81 11 05 00 00 00 00 01.
     */
    private static void writeHeader(ByteArrayOutputStream byteArrayOutputStream, int command, int id, int segmentIndex, int segmentCount) throws IOException {
        byteArrayOutputStream.write(ByteUtils.shortToBytes(command));
        byteArrayOutputStream.write(id);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(ByteUtils.shortToBytes(segmentIndex));
        byteArrayOutputStream.write(ByteUtils.shortToBytes(segmentCount));
    }

}
