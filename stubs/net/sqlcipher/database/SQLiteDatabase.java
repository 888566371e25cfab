// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase
// (android-database-sqlcipher), whose native library cannot run on the JVM. It wraps an open
// framework database (android.database.sqlite.SQLiteDatabase, which Robolectric runs) and
// forwards each call to it.
// NOT ENCRYPTED: the password given to SQLiteOpenHelper.getReadableDatabase/getWritableDatabase
// is accepted and not used; the database file is plain SQLite.
// Only the members the app calls (app/call/event/MessageDatabase.java, RecentsDatabase.java,
// app/call/adhoc/CallManager.java through RecentsDatabase.database).
package net.sqlcipher.database;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /**
     * SQLCipher's cursor factory type, which appears in SQLiteOpenHelper's constructor. The app
     * passes null; custom factories are not supported by this stand-in (see SQLiteOpenHelper).
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The framework database this wraps. */
    android.database.sqlite.SQLiteDatabase framework() {
        return db;
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return wrap(db.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    /** Returns the new row id, or -1 on error (the framework logs the error), as SQLCipher does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteDiskIOException e) {
            throw diskIo(e);
        }
    }

    /**
     * The transaction calls and close translate no exception, so a disk I/O failure here comes out
     * as the framework's android.database.sqlite.SQLiteDiskIOException, whereas SQLCipher raises
     * its own net.sqlcipher.database type.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }

    /**
     * Only disk I/O errors are translated; any other framework error, such as a constraint or
     * syntax failure, passes through as its android.database.sqlite type, whereas SQLCipher throws
     * its own net.sqlcipher.database exceptions.
     */
    private static SQLiteDiskIOException diskIo(android.database.sqlite.SQLiteDiskIOException e) {
        return new SQLiteDiskIOException(e.getMessage(), e);
    }

    private static Cursor wrap(android.database.Cursor c) {
        return c == null ? null : new FrameworkCursor(c);
    }

    /** A framework cursor under SQLCipher's Cursor type. */
    private static final class FrameworkCursor extends android.database.CursorWrapper implements Cursor {
        FrameworkCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
