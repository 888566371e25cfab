/*
 * Keeps a per-user encrypted SQLCipher store of recent calls and their participants, and turns its
 * rows back into call entry objects. The constructor loads the native libraries and checks that
 * the password opens the file, deleting and recreating the file if it does not. It then empties
 * oversized tables and makes sure the participant index exists. getRecentCall and getRecentCalls2
 * choose readCall or readGroupCall by the type column (0 or 1), and attach participants through
 * loadParticipants. Deletions feed scheduleVacuum, whose background VACUUM takes the same instance
 * lock as the synchronized methods.
 */
package app.call.event;

import android.content.Context;

import app.base.NullCallHistEntry;
import app.base.SingleTypeDevice;
import app.base.TimedCallEntry;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class RecentsDatabase {
    private static final String TAG = "RDA";
    /**
     * Opened writable in the constructor with the user's password; the synchronized methods and
     * the vacuum thread guard it through this instance's monitor.
     */
    public SQLiteDatabase database;
    public final PlatformTunables tunables;


    /**
     * The file name is built from the username, so user "u1" gets "recents-u1.dbe"; clearOldDb
     * deletes that file before any open is tried.
     */
    public RecentsDatabase(Context context, String username, String password, boolean clearOldDb, PlatformTunables tunables) {
        this.tunables = tunables;

        // Both native libraries must be loaded before the first SQLCipher call below, crypto
        // first.
        System.loadLibrary("crypto");
        System.loadLibrary("sqlcipher");

        String dbForRecordHistory = "recents";

        String databaseName = "recents-";
        databaseName += username;
        databaseName += ".dbe";
        if (clearOldDb) {
            Debugger.w(TAG, "delete encrypted db since new password was passed in");
            try {
                context.deleteDatabase(databaseName);
            } catch (Exception e) {
                //ignore
            }
        }
        Debugger.w(TAG, "open db=" + databaseName + ", table=" + dbForRecordHistory + ", version=" + RecentsOpenHelper.DATABASE_VERSION);
        SQLiteOpenHelper dbHelper = new RecentsOpenHelper(context, databaseName);
        // A wrong password makes the open throw, and the catch then deletes the file so that the
        // writable open further down starts from an empty, newly created database.
        try {
            //check that the database opens with this password; if not, delete it
            SQLiteDatabase testDatabase = dbHelper.getReadableDatabase(password);
            if (testDatabase != null) {
                Debugger.i(TAG, "Was able to open encrypted db");
                testDatabase.close();
            }
        } catch (Exception e) {
            Debugger.e(TAG, "Exception trying to open encrypted db. Nuke it");
            try {
                context.deleteDatabase(databaseName);
            } catch (Exception e2) {
                //ignore
            }
            // A new helper is built for the deleted file rather than reusing the one whose open
            // just failed.
            dbHelper = new RecentsOpenHelper(context, databaseName);
        }
        // Opening here runs RecentsOpenHelper's create, upgrade or downgrade logic when the stored
        // version differs from DATABASE_VERSION.
        database = dbHelper.getWritableDatabase(password);
        long countRows = 0;
        synchronized (this) {
            countRows = DatabaseUtils.queryNumEntries(database, dbForRecordHistory);
        }
        // This rule applies only when recentsMax is below 100. With recentsMax 50, a table of 101
        // rows is cleared but 100 rows are kept.
        if ((tunables.recentsMax < 100) && (countRows > tunables.recentsMax * 2)) {
            Debugger.w(TAG, "clear recents because count " + countRows + " greatly exceeds " + tunables.recentsMax);
            clear();
        }

        countRows = DatabaseUtils.queryNumEntries(database, "participants");
        // This allows 255 participants per allowed recent. With recentsMax 50, more than 12750
        // participant rows clears both tables.
        if (countRows > tunables.recentsMax * 255) {
            Debugger.w(TAG, "clear recents because participants count " + countRows + " exceeds " + tunables.recentsMax * 255);
            clear();
        }

        // IF NOT EXISTS makes this harmless when onCreate already built the index, and it adds the
        // index to files migrated by the version 8 path, which does not create it.
        database.execSQL("CREATE INDEX IF NOT EXISTS rid_index ON participants(rid);");
    }

    /**
     * Empties both tables, then VACUUM shrinks the file; writeCount restarts at zero because a
     * vacuum has just run.
     */
    public synchronized void clear() {
        database.delete("recents", null, null);
        database.delete("participants", null, null);
        database.execSQL("VACUUM;");
        writeCount = 0;
    }

    /**
     * Deletes one recent call, by its row id, and its participants.
     */
    public synchronized void deleteRecentCall(long seq) {
        // Participants point to their recent through rid = recents._id, so both deletes are needed
        // to leave no orphan participant rows.
        database.delete("recents", "_id=" + seq, null);
        database.delete("participants", "rid=" + seq, null);
        scheduleVacuum();
    }

    public static class RecentsOpenHelper extends SQLiteOpenHelper {
        /**
         * Stored with the file; any mismatch on open triggers onUpgrade or onDowngrade.
         */
        private static final int DATABASE_VERSION = 9;

        public RecentsOpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Debugger.w(TAG, "Creating recents");
            // The readers fetch columns by position (0 to 16, with participantCount at 16), so a
            // new column must be appended at the end and readCall and readGroupCall updated to
            // match.
            db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY,"
                    + "callfrom TEXT,type INTEGER,duration INTEGER,endReason INTEGER,missed INTEGER,mobileOriginated INTEGER,"
                    + "timestamp INTEGER,firstname TEXT,lastname TEXT,entryId INTEGER,originatorUid INTEGER,originator TEXT,"
                    + "voiceRecorderUuid TEXT,voiceRecorderKey BLOB,voiceRecorderNonce BLOB,participantCount INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE participants (rid INTEGER,uid INTEGER,username TEXT,firstname TEXT,lastname TEXT,"
                    + "phonenumber TEXT,FOREIGN KEY(rid) REFERENCES recents(_id)"
                    + ");");

            db.execSQL("CREATE INDEX rid_index ON participants(rid);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w(TAG, "Upgrading recents database from version " + oldVersion + " to " + newVersion);
            // Only version 8 is migrated in place. The added column is NULL on old rows, which
            // getInt reads as 0, and getRecentCalls2 later backfills it for mobile-originated
            // type-0 calls.
            if (oldVersion == 8) {
                Debugger.w(TAG, "Upgrading recents database from version " + oldVersion + " to " + newVersion);
                db.execSQL("ALTER TABLE recents ADD COLUMN participantCount INTEGER;");
            } else {
                // Every other old version loses its whole history: both tables are dropped and
                // rebuilt empty.
                Debugger.w(TAG, "Nuking recents database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS recents;");
                db.execSQL("DROP TABLE IF EXISTS participants;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w(TAG, "Downgrading recents database from version " + oldVersion + " to " + newVersion);
            // A downgrade always starts from a version above 9, so it never matches the version 8
            // branch and always rebuilds the tables.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Counts deletions since the last vacuum; clear and scheduleVacuum reset it to zero.
     */
    public int writeCount;

    /**
     * The 51st counted call raises writeCount to 51, which is above 50, so the counter is reset
     * and a VACUUM thread starts. The thread waits for the instance lock, so it runs only after
     * the calling synchronized method returns, and it blocks other synchronized methods while it
     * works.
     */
    public final void scheduleVacuum() {
        writeCount++;
        if (writeCount > 50) {
            writeCount = 0;
            Thread thr = new Thread() {
                @Override
                public void run() {
                    synchronized (RecentsDatabase.this) {
                        long now = System.currentTimeMillis();
                        database.execSQL("VACUUM;");
                        Debugger.i(TAG, "vacuum took " + (System.currentTimeMillis() - now));
                    }
                }
            };
            thr.setName("RdbVacuum");
            thr.start();
        }
    }

    /**
     * The timestamp argument is matched against _id, not the timestamp column. A negative value
     * drops the filter, so the newest row by timestamp is returned. Rows of an unknown type are
     * logged, and null is returned for them or when no row matches.
     */
    public synchronized TimedCallEntry getRecentCall(long timestamp) {
        Cursor c = database.query(
                "recents",
                null,
                (timestamp >= 0) ? "_id=" + timestamp : null,
                null, null, null, "timestamp DESC", "1");
        TimedCallEntry recent = null;
        if (c != null && c.getCount() > 0 && c.getColumnCount() >= 2) {
            c.moveToNext();
            int type = c.getInt(2);
            if (type == 1 && c.getColumnCount() >= 13) {
                recent = readGroupCall(c);
                loadParticipants(recent);
            } else if (type == 0 && c.getColumnCount() >= 13) {
                recent = readCall(c);
                loadParticipants(recent);
            } else {
                Debugger.e(TAG, "Fail getRecentCall: type: " + type + ": " + c.getColumnCount());
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return recent;
    }

    /**
     * Reads every row, newest first, and logs how long the pass took. Group calls are returned
     * without participants, and type-0 calls get them only when the backfill below loads them.
     */
    public synchronized TimedCallEntry[] getRecentCalls2() {
        long now = System.currentTimeMillis();
        ArrayList<TimedCallEntry> calls = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM recents ORDER BY timestamp DESC", null);
        if (c != null && c.getCount() > 0 && c.getColumnCount() >= 2) {
            for (int i = 0, t = c.getCount(); i < t; i++) {
                c.moveToNext();
                int type = c.getInt(2);
                if (type == 1) {
                    calls.add(readGroupCall(c));
                } else if (type == 0) {
                    NullCallHistEntry call = readCall(c);
                    if (call.mobileOriginated && call.participantCount == 0) {
                        //fill in the participant count if it was not stored
                        loadParticipants(call);
                        if (call.participants != null && call.participants.size() > 0) {
                            call.participantCount = call.participants.size();
                            Debugger.i(TAG, "Fix participantCount=" + call.participantCount + " on recent=" + call.sequence);
                            // The count is saved so later passes skip the participant query for
                            // this row. A call with no participant rows stays at 0 and is queried
                            // again on every pass.
                            database.execSQL("UPDATE recents SET participantCount=" + call.participantCount + " WHERE _id=" + call.sequence + ";");
                        }
                    }
                    calls.add(call);
                } else {
                    Debugger.e(TAG, "Fail getRecentCalls: type: " + type + ": " + c.getColumnCount());
                }
            }
        }

        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        Debugger.i(TAG, "getRecentCalls() took " + (System.currentTimeMillis() - now));
        return calls.toArray(new TimedCallEntry[0]);
    }

    /**
     * Not synchronized itself; both callers already hold the instance lock. The list is replaced
     * only when participant rows exist, otherwise the entry's participants field is left as it
     * was, and the same object is returned.
     */
    public final TimedCallEntry loadParticipants(TimedCallEntry recent) {
        Cursor p = null;
        p = database.query("participants", null, "rid=" + recent.sequence, null, null, null, "username ASC", null);
        if (p != null && p.getCount() > 0 && p.getColumnCount() >= 6) {
            recent.participants = new ArrayList<>(p.getCount());
            for (int j = 0, u = p.getCount(); j < u; j++) {
                p.moveToNext();
                p.getInt(0); //recent id
                int uid = p.getInt(1);
                String fname = p.getString(2);
                String lname = p.getString(3);
                String pnum = p.getString(4);
                // Columns 1 to 4 of the participant row are passed to the Participant constructor
                // in table order; column 5 is not read.
                recent.participants.add(new CallHistEntry.Participant(uid, fname, lname, pnum));
            }
        }
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
        return recent;
    }

    /**
     * Maps a type-0 row. The callfrom column becomes the originator's username, and column 10
     * supplies the originator's uid.
     */
    public final NullCallHistEntry readCall(Cursor c) {
        NullCallHistEntry call = new NullCallHistEntry();
        call.sequence = c.getInt(0);
        String callFrom = c.getString(1);
        call.duration = c.getInt(3);
        call.endReason = c.getInt(4);
        call.missed = c.getInt(5) != 0;
        call.mobileOriginated = c.getInt(6) != 0;
        call.timestamp = c.getInt(7);
        String fn = c.getString(8);
        String ln = c.getString(9);
        int ouid = c.getInt(10);
        String oun = callFrom;
        String rid = c.getString(13);
        // The key and nonce are read only when a recorder UUID is stored; UUID.fromString throws
        // IllegalArgumentException if the stored text is not a valid UUID.
        if (rid != null) {
            call.voiceRecorderUuid = UUID.fromString(rid);
            call.voiceRecorderKey = c.getBlob(14);
            call.voiceRecorderNonce = c.getBlob(15);
        }
        call.participantCount = c.getInt(16);
        call.originator = new CallHistEntry.Participant(ouid, oun, fn, ln);
        return call;
    }

    /**
     * Maps a type-1 row. Column 1 holds the group name, column 10 the group id, and columns 11 and
     * 12 the originator.
     */
    public final SingleTypeDevice readGroupCall(Cursor c) {
        SingleTypeDevice call = new SingleTypeDevice();
        call.sequence = c.getInt(0); //id
        call.groupName = c.getString(1);

        call.duration = c.getInt(3); //duration
        call.endReason = c.getInt(4); //endReason
        call.missed = c.getInt(5) != 0; //missed
        call.mobileOriginated = c.getInt(6) != 0; //mobileOriginated
        call.timestamp = c.getInt(7); //timestamp

        String fn = c.getString(8); //firstname
        // Empty first and last names are turned into null, so an empty string never reaches the
        // Participant.
        if (fn == null) fn = null; else if (fn.length() <= 0) fn = null;
        String ln = c.getString(9); //lastname
        if (ln == null) ln = null; else if (ln.length() <= 0) ln = null;

        call.groupId = c.getInt(10); //entryId

        int ouid = c.getInt(11); //originatorUid
        String oun = c.getString(12); //originator username
        String rid = c.getString(13);//UUID
        if (rid != null) {
            call.voiceRecorderUuid = UUID.fromString(rid);
            call.voiceRecorderKey = c.getBlob(14);
            call.voiceRecorderNonce = c.getBlob(15);
        }
        call.participantCount = c.getInt(16);//participantCount
        call.originator = new CallHistEntry.Participant(ouid, oun, fn, ln);
        return call;
    }

    /**
     * Closes the database under the instance lock when the object is finalized, ignoring any error
     * from close; no other method here closes it.
     */
    @Override
    public void finalize() throws Throwable {
        Debugger.w(TAG, "close db");
        synchronized (this) {
            try {
                database.close();
            } catch (Exception e) {
            }
        }
        super.finalize();
    }
}
