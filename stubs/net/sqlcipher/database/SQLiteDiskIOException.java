// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDiskIOException
// (android-database-sqlcipher), which cannot be had here. The stand-in SQLiteDatabase throws it
// where the framework SQLite throws android.database.sqlite.SQLiteDiskIOException.
// SQLCipher's chain is SQLiteDiskIOException -> net.sqlcipher.database.SQLiteException ->
// net.sqlcipher.SQLException -> android.database.SQLException; the two middle classes are used
// nowhere in the app, so this one extends android.database.SQLException directly.
package net.sqlcipher.database;

public class SQLiteDiskIOException extends android.database.SQLException {

    public SQLiteDiskIOException() {
    }

    public SQLiteDiskIOException(String error) {
        super(error);
    }

    public SQLiteDiskIOException(String error, Throwable cause) {
        super(error, cause);
    }
}
