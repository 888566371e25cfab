// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (android-database-sqlcipher), which
// cannot be had here. As in SQLCipher, it is the android.database.Cursor interface under
// SQLCipher's name; the rows come from the framework SQLite (see database/SQLiteDatabase.java).
package net.sqlcipher;

/** The cursor type SQLCipher's query methods return; everything is inherited from the framework. */
public interface Cursor extends android.database.Cursor {
}
