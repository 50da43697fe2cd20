/*
 * Keeps an Android service's status notification, whose icon, text and time can change. The
 * constructor stamps the time and a startup text, rebuilds the notification channel on Android O
 * and newer, then attaches through the base class. updateStatus swaps the icon and text and calls
 * show, and buildNotification builds the notification from those fields.
 */
package app.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renvetro.kdi02.R;

import app.common.ForegroundNotifier;

public class ServiceNotifier extends ForegroundNotifier {
  private long startTime = 0;
  private int iconRes = R.drawable.icon_status;
  private String text = "";

  private final android.app.Service service;
  Class<?> targetActivity;

  public ServiceNotifier(android.app.Service service, Class<?> targetActivity) {
    super();
    this.service = service;
    this.targetActivity = targetActivity;

    startTime = java.lang.System.currentTimeMillis();
    text = service.getString(R.string.status_bar_txt_app_during_startup);

    // Deleting first means an existing channel with this id is recreated, since creating a channel
    // that already exists does not change its importance.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
      try {
        nm.deleteNotificationChannel("NotificationStatusChannel");
      } catch (SecurityException ex) {
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      android.app.NotificationChannel channel =
          new android.app.NotificationChannel("NotificationStatusChannel",
              this.service.getString(R.string.notification_channel_description_txt), android.app.NotificationManager.IMPORTANCE_MIN);
      // Configure the notification channel.
      channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
      channel.enableVibration(false);
      nm.createNotificationChannel(channel);
    }
    super.attach(service);
  }

  @Override
  protected android.app.Notification buildNotification() {
    // With no target activity there is no tap intent, so null is returned.
    if (targetActivity == null) return null;

    Intent activityIntent = new android.content.Intent(this.service, targetActivity);
    // FLAG_IMMUTABLE is required for PendingIntents in apps targeting API 31 and above.
    PendingIntent pendingIntent = PendingIntent.getActivity(this.service,
        0, activityIntent, android.app.PendingIntent.FLAG_IMMUTABLE);

    return new androidx.core.app.NotificationCompat.Builder(this.service, "NotificationStatusChannel")
        .setSmallIcon(iconRes)
        .setTicker(text)
        .setWhen(startTime)
        .setContentTitle(this.service.getString(R.string.app_name)) // title
        .setContentText(text) // text
        .setContentIntent(pendingIntent)
        .setAutoCancel(false)
        .build();
  }

  public void updateStatus(int iconRes, String text) {
    this.iconRes = iconRes;
    this.text = text;
    // Restamped so that setWhen shows the update time rather than the start time.
    startTime = java.lang.System.currentTimeMillis();
    super.show();
  }

}
