package mellevel.app.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mellevel.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One POST of a JSON body (uuid, the account token when there is one, and the call's own fields)
 * to one endpoint. The answer is {"success":true,"data":...} or {"success":false,"message":...}.
 * Subclasses add their fields in putParams and handle the data of a good answer in onData.
 */
public abstract class BaseAPI {

    public interface ApiListener {
        void onSuccessful();

        void onParsedData(Object parsedData);

        void onVolleyError(VolleyError e);

        void onError(String message);
    }

    private final String url;
    private ApiListener apiListener;

    public BaseAPI(String url) {
        this.url = url;
    }

    public void setApiListener(ApiListener apiListener) {
        this.apiListener = apiListener;
    }

    protected void putParams(JSONObject body) throws JSONException {
    }

    /**
     * Handles the "data" of a good answer. By default there is nothing to hand to the caller.
     */
    protected void onData(Object data) throws JSONException {
        successful();
    }

    protected void successful() {
        if (apiListener != null) apiListener.onSuccessful();
    }

    protected void parsed(Object data) {
        if (apiListener != null) apiListener.onParsedData(data);
    }

    protected void error(String message) {
        if (apiListener != null) apiListener.onError(message);
    }

    public void call() {
        JSONObject body = new JSONObject();
        try {
            body.put("uuid", MyApplication.getInstance().getPrefManager().getUUID());
            // put(name, null) leaves the key out, so no token is sent without an account
            body.put("token", MyApplication.getInstance().getAccountUtil().getToken());
            putParams(body);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.optBoolean("success")) {
                                onData(response.opt("data"));
                            } else {
                                error(response.optString("message"));
                            }
                        } catch (JSONException e) {
                            MyApplication.getInstance().trackException(e);
                            error(e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (apiListener != null) apiListener.onVolleyError(error);
                    }
                });
        // answers are never served from Volley's cache
        request.setShouldCache(false);
        MyApplication.getInstance().getRequestQueue().add(request);
    }
}
