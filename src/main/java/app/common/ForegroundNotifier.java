/*
 * Lets a subclass keep one notification for a service. attach binds the service and must come
 * first. The first show promotes the service to the foreground with buildNotification's output,
 * and later shows replace that notification under the same id. hide cancels all of the app's
 * notifications, leaves the foreground and resets the flag, so the next show promotes the service
 * again.
 */
package app.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.renvetro.kdi02.R;

/**
 * Service#startForeground() での通知をサポートする。
 */
public abstract class ForegroundNotifier {

	// フォアグラウンドで動作しているかどうかのフラグ
	private boolean isForeground = false;

	// 通知マネージャー
	private NotificationManager notificationManager;

	// サービス
	private Service service;

	public void hide() {
		notificationManager.cancelAll();
		service.stopForeground(true);
		isForeground = false;
	}

	protected abstract Notification buildNotification();

	protected void attach(Service service) {
		if (service == null) {
			throw new IllegalArgumentException();
		}

		this.notificationManager = (NotificationManager) service.getSystemService(
				Context.NOTIFICATION_SERVICE);

		this.service = service;
		this.isForeground = false;
	}

	public void show() {
		if (isForeground) {
			// A string resource id serves as the notification id, so updates and the foreground
			// start share it.
			notificationManager.notify(
					R.string.notification_id,
					buildNotification());
		} else {
			service.startForeground(
					R.string.notification_id,
					buildNotification());
			isForeground = true;
		}
	}
}
