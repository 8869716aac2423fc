package mellevel.app.api;

import android.content.Context;
import android.content.Intent;

import mellevel.app.activity.MainActivity;
import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.util.PrefManager;
import mellevel.app.util.SyncUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs up with the verification code and the stored mobile number, referrer code and push
 * token. A good answer makes the account, turns sync on and opens MainActivity.
 */
public class RegisterAPI extends BaseAPI {
    private Context context;
    private String verificationCode;

    public RegisterAPI(Context context, String verificationCode) {
        super(EndPoints.REGISTER_API);
        this.context = context;
        this.verificationCode = verificationCode;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        body.put("verification_code", verificationCode);
        body.put("mobile_number", prefManager.getMobileNumber());
        body.put("referrer_code", prefManager.getReferrerCode());
        body.put("gcm_token", prefManager.getGcmToken());
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject d = (JSONObject) data;
        MyApplication.getInstance().getAccountUtil().addAccount(
                MyApplication.getInstance().getPrefManager().getMobileNumber(), d.getString("token"));
        new SyncUtil(context).setSyncSettings();
        if (d.has("referral_code")) {
            MyApplication.getInstance().getPrefManager().setReferralCode(d.getString("referral_code"));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // started from APIService, so it needs a task of its own
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        successful();
    }
}
