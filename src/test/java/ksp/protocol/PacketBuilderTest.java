/*
 * Checks the byte layout PacketBuilder produces for command and data packets, how status text is
 * encoded, and the edge cases of ByteUtils conversions and the CommandNames lookup.
 */
package ksp.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest {

    /**
     * Each int is cut to its low byte, so values such as 0x81 or 0xff can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void packetsFollowTheHeaderLayout() {
        // Only the low four bytes of the 64-bit value go out: 0x100000002 is sent as 0, 0, 0, 2.
        assertArrayEquals(bytes(0x81, 0x15, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2),
                PacketBuilder.buildProbeInfoRequest(1, 0x100000002L));
        assertArrayEquals(bytes(0x81, 0x11, 5, 0, 0, 0, 0, 1, 0x12, 0x34, 0x56, 0x78),
                PacketBuilder.buildReturnProbeInfoUpload(5, 0x12345678L));
        // Status text is sent as ASCII bytes ending in a zero byte; null text leaves only the
        // zero.
        assertArrayEquals(bytes(0x80, 0x03, 3, 0, 0, 0, 0, 1, 2, 'O', 'K', 0),
                PacketBuilder.buildNotifySystemStatus(3, 2, "OK"));
        assertArrayEquals(bytes(0x80, 0x05, 3, 0, 0, 0, 0, 1, 2, 0),
                PacketBuilder.buildReturnSystemStatus(3, 2, null));
        assertArrayEquals(bytes(0x8f, 0xff, 4, 0, 0, 0, 0, 1), PacketBuilder.buildReturnCancel(4));
        // Data packets: header, then firstValue and secondValue (passed swapped) and the body.
        assertArrayEquals(bytes(0, 0x15, 1, 0, 0, 2, 0, 3, 0, 0, 0, 9, 0, 0, 0, 8, 0x7f),
                PacketBuilder.buildDataPacket(0x15, 1, 2, 3, 8, 9, bytes(0x7f)));
    }

    @Test
    public void nonAsciiStatusTextIsSentEmpty() {
        // Text with a non-ASCII character is not sent at all: only the terminating zero follows
        // the status byte.
        assertArrayEquals(bytes(0x80, 0x03, 3, 0, 0, 0, 0, 1, 2, 0),
                PacketBuilder.buildNotifySystemStatus(3, 2, "caf\u00e9"));
        assertArrayEquals(bytes(0x80, 0x05, 3, 0, 0, 0, 0, 1, 2, 0),
                PacketBuilder.buildReturnSystemStatus(3, 2, "caf\u00e9"));
    }

    @Test
    public void byteUtilsAndCommandNamesEdges() {
        // The four bytes are read unsigned and big-endian, so 0x80000000 gives 2147483648 rather
        // than a negative number.
        assertEquals(2147483648L, ByteUtils.bytesToLong(bytes(0x80, 0, 0, 0)));
        // Only the first two bytes are read; the extra 0xff is ignored.
        assertEquals(0x8115, ByteUtils.bytesToUint16(bytes(0x81, 0x15, 0xff)));
        // Bytes without a zero terminator give null, while a leading zero gives an empty string.
        assertNull(ByteUtils.bytesToUtf8String(bytes('a', 'b')));
        assertEquals("", ByteUtils.bytesToUtf8String(bytes(0, 'a')));
        assertNull(ByteUtils.stringToBytes("caf\u00e9", true));
        // Only the low 16 bits are kept: 65536 is 0x10000, so both bytes are zero.
        assertArrayEquals(bytes(0, 0), ByteUtils.shortToBytes(65536));
        assertEquals("KSP_CMD_RETURN_CONNECT", CommandNames.COMMAND_NAMES.get(0x8001));
        // 33045 is 0x8115, the same command code that heads the probe info request packet.
        assertEquals("KSP_CMD_GET_PROBE_INFO", CommandNames.COMMAND_NAMES.get(33045));
        assertNull(CommandNames.COMMAND_NAMES.get(3));
    }
}
