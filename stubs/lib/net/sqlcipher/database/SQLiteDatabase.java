// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (whose native library loads only
// on Android devices). It does NOT encrypt: the password is accepted and ignored, and the SQL goes
// to a plain android.database.sqlite.SQLiteDatabase.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {

    /**
     * Accepted and ignored, as SQLCipher's own.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    // There is no native library to load here.
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        try {
            // Android would delete a file it can't read; SQLCipher throws, so the error handler
            // does nothing and the exception reaches the caller.
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file.getPath(), null, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(android.database.sqlite.SQLiteDatabase database) {
                }
            }));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new Cursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
