// Stand-in for SQLCipher's net.sqlcipher.Cursor: a plain android.database.sqlite cursor, wrapped.
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
