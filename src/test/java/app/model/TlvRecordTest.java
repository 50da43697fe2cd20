/*
 * Checks how TlvRecord splits a body into entries. Each entry is a 4-byte key and a 2-byte length,
 * both read high byte first as the samples show, followed by that many data bytes. Entries are
 * stored by key and looked up with getEntry.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlvRecordTest {

    @Test
    public void bodySplitsIntoKeyLengthDataEntries() {
        TlvRecord record = new TlvRecord();
        // Trailing bytes fewer than the 6-byte header are ignored. A repeated key overwrites the
        // earlier entry's data.
        record.setBody(new byte[] {
                0, 0, 0, 1, 0, 3, 'a', 'b', 'c',   // key 1, 3 bytes
                0, 0, 0, 2, 0, 1, 'd',             // key 2, 1 byte
                0, 0, 0, 1, 0, 1, 'z',             // key 1 again: replaces the first
                0, 0, 0, 3, 0});                   // under 6 bytes: dropped
        assertArrayEquals(new byte[] {'z'}, record.getEntry(1));
        assertArrayEquals(new byte[] {'d'}, record.getEntry(2));
        assertNull(record.getEntry(3));

        // A length running past the end stops parsing and keeps what was read.
        record.setBody(new byte[] {0, 0, 0, 4, 0, 1, 'x', 0, 0, 0, 5, 0, 9, 'y'});
        // Entry 5 claims 9 data bytes but only 1 remains, so parsing stops there. Entry 4, read
        // before it, is kept.
        assertArrayEquals(new byte[] {'x'}, record.getEntry(4));
        assertNull(record.getEntry(5));
        // setBody replaces all earlier entries: key 1 from the first body is gone.
        assertNull(record.getEntry(1));

        record.reset();
        // After reset, no entry remains.
        assertNull(record.getEntry(4));
    }
}
