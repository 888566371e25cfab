// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils (android-database-sqlcipher),
// which cannot be had here. Only the member the app calls; it counts rows with a query through
// the stand-in SQLiteDatabase (framework SQLite underneath).
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /** Number of rows in the table, as SQLCipher does it: "select count(*) from table". */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("select count(*) from " + table, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }
}
