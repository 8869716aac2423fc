/*
 * Keeps single string settings in the config table, keyed by a numeric _id; the only key used is
 * KEY_DB_TOKEN, value 1. getValue reads through DatabaseHandler's readable connection, and
 * setValue reads first to choose between insert and update. Every BaseDbHandler model operation
 * throws here, so the table is reached only through getDbToken and setDbToken. These writes go
 * straight to the database, not through the content provider, so no observers are notified.
 */
package mellevel.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import mellevel.app.data.model.BaseModel;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConfigDbHandler extends BaseDbHandler {

    private static final String TABLE_NAME = "config";
    private static final String COL_VALUE = "value";
    private static ConfigDbHandler singleton;
    private final String TAG = ConfigDbHandler.class.getSimpleName();
    /**
     * value cannot be null, and _id is the key the caller supplies. Both timestamps default only
     * at insert; setValue never changes updated_at.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " +
            TABLE_NAME + "(" +
            COL_VALUE + " TEXT NOT NULL," +
            "_id" + " INTEGER PRIMARY KEY," +
            "created_at" + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))," +
            "updated_at" + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))" +
            ")";
    /**
     * Row id under which the token is stored.
     */
    private long KEY_DB_TOKEN = 0x01;
    private Context context;

    private ConfigDbHandler(Context context) {
        this.context = context;
    }

    public static ConfigDbHandler getInstance(Context context) {

        if (null == singleton) {
            singleton = new ConfigDbHandler(context);
        }

        return singleton;

    }

    private String getValue(long key) {

        SQLiteDatabase database = DatabaseHandler.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query(
                TABLE_NAME,
                new String[]{COL_VALUE},
                "_id" + " = ?",
                new String[]{String.valueOf(key)},
                null,
                null,
                null
        );

        // moveToFirst is false for an empty result, so a missing key returns null.
        if (cursor.moveToFirst() && 0 != cursor.getCount()) {
            String value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
            cursor.close();
            return value;
        } else {
            cursor.close();
            return null;
        }

    }

    private void setValue(long key, String value) {

        SQLiteDatabase database = DatabaseHandler.getInstance(context).getWritableDatabase();

        // A missing row yields null and leads to an insert; an existing row is updated under the
        // same key.
        String currentValue = getValue(key);

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", key);
        contentValues.put(COL_VALUE, value);

        if (null == currentValue) {
            database.insert(TABLE_NAME, null, contentValues);
        } else {
            // The update also writes _id, but only with the key it already has.
            database.update(TABLE_NAME, contentValues, "_id" + " = ?", new String[]{String.valueOf(key)});
        }

    }

    @Override
    Uri buildUri(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(BaseModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseModel get(long id) {
        throw new UnsupportedOperationException();
    }


    public String getDbToken() {
        return getValue(KEY_DB_TOKEN);
    }

    @Override
    public void insert(BaseModel model) {
        throw new UnsupportedOperationException();
    }

    public void setDbToken(String token) {
        setValue(KEY_DB_TOKEN, token);
    }

    @Override
    public void update(BaseModel model) {
        throw new UnsupportedOperationException();
    }
}
