package mellevel.app.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import mellevel.app.app.MyApplication;

/**
 * Base of every screen.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The sign-up screens are for a user without an account. With one, this opens MainActivity
     * and finishes the calling screen.
     */
    public void verifyIfLoggedOut() {
        if (MyApplication.getInstance().getAccountUtil().hasAccount()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
