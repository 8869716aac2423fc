/*
 * Fetches the user's referral code and referral message, saves both in PrefManager, then reports
 * success.
 */
package mellevel.app.api;

import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's referral code and message and stores them.
 */
public class ReferralAPI extends BaseAPI {

    public ReferralAPI(Context context) {
        super(EndPoints.REFERRAL_API);
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject d = (JSONObject) data;
        // getString throws when a key is missing, so success needs both keys. If only the message
        // is missing, the code is already saved.
        MyApplication.getInstance().getPrefManager().setReferralCode(d.getString("referral_code"));
        MyApplication.getInstance().getPrefManager().setReferralMessage(d.getString("referral_message"));
        successful();
    }
}
