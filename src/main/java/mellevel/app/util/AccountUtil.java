package mellevel.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app's single account in AccountManager. Its type is the one res/xml/authenticator.xml
 * declares (@string/account_type); the server's token is kept as its auth token.
 */
public class AccountUtil {
    public static final String ACCOUNT_TYPE = "mellevel.app";
    public static final String AUTH_TOKEN_TYPE = "mellevel.app.token";

    private AccountManager accountManager;

    public AccountUtil(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * The first account of the app's type, or null when there is none.
     */
    public Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public boolean hasAccount() {
        return getAccount() != null;
    }

    public void addAccount(String mobileNumber, String token) {
        Account account = new Account(mobileNumber, ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, token);
    }

    /**
     * The cached token, or null without an account.
     */
    public String getToken() {
        Account account = getAccount();
        return account == null ? null : accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
    }
}
