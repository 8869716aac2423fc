/*
 * When the FCM token is refreshed, starts RegistrationIntentService, which fetches the new token,
 * registers it with the server when needed and subscribes to topics.
 */
package mellevel.app.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @SuppressWarnings("unused")
    private static final String TAG = "MyInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
