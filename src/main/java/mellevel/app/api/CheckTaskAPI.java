package mellevel.app.api;

import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.data.model.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server a task is being started; hands its review suggestion ("" when none).
 */
public class CheckTaskAPI extends BaseAPI {
    private Task task;

    public CheckTaskAPI(Context context, Task task) {
        super(EndPoints.CHECK_TASK_API);
        this.task = task;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        body.put("task_id", task.getId());
    }

    @Override
    protected void onData(Object data) {
        parsed(((JSONObject) data).optString("review_suggestion"));
    }
}
