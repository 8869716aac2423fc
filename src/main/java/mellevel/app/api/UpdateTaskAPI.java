/*
 * Reports how long a task's app was used, then stores the server's verdict. The task row's status
 * and the wallet are both taken from the answer before success is reported.
 */
package mellevel.app.api;

import android.content.Context;

import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a task's used time; stores the task status and the wallet the server answers.
 */
public class UpdateTaskAPI extends BaseAPI {
    private Context context;
    private Task task;

    public UpdateTaskAPI(Context context, Task task) {
        super(EndPoints.UPDATE_TASK_API);
        this.context = context;
        this.task = task;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        body.put("task_id", task.getId());
        // Read from the Task object given at construction, so the value sent is the one it held
        // then.
        body.put("used_time", task.getUsedTime());
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject d = (JSONObject) data;
        // A missing status throws before anything is written. A missing wallet throws after the
        // status is saved. BaseAPI reports either one through onError.
        TaskDbHandler.getInstance(context).updateStatus(task.getId(), d.getInt("status"));
        MyApplication.getInstance().getPrefManager().setWalletAmount((float) d.getDouble("wallet"));
        successful();
    }
}
