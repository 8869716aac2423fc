/*
 * Fetches the offer catalogue and copies it into local storage. The data's offers and tasks arrays
 * are turned into ContentValues holding only the listed keys, and are bulk-inserted through the
 * table handlers in that order. The wallet and the task and earning totals then go to PrefManager,
 * and success is reported last.
 */
package mellevel.app.api;

import android.content.ContentValues;
import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.util.PrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the offers with their tasks and the user's totals, and stores them.
 */
public class OffersAPI extends BaseAPI {
    /**
     * Columns copied from each offer object; any other key the server sends is dropped.
     */
    private static final String[] OFFER_KEYS = {"_id", "name", "thumbnail", "cover", "brand_color",
            "instruction", "package_name", "sort_order", "is_hot", "hot_text"};
    // used_time is left out: the device counts it
    private static final String[] TASK_KEYS = {"_id", "offer_id", "name", "type", "amount", "status",
            "error", "instruction", "url", "session_timeout", "use_time", "_order"};
    private Context context;

    public OffersAPI(Context context) {
        super(EndPoints.OFFERS_API);
        this.context = context;
    }

    /**
     * Builds one ContentValues per array element with just the given keys. For example,
     * {"_id":5,"is_hot":true,"cover":null} gives _id=5L, is_hot="true" and no cover. A non-object
     * element makes getJSONObject throw.
     */
    private static ContentValues[] toValues(JSONArray rows, String[] keys) throws JSONException {
        ContentValues[] values = new ContentValues[rows.length()];
        for (int i = 0; i < values.length; i++) {
            JSONObject row = rows.getJSONObject(i);
            values[i] = new ContentValues();
            for (String key : keys) {
                Object value = row.opt(key);
                // Double is tested before Number because a Double is also a Number and would
                // otherwise be cut to a long. Other numbers become long, null and absent keys are
                // skipped, and anything else, such as a boolean, is stored as its string.
                if (value instanceof Double) values[i].put(key, (Double) value);
                else if (value instanceof Number) values[i].put(key, ((Number) value).longValue());
                else if (value != null && value != JSONObject.NULL) values[i].put(key, value.toString());
            }
        }
        return values;
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject d = (JSONObject) data;
        // A missing array or total throws JSONException, and BaseAPI reports it through onError.
        // Anything written before the throw, such as the offers when "tasks" is missing, stays
        // stored.
        OfferDbHandler.getInstance(context).bulkInsert(toValues(d.getJSONArray("offers"), OFFER_KEYS));
        TaskDbHandler.getInstance(context).bulkInsert(toValues(d.getJSONArray("tasks"), TASK_KEYS));
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        // Amounts are read as double and narrowed to float. getInt truncates a fractional total,
        // so 3.7 is stored as 3.
        prefManager.setWalletAmount((float) d.getDouble("wallet"));
        prefManager.setKeyTotalTasks(d.getInt("total_tasks"));
        prefManager.setKeyTotalCompletedTasks(d.getInt("completed_tasks"));
        prefManager.setInPreferenceTotalEarnedAmount((float) d.getDouble("total_earned"));
        // last: HomeFragment redraws all its figures when this key changes, and it always does
        prefManager.setInPreferenceTotalOfferAmount((float) d.getDouble("total_offer_amount"));
        successful();
    }
}
