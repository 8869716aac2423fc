/*
 * Owns the single SQLCipher-encrypted main.db. It opens it with a password made of a fixed prefix
 * and the UUID from the preference manager. Both getter overrides add that password and, when
 * SQLCipher reports "file is not a database", delete the file, rebuild empty tables at the current
 * version and try again. onCreate defines the offer, task and config tables; onUpgrade drops and
 * recreates them. The provider and handlers reach the database through getInstance.
 */
package mellevel.app.data;

import android.content.Context;

import mellevel.app.app.MyApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "main.db";

    /**
     * Raising this number makes the next open call onUpgrade, which wipes all data.
     */
    private static final int DATABASE_VERSION = 5;

    private static DatabaseHandler singleton;
    private final Context context;

    private String TAG = DatabaseHandler.class.getSimpleName();

    public DatabaseHandler(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // loadLibs must run before any SQLCipher database is opened, so it is called here and
        // again in deleteAndCreateNewDatabase.
        SQLiteDatabase.loadLibs(context);

        this.context = context;

    }

    /**
     * synchronized so that concurrent first calls create only one helper. The first context passed
     * is kept for the whole process.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {

        if (null == singleton) {
            singleton = new DatabaseHandler(context);
        }

        return singleton;

    }

    public void deleteAndCreateNewDatabase() {

        SQLiteDatabase.loadLibs(context);
        File databaseFile = context.getDatabasePath(DATABASE_NAME);
        // If main.db is missing, mkdirs creates the parent directories and a directory named
        // main.db, and delete removes that empty directory. If the file exists, mkdirs does
        // nothing and delete removes the file.
        databaseFile.mkdirs();
        databaseFile.delete();

        // Uses the same password as the getters, so the retry can open the new file.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
                databaseFile,
                "DATABASE_PASSWORD_SALT_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID(),
                null
        );
        // Because the version is set before the tables are created, the helper's retry finds the
        // current version and runs neither onCreate nor onUpgrade.
        database.setVersion(DATABASE_VERSION);
        onCreate(database);
        database.close();

    }

    // A database that cannot be opened with the current password is recreated
    public synchronized SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase("DATABASE_PASSWORD_SALT_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException e) {
            // Any other failure, such as a busy database, reaches the caller with the rows kept.
            if (!String.valueOf(e.getMessage()).contains("file is not a database")) throw e;
            deleteAndCreateNewDatabase();
        }
        // After the file is recreated, the method calls itself, so the open goes through the
        // helper again with the same password.
        return getReadableDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase("DATABASE_PASSWORD_SALT_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException e) {
            if (!String.valueOf(e.getMessage()).contains("file is not a database")) throw e;
            deleteAndCreateNewDatabase();
        }
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(OfferDbHandler.CREATE_TABLE);
        // Each task's offer_id holds the _id of an offer row. session_timeout defaults to 10, the
        // usage counters to 0, and _order together with type sets the task order.
        database.execSQL("CREATE TABLE task(offer_id INTEGER NOT NULL,name TEXT NOT NULL,type INTEGER NOT NULL,amount REAL NOT NULL,status INTEGER DEFAULT 0,error TEXT,instruction TEXT NOT NULL,url TEXT NOT NULL,session_timeout INTEGER DEFAULT 10,session_start_time DATETIME,use_time INTEGER DEFAULT 0,used_time INTEGER DEFAULT 0,_order INTEGER DEFAULT 0,_id INTEGER PRIMARY KEY,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        database.execSQL(ConfigDbHandler.CREATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change wipes the whole database on the helper's own connection; there is no
        // migration, and all rows are lost.
        for (String table : new String[]{OfferDbHandler.TABLE_NAME, "task", "config"}) {
            database.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(database);
    }

}
