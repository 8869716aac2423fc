/*
 * Takes a mobile number, checks that it is ten digits, stores it in PrefManager and posts it to
 * the verify endpoint through an anonymous BaseAPI. While the call runs, a progress dialog the
 * user cannot cancel covers the screen, and the success and error callbacks both dismiss it. A
 * good answer stores the server's device_integrity flag and opens WaitingActivity. A network
 * failure or a server error shows a toast and leaves the user here to try again.
 */
package mellevel.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;

import mellevel.app.R;
import mellevel.app.api.BaseAPI;
import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A user without an account enters a mobile number; the server sends it a
 * verification code and says whether the device passed its integrity check, which decides
 * whether WaitingActivity shows the code field.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Holds the number field, found once in onCreate and read on each login click.
     */
    TextInputLayout mobileNumberInput;
    /**
     * Null until the first login click; replaced on each click.
     */
    ProgressDialog progressDialog;

    /**
     * Exactly ten ASCII digits, as RedeemFragment checks.
     */
    private boolean validateMobileNumber(String mobileNumber) {
        // matches must cover the whole string. For example, "9876543210" passes, while "+91
        // 9876543210" or a nine-digit number fails.
        return mobileNumber.matches("^[0-9]{10}$");
    }

    /**
     * Covers a dialog that was never created (null before any click) and one that is already
     * dismissed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mobileNumberInput = (TextInputLayout) findViewById(R.id.mobile_number_text_input);
    }

    @Override
    protected void onResume() {
        // With an account this screen is skipped, as WaitingActivity does.
        verifyIfLoggedOut();
        super.onResume();
    }

    public void loginClicked(View view) {
        final String mobileNumber = mobileNumberInput.getEditText().getText().toString();
        if (!validateMobileNumber(mobileNumber)) {
            mobileNumberInput.setError("Invalid mobile number!");
            return;
        }
        // Removes the error left by an earlier invalid attempt once the number is valid.
        mobileNumberInput.setError(null);

        // RegisterAPI sends this stored number with the code.
        MyApplication.getInstance().getPrefManager().setMobileNumber(mobileNumber);

        // The dialog is indeterminate, and setCancelable(false) stops Back from hiding it, so only
        // the listener callbacks below end it.
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Sending code ...", true);
        progressDialog.setCancelable(false);

        BaseAPI api = new BaseAPI(EndPoints.VERIFY_SMS_API) {
            @Override
            protected void putParams(JSONObject body) throws JSONException {
                body.put("mobile_number", mobileNumber);
            }

            @Override
            protected void onData(Object data) throws JSONException {
                // A missing or non-boolean device_integrity throws JSONException. BaseAPI turns it
                // into onError, so the dialog is still dismissed and a toast shows the message.
                MyApplication.getInstance().getPrefManager()
                        .setDeviceIntegrity(((JSONObject) data).getBoolean("device_integrity"));
                successful();
            }
        };
        api.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {
                dismissProgressDialog();
                // This screen stays in the back stack. On return, onResume forwards to
                // MainActivity once an account exists.
                startActivity(new Intent(LoginActivity.this, WaitingActivity.class));
            }

            // Left empty: onData above reports through successful() and never through parsed().
            @Override
            public void onParsedData(Object parsedData) {

            }

            @Override
            public void onVolleyError(VolleyError e) {
                dismissProgressDialog();
                Toast.makeText(LoginActivity.this, "Network error. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                dismissProgressDialog();
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        api.call();
    }
}
