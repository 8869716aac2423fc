// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: carries an
// android.database.sqlite.SQLiteException thrown while opening the database.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
