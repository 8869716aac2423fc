/*
 * Each bind creates a new AccountAuthenticator on this service's context and returns its binder.
 */
package mellevel.app.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return new AccountAuthenticator(this).getIBinder();

    }
}
