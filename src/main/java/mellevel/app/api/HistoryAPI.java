package mellevel.app.api;

import mellevel.app.app.EndPoints;

/**
 * Hands the user's transactions (a JSONArray) to onParsedData.
 */
public class HistoryAPI extends BaseAPI {

    public HistoryAPI() {
        super(EndPoints.HISTORY_API);
    }

    @Override
    protected void onData(Object data) {
        parsed(data);
    }
}
