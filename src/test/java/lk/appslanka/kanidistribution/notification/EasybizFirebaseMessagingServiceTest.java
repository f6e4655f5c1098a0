/*
 * Runs the push-messaging service under Robolectric. The first test checks that a new token lands
 * in the token manager and reaches the manager's server record after sign-in and opening
 * MainActivity, without disturbing the stored roles. The notification test goes through notify,
 * which signs in, sets the "push" preference, clears the notification manager, delivers one
 * notification message and counts what was posted. managerWith scans the server's users and is
 * polled through idleUntil, because the token upload happens asynchronously.
 */
package lk.appslanka.kanidistribution.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.main.MainActivity;

public class EasybizFirebaseMessagingServiceTest extends JobTestBase {

    /**
     * Each call builds a fresh service through Robolectric, so nothing held in a service instance
     * carries over between calls.
     */
    private EasybizFirebaseMessagingService service() {
        return Robolectric.setupService(EasybizFirebaseMessagingService.class);
    }

    /** The manager's record on the server once it holds the token, or null. */
    private JsonObject managerWith(String token) {
        // Only id 2 is considered. The isJsonPrimitive check skips an fcmt that is JSON null or an
        // object, where getAsString would throw.
        for (JsonObject user : server.records("users"))
            if (user.get("id").getAsInt() == 2 && user.get("fcmt").isJsonPrimitive()
                    && token.equals(user.get("fcmt").getAsString()))
                return user;
        return null;
    }

    @Test
    public void eachNewTokenIsStoredAndSentWithTheUserWhoStillSignsInAndOpensHome() {
        // The roles are read before any token is sent, so the last assertion shows that the token
        // updates left them unchanged.
        JsonElement roles = server.records("users").get(1).get("roles");
        service().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", tokenManager().getFCMToken());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        signIn("manager", "manager123");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the upload started by opening home has stored the first token on the server.
        idleUntil(() -> managerWith("fcm-token-1") != null);
        // The server keeps the manager's roles, so signing in again works and home, having saved
        // them, sends the next token.
        service().onNewToken("fcm-token-2");
        signIn("manager", "manager123");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> managerWith("fcm-token-2") != null);
        // The record holding the second token still has the roles captured at the start.
        assertEquals(roles, managerWith("fcm-token-2").get("roles"));
    }

    /**
     * Signs the user in, sets the push switch and hands a notification message to the service;
     * returns the number of notifications posted.
     */
    private int notify(String username, String password, boolean push) {
        signIn(username, password);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push", push).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the count returned covers only the message delivered below.
        notifications.cancelAll();
        // The gcm.n.* data keys are how RemoteMessage carries a notification payload, so the
        // service sees the title "New order" and the body given here.
        service().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "New order").addData("gcm.n.body", "Perera Stores ordered")
                .build());
        return shadowOf(notifications).size();
    }

    @Test
    public void aNotificationIsPostedForManagersAndAdminsWithPushOnOnly() {
        assertEquals(1, notify("manager", "manager123", true));
        // The first posted notification's title is the one the message carried.
        assertEquals("New order", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0)).getContentTitle());
        assertEquals(1, notify("admin", "admin123", true));
        // With the push switch off, an admin gets nothing.
        assertEquals(0, notify("admin", "admin123", false));
        // A rep gets nothing even with push on.
        assertEquals(0, notify("rep", "rep123", true));
    }
}
