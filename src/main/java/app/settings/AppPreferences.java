/*
 * Reads and writes app settings through Prefs, each getter and setter tied to one string-resource
 * key. It also tracks whether the running app version differs from the stored one. The setters
 * return Prefs's boolean result unchanged. checkAppVersion compares the stored version with
 * AppVersion.formatVersion(), raises a class-wide flag when they differ and then stores the
 * current version.
 */
package app.settings;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.kdi02.R;

import app.common.AppVersion;
import app.common.InstallationId;
import app.common.Prefs;

public class AppPreferences {
	/**
	 * Shared by the class and only ever set to true in this code. Once one call sees a changed
	 * version, every later checkAppVersion call in the same process writes the version again.
	 */
	private static boolean versionChanged = false;

	// Getters and setters
	public static String getAccessoryFirmwareVersion(Context context) {
		return Prefs.getString(context, R.string.prefs_accessory_firmware_version);
	}

	public static int getAccessoryMakerCode(Context context) {
		// Passes -1 to Prefs.getInt beside the key, unlike the other getters, which pass only the
		// key.
		return Prefs.getInt(context, R.string.prefs_accessory_maker_code, -1);
	}

	public static String getAccessoryModelName(Context context) {
		return Prefs.getString(context, R.string.prefs_accessory_model_name);
	}

	public static String getAccessorySerialNumber(Context context) {
		return Prefs.getString(context, R.string.prefs_accessory_serial_number);
	}

	public static String getAppVersion(Context context) {
		return Prefs.getString(context, R.string.prefs_app_version);
	}

	public static boolean isSmartloopLicense(Context context) {
		return Prefs.getBoolean(context, R.string.prefs_smartloop_license);
	}

	public static boolean isTermsOfUseState(Context context) {
		return Prefs.getBoolean(context, R.string.prefs_terms_of_use_state);
	}

	public static String getDeviceInfo(Context context) {
		return InstallationId.getInstallationId(context);
	}

	// Saves the current app version when it differs from the stored one.
	public static void checkAppVersion(Context context) {
		// A null context is rejected up front with IllegalArgumentException instead of reaching
		// Prefs.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		String prevVersion = getAppVersion(context);
		String newVersion = AppVersion.formatVersion();
		// TextUtils.isEmpty also covers null. Example: stored "A" and current "B" fails equals, so
		// the flag is set and "B" is written. If both are "B" and the flag is still false, nothing
		// is written.
		if (TextUtils.isEmpty(prevVersion) || !prevVersion.equals(newVersion)) {
			versionChanged = true;
		}

		if (versionChanged) {
			setAppVersion(context, newVersion);
		}

		// Runs after the version is saved; the id it returns is not kept here.
		getDeviceInfo(context);
	}

	public static boolean isKdiServiceEnd(Context context) {
		return Prefs.getBoolean(context, R.string.prefs_kdi_service_end);
	}

	public static boolean setAccessoryFirmwareVersion(Context context, String firmwareVersion) {
		return Prefs.putString(context, R.string.prefs_accessory_firmware_version, firmwareVersion);
	}

	public static boolean setAccessoryMakerCode(Context context, int makerCode) {
		return Prefs.putInt(context, R.string.prefs_accessory_maker_code, makerCode);
	}

	public static boolean setAccessoryModelName(Context context, String modelName) {
		return Prefs.putString(context, R.string.prefs_accessory_model_name, modelName);
	}

	public static boolean setAccessorySerialNumber(Context context, String serialNumber) {
		return Prefs.putString(context, R.string.prefs_accessory_serial_number, serialNumber);
	}

	public static boolean setAppVersion(Context context, String appVersion) {
		return Prefs.putString(context, R.string.prefs_app_version, appVersion);
	}

	public static boolean setKdiServiceEnd(Context context, boolean enabled) {
		return Prefs.putBoolean(context, R.string.prefs_kdi_service_end, enabled);
	}

	public static boolean setSmartloopLicense(Context context, boolean acceptedSmartloopLicense) {
		return Prefs.putBoolean(context, R.string.prefs_smartloop_license, acceptedSmartloopLicense);
	}

	public static boolean setTermsOfUseState(Context context, boolean acceptedTermsOfUse) {
		return Prefs.putBoolean(context, R.string.prefs_terms_of_use_state, acceptedTermsOfUse);
	}
}
