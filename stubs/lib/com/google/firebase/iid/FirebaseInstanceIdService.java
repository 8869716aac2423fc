// Stand-in for Firebase's FirebaseInstanceIdService. There is no push service here: a test or the
// start hands a token refresh in by calling onTokenRefresh, as the platform would.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
