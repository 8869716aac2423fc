/*
 * Runs registration work on the IntentService worker thread. It fetches the current FCM token and
 * asks APIService to register it when a user account exists and the token differs from the stored
 * one. It then stores the token and subscribes to the fixed topics. Any exception is reported
 * through trackException and logged, so a failure ends the job without crashing the app.
 */
package mellevel.app.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import mellevel.app.app.MyApplication;
import mellevel.app.service.APIService;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    // Topics to subscribe to
    private static final String[] TOPICS = {"global", "mellevel"};

    public RegistrationIntentService() {
        // The name is used for the worker thread.
        super("RegIntentService");
    }

    private void subscribeTopics(String token) {
        // Subscribes to each entry in TOPICS; messages from "/topics/global" are shown by
        // MyFcmListenerService as plain notifications.
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token=FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "FCM Registration Token: " + token);

            // sending the token to server if logged in and the token changed
            if(MyApplication.getInstance().getAccountUtil().hasAccount() && !MyApplication.getInstance().getPrefManager().getGcmToken().equals(token)){
                Intent registerIntent= new Intent(RegistrationIntentService.this,APIService.class);
                registerIntent.setAction(APIService.ACTION_REGISTER_GCM_TOKEN);
                registerIntent.putExtra(APIService.EXTRA_TOKEN, token);
                // The comparison above has to run before the new token is saved below; otherwise
                // the stored and fetched tokens would always match.
                startService(registerIntent);
            }

            // Saving the token on shared preferences
            MyApplication.getInstance().getPrefManager().setGcmToken(token);

            // Subscribing to Topics
            subscribeTopics(token);

        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
            Log.e(TAG, "FCM registration error", e);
        }
    }
}
