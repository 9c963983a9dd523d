/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that opens
 * NotificationView. onMessageReceived takes the title and text from the data payload when there is
 * one, otherwise from the notification payload, and passes them to sendNotification.
 * sendNotification registers the channel on Android O and later and wraps the text in an Intent
 * carrying the extras NotificationView reads. It then posts the notification under the fixed id 1,
 * so each new message replaces the one still shown.
 */
package com.drasanix.ninnaolumeinda.com.drasanix.service.FirebaseMessagingService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasanix.ninnaolumeinda.NotificationView;
import com.drasanix.ninnaolumeinda.R;

public class EventsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessageLogs";
    /**
     * The channel is created under CHANNEL_ID and named with name; the builder must use the same
     * CHANNEL_ID so its notifications land in that channel on API 26 and later.
     */
    CharSequence name = "msr_events";
    String CHANNEL_ID = "msr_events";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("description"));

        } else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String desc) {
        NotificationManager  mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and later require a channel before posting, so one is created on every message.
        // Its description is set to the current message text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(desc);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // The extra keys match what NotificationView.onCreate reads.
        Intent resultIntent = new Intent(this, NotificationView.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        resultIntent.putExtra("message_title", title);
        resultIntent.putExtra("message_description", desc);
        // FLAG_ONE_SHOT lets the notification's tap intent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The large icon is taken by casting the drawable to BitmapDrawable, so notify_icon must
        // be a bitmap resource or this line throws ClassCastException.
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notify_icon)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.notify_icon)).getBitmap())
                .setContentTitle(title)
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        // The channel id is attached only on versions where channels exist, matching the guard
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(NotificationView.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Using the constant id 1 means a later message overwrites an earlier notification instead
        // of stacking beside it.
        mNotificationManager.notify(1, notificationBuilder.build());
    }
}
