/*
 * Maps the 16-bit command codes that PacketBuilder writes to readable names, for lookup by code.
 * Codes without the 0x8000 bit are requests and events. Their replies set that bit, so CONNECT 1
 * pairs with RETURN_CONNECT 32769. Each data topic uses a block of five codes built from a base
 * event code x: GET at x+4, RETURN at x+0x8000, NOTIFY at x+0x8002 and SEGMENT at x+0x8004.
 */
package ksp.protocol;

import android.util.SparseArray;

public class CommandNames {
    /**
     * The anonymous subclass fills the table once, when the class loads. SparseArray.get returns
     * null for a code that is not listed, so callers must handle unknown commands.
     */
    public static final SparseArray<String> COMMAND_NAMES = new SparseArray<String>() {
        {
            put(1, "KSP_CMD_CONNECT");
            put(2, "KSP_CMD_DISCONNECT");
            put(32769, "KSP_CMD_RETURN_CONNECT");
            // System status does not use a base event code. GET is 5, its reply is 5+0x8000, and
            // NOTIFY is 0x8003.
            put(5, "KSP_CMD_GET_SYSTEM_STATUS");
            put(32773, "KSP_CMD_RETURN_SYSTEM_STATUS");
            put(32771, "KSP_CMD_NOTIFY_SYSTEM_STATUS");
            // Parking has base 17 (0x11). GET_PARKING_DETAIL_INFO at 23 is an extra request beyond
            // the five-code block.
            put(17, "KSP_CMD_EVENT_PARKING_INFO_UPDATE");
            put(32785, "KSP_CMD_RETURN_PARKING_INFO_UPDATE");
            put(32787, "KSP_CMD_NOTIFY_PARKING_INFO_UPDATE");
            put(21, "KSP_CMD_GET_PARKING_INFO");
            put(23, "KSP_CMD_GET_PARKING_DETAIL_INFO");
            put(32789, "KSP_CMD_RETURN_PARKING_INFO_SEGMENT");
            // Each topic block moves up by 16, so gasoline starts at 0x21, weather at 0x31, and so
            // on.
            put(33, "KSP_CMD_EVENT_GASOLINE_STAND_INFO_UPDATE");
            put(32801, "KSP_CMD_RETURN_GASOLINE_STAND_INFO_UPDATE");
            put(32803, "KSP_CMD_NOTIFY_GASOLINE_STAND_INFO_UPDATE");
            put(37, "KSP_CMD_GET_GASOLINE_STAND_INFO");
            put(32805, "KSP_CMD_RETURN_GASOLINE_STAND_INFO_SEGMENT");
            put(49, "KSP_CMD_EVENT_WEATHER_INFO_UPDATE");
            put(32817, "KSP_CMD_RETURN_WEATHER_INFO_UPDATE");
            put(32819, "KSP_CMD_NOTIFY_WEATHER_INFO_UPDATE");
            put(53, "KSP_CMD_GET_WEATHER_INFO");
            put(32821, "KSP_CMD_RETURN_WEATHER_INFO_SEGMENT");
            put(65, "KSP_CMD_EVENT_WEATHER_ALERT_INFO_UPDATE");
            put(32833, "KSP_CMD_RETURN_WEATHER_ALERT_INFO_UPDATE");
            put(32835, "KSP_CMD_NOTIFY_WEATHER_ALERT_INFO_UPDATE");
            put(69, "KSP_CMD_GET_WEATHER_ALERT_INFO");
            put(32837, "KSP_CMD_RETURN_WEATHER_ALERT_INFO_SEGMENT");
            put(81, "KSP_CMD_EVENT_WEATHER_AREA_LIST_UPDATE");
            put(32849, "KSP_CMD_RETURN_WEATHER_AREA_LIST_UPDATE");
            put(32851, "KSP_CMD_NOTIFY_WEATHER_AREA_LIST_UPDATE");
            put(85, "KSP_CMD_GET_WEATHER_AREA_LIST");
            put(32853, "KSP_CMD_RETURN_WEATHER_AREA_LIST_SEGMENT");
            put(97, "KSP_CMD_EVENT_WEATHER_AREA_INFO_UPDATE");
            put(32865, "KSP_CMD_RETURN_WEATHER_AREA_INFO_UPDATE");
            put(32867, "KSP_CMD_NOTIFY_WEATHER_AREA_INFO_UPDATE");
            put(101, "KSP_CMD_GET_WEATHER_AREA_INFO");
            put(32869, "KSP_CMD_RETURN_WEATHER_AREA_INFO_SEGMENT");
            put(113, "KSP_CMD_EVENT_FREEWORD_INFO_UPDATE");
            put(32881, "KSP_CMD_RETURN_FREEWORD_INFO_UPDATE");
            put(32883, "KSP_CMD_NOTIFY_FREEWORD_INFO_UPDATE");
            put(117, "KSP_CMD_GET_FREEWORD_INFO");
            put(32885, "KSP_CMD_RETURN_FREEWORD_INFO_SEGMENT");
            put(129, "KSP_CMD_EVENT_SPOT_DETAIL_INFO_UPDATE");
            put(32897, "KSP_CMD_RETURN_SPOT_DETAIL_INFO_UPDATE");
            put(32899, "KSP_CMD_NOTIFY_SPOT_DETAIL_INFO_UPDATE");
            put(133, "KSP_CMD_GET_SPOT_DETAIL_INFO");
            put(32901, "KSP_CMD_RETURN_SPOT_DETAIL_INFO_SEGMENT");
            put(145, "KSP_CMD_EVENT_TV_SPOT_INFO_UPDATE");
            put(32913, "KSP_CMD_RETURN_TV_SPOT_INFO_UPDATE");
            put(32915, "KSP_CMD_NOTIFY_TV_SPOT_INFO_UPDATE");
            put(149, "KSP_CMD_GET_TV_SPOT_INFO");
            put(32917, "KSP_CMD_RETURN_TV_SPOT_INFO_SEGMENT");
            put(161, "KSP_CMD_EVENT_TV_SPOT_DETAIL_INFO_UPDATE");
            put(32929, "KSP_CMD_RETURN_TV_SPOT_DETAIL_INFO_UPDATE");
            put(32931, "KSP_CMD_NOTIFY_TV_SPOT_DETAIL_INFO_UPDATE");
            put(165, "KSP_CMD_GET_TV_SPOT_DETAIL_INFO");
            put(32933, "KSP_CMD_RETURN_TV_SPOT_DETAIL_INFO_SEGMENT");
            put(177, "KSP_CMD_EVENT_TV_SPOT_IMAGE_UPDATE");
            put(32945, "KSP_CMD_RETURN_TV_SPOT_IMAGE_UPDATE");
            put(32947, "KSP_CMD_NOTIFY_TV_SPOT_IMAGE_UPDATE");
            put(181, "KSP_CMD_GET_TV_SPOT_IMAGE");
            put(32949, "KSP_CMD_RETURN_TV_SPOT_IMAGE_SEGMENT");
            // The base jumps to 0x101 here, and news below starts at 0x201.
            put(257, "KSP_CMD_EVENT_VICS_INFO_UPDATE");
            put(33025, "KSP_CMD_RETURN_VICS_INFO_UPDATE");
            put(33027, "KSP_CMD_NOTIFY_VICS_INFO_UPDATE");
            put(261, "KSP_CMD_GET_VICS_INFO");
            put(33029, "KSP_CMD_RETURN_VICS_INFO_SEGMENT");
            put(273, "KSP_CMD_EVENT_PROBE_INFO_UPLOAD");
            put(33041, "KSP_CMD_RETURN_PROBE_INFO_UPLOAD");
            put(33043, "KSP_CMD_NOTIFY_PROBE_INFO_UPLOAD");
            // Here 277 (x+4) carries the SEGMENT name, and 33045 (x+0x8004) carries GET.
            // PacketBuilder.buildProbeInfoRequest sends 33045.
            put(277, "KSP_CMD_RETURN_PROBE_INFO_SEGMENT");
            put(33045, "KSP_CMD_GET_PROBE_INFO");
            put(513, "KSP_CMD_EVENT_NEWS_INFO_UPDATE");
            put(33281, "KSP_CMD_RETURN_NEWS_INFO_UPDATE");
            put(33283, "KSP_CMD_NOTIFY_NEWS_INFO_UPDATE");
            put(517, "KSP_CMD_GET_NEWS_INFO");
            put(33285, "KSP_CMD_RETURN_NEWS_INFO_SEGMENT");
            put(529, "KSP_CMD_EVENT_NEWS_DETAIL_INFO_UPDATE");
            put(33297, "KSP_CMD_RETURN_NEWS_DETAIL_INFO_UPDATE");
            put(33299, "KSP_CMD_NOTIFY_NEWS_DETAIL_INFO_UPDATE");
            put(533, "KSP_CMD_GET_NEWS_DETAIL_INFO");
            put(33301, "KSP_CMD_RETURN_NEWS_DETAIL_INFO_SEGMENT");
            // CANCEL is 0x0FFF, and its reply adds 0x8000 to give 0x8FFF.
            put(4095, "KSP_CMD_CANCEL");
            put(36863, "KSP_CMD_RETURN_CANCEL");
            // Echo uses the largest codes: 0x7FFF for the request and 0xFFFF for the response.
            put(32767, "KSP_CMD_ECHO_REQUEST");
            put(65535, "KSP_CMD_ECHO_RESPONSE");
        }
    };
}
