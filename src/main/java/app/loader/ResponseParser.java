/*
 * Turns line-based KEY=value API responses into lists of strings and writes form-style request
 * parameters. Each parse method decodes the bytes, splits them into lines, recognizes lines by key
 * prefix with regular expressions and pulls each value out through matchGroup. It returns the
 * values in a fixed order, or null when the input is null or empty or a required key is missing.
 * The UTF-8 parsers split on a bare newline, while parsePassResponse and parseRetValue decode
 * US-ASCII and split on CRLF.
 */
package app.loader;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.Logger;
import app.common.Strings;

public class ResponseParser {

    private static final String TAG = "b";

    /**
     * Returns a one-element list holding the RET value. When several RET lines appear, the last
     * non-empty one wins, and a bare "RET=" line is ignored because matchGroup needs at least one
     * character after the equals sign.
     */
    public static List<String> parseRet(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "UTF-8");
            String[] stringArray = stringResponse.split("\n");
            // split drops trailing empty strings, so input made only of newlines, such as "\n\n",
            // yields an empty array and the method returns null.
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            String ret = null;
            for (String s : stringArray) {
                // matches() must cover the whole line and '.' does not match a carriage return, so
                // a line that still ends in \r after splitting on \n is not recognized.
                if (s.matches("^RET=.*")) {
                    String value = matchGroup(s, "^RET=(.+)");
                    if (Strings.isNotEmpty(value)) {
                        ret = value;
                    }
                }
            }

            if (ret == null) {
                return null;
            }

            return Arrays.asList(new String[] { ret });
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns [RET, PRODUCT_ID, DEVELOPER_PAYLOAD, SERIAL_PRE], with the last occurrence of each
     * key winning. For example, RET=0, PRODUCT_ID=p1, DEVELOPER_PAYLOAD= and SERIAL_PRE=s give [0,
     * p1, "", s]. If any of the four keys is absent, the result is null.
     */
    public static List<String> parsePurchaseResponse(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "UTF-8");
            String[] stringArray = stringResponse.split("\n");
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            String ret = null, productId = null, developerPayload = null, serialPre = null;
            for (String s : stringArray) {
                if (s.matches("^RET=.*")) {
                    String value = matchGroup(s, "^RET=(.+)");
                    if (Strings.isNotEmpty(value)) {
                        ret = value;
                    }
                } else if (s.matches("^PRODUCT_ID=.*")) {
                    String value = matchGroup(s, "^PRODUCT_ID=(.+)");
                    // matchGroup returns null for "PRODUCT_ID=" with nothing after it; mapping
                    // that to "" keeps the key counted as present, unlike RET.
                    productId = value != null ? value : "";
                } else if (s.matches("^DEVELOPER_PAYLOAD=.*")) {
                    String value = matchGroup(s, "^DEVELOPER_PAYLOAD=(.+)");
                    developerPayload = value != null ? value : "";
                } else if (s.matches("^SERIAL_PRE=.*")) {
                    String value = matchGroup(s, "^SERIAL_PRE=(.+)");
                    serialPre = value != null ? value : "";
                }
            }

            if (ret == null || productId == null || developerPayload == null || serialPre == null) {
                return null;
            }

            return Arrays.asList(new String[] { ret, productId, developerPayload, serialPre });
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    // Response :
    // RET=[string]
    // DATE=[string]
    // DAYS=[string]
    // MSG=[string]
    // A line without a known key continues the value of the preceding key.
    public static List<String> parseDateResponse(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "UTF-8");
            String[] stringArray = stringResponse.split("\n");
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            // Slots follow the response order: 0 RET, 1 DATE, 2 DAYS, 3 MSG.
            String[] values = { null, null, null, null };
            // -1 means no key has been seen yet, so lines before the first recognized key are
            // dropped.
            int index = -1;
            for (String s : stringArray) {
                String value = s;
                if (s.matches("^RET=.*")) {
                    value = matchGroup(s, "^RET=(.+)");
                    if (Strings.isNotEmpty(value)) {
                        index = 0;
                    } else {
                        // An empty RET line adds nothing and leaves index unchanged, so any
                        // following continuation lines still attach to the previous key.
                        value = null;
                    }
                } else if (s.matches("^DATE=.*")) {
                    value = matchGroup(s, "^DATE=(.+)");
                    value = Strings.isNotEmpty(value) ? value : "";
                    index = 1;
                } else if (s.matches("^DAYS=.*")) {
                    value = matchGroup(s, "^DAYS=(.+)");
                    value = Strings.isNotEmpty(value) ? value : "";
                    index = 2;
                } else if (s.matches("^MSG=.*")) {
                    value = matchGroup(s, "^MSG=(.+)");
                    value = value != null ? value : "";
                    index = 3;
                }

                // Unrecognized lines keep the raw line as value and attach to the current key, and
                // a repeated key appends instead of replacing. For example, RET=0, DATE=d, DAYS=3,
                // MSG=hello and then world give [0, d, 3, "hello\nworld"]. A blank line inside the
                // text adds an empty segment.
                if (index >= 0 && value != null) {
                    if (values[index] == null) {
                        values[index] = value;
                    } else {
                        values[index] = values[index] + "\n" + value;
                    }
                }
            }

            // All four slots must be filled; a key that never appeared makes the whole result
            // null.
            for (String value : values) {
                if (value == null) {
                    return null;
                }
            }

            return Arrays.asList(values);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns [RET, ORDER_ID, PURCHASE_TOKEN] by the same rules: the last occurrence wins, RET
     * must be non-empty, the other two may be "", and a missing key gives null.
     */
    public static List<String> parseOrderResponse(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "UTF-8");
            String[] stringArray = stringResponse.split("\n");
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            String ret = null, orderId = null, purchaseToken = null;
            for (String s : stringArray) {
                if (s.matches("^RET=.*")) {
                    String value = matchGroup(s, "^RET=(.+)");
                    if (Strings.isNotEmpty(value)) {
                        ret = value;
                    }
                } else if (s.matches("^ORDER_ID=.*")) {
                    String value = matchGroup(s, "^ORDER_ID=(.+)");
                    orderId = value != null ? value : "";
                } else if (s.matches("^PURCHASE_TOKEN=.*")) {
                    String value = matchGroup(s, "^PURCHASE_TOKEN=(.+)");
                    purchaseToken = value != null ? value : "";
                }
            }

            if (ret == null || orderId == null || purchaseToken == null) {
                return null;
            }

            return Arrays.asList(new String[] { ret, orderId, purchaseToken });
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns [RET, CCID, MSGID, MSGTEXT, ODV]. RET must be non-empty, the three middle keys must
     * appear but may be empty, and ODV is optional.
     */
    public static List<String> parseCcidResponse(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "UTF-8");
            String[] stringArray = stringResponse.split("\n");
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            // odv starts at "-1" and is replaced only when an ODV line holds exactly 0 or 1, so it
            // is never null and any other or absent ODV value yields "-1".
            String ret = null, ccid = null, msgId = null, msgText = null, odv = "-1";
            for (String s : stringArray) {
                if (s.matches("^RET=.*")) {
                    String value = matchGroup(s, "^RET=(.+)");
                    if (Strings.isNotEmpty(value)) {
                        ret = value;
                    }
                } else if (s.matches("^CCID=.*")) {
                    String value = matchGroup(s, "^CCID=(.+)");
                    ccid = value != null ? value : "";
                } else if (s.matches("^MSGID=.*")) {
                    String value = matchGroup(s, "^MSGID=(.+)");
                    msgId = Strings.isNotEmpty(value) ? value : "";
                } else if (s.matches("^MSGTEXT=.*")) {
                    String value = matchGroup(s, "^MSGTEXT=(.+)");
                    msgText = value != null ? value : "";
                } else if (s.matches("^ODV=.*")) {
                    String value = matchGroup(s, "^ODV=(.+)");
                    if ("0".equals(value) || "1".equals(value)) {
                        odv = value;
                    }
                }
            }

            if (ret == null || ccid == null || msgId == null || msgText == null || odv == null) {
                return null;
            }

            return Arrays.asList(new String[] { ret, ccid, msgId, msgText, odv });
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns [RET, PASS]. Lines separated only by a bare newline are not split apart, and the
     * joined line then fails the whole-line matches() check.
     */
    public static List<String> parsePassResponse(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "US-ASCII");
            String[] stringArray = stringResponse.split("\r\n");
            if (stringArray == null || stringArray.length <= 0) {
                return null;
            }

            String ret = null, pass = null;
            for (String s : stringArray) {
                if (s.matches("^RET=.*")) {
                    // Each RET line overwrites ret directly here, so a later empty "RET=" line
                    // resets ret to null and the method returns null.
                    ret = matchGroup(s, "^RET=(.+)");
                } else if (s.matches("^PASS=.*")) {
                    String value = matchGroup(s, "^PASS=(.+)");
                    pass = value != null ? value : "";
                }
            }

            if (ret == null || pass == null) {
                return null;
            }

            return Arrays.asList(new String[] { ret, pass });
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns only the value of the first RET line. If that first line has nothing after the
     * equals sign, the result is null even when a later RET line has a value.
     */
    public static String parseRetValue(byte[] apiResponse) {
        if (apiResponse == null || apiResponse.length <= 0) {
            return null;
        }

        try {
            String stringResponse = new String(apiResponse, "US-ASCII");
            String[] stringArray = stringResponse.split("\r\n");
            String ret = null;
            for (String s : stringArray) {
                if (s.matches("^RET=.*")) {
                    ret = s;
                    break;
                }
            }
            if (ret == null) {
                return null;
            }
            return matchGroup(ret, "^RET=(.+)");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Appends one form parameter and writes a leading ampersand on every call except the one with
     * first set, so calls with a=1 (first true) and b=2 produce a=1&b=2. The key goes through
     * writeBytes, which keeps only the low byte of each char, while the value bytes are written
     * unchanged.
     */
    public static void writeParam(DataOutputStream writer, String key, byte[] value, boolean first)
            throws IOException {
        if (!first) {
            writer.writeBytes("&");
        }

        writer.writeBytes(key + "=");

        writer.write(value);
    }

    /**
     * Same layout as writeParam, but the whole key=value text goes through writeBytes, and a null
     * value is written as the text null.
     */
    public static void writeStringParam(DataOutputStream writer, String key, String value,
            boolean first) throws IOException {
        if (!first) {
            writer.writeBytes("&");
        }

        writer.writeBytes(key + "=" + value);
    }

    /**
     * Returns capture group 1 of the first match, or null for empty input, an empty pattern or no
     * match. Every pattern used here captures .+, so a returned value is never empty. The pattern
     * is compiled again on each call.
     */
    private static String matchGroup(String input, String pattern) {
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(pattern)) {
            return null;
        }

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);

        if (!m.find()) {
            return null;
        }

        return m.group(1);
    }
}
