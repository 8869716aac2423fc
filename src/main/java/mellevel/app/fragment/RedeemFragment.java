/*
 * Shows a form that redeems wallet money to a mobile number and reports the server's answer.
 * onCreateView fills in the stored balance and mobile number and wires the button to
 * rechargeClicked. rechargeClicked checks the amount, blocks the screen with a progress dialog and
 * starts a RedeemAPI request with the PayTM redeem type. The listener callbacks close that dialog.
 * Only parsed data brings up a dialog with the server's message; the other outcomes just dismiss
 * the progress dialog.
 */
package mellevel.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import mellevel.app.R;
import mellevel.app.api.BaseAPI;
import mellevel.app.api.RedeemAPI;
import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFragment extends BaseFragment {
    private final static String TAG = RedeemFragment.class.getSimpleName();
    /**
     * Assigned anew on each click and dismissed from the listener callbacks, so it always refers
     * to the most recent request's dialog.
     */
    ProgressDialog progressDialog;
    Button rechargeButton;
    TextInputLayout mobileNumberInput;
    EditText mobileNumberEdit;
    TextInputLayout amountInput;
    EditText amountEdit;
    TextView balanceTextView;
    private AlertDialog.Builder operatorListDialog = null;
    private AlertDialog.Builder circleListDialog = null;
    /**
     * Kept as a field so the dialog's own OK handler can reach and dismiss it.
     */
    private AlertDialog responseDialog = null;

    /**
     * The mobile number is sent exactly as typed; only the amount is checked before the request
     * starts.
     */
    private void rechargeClicked() {
        String mobileNumber = mobileNumberEdit.getText().toString();
        String amount = amountEdit.getText().toString();
        // An empty field gets its own message here, because parseInt would reject "" and
        // validateAmount would report it as an invalid amount instead.
        if(TextUtils.isEmpty(amount)) {
            amountInput.setError("Mandatory field.");
            return;
        }
        // For example "12a" or "99999999999" (beyond int range) fails here, and the error is set
        // inside validateAmount. Since parseInt accepts a leading sign, "-5" and "+5" pass.
        if(!validateAmount(amount)) return;
        // Parsing cannot fail here because validateAmount has just accepted the same string.
        int amnt = Integer.parseInt(amount);
        // Indeterminate and not cancelable, so the user cannot dismiss it. Only the listener
        // callbacks below close it.
        progressDialog = ProgressDialog.show(getActivity(), "Please wait ...", "Processing ...", true);
        progressDialog.setCancelable(false);
        final RedeemAPI rechargeAPI = new RedeemAPI(getActivity(), AppConfig.REDEEM_TYPE_PAYTM, mobileNumber, amnt);
        rechargeAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {

            }

            @Override
            public void onError(String message) {
                // The error message is not shown; the user only sees the progress dialog close.
                progressDialog.dismiss();
            }

            @Override
            public void onParsedData(Object data) {
                // Dismissed before the isAdded check so the dialog is closed even if the fragment
                // has gone.
                progressDialog.dismiss();
                // The screen was left before the answer came: there is nothing to show it on.
                if (!isAdded()) return;
                // The cast assumes RedeemAPI hands over its parsed response as a JSONObject.
                JSONObject response = (JSONObject) data;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The OK handler reads the field, which is assigned as soon as show() returns
                    // and before any click can run.
                    RedeemFragment.this.responseDialog = builder.setTitle("Redeeem").setMessage(response.getString("message")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RedeemFragment.this.responseDialog.dismiss();
                        }
                    }).show();
                }catch (JSONException e) {
                    // A response without a "message" string ends up here: it is reported and no
                    // dialog is shown.
                    MyApplication.getInstance().trackException(e);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        // Sends the request. The callbacks above run later, once the response or an error arrives.
        rechargeAPI.call();
    }

    /**
     * Accepts any string that parses as an int and marks the amount field on failure.
     */
    private boolean validateAmount(String amount) {
        try {
            Integer.parseInt(amount);
        } catch(NumberFormatException e) {
            amountInput.setError("Invalid amount!");
            return false;
        }
        return true;
    }
    /**
     * True only for exactly ten ASCII digits: "9876543210" matches, while "+919876543210" and
     * "98765 43210" do not.
     */
    private boolean validateMobileNumber(String mobileNumber) {
        String pattern = "^[0-9]{10}$";
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(mobileNumber);
        return m.matches();
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v =  inflater.inflate(R.layout.fragment_redeem, container, false);
        // toolbar is the field inherited from BaseFragment, since this class declares none.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle("PayTM Cash");
        mobileNumberInput = (TextInputLayout) v.findViewById(R.id.mobile_number_text_input);
        rechargeButton = (Button) v.findViewById(R.id.recharge_button);
        amountInput = (TextInputLayout) v.findViewById(R.id.amount_text_input);
        balanceTextView = (TextView) v.findViewById(R.id.balance_textview);
        // The stored wallet amount is shown with a rupee sign prefix, e.g. "₹ 50".
        balanceTextView.setText("₹ " + MyApplication.getInstance().getPrefManager().getWalletAmount());
        // The EditTexts are taken from their TextInputLayouts, so errors are set on the layouts
        // while text is read from the EditTexts.
        mobileNumberEdit = mobileNumberInput.getEditText();
        mobileNumberEdit.setText(MyApplication.getInstance().getPrefManager().getMobileNumber());
        amountEdit = amountInput.getEditText();
        rechargeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rechargeClicked();
                    }
                }
        );
        return v;
    }
}
