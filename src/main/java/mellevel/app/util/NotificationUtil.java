/*
 * Posts a high-priority notification that cancels itself when tapped. It shows the title and the
 * full message in expanded big-text form, and the tap opens the given intent. Empty or null
 * messages are dropped. After the notification is built, the platform's right_icon view id is
 * looked up and that icon is hidden in each remote view that is present. The notification is then
 * posted under a random id.
 */
package mellevel.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import mellevel.app.R;

import java.util.Random;

public class NotificationUtil {
    private String TAG = NotificationUtil.class.getSimpleName();


    public final String EXTRA_IS_FROM_NOTIFICATION = "is_from_notification";

    private Context mContext;

    public NotificationUtil(Context mContext) {
        this.mContext = mContext;
    }



    public  void showNotificationMessage(String title, String message, Intent intent) {

        // Check for empty push message
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The id falls in 1 to 100: nextInt(100) gives 0 to 99, so a draw of 41 becomes 42. A new
        // notification that draws the same id as one still shown replaces it; different ids stack.
        int notifyId = new Random().nextInt(100) + 1;


        // The request code is the notification's id, so FLAG_CANCEL_CURRENT cancels only the
        // PendingIntent of a notification that this one replaces.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);



        // The same text is set both as the big-text style and as the collapsed content text, so
        // the message shows whether or not the notification is expanded.
        Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)

                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.ic_launcher))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .build();


        // Hide the small right-hand icon of the notification layouts

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getIdentifier looks the name up among the android package's ids and returns 0 when
            // there is no such resource, which is what the check below guards.
            final int id = mContext.getResources().getIdentifier("right_icon", "id",
                    android.R.class.getPackage().getName());
            // If the icon is present, hide it
            if (id != 0) {
                // Each remote view can be null, so each one is checked before its icon is hidden.
                // The collapsed view is also touched only when a content intent is set.
                if ((notification.contentView != null &&
                        notification.contentIntent != null)) {
                    notification.contentView.setViewVisibility(id, View.INVISIBLE);
                }
                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                }

                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
                }
            }

        } else {
            // Find the icon id also available in < lollipop
            int id = mContext.getResources().getIdentifier("right_icon", "id",
                    android.R.class.getPackage().getName());
            // Below Lollipop only the collapsed content view is handled.
            if ((notification.contentView != null && id != 0)) {
                notification.contentView.setViewVisibility(id, View.INVISIBLE);
            }
        }
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);


        // Posting reuses notifyId, the same value given as the PendingIntent request code, so the
        // notification and its tap intent share one number.
        notificationManager.notify(notifyId, notification);



    }

}
