package lk.appslanka.kanidistribution.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.main.MainActivity;

/**
 * Receives FCM messages and stores refreshed registration tokens. A notification payload becomes a
 * local notification only for managers and admins who have enabled the "push" preference.
 */
public class EasybizFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "EASYBIZ";
    /**
     * Called when message is received.
     *
     * @param message RemoteMessage received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            scheduleJob();
        } // Check if message contains a notification payload.
        // This check is independent of the data check above, so a message carrying both payloads
        // goes through both branches.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            User user = User.getRoleOfUser(this);
            // "push" defaults to false, so a user who never set the preference gets no local
            // notification.
            boolean notificationEnable = PreferenceManager.getDefaultSharedPreferences(EasybizFirebaseMessagingService.this).getBoolean("push", false);
            // Only managers and admins with push enabled get a local notification
            if (user != null && (user.isManager() || user.isAdmin())) {
                if (notificationEnable) {
                    sendNotification(message.getNotification().getTitle(), message.getNotification().getBody());
                }
            }
        }
    }

    /**
     * Called when the FCM registration token is refreshed; stores the new token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // The token goes into the "prefs" file, the same file FinishOrderFragment reads when
        // building its authenticated service.
        TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        tokenManager.saveFCMToken(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title       notification title.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. CLEAR_TOP brings an existing
        // MainActivity forward instead of stacking another copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.lock_icon).setContentTitle(title).setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel whose id already exists does nothing, so calling this on every
            // notification is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0  /* ID of notification */, notificationBuilder.build());
    }

}
