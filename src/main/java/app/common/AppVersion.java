/*
 * Reads the app's dotted version name into a shared four-slot int array and formats it back with
 * dots. loadVersion must run first or every slot reads zero, and getVersionParts hands out that
 * same array, so writes to it change what formatVersion prints.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

	private static final String TAG = "e";

	private static final int[] versionParts = new int[] {0, 0, 0, 0};

	public static int[] getVersionParts() {
		return AppVersion.versionParts;
	}

	public static String formatVersion() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < AppVersion.versionParts.length; i++) {
			sb.append(String.valueOf(versionParts[i]));
			if (i < AppVersion.versionParts.length - 1) {
				sb.append(".");
			}
		}
		return sb.toString();
	}

	public static void loadVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String[] values = info.versionName.split("\\.");
			for (int i = 0; i < values.length; i++) {
				try {
					AppVersion.versionParts[i] = Integer.parseInt(values[i]);
				} catch (NumberFormatException e) {
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, e.getMessage());
		}
	}
}
