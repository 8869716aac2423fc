/*
 * Posts a redeem request with a type, a target mobile number and a whole-unit amount. The answer's
 * wallet is stored before the whole data object goes to onParsedData, so the listener already sees
 * the new balance.
 */
package mellevel.app.api;

import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems an amount of the wallet; stores the new wallet and hands {"message":..} to onParsedData.
 */
public class RedeemAPI extends BaseAPI {
    private int type;
    private String mobileNumber;
    /**
     * Sent as an int, so only whole amounts can be requested.
     */
    private int amount;

    public RedeemAPI(Context context, int type, String mobileNumber, int amount) {
        super(EndPoints.REDEEM_API);
        this.type = type;
        this.mobileNumber = mobileNumber;
        this.amount = amount;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        body.put("type", type);
        body.put("mobile_number", mobileNumber);
        body.put("amount", amount);
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject d = (JSONObject) data;
        // A missing wallet throws JSONException before parsed runs, so the caller gets onError and
        // the stored wallet is left unchanged.
        MyApplication.getInstance().getPrefManager().setWalletAmount((float) d.getDouble("wallet"));
        parsed(d);
    }
}
