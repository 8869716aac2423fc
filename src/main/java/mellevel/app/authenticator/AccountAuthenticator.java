/*
 * Connects the app to Android's AccountManager. Adding an account, or asking for a token when none
 * is cached, returns an Intent that opens LoginActivity for the system to launch; a cached token
 * is returned directly. Only addAccount and getAuthToken do any work, and the other overrides
 * return null. The Context given to the constructor is used both to build the login intents and to
 * obtain the AccountManager.
 */
package mellevel.app.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mellevel.app.activity.LoginActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Context from the hosting service, used to create LoginActivity intents and to look up the
     * AccountManager.
     */
    Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(
            AccountAuthenticatorResponse response,
            String accountType,
            String authTokenType,
            String[] requiredFeatures,
            Bundle options
    ) {

        // No extras are put on this intent, unlike the one in getAuthToken, so LoginActivity gets
        // no authenticator response from an add-account request.
        Intent intent = new Intent(context, LoginActivity.class);

        Bundle reply = new Bundle();
        // Returning KEY_INTENT instead of account data tells AccountManager to start this activity
        // for the caller.
        reply.putParcelable(AccountManager.KEY_INTENT, intent);

        return reply;

    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options
    ) {
        return null;
    }

    @Override
    public Bundle editProperties(
            AccountAuthenticatorResponse response,
            String accountType
    ) {
        return null;
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse accountAuthenticatorResponse,
            Account account,
            String authTokenType,
            Bundle bundle
    ) {
        AccountManager am = AccountManager.get(context);

        // peekAuthToken only reads the token that AccountManager has cached for this account and
        // token type, and yields null when nothing is cached.
        String authToken = am.peekAuthToken(account, authTokenType);

        // A cached token is returned at once as account name, account type and token, which is the
        // result shape AccountManager expects.
        if (authToken != null) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        final Intent intent = new Intent(context, LoginActivity.class);
        // The response object travels with the intent so LoginActivity can report its result back
        // to the AccountManager caller that is waiting.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
        final Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response,
            Account account,
            String[] features
    ) {
        return null;
    }

    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle options
    ) {
        return null;
    }
}
