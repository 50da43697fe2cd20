/*
 * Checks DataConvert, which passes byte arrays to the native dataconverter library found on
 * java.library.path and fills RtcData or BeaconData with the results. The tests cover how
 * spot-search data is split between the two parts, the beacon payload and version, the request
 * sequence counter, and the status bytes a weather call gives when it has no data.
 */
package com.renvetro.kdi01.dataconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;

/** Runs over the stand-in of libdataconverter (stubs/native), on java.library.path. */
public class DataConvertTest {

    private final DataConvert convert = new DataConvert();

    @Test
    public void spotSearchSplitsAtTheContentLengthAndBeaconGivesItsVersion() {
        // With both trailing arguments 0, all 5000 bytes land in the first part and the second
        // part is empty.
        byte[] payload = new byte[5000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        DataConvert.RtcData data = new DataConvert.RtcData();
        assertEquals(0, convert.convertRtcSpotSearchData(payload, data, 0, 0));
        assertArrayEquals(payload, data.getFirstPart());
        assertEquals(0, data.getSecondPart().length);

        DataConvert.BeaconData beacon = new DataConvert.BeaconData();
        // A return value of 0 is the success result each call is expected to give.
        assertEquals(0, convert.convertBeaconData(new byte[] {1, 2, 3}, beacon));
        assertArrayEquals(new byte[] {1, 2, 3}, beacon.getPayload());
        assertEquals(1, beacon.getVersion());
    }

    @Test
    public void ecoSequenceWrapsToOneAfter32768() throws Exception {
        // requestSequence is private, so reflection sets it just below the wrap point.
        Field sequence = DataConvert.class.getDeclaredField("requestSequence");
        sequence.setAccessible(true);
        sequence.setInt(convert, 32767);
        DataConvert.RtcData data = new DataConvert.RtcData();
        // A last argument of 1 advances the counter: 32767 becomes 32768, and the next call wraps
        // to 1, not 0. A last argument of 0 leaves the counter untouched.
        convert.convertRtcSpotSearchData(new byte[] {9}, data, 0, 1);
        assertEquals(32768, sequence.getInt(convert));
        convert.convertRtcSpotSearchData(new byte[] {9}, data, 0, 1);
        assertEquals(1, sequence.getInt(convert));
        convert.convertRtcSpotSearchData(new byte[] {9}, data, 0, 0);
        assertEquals(1, sequence.getInt(convert));
    }

    @Test
    public void weatherNon200WithEmptyDataGivesTheTwoStatusBytes() {
        DataConvert.RtcData data = new DataConvert.RtcData();
        // Status 503 with empty data yields a two-byte first part in place of the data.
        assertEquals(0, convert.convertRtcWeatherAlertData(new byte[0], data, 503));
        assertArrayEquals(new byte[] {0x01, (byte) 0xF7}, data.getFirstPart());
        // data present, or status 200 (0 passed): the converted data is kept
        convert.convertRtcWeatherInfoData(new byte[] {5}, data, 503, 1, 2);
        assertArrayEquals(new byte[] {5}, data.getFirstPart());
        // Status 0 with empty data gives an empty first part, not the status bytes.
        convert.convertRtcWeatherPointListData(new byte[0], data, 0);
        assertEquals(0, data.getFirstPart().length);
    }
}
