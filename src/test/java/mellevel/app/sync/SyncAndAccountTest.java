/*
 * Tests SyncService and AuthenticatorService through their binder interfaces, calling them as the
 * system would. The sync test loads offers, binds the sync adapter and starts a sync, then expects
 * both the finish callback and a last-sync time stamp. The authenticator test checks two things.
 * Adding an account, or asking for a token without signing in, should answer with a login intent.
 * After sign-up, the stored token should come back directly.
 */
package mellevel.app.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import mellevel.app.AppTestBase;
import mellevel.app.activity.LoginActivity;
import mellevel.app.api.OffersAPI;
import mellevel.app.authenticator.AuthenticatorService;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.util.AccountUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SyncAndAccountTest extends AppTestBase {

    @Test
    public void syncSendsInstalledAndStampsLastSyncTime() throws Exception {
        signUp(newMobile());
        new OffersAPI(app).call();
        // Waits until offer packages are stored, so the sync has installed packages to report.
        waitFor(() -> !OfferDbHandler.getInstance(app).getOffersPackages().isEmpty());
        // The adapter is held in a static field, so an adapter made by an earlier test would
        // otherwise be reused with that test's context.
        Field f = SyncService.class.getDeclaredField("syncAdapter"); // one per JVM: drop an older test's
        f.setAccessible(true);
        f.set(null, null);
        // Starting from zero proves that the later positive time comes from this sync.
        assertEquals(0L, (long) app.getPrefManager().getLastSyncTime());
        final SyncResult[] finished = new SyncResult[1];
        // Without the system uid, the sync adapter binder refuses the startSync call.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // only the system may start a sync
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get().onBind(null))
                .startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult r) {
                        finished[0] = r;
                    }
                }, "mellevel.app.provider", app.getAccountUtil().getAccount(), new Bundle());
        // The sync runs off the calling thread, so the test waits for both the finish callback and
        // the stored time.
        waitFor(() -> finished[0] != null && app.getPrefManager().getLastSyncTime() > 0);
    }

    @Test
    public void authenticatorSendsToLoginUnlessTokenIsCached() throws Exception {
        // The authenticator's binder methods check that the caller holds this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(null));
        final Bundle[] reply = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
                reply[0] = b;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        };

        auth.addAccount(response, AccountUtil.ACCOUNT_TYPE, AccountUtil.AUTH_TOKEN_TYPE, null, new Bundle());
        assertLogin(reply[0]);

        // A token for an account that is not signed in needs a login. The intent carries the
        // response, so the login screen can answer the original request.
        auth.getAuthToken(response, new Account("1", AccountUtil.ACCOUNT_TYPE), AccountUtil.AUTH_TOKEN_TYPE, new Bundle());
        assertNotNull(assertLogin(reply[0]).getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        signUp(newMobile());
        Account account = app.getAccountUtil().getAccount();
        // After sign-up the token is cached, so the reply holds the token and account name and no
        // intent.
        auth.getAuthToken(response, account, AccountUtil.AUTH_TOKEN_TYPE, new Bundle());
        assertNull(reply[0].get(AccountManager.KEY_INTENT));
        assertEquals(app.getAccountUtil().getToken(), reply[0].getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(account.name, reply[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    /**
     * Asserts that the bundle's intent targets LoginActivity and returns it for further checks.
     */
    private Intent assertLogin(Bundle b) {
        Intent i = b.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }
}
