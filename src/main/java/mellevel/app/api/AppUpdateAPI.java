/*
 * Posts the installed version code to the update endpoint. A good answer whose data has an
 * "update" key goes whole to onParsedData; any other good answer reports plain success.
 */
package mellevel.app.api;

import android.content.Context;
import android.content.pm.PackageManager;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's version code; hands {"update":..,"message":..} when there is an update.
 */
public class AppUpdateAPI extends BaseAPI {
    private Context context;

    public AppUpdateAPI(Context context) {
        super(EndPoints.UPDATE_APP_API);
        this.context = context;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        try {
            // If the package lookup throws, version_code is left out of the body, the exception is
            // only logged, and the call still goes out.
            body.put("version_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    @Override
    protected void onData(Object data) {
        JSONObject d = (JSONObject) data;
        // Only the key's presence is checked, not its value, so {"update":false} still reaches
        // onParsedData.
        if (d.has("update")) parsed(d);
        else successful();
    }
}
