package tw.com.velvetor.EZSmart.Helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import tw.com.velvetor.EZSmart.R;

/**
 * Posts the app's notifications (key deletion confirmed, security error) on one channel.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "tw.com.velvetor.ezsmart.NOTIFICATION";

    // Each notification gets its own id, so a later one does not replace an earlier one.
    private static int mNotificationId = 0;

    /**
     * Shows a notification with this title and message. On API 26 and later the channel, named
     * after the app, is created first; creating it again is harmless.
     */
    public static void showNotification(String title, String message, Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        notificationManager.notify(++mNotificationId, builder.build());
    }
}
