/*
 * Reads and writes the task table. Single rows are found through buildUri's row URI; lists are
 * filtered by offer_id or status and type, ordered by _order then type. Lists come back either as
 * Cursors the caller owns, as a CursorLoader, or as Task models built row by row. getInstance
 * keeps the first Context it receives for the rest of the process.
 */
package mellevel.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import mellevel.app.data.model.BaseModel;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;
import mellevel.app.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Task access goes through AppContentProvider, except insertOrUpdate, which writes the database
 * directly from inside the provider's bulkInsert transaction.
 */
public class TaskDbHandler extends BaseDbHandler {

    /**
     * Used only by insertOrUpdate's direct database writes.
     */
    private static final String TABLE_NAME = "task";
    // Same order as OfferDbHandler.getTasks
    private static final String ORDER = "_order" + " ASC, " + "type" + " ASC";
    /**
     * Created on the first getInstance call.
     */
    private static TaskDbHandler singleton;
    private final String TAG = TaskDbHandler.class.getSimpleName();
    private Context context;

    public TaskDbHandler(Context context) {
        super();
        this.context = context;
    }

    public static TaskDbHandler getInstance(Context context) {

        // Once the singleton exists, the context given to later calls is ignored.
        if (null == singleton) {
            singleton = new TaskDbHandler(context);
        }

        return singleton;

    }

    @Override
    Uri buildUri(long id) {
        // For example, id 42 gives URI_TASK with "42" appended as a path segment.
        return AppContentProvider.URI_TASK.buildUpon().appendPath(id + "").build();
    }

    public void bulkInsert(ContentValues[] contentValues) {
        context.getContentResolver().bulkInsert(AppContentProvider.URI_TASK, contentValues);
    }

    @Override
    public void delete(BaseModel model) {
        // Deletes by a selection on the table URI rather than through the row URI.
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "_id" + " = " + model.getId(), null);
    }

    @Override
    public BaseModel get(long id) {

        Task task = null;

        Cursor cursor = context.getContentResolver().query(buildUri(id), null, null, null, null);

        // An empty cursor leaves task null, and the cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            task = new Task(cursor);
        }

        cursor.close();

        return task;

    }

    public Cursor getAll(Offer offer) {
        // The id is concatenated into the selection, so offer 7 gives "offer_id = 7". The caller
        // must close the returned cursor.
        return context.getContentResolver().query(AppContentProvider.URI_TASK, null, "offer_id" + " = " + offer.getId(), null, ORDER);
    }

    public Loader<Cursor> getOfferTaskCursorLoader(Offer offer) {
        // CursorLoader runs the same query as getAll in the background and reloads when its cursor
        // reports a content change.
        return new CursorLoader(context, AppContentProvider.URI_TASK, null, "offer_id" + " = " + offer.getId(), null, ORDER);
    }

    public Offer getOffer(Task task) {
        return (Offer) OfferDbHandler.getInstance(context).get(task.getOfferId());
    }

    /**
     * The pending install and use tasks, whose used time AppUsageService credits.
     */
    public List<Task> getUsageTasks() {

        // status 0 with type 1 or 2 selects these tasks, in the same order as the other lists.
        Cursor cursor = context.getContentResolver().query(AppContentProvider.URI_TASK, null, "status" + " = 0 AND " + "type" + " IN (1, 2)", null, ORDER);

        List<Task> models = new ArrayList<>();

        // moveToNext starts before the first row, so every row is read, and an empty cursor gives
        // an empty list.
        while (cursor.moveToNext()) {
            models.add(new Task(cursor));
        }

        cursor.close();

        return models;

    }

    @Override
    public void insert(BaseModel model) {
        context.getContentResolver().insert(AppContentProvider.URI_TASK, model.getContent(true));
    }

    public long insertOrUpdate(ContentValues contentValues) {

        // As OfferDbHandler.insertOrUpdate: "_id" is required, and the caller's values are modified.
        Task task = (Task) get(contentValues.getAsLong("_id"));

        // An existing row keeps its id and created_at: both are removed from the values,
        // updated_at is stamped, and the row is updated by id. The return value is then the count
        // of changed rows. A new row gets both timestamps and is inserted, and the return is its
        // rowid, or -1 if the insert fails.
        if (null != task) {
            contentValues.remove("_id");
            contentValues.remove("created_at");
            contentValues.put("updated_at", DateTimeUtil.getNowDateTime());
            return DatabaseHandler.getInstance(context).getWritableDatabase().update(TABLE_NAME, contentValues, "_id" + " = " + task.getId(), null);
        } else {
            contentValues.put("created_at", DateTimeUtil.getNowDateTime());
            contentValues.put("updated_at", DateTimeUtil.getNowDateTime());
            return DatabaseHandler.getInstance(context).getWritableDatabase().insert(TABLE_NAME, null, contentValues);
        }

    }

    @Override
    public void update(BaseModel model) {
        // Writes the model's content to its own row URI.
        context.getContentResolver().update(buildUri(model.getId()), model.getContent(false), null, null);
    }

    public void updateStatus(long taskId, int status) {
        // Only the status column changes; UpdateTaskAPI uses this to store the server's verdict.
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        context.getContentResolver().update(buildUri(taskId), contentValues, null, null);
    }

}
