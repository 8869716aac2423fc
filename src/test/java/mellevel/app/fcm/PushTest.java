/*
 * Feeds push messages and token refreshes to the messaging services under Robolectric and checks
 * their effects: notifications posted, task status, wallet amount and services started. push()
 * builds a RemoteMessage from key/value pairs and returns the posted notification. refreshToken()
 * runs MyInstanceIDListenerService, then runs RegistrationIntentService by hand, and returns
 * whatever service that one started. RecordingAPIService keeps its answer in a static field, so a
 * test resets it before use.
 */
package mellevel.app.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import mellevel.app.AppTestBase;
import mellevel.app.activity.MainActivity;
import mellevel.app.api.OffersAPI;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Task;
import mellevel.app.service.APIService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /** APIService whose (empty) callbacks record the answer of the call it makes. */
    public static class RecordingAPIService extends APIService {
        /**
         * Static so the test can read it without a handle on the service instance built in the
         * test; set to null before each run.
         */
        static String got;
        @Override public void onSuccessful() { got = "ok"; }
        @Override public void onError(String m) { got = "error " + m; }
        @Override public void onVolleyError(VolleyError e) { got = "volley " + e; }
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push message; returns the one notification it posted, or null. */
    private Notification push(String from, String... kv) {
        // Cancelling first leaves only this message's notification to inspect.
        nm().cancelAll();
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key, value; an odd count would index past the end of the array.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(from, data));
        List<Notification> all = shadowOf(nm()).getAllNotifications();
        // The first posted notification, or null when the message posted none.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void generalAndTopicMessagesNotify() {
        Notification n = push("12345", "type", "0", "title", "Hi", "message", "New offers");
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent marks that MainActivity was opened from a notification.
        assertTrue(tap.getBooleanExtra("is_from_notification", false));
        // a second notification leaves the first one's tap working
        app.getNotificationUtil().showNotificationMessage("Hi", "More", tap);
        for (Notification shown : shadowOf(nm()).getAllNotifications()) assertFalse(shadowOf(shown.contentIntent).isCanceled());
        // a message from a sender without a type is ignored
        assertNull(push("12345", "title", "Hi", "message", "No type"));
        // a topic message is a notification whatever its type (type 1 without task_id would throw)
        assertNotNull(push("/topics/global", "type", "1", "title", "All", "message", "For all"));
    }

    @Test
    public void taskCompleteMarksLocalTask() throws Exception {
        signUp(newMobile());
        new OffersAPI(app).call();
        waitFor(() -> TaskDbHandler.getInstance(app).get(102) != null);
        // A task-complete message posts nothing, but it sets the named task to status 2 and leaves
        // 101 untouched.
        assertNull(push("12345", "type", "1", "task_id", "102"));
        assertEquals(2, ((Task) TaskDbHandler.getInstance(app).get(102)).getStatus());
        assertEquals(0, ((Task) TaskDbHandler.getInstance(app).get(101)).getStatus());
    }

    @Test
    public void walletUpdateStoresAndNotifies() {
        Notification n = push("12345", "type", "2", "amount", "12.5", "title", "Wallet", "message", "Credited");
        // The amount string 12.5 is parsed and stored as the wallet float.
        assertEquals(12.5f, app.getPrefManager().getWalletAmount(), 0);
        assertEquals("Wallet", n.extras.getString(Notification.EXTRA_TITLE));
    }

    private Intent refreshToken() {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent reg = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), reg.getComponent().getClassName());
        // Started services are only recorded, so the registration service is run here; it must
        // store the current token.
        Robolectric.buildIntentService(RegistrationIntentService.class, reg).create().handleIntent();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), app.getPrefManager().getGcmToken());
        // Null when registration starts no further service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void tokenRefreshReachesServer() throws Exception {
        signUp(newMobile());
        shadowOf(app).clearStartedServices();
        Intent api = refreshToken();
        assertEquals(APIService.ACTION_REGISTER_GCM_TOKEN, api.getAction());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), api.getStringExtra(APIService.EXTRA_TOKEN));
        RecordingAPIService.got = null;
        // The recorded intent runs in RecordingAPIService, whose callbacks capture the server's
        // answer to the token upload.
        Robolectric.buildIntentService(RecordingAPIService.class, api).create().handleIntent();
        waitFor(() -> RecordingAPIService.got != null);
        assertEquals("ok", RecordingAPIService.got);
    }

    @Test
    public void tokenSentOnlyWithAccountAndWhenChanged() throws Exception {
        // Without an account, a refresh starts no upload.
        assertNull(refreshToken());
        String mobile = signUp(newMobile());
        // the token stored before sign-up went with it
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.gcmTokenOf(mobile));
        shadowOf(app).clearStartedServices();
        // After sign-up the token is unchanged, so nothing is sent again.
        assertNull(refreshToken());
    }
}
