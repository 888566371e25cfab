// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper
// (android-database-sqlcipher), whose native library cannot run on the JVM. It hands on to a
// framework android.database.sqlite.SQLiteOpenHelper (which Robolectric runs) for the file, the
// version check and the onCreate/onUpgrade/onDowngrade calls, and gives the subclass the
// stand-in net.sqlcipher.database.SQLiteDatabase around the framework database.
// NOT ENCRYPTED: the password passed to getReadableDatabase/getWritableDatabase is accepted and
// not used for encryption, so a wrong password does not make the open fail.
// Only the members the app calls (MessageDatabase.EncryptedOpenHelper,
// RecentsDatabase.RecentsOpenHelper).
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Helper helper;
    private SQLiteDatabase wrapper;

    /**
     * @param factory must be null: custom cursor factories are not supported by this stand-in
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (factory != null) {
            throw new UnsupportedOperationException("custom CursorFactory not supported by the SQLCipher stand-in");
        }
        this.helper = new Helper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** As in SQLCipher and the framework, a downgrade fails unless the subclass overrides this. */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This is the framework's android.database.sqlite.SQLiteException, whereas SQLCipher
        // throws its own net.sqlcipher.database.SQLiteException, so a catch written for one type
        // does not catch the other.
        throw new android.database.sqlite.SQLiteException(
                "Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    /** @param password accepted and not used (no encryption in this stand-in) */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    /** @param password accepted and not used (no encryption in this stand-in) */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    /** One wrapper per open framework database, so the subclass sees the same object each time. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapper == null || wrapper.framework() != db) {
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }

    private final class Helper extends android.database.sqlite.SQLiteOpenHelper {
        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
        }
    }
}
