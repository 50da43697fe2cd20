/*
 * Records whether the per-app heap limit is at least 48 megabytes; it reads false until
 * checkMemoryClass runs with an available ActivityManager.
 */
package app.common;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryClassChecker {

	private static boolean highMemory;

	public static boolean isHighMemory() {
		return highMemory;
	}

	public static void checkMemoryClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			highMemory = am.getMemoryClass() >= 48;
		}
	}
}
