/*
 * Exposes the offer and task tables of the encrypted database through content URIs, each as a
 * whole collection or as a single row addressed by numeric id. Each operation gets the shared
 * DatabaseHandler connection, maps the URI to one of four match codes and runs the SQL; inserts
 * and updates stamp timestamps into the caller's values. After writes it calls notifyChange so
 * cursors registered in query reload, and task writes also notify the offer URI so offer cursors
 * refresh. Bulk inserts run in one transaction and hand each row to the upsert of OfferDbHandler
 * or TaskDbHandler.
 */
package mellevel.app.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import mellevel.app.app.MyApplication;
import mellevel.app.util.DateTimeUtil;

import net.sqlcipher.database.SQLiteDatabase;

public class AppContentProvider extends ContentProvider {

    private static final String SCHEME = "content://";
    private static final String AUTHORITY = "mellevel.app.provider";

    /**
     * Public URIs used by the db handlers and by observers; the task path segment is the literal
     * "task", which is also the table name.
     */
    public static final Uri URI_OFFER = Uri.parse(SCHEME + AUTHORITY + "/" + OfferDbHandler.TABLE_NAME);
    public static final Uri URI_TASK = Uri.parse(SCHEME + AUTHORITY + "/" + "task");

    private static final String OFFER_SCHEMA = SCHEME + AUTHORITY + "/" + OfferDbHandler.TABLE_NAME;
    private static final String TASK_SCHEMA = SCHEME + AUTHORITY + "/" + "task";

    private final UriMatcher uriMatcher;
    /**
     * Codes returned by uriMatcher. A single-row code differs from its collection code only by a
     * trailing numeric id segment.
     */
    private final int OFFER_ALL = 0x01;
    private final int OFFER_SINGLE = 0x02;
    private final int TASK_ALL = 0x03;
    private final int TASK_SINGLE = 0x04;
    private String TAG = AppContentProvider.class.getSimpleName();

    public AppContentProvider() {
        uriMatcher = buildUriMatcher();
    }

    private UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, OfferDbHandler.TABLE_NAME, OFFER_ALL);
        uriMatcher.addURI(AUTHORITY, OfferDbHandler.TABLE_NAME + "/#", OFFER_SINGLE);

        uriMatcher.addURI(AUTHORITY, "task", TASK_ALL);
        uriMatcher.addURI(AUTHORITY, "task" + "/#", TASK_SINGLE);

        return uriMatcher;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValue) {
        // The write connection is opened before the switch, even for URIs that end up in the
        // default branch.
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getContext());
        SQLiteDatabase database = databaseHandler.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                // The per-row upserts write through the same DatabaseHandler singleton, so they
                // join this transaction and are committed or rolled back together.
                database.beginTransaction();
                int recordInserted = 0;
                try {
                    for (ContentValues value : contentValue) {
                        // A row counts unless insertOrUpdate returns -1. For an existing offer it
                        // returns the update count, so a row that updates 0 rows is still counted.
                        long rowId = OfferDbHandler.getInstance(getContext()).insertOrUpdate(value);
                        if (-1 != rowId) {
                            recordInserted++;
                        }
                    }
                    // If any row throws, this call is skipped and endTransaction rolls back the
                    // whole batch.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                // Observers are notified even for an empty batch or when no row was written.
                getContext().getContentResolver().notifyChange(uri, null);

                return recordInserted;

            case TASK_ALL:
                database.beginTransaction();
                int taskRecordInserted = 0;
                try {
                    for (ContentValues value : contentValue) {
                        long rowId = TaskDbHandler.getInstance(getContext()).insertOrUpdate(value);
                        if (-1 != rowId) {
                            taskRecordInserted++;
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);

                // update cursors from offer
                getContext().getContentResolver().notifyChange(URI_OFFER, null);

                return taskRecordInserted;

            default:
                // Unmatched URIs, including single-row ones, go to ContentProvider's default
                // bulkInsert, which calls insert() once per value; insert then throws for these
                // URIs.
                return super.bulkInsert(uri, contentValue);
        }

    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        // Only collection URIs are accepted, so a single row must be deleted with a where clause
        // on the collection URI, as OfferDbHandler.delete does.
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getContext());
        SQLiteDatabase database = databaseHandler.getWritableDatabase();

        int affectedRows = 0;

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                affectedRows = database.delete(OfferDbHandler.TABLE_NAME, whereClause, whereArgs);
                break;
            case TASK_ALL:
                affectedRows = database.delete("task", whereClause, whereArgs);

                // update cursors from offer
                if (null == whereClause || 0 != affectedRows) {
                    // Follows the same rule as the main notification below: always when there is
                    // no clause, otherwise only when rows were removed.
                    getContext().getContentResolver().notifyChange(URI_OFFER, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // A null where clause deletes every row and always notifies, even when the table was
        // already empty. With a clause, only a nonzero count sends a notification.
        if (null == whereClause || 0 != affectedRows) {
            getContext()
                    .getContentResolver()
                    .notifyChange(uri, null);
        }

        return affectedRows;

    }

    @Override
    public String getType(Uri uri) {

        // Types follow Android's cursor dir/item convention; for example, task/7 gives
        // vnd.android.cursor.item/mellevel.app.provider.task.
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                return "vnd.android.cursor.dir/" + AUTHORITY + "." + OfferDbHandler.TABLE_NAME;
            case OFFER_SINGLE:
                return "vnd.android.cursor.item/" + AUTHORITY + "." + OfferDbHandler.TABLE_NAME;

            case TASK_ALL:
                return "vnd.android.cursor.dir/" + AUTHORITY + "." + "task";
            case TASK_SINGLE:
                return "vnd.android.cursor.item/" + AUTHORITY + "." + "task";
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getContext());
        SQLiteDatabase database = databaseHandler.getWritableDatabase();

        // The caller's ContentValues are changed in place, and any created_at or updated_at they
        // already held is overwritten.
        values.put("created_at", DateTimeUtil.getNowDateTime());
        values.put("updated_at", DateTimeUtil.getNowDateTime());

        Uri _uri;
        long _id;

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                _id = database.insert(OfferDbHandler.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure, and this check turns that into an
                // SQLException for the caller.
                if (_id <= 0) {
                    throw new SQLException("Failed to insert row : " + uri);
                }
                _uri = ContentUris.withAppendedId(AppContentProvider.URI_OFFER, _id);
                break;
            case TASK_ALL:
                _id = database.insert("task", null, values);
                if (_id <= 0) {
                    throw new SQLException("Failed to insert row : " + uri);
                }
                _uri = ContentUris.withAppendedId(AppContentProvider.URI_TASK, _id);

                // update cursors from offer
                getContext().getContentResolver().notifyChange(URI_OFFER, null);

                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // Observers on the collection URI receive this change only if they registered for
        // descendants.
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;

    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each operation opens the database lazily through
        // DatabaseHandler.
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {

        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getContext());
        SQLiteDatabase database = databaseHandler.getReadableDatabase();

        Cursor cursor;
        String _id;
        String table;

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                table = OfferDbHandler.TABLE_NAME;
                break;
            case OFFER_SINGLE:
                // For offer/42 the path segments are ["offer", "42"], so index 1 is the id. The
                // caller's selection, selectionArgs and sortOrder are discarded.
                _id = uri.getPathSegments().get(1);
                selection = "_id" + " = " + _id;
                sortOrder = null;
                selectionArgs = null;
                table = OfferDbHandler.TABLE_NAME;
                break;
            case TASK_ALL:
                table = "task";
                break;
            case TASK_SINGLE:
                _id = uri.getPathSegments().get(1);
                selection = "_id" + " = " + _id;
                sortOrder = null;
                selectionArgs = null;
                table = "task";
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        cursor = database.query(
                table,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        // Ties the cursor to the requested URI, so a later notifyChange on it lets loaders
        // requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {

        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getContext());
        SQLiteDatabase database = databaseHandler.getWritableDatabase();

        // Modifies the caller's ContentValues in place, as insert does.
        values.put("updated_at", DateTimeUtil.getNowDateTime());

        int affectedRows = 0;

        String _id;

        String table;

        boolean notifyOfferUri = false;

        switch (uriMatcher.match(uri)) {
            // OFFER_SINGLE has no break and falls into OFFER_ALL with the id added to the
            // selection. For example, offer/5 with "is_hot = 1" becomes "_id=5 AND (is_hot = 1)",
            // and the caller's selectionArgs still bind inside the parentheses.
            case OFFER_SINGLE:
                _id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + _id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            case OFFER_ALL:
                table = OfferDbHandler.TABLE_NAME;
                break;
            case TASK_SINGLE:
                _id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + _id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            case TASK_ALL:
                table = "task";
                // Set for both task URIs, because TASK_SINGLE falls through to here.
                notifyOfferUri = true;
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        try {
            // A failure is reported to trackException and leaves affectedRows at 0, so the caller
            // sees 0 instead of an exception.
            affectedRows = database.update(table, values, selection, selectionArgs);

        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
        }

        // The URI itself is notified only when something changed, but a task update notifies offer
        // cursors even when no row matched.
        if (affectedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        if (notifyOfferUri) {
            getContext().getContentResolver().notifyChange(URI_OFFER, null);
        }

        return affectedRows;

    }
}
