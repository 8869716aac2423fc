/*
 * Moves a task row between a Cursor and ContentValues using literal column names, with per-column
 * defaults for a narrow projection. The type and status codes are plain ints tested by the helpers
 * here and by callers. usedTime is the only field with a setter: a caller reads a task, changes
 * the seconds used, and sends or stores the result through getContent.
 */
package mellevel.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the task table. Types: 1 install and use, 2 use, 3 open URL, 4 share, 5 review,
 * 6 started when shown, 7 launch app. Status: 0 pending, 1 started, 2 completed.
 */
public class Task extends BaseModel {

    private long offerId;
    private String name;
    private int type;
    private float amount;
    private int status;
    private String error;
    private String instruction;
    private String url;
    // The table's defaults
    private int sessionTimeout = 10;
    private String sessionStartTime;
    /**
     * Seconds of use the task asks for; Utils.getUseButtonText shows useTime minus usedTime, so 30
     * and 12 give "Use app for 18 more seconds".
     */
    private int useTime;
    /**
     * Seconds already counted; nothing here keeps it at or below useTime, so the button text can
     * go negative.
     */
    private int usedTime;
    /**
     * Mapped to the "_order" column in both directions.
     */
    private int order;

    public Task(Cursor cursor) {
        id = getLong(cursor, "_id", 0);
        offerId = getLong(cursor, "offer_id", 0);
        name = getString(cursor, "name", null);
        type = (int) getLong(cursor, "type", 0);
        amount = getFloat(cursor, "amount", 0);
        status = (int) getLong(cursor, "status", 0);
        error = getString(cursor, "error", null);
        instruction = getString(cursor, "instruction", null);
        url = getString(cursor, "url", null);
        // Uses the same fallback of 10 as the field initialiser.
        sessionTimeout = (int) getLong(cursor, "session_timeout", 10);
        sessionStartTime = getString(cursor, "session_start_time", null);
        useTime = (int) getLong(cursor, "use_time", 0);
        usedTime = (int) getLong(cursor, "used_time", 0);
        order = (int) getLong(cursor, "_order", 0);
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) {
            // An update through a single-row URI passes false, so the key is not rewritten.
            values.put("_id", id);
        }
        values.put("offer_id", offerId);
        values.put("name", name);
        values.put("type", type);
        values.put("amount", amount);
        // Written back as read, because the class has no setter for status.
        values.put("status", status);
        values.put("error", error);
        values.put("instruction", instruction);
        values.put("url", url);
        values.put("session_timeout", sessionTimeout);
        values.put("session_start_time", sessionStartTime);
        values.put("use_time", useTime);
        values.put("used_time", usedTime);
        values.put("_order", order);
        return values;
    }

    public boolean isTypeInstall() {
        // Only type 1, unlike the helper below, which also accepts plain use.
        return 1 == type;
    }

    public boolean isTypeInstallOrUse() {
        // Utils.isShowUseApp combines this with status not equal to 2 and an installed package to
        // decide whether to offer the use action.
        return 1 == type || 2 == type;
    }

    public long getOfferId() {
        return offerId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public float getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getUrl() {
        return url;
    }

    public int getUseTime() {
        return useTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    /**
     * The value is not checked against useTime; the test sets 30 and sends the task so the server
     * credits it.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }
}
