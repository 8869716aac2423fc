package mellevel.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A row of the offer or task table. Models travel in intents, so they are Serializable.
 */
public abstract class BaseModel implements Serializable {

    protected long id;

    public long getId() {
        return id;
    }

    /**
     * The row's columns, without created_at and updated_at. withId puts "_id" (inserts); updates
     * through a single-row URI leave it out.
     */
    public abstract ContentValues getContent(boolean withId);

    // Column readers that keep the default when the projection lacks the column.
    static String getString(Cursor cursor, String column, String value) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? value : cursor.getString(index);
    }

    static long getLong(Cursor cursor, String column, long value) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? value : cursor.getLong(index);
    }

    static float getFloat(Cursor cursor, String column, float value) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? value : cursor.getFloat(index);
    }
}
