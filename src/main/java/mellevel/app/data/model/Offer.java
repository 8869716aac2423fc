/*
 * Builds an offer from a Cursor row and writes it back as ContentValues under the same
 * OfferDbHandler column names. Each column the projection lacks keeps the default passed to the
 * BaseModel reader, so an Offer built from a narrow query still writes every column. The fields
 * are set only in the constructor and have no setters, so a round trip writes back what was read,
 * apart from the hot flag being normalised.
 */
package mellevel.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import mellevel.app.data.OfferDbHandler;

/**
 * A row of the offer table.
 */
public class Offer extends BaseModel {

    private String name;
    private String thumbnail;
    private String cover;
    private String brandColor;
    private String instruction;
    private String packageName;
    private int sortOrder;
    /**
     * Stored in the table as an integer flag rather than a boolean column.
     */
    private boolean hot;
    /**
     * The constructor always reassigns this, passing "" as the default for a missing column, so
     * the initialiser only matters before that line runs.
     */
    private String hotText = "";

    public Offer(Cursor cursor) {
        id = getLong(cursor, "_id", 0);
        name = getString(cursor, OfferDbHandler.COL_NAME, null);
        thumbnail = getString(cursor, OfferDbHandler.COL_THUMBNAIL, null);
        cover = getString(cursor, OfferDbHandler.COL_COVER, null);
        brandColor = getString(cursor, OfferDbHandler.COL_BRAND_COLOR, null);
        instruction = getString(cursor, OfferDbHandler.COL_INSTRUCTION, null);
        packageName = getString(cursor, OfferDbHandler.COL_PACKAGE_NAME, null);
        // Read as a long and narrowed, so a stored value outside int range would be truncated.
        sortOrder = (int) getLong(cursor, OfferDbHandler.COL_SORT_ORDER, 0);
        // Any nonzero value reads as hot, and getContent writes back 1 or 0, so a stored 2 becomes
        // 1 after a rewrite.
        hot = 0 != getLong(cursor, OfferDbHandler.COL_IS_HOT, 0);
        hotText = getString(cursor, OfferDbHandler.COL_HOT_TEXT, "");
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        // Without _id in the projection, id stays 0, and an insert with withId true would put 0 as
        // the key.
        if (withId) {
            values.put("_id", id);
        }
        values.put(OfferDbHandler.COL_NAME, name);
        values.put(OfferDbHandler.COL_THUMBNAIL, thumbnail);
        values.put(OfferDbHandler.COL_COVER, cover);
        values.put(OfferDbHandler.COL_BRAND_COLOR, brandColor);
        values.put(OfferDbHandler.COL_INSTRUCTION, instruction);
        values.put(OfferDbHandler.COL_PACKAGE_NAME, packageName);
        // Has no getter, so it is only carried through to the written values.
        values.put(OfferDbHandler.COL_SORT_ORDER, sortOrder);
        values.put(OfferDbHandler.COL_IS_HOT, hot ? 1 : 0);
        values.put(OfferDbHandler.COL_HOT_TEXT, hotText);
        return values;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCover() {
        return cover;
    }

    public String getBrandColor() {
        return brandColor;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHot() {
        return hot;
    }

    public String getHotText() {
        return hotText;
    }

}
