// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. There is no push service here:
// a test or the start hands a message in by calling onMessageReceived, as the platform would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
