/*
 * Posts this install's push token; a good answer reports plain success through BaseAPI's default
 * onData.
 */
package mellevel.app.api;

import mellevel.app.app.EndPoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the push token of this install.
 */
public class RegisterGcmAPI extends BaseAPI {
    private String token;

    public RegisterGcmAPI(String token) {
        super(EndPoints.REGISTER_GCM_TOKEN);
        this.token = token;
    }

    @Override
    protected void putParams(JSONObject body) throws JSONException {
        // Sent with the uuid and any account token that BaseAPI.call adds to every body.
        body.put("gcm_token", token);
    }
}
