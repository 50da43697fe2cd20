/*
 * Thin wrappers over the app's default SharedPreferences. String values are keyed by a string
 * resource id that the context resolves; boolean values are keyed by a raw name.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    public static String getString(Context context, int keyId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(keyId);
        // Returns null when the key was never stored or has been cleared.
        return pref.getString(key, null);
    }

    public static boolean putString(Context context, int keyId, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String key = context.getString(keyId);
        // A null value removes the key, which is how DeviceAddressStore clears the saved address.
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();

    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(name, defaultValue);
    }

    public static boolean putBoolean(Context context, String name, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        return editor.commit();
    }
}
