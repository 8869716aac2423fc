package mellevel.app.data;

import android.net.Uri;

import mellevel.app.data.model.BaseModel;

/**
 * Model access shared by the table handlers.
 */
public abstract class BaseDbHandler {

    /**
     * The provider URI of one row.
     */
    abstract Uri buildUri(long id);

    public abstract BaseModel get(long id);

    public abstract void insert(BaseModel model);

    public abstract void update(BaseModel model);

    public abstract void delete(BaseModel model);
}
