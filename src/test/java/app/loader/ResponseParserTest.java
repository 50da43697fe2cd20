/*
 * Checks ResponseParser, which reads server replies made of KEY=VALUE lines into lists of values
 * in a fixed key order, and which also writes request parameters. Each parse method returns null
 * when one of its keys is missing. A key that is present with no value gives an empty string. The
 * helper b builds inputs as UTF-8 bytes.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void parsesTheServersResultLines() {
		// Each list starts with RET, followed by the parser's own keys in order. The pass case
		// shows that \r\n line endings parse like \n.
		assertEquals(Arrays.asList("100", "p1,p2", "tok", "S1"), ResponseParser.parsePurchaseResponse(
			b("RET=100\nPRODUCT_ID=p1,p2\nDEVELOPER_PAYLOAD=tok\nSERIAL_PRE=S1\n")));
		assertEquals(Arrays.asList("100", "tok", "NV-100", "S1"),
			ResponseParser.parseDateResponse(b("RET=100\nDATE=tok\nDAYS=NV-100\nMSG=S1\n")));
		assertEquals(Arrays.asList("0", "o1", "t1"),
			ResponseParser.parseOrderResponse(b("RET=0\nORDER_ID=o1\nPURCHASE_TOKEN=t1")));
		// The empty MSGID gives "". ODV=2 comes back as "-1", while ODV=1 below comes back
		// unchanged as "1".
		assertEquals(Arrays.asList("0", "c", "", "text", "-1"),
			ResponseParser.parseCcidResponse(b("RET=0\nCCID=c\nMSGID=\nMSGTEXT=text\nODV=2")));
		assertEquals(Arrays.asList("0", "pw"), ResponseParser.parsePassResponse(b("RET=0\r\nPASS=pw\r\n")));
	}

	@Test
	public void retLinesFollowEachParsersRule() {
		// parseRet: the last RET with a value wins, a bare RET= keeps it
		assertEquals(Arrays.asList("2"), ResponseParser.parseRet(b("RET=1\nRET=2\nRET=\n")));
		assertNull(ResponseParser.parseRet(b("X=1\n")));
		assertNull(ResponseParser.parseRet(null));
		// parseRetValue: only the first RET line counts
		assertEquals("5", ResponseParser.parseRetValue(b("A=1\r\nRET=5\r\nRET=6")));
		// The first RET line has no value, so the result is null even though a later line carries
		// 6.
		assertNull(ResponseParser.parseRetValue(b("RET=\r\nRET=6")));
		// parsePassResponse: an empty RET line resets it
		assertNull(ResponseParser.parsePassResponse(b("RET=0\r\nRET=\r\nPASS=pw")));
		// a RET without value fails a parser whose other keys are all there
		assertNull(ResponseParser.parsePurchaseResponse(b("RET=\nPRODUCT_ID=\nDEVELOPER_PAYLOAD=\nSERIAL_PRE=")));
	}

	@Test
	public void missingKeysGiveNullAndEmptyValuesGiveEmptyStrings() {
		assertEquals(Arrays.asList("400", "", "", ""), ResponseParser.parsePurchaseResponse(
			b("RET=400\nPRODUCT_ID=\nDEVELOPER_PAYLOAD=\nSERIAL_PRE=")));
		// A reply holding only RET lacks the other keys, so the whole result is null.
		assertNull(ResponseParser.parsePurchaseResponse(b("RET=300\n")));
		// MSG is missing, so the date reply gives null despite RET, DATE and DAYS.
		assertNull(ResponseParser.parseDateResponse(b("RET=100\nDATE=d\nDAYS=1\n")));
		assertNull(ResponseParser.parseOrderResponse(b("RET=0\nORDER_ID=o")));
		assertNull(ResponseParser.parseCcidResponse(b("RET=0\nCCID=c\nMSGID=m")));
		assertEquals("1", ResponseParser.parseCcidResponse(b("RET=0\nCCID=c\nMSGID=m\nMSGTEXT=t\nODV=1")).get(4));
	}

	@Test
	public void dateResponseJoinsUnkeyedAndRepeatedLinesToTheLastKey() {
		// The "lost" line comes before any key and is dropped. The unkeyed "b" and the repeated
		// MSG are added to MSG's value with newlines, giving a\nb\nc.
		assertEquals(Arrays.asList("0", "d", "", "a\nb\nc"), ResponseParser.parseDateResponse(
			b("lost\nRET=0\nDATE=d\nDAYS=\nMSG=a\nb\nMSG=c")));
	}

	@Test
	public void paramWritersJoinPairsWithAmpersands() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		// A true last argument marks the first pair, with no ampersand before it. Each false call
		// puts an ampersand before its key.
		ResponseParser.writeParam(writer, "k", new byte[] { (byte) 0xE3, 0x01 }, true);
		ResponseParser.writeStringParam(writer, "s", "a b", false);
		// The non-ASCII key appears in the output as a single byte, not in UTF-8 form. Value
		// bytes, including 0xE3 above, pass through exactly as given.
		ResponseParser.writeParam(writer, "\u0141", b("v"), false);
		writer.flush();
		assertArrayEquals(new byte[] { 'k', '=', (byte) 0xE3, 0x01, '&', 's', '=', 'a', ' ', 'b', '&', 0x41, '=', 'v' },
			out.toByteArray());
	}
}
