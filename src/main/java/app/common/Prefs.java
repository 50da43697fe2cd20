/*
 * Reads and writes the default SharedPreferences, using keys given as string resource ids that are
 * resolved through the context on each call. Getters fall back to false for booleans, null for
 * strings and the caller's default for ints. Setters commit synchronously and return whether the
 * write reached storage.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	/**
	 * A key stored under another type makes SharedPreferences throw ClassCastException rather than
	 * return the default.
	 */
	public static boolean getBoolean(Context context, int resourceStringId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(context.getString(resourceStringId), false);
	}

	public static int getInt(Context context, int resourceStringId, int defaultValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(context.getString(resourceStringId), defaultValue);
	}

	public static String getString(Context context, int resourceStringId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(context.getString(resourceStringId), null);
	}

	public static boolean putBoolean(Context context, int resourceStringId, boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(context.getString(resourceStringId), value);
		// commit blocks until the write finishes, and its result goes straight to the caller.
		return editor.commit();
	}

	public static boolean putInt(Context context, int resourceStringId, int value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(context.getString(resourceStringId), value);
		return editor.commit();
	}

	public static boolean putString(Context context, int resourceStringId, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getString(resourceStringId), value);
		return editor.commit();
	}
}
