// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. It does NOT encrypt: the
// password is ignored. It opens one database and runs onCreate/onUpgrade as SQLiteOpenHelper does.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // The cached database is returned without checking whether it is still open, and no onOpen
        // hook exists, unlike SQLCipher's SQLiteOpenHelper, which reopens a closed database and
        // calls onOpen.
        if (null != database) {
            return database;
        }
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, null);
        try {
            int current = db.database.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (0 == current) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (android.database.sqlite.SQLiteException e) {
            db.database.close();
            throw new SQLiteException(e.getMessage(), e);
        }
        database = db;
        return db;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
