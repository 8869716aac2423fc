/*
 * Tells the server which offer packages are installed on this device, as an object mapping each
 * package name from OfferDbHandler to a boolean. A good answer records the last sync time, then
 * reports success.
 */
package mellevel.app.api;

import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends, for each offer's package, whether it is installed; stamps the last sync time.
 */
public class SyncInstalledAPI extends BaseAPI {
    private Context context;

    public SyncInstalledAPI(Context context) {
        super(EndPoints.SYNC_INSTALLED_API);
        this.context = context;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        JSONObject installed = new JSONObject();
        // For example, packages a and b with only a installed give {"a":true,"b":false}. A name
        // listed twice is written once, and no offers give an empty object.
        for (String packageName : OfferDbHandler.getInstance(context).getOffersPackages()) {
            installed.put(packageName, Utils.isPackageInstalled(packageName));
        }
        body.put("installed", installed);
    }

    @Override
    protected void onData(Object data) {
        // Stamped only on a good answer, so a failed call does not count as a sync.
        MyApplication.getInstance().getPrefManager().setLastSyncTime();
        successful();
    }
}
