/*
 * Answers whether a service is running. From Android 8 on, it returns the flag kept in
 * KdiApplication, which setRunningState writes and which the class argument does not affect. On
 * older versions it asks ActivityManager for the running services and matches them by class name.
 */
package app.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.renvetro.kdi02.KdiApplication;

import java.util.List;

public class ServiceChecker {

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {

		// Android 8以降はKdiApplicationが保持している状態を返す
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return KdiApplication.isBluetoothOn();
		}

		return queryServiceRunning(context, serviceClass);
	}

	private static boolean queryServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (manager != null) {
			// Integer.MAX_VALUE asks for every running service, so no size cap leaves any out.
			List<ActivityManager.RunningServiceInfo> procList = manager.getRunningServices(Integer.MAX_VALUE);
			String componentClassName = serviceClass.getCanonicalName();

			// 同じクラス名のサービスがあれば実行中とみなす
			for (ActivityManager.RunningServiceInfo proc : procList) {
				if (componentClassName.equals(proc.service.getClassName())) {
					return true;
				}
			}
		}

		// Also reached when the ActivityManager is unavailable.
		return false;
	}

	public static void setRunningState(boolean running) {
		KdiApplication.setBluetoothOn(running);
	}
}
