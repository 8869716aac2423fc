/*
 * Runs network calls on a background worker thread on behalf of other components. Callers start it
 * with one of three actions and put the payload in the matching extra. onHandleIntent handles one
 * intent at a time and dispatches on the action to a handler. Each handler builds the API object,
 * makes this service its listener and calls it. All four listener callbacks are empty, so the
 * service does nothing further with the outcome.
 */
package mellevel.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.VolleyError;

import mellevel.app.api.BaseAPI;
import mellevel.app.api.RegisterAPI;
import mellevel.app.api.RegisterGcmAPI;
import mellevel.app.api.UpdateTaskAPI;
import mellevel.app.data.model.Task;

public class APIService extends IntentService implements BaseAPI.ApiListener {
    /**
     * Each ACTION constant pairs with the EXTRA constant declared after it: update-task with
     * EXTRA_TASK, and register with EXTRA_VERIFICATION_CODE.
     */
    public final static String ACTION_REGISTER_GCM_TOKEN = "mellevel.app.service.action.registergcm";
    public final static String EXTRA_TOKEN = "mellevel.app.service.extra.token";
    public final static String ACTION_UPDATE_TASK = "mellevel.app.service.action.updatetask";
    public final static String EXTRA_TASK = "mellevel.app.service.extra.task";
    public final static String ACTION_REGISTER = "mellevel.app.service.action.register";
    public final static String EXTRA_VERIFICATION_CODE = "mellevel.app.service.extra.verificationcode";
    /**
     * Each field holds the latest API object of its kind and is replaced by the next intent with
     * the same action.
     */
    RegisterAPI registerApi;
    RegisterGcmAPI registerGcmApi;
    UpdateTaskAPI updateTaskApi;
    public APIService() {
        super("APIService");
    }

    private void handleActionRegisterGcmToken(String token) {
        // Unlike the other two handlers, this API object is built without a Context.
        this.registerGcmApi = new RegisterGcmAPI(token);
        this.registerGcmApi.setApiListener(this);
        this.registerGcmApi.call();
    }

    private void handleActionUpdateTask(Task task) {
        this.updateTaskApi = new UpdateTaskAPI(this, task);
        this.updateTaskApi.setApiListener(this);
        this.updateTaskApi.call();
    }
    private void handleActionRegister(String code) {
        this.registerApi = new RegisterAPI(this, code);
        this.registerApi.setApiListener(this);
        this.registerApi.call();
    }
    /**
     * The callbacks are empty, so success, errors and parsed data from every request are discarded
     * here.
     */
    @Override
    public void onSuccessful() {

    }

    @Override
    public void onParsedData(Object data) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onVolleyError(VolleyError error) {

    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, and so is an intent whose action matches none of the three
        // constants.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_UPDATE_TASK.equals(action)) {
                // The task arrives as a Serializable extra and is cast back, so Task must be
                // Serializable.
                final Task task = (Task) intent.getSerializableExtra(EXTRA_TASK);
                handleActionUpdateTask(task);
            }else if(ACTION_REGISTER_GCM_TOKEN.equals(action)) {
                final String token = intent.getStringExtra(EXTRA_TOKEN);
                handleActionRegisterGcmToken(token);
            }else if(ACTION_REGISTER.equals(action)) {
                String code = intent.getStringExtra(EXTRA_VERIFICATION_CODE);
                handleActionRegister(code);
            }
        }
    }



}
