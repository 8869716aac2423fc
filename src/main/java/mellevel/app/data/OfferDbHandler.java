/*
 * Defines the offer table and the access to it. Most reads and writes go through the content
 * provider URIs so observers are notified, but insertOrUpdate writes directly to the database,
 * which lets the provider's bulk insert keep all rows in its transaction. bulkInsert turns offers
 * into ContentValues and passes them to the provider, which calls insertOrUpdate for each row and
 * notifies once. Deleting an offer also deletes its tasks. A lazily created singleton holds the
 * context.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfferDbHandler extends BaseDbHandler {

    public static final String TABLE_NAME = "offer";
    public static final String COL_NAME = "name";
    public static final String COL_THUMBNAIL = "thumbnail";
    public static final String COL_COVER = "cover";
    public static final String COL_BRAND_COLOR = "brand_color";
    public static final String COL_INSTRUCTION = "instruction";
    public static final String COL_PACKAGE_NAME = "package_name";
    public static final String COL_SORT_ORDER = "sort_order";
    public static final String COL_IS_HOT = "is_hot";
    public static final String COL_HOT_TEXT = "hot_text";
    /**
     * Projection used by getAll, fromPackageName and the loader; it lists every column in
     * CREATE_TABLE.
     */
    public static final String[] FIELDS = new String[]{
            "_id",
            COL_NAME,
            COL_THUMBNAIL,
            COL_COVER,
            COL_BRAND_COLOR,
            COL_INSTRUCTION,
            COL_PACKAGE_NAME,
            COL_SORT_ORDER,
            COL_IS_HOT,
            COL_HOT_TEXT,
            "created_at",
            "updated_at"
    };
    /**
     * _id is an INTEGER PRIMARY KEY, so a supplied _id becomes the row id, and a row inserted
     * without one is assigned one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " +
            TABLE_NAME + "(" +
            COL_NAME + " TEXT NOT NULL," +
            COL_THUMBNAIL + " TEXT NOT NULL," +
            COL_COVER + " TEXT NOT NULL," +
            COL_BRAND_COLOR + " TEXT NOT NULL," +
            COL_INSTRUCTION + " TEXT NOT NULL," +
            COL_PACKAGE_NAME + " TEXT NOT NULL," +
            COL_SORT_ORDER + " INTEGER DEFAULT 0," +
            COL_IS_HOT + " INTEGER DEFAULT 0," +
            COL_HOT_TEXT + " TEXT DEFAULT ''," +
            "_id" + " INTEGER PRIMARY KEY," +
            "created_at" + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))," +
            "updated_at" + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))" +
            ")";
    private static OfferDbHandler singleton;
    private final String TAG = OfferDbHandler.class.getSimpleName();
    private Context context;

    public OfferDbHandler(Context context) {
        super();
        this.context = context;
    }

    public static OfferDbHandler getInstance(Context context) {

        if (null == singleton) {
            singleton = new OfferDbHandler(context);
        }

        return singleton;

    }

    @Override
    Uri buildUri(long id) {
        return AppContentProvider.URI_OFFER.buildUpon().appendPath(id + "").build();
    }

    public void bulkInsert(List<Offer> offerList) {

        ContentValues[] contentValues = new ContentValues[offerList.size()];

        for (int i = 0; i < contentValues.length; i++) {
            // Each offer is converted with getContent(true), the same form insert uses.
            contentValues[i] = offerList.get(i).getContent(true);
        }

        bulkInsert(contentValues);

    }

    public void bulkInsert(ContentValues[] contentValues) {

        context.getContentResolver().bulkInsert(AppContentProvider.URI_OFFER, contentValues);

    }

    @Override
    public void delete(BaseModel model) {
        // The offer row is deleted first, then every task whose offer_id matches. Both use
        // collection URIs because the provider rejects single-row deletes.
        context.getContentResolver().delete(AppContentProvider.URI_OFFER, "_id" + " = " + model.getId(), null);
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "offer_id" + " = " + model.getId(), null);
    }

    public Offer fromPackageName(String packageName) {

        Cursor cursor = context.getContentResolver().query(
                AppContentProvider.URI_OFFER,
                FIELDS,
                COL_PACKAGE_NAME + " = ?",
                new String[]{packageName},
                null
        );

        // Returns null when no offer has this package; if several match, the first row wins.
        if (0 == cursor.getCount()) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        Offer offer = new Offer(cursor);

        cursor.close();

        return offer;

    }

    @Override
    public BaseModel get(long id) {

        Offer offer = null;

        // The single-row URI makes the provider ignore selection and sort order, and the null
        // projection returns all columns.
        Cursor cursor = context.getContentResolver().query(buildUri(id), null, null, null, null);

        if (cursor.moveToFirst() && 0 != cursor.getCount()) {
            offer = new Offer(cursor);
        }

        cursor.close();

        return offer;

    }

    public Cursor getAll() {

        // Highest sort_order first; the caller must close the cursor.
        return context.getContentResolver().query(AppContentProvider.URI_OFFER, FIELDS, null, null, COL_SORT_ORDER + " DESC");

    }

    public Loader<Cursor> getAllCursorLoader() {
        // The loader requeries whenever the provider notifies URI_OFFER, which also happens after
        // every task change.
        return new CursorLoader(context, AppContentProvider.URI_OFFER, FIELDS, null, null, COL_SORT_ORDER + " DESC");
    }

    /**
     * get offers packages
     *
     * @return Set<String> a set of packages
     */
    public Set<String> getOffersPackages() {

        Cursor cursor = getAll();

        Set<String> offerPackages = new HashSet<>();

        while (cursor.moveToNext()) {

            Offer offer = new Offer(cursor);
            // The set removes duplicate package names.
            offerPackages.add(offer.getPackageName());

        }

        cursor.close();

        return offerPackages;

    }

    public List<Task> getTasks(long offerId) {

        // Tasks are sorted by _order, and ties are broken by type.
        Cursor cursor = context.getContentResolver().query(AppContentProvider.URI_TASK, null, "offer_id" + " = " + offerId, null, "_order" + " ASC, " + "type" + " ASC");

        List<Task> models = new ArrayList<>();

        while (cursor.moveToNext()) {
            models.add(new Task(cursor));
        }

        cursor.close();

        return models;

    }

    public List<Task> getTasks(Offer offer) {
        return getTasks(offer.getId());
    }

    @Override
    public void insert(BaseModel model) {
        context.getContentResolver().insert(AppContentProvider.URI_OFFER, model.getContent(true));
    }

    public long insertOrUpdate(ContentValues contentValues) {

        // _id must be present: getAsLong returns null otherwise, and unboxing that null for get
        // throws. The lookup goes through the provider's single-row query.
        Offer offer = (Offer) get(contentValues.getAsLong("_id"));

        if (null != offer) {
            // For an existing offer, _id and created_at are removed so the stored creation time is
            // kept. The return value is the updated row count, not a row id.
            if (contentValues.containsKey("_id")) {
                contentValues.remove("_id");
            }
            if (contentValues.containsKey("created_at")) {
                contentValues.remove("created_at");
            }
            contentValues.put("updated_at", DateTimeUtil.getNowDateTime());
            // This write bypasses the provider, so no notification is sent per row; the provider's
            // bulkInsert notifies once after the batch.
            return DatabaseHandler.getInstance(context).getWritableDatabase().update(TABLE_NAME, contentValues, "_id" + " = " + offer.getId(), null);
        } else {
            contentValues.put("created_at", DateTimeUtil.getNowDateTime());
            contentValues.put("updated_at", DateTimeUtil.getNowDateTime());
            // Returns the new row id, or -1 when the insert fails, which the provider does not
            // count.
            return DatabaseHandler.getInstance(context).getWritableDatabase().insert(TABLE_NAME, null, contentValues);
        }

    }

    @Override
    public void update(BaseModel model) {
        // Updates through the single-row URI; the provider stamps updated_at and notifies only if
        // a row changed.
        context.getContentResolver().update(buildUri(model.getId()), model.getContent(false), null, null);
    }

}
