/*
 * Reads and writes the single saved device address in preferences under the SAVED_ADDRESS key.
 * Both calls hold one static lock, so in-process reads and writes never interleave; saving null
 * clears the address.
 */
package app.bluetooth;

import android.content.Context;

import app.permission.PreferenceStore;
import app.resources.StringKeys;

public class DeviceAddressStore {
    private static final Object lock = new Object();

    public static String getSavedAddress(Context context) {
        synchronized (lock) {
            return PreferenceStore.getString(context, StringKeys.SAVED_ADDRESS);
        }
    }
    public static boolean saveAddress(Context context, String address) {
        synchronized (lock) {
            return PreferenceStore.putString(context, StringKeys.SAVED_ADDRESS, address);
        }
    }
}
