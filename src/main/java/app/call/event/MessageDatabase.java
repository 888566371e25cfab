/*
 * Keeps pushed message metadata, message text, conversation contexts and their participants in a
 * local SQLite store, opened either plain or through SQLCipher behind the DbAccess interface.
 * Callers queue incoming metadata with addMetaDataToDatabase. A background ImportThread drains
 * that queue in passes of processPendingMetadata; each pass is one transaction that inserts at
 * most MAX_SINGLE_IMPORT rows, maps each message to a context row keyed by group id or by its
 * sorted participant uids, and adds any missing participant rows. The thread then hands the
 * touched contexts, with their unread counts, to the listener. Read paths rebuild PttMetaData from
 * metadata rows and join in context info, participants and message content by mid. The queue is
 * guarded by its own monitor; importThread, the import pass, reset's table wipe and participant
 * inserts use the MessageDatabase monitor.
 */
package app.call.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LongSparseArray;

import app.audio.routing.MessageManager;
import app.base.PttMetaData;
import app.base.RecordState;

import app.ptt.util.LogUtil;

import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.sqlcipher.database.SQLiteDiskIOException;

public class MessageDatabase {

	private static final String TAG = "MDB";

	/**
	 * Caps the number of metadata rows inserted per pass. Only inserts raise the pass counter, so
	 * expired or already-stored items taken from the queue do not count, and one pass can consume
	 * more than ten queued items.
	 */
	private static final int MAX_SINGLE_IMPORT = 10;

	/**
	 * The import thread casts this to MessageManager.CountObserver before calling onCountsLoaded,
	 * so any listener set here must also implement that type.
	 */
	public ImportListener listener = null;

	/**
	 * FIFO queue of metadata waiting for import. Items are appended at the end and taken from
	 * index 0, always while holding this list's own monitor.
	 */
	public final ArrayList<MessageMetaData> pendingMetadata = new ArrayList<>(100);
	/**
	 * Non-null while an import thread is running. It is set and cleared only while holding the
	 * MessageDatabase monitor, and the thread clears it itself when it exits.
	 */
	public Thread importThread = null;

	public final DbAccess db;
	/**
	 * Uid of the local user. For group messages this uid is left out of the uid list that forms
	 * the context key.
	 */
	public int userId = 0;
	/**
	 * Zero disables the age check. Otherwise metadata older than now minus this many hours is
	 * dropped at import; for example, 24 gives a cutoff 86,400,000 ms before the current time.
	 */
	public long retentionHours = 0;

	/**
	 * Delivery counts written for one mid, together with the context id looked up for it
	 * afterwards (-1 if that lookup finds no row).
	 */
	public static class MessageStatusUpdate {
		public MessageStatusUpdate(long cid, long mid, int total, int received, int opened) {
			contextId = cid;
			this.mid = mid;
			this.total = total;
			this.received = received;
			this.opened = opened;
		}

		public long	contextId;
		public long	mid;
		public int		total;
		public int		received;
		public int		opened;
	}

	public interface ImportListener {

	}

	/**
	 * Of these fields, updateMid reads only first: the mid under which a pending message is
	 * currently stored.
	 */
	public static final class ContextRange {
		public long first;
		public long last;
	}

	/**
	 * Filled by getContextInfo. lastSeen holds the context row id, stateCode holds the group id
	 * parsed from the key (-1 for non-group keys), and channels holds the uid list parsed from the
	 * key.
	 */
	public static final class ContextInfo extends RecordState {
		public String groupName;
		public int lastMid;
	}

	/**
	 * Opens the unencrypted store. Any failure inside PlainDatabase's constructor propagates out
	 * of here.
	 */
	public MessageDatabase(Context context, String key) {
		this.db = new PlainDatabase(context, key);
	}

	/**
	 * Opens the SQLCipher store. When passwordChanged is true, the existing encrypted file is
	 * deleted first, so all stored messages are lost.
	 */
	public MessageDatabase(Context context, String key, String cipher, boolean passwordChanged) {
		this.db = new EncryptedDatabase(context, key, cipher, passwordChanged);
	}

	/**
	 * Closes the store when the object is collected. The close runs under the instance monitor so
	 * it cannot overlap a pass or a reset wipe.
	 */
	@Override
	public void finalize() throws Throwable {
		Debugger.w(TAG, "close db");
        synchronized (this) {
            db.close();
        }
		super.finalize();
	}

	/**
	 * First drops everything still queued, which lets a running import thread see an empty queue
	 * and leave its loop. It then interrupts the thread and waits at most 350 ms; importThread is
	 * not cleared here, because the thread clears it on exit. When clearDatabase is true, all rows
	 * of the four tables are deleted and VACUUM shrinks the file.
	 */
	public void reset(boolean clearDatabase) {
		LogUtil.logFlag("reset: ", clearDatabase, TAG);

		synchronized (pendingMetadata) {
			if (pendingMetadata.size() > 0) {
				Debugger.w(TAG, "Unprocessed meta data. Dropping items, count=" + pendingMetadata.size());
				pendingMetadata.clear();
			}
		}

        synchronized (this) {
			if (importThread != null) {
				Debugger.w(TAG, "mmd import thread running. stop it");
				try {
					importThread.interrupt();
					importThread.join(350);
				} catch (Exception ignored) {}
				Debugger.w(TAG, "mmd import thread stopped.");
			}
		}

		if (clearDatabase) {
            synchronized (this) {
				// make thread safe
				db.delete("context", null, null);
				db.delete("metadata", null, null);
				db.delete("messages", null, null);
				db.delete("mesgrxers", null, null);

				db.execSQL("VACUUM");
			}
		}
		Debugger.i(TAG, "reset exit");
	}

	/**
	 * Returns the larger of the highest queued mid and the mid of the stored row with the newest
	 * timestamp, or -1 when both the queue and the table are empty. Example: queued mids 40 and 41
	 * with the newest stored row at mid 55 give 55. The stored side uses the row with the latest
	 * timestamp, not the largest mid.
	 */
	public long getMostRecentMid() {
		long mostRecentMid = -1;
		synchronized (pendingMetadata) {
			for (MessageMetaData mmd : pendingMetadata) {
				if (mmd.mid > mostRecentMid) {
					mostRecentMid = mmd.mid;
				}
			}
		}

		// Only rows with mid below 2147483647 are considered; the limit of 1 with descending
		// timestamp order returns just the newest of them.
		Cursor cursor = db.query("metadata", new String[]{"mid"}, "mid<?", new String[]{Integer.toString(Integer.MAX_VALUE)}, null, null, "timestamp DESC", "1");
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					long mid = cursor.getLong(0);
					if (mid > mostRecentMid) {
						mostRecentMid = mid;
					}
				}
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getMessageMidsOlderThan: " + e);
			} finally {
				cursor.close();
			}
		}
		Debugger.i(TAG, "getMostRecentMid: " + mostRecentMid);
		return mostRecentMid;
	}

	// returns the update with the cid of the message, or null if nothing was updated
	public final MessageStatusUpdate updateMessageStatus(MessageStatusMetaData msmd) {
		// Writes total, received and opened to the metadata row with this mid. Only when at least
		// one row changed does a second query fetch its cid for the returned update. A missing row
		// or any exception yields null.
		String mid = Long.toString(msmd.mid);

		Debugger.i(TAG, "update mid " + mid + " MessageStatusMetaData in db");
		try {
			ContentValues values = new ContentValues();
			values.put("total", msmd.total);
			values.put("received", msmd.received);
			values.put("opened", msmd.opened);

			int count = db.update("metadata", values, "mid=?", new String[]{mid});

			if (count > 0) {
				return new MessageStatusUpdate(getCidForMid(mid), msmd.mid, msmd.total, msmd.received, msmd.opened);
			} else {
				Debugger.w(TAG, "Nothing updated, count=" + count);
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Exception updating mesaage status metadata: ", e);
		}
		return null;
	}

	// Updates each status; returns the updates made, or null when no stored row changed.
	public final ArrayList<MessageStatusUpdate> updateMessageStatus(MessageStatusMetaData[] statuses) {
		ArrayList<MessageStatusUpdate> updates = new ArrayList<>();
		for (MessageStatusMetaData msmd : statuses) {
			MessageStatusUpdate update = updateMessageStatus(msmd);
			if (update != null) {
				updates.add(update);
			}
		}
		// An empty input array also yields null rather than an empty list.
		return updates.isEmpty() ? null : updates;
	}

	// Gives the pending message stored under the mid range.first the mid the server assigned.
	public final void updateMid(ContextRange range, long mid, boolean failed) {
		Debugger.i(TAG, "updateMid " + range.first + " -> " + mid + ", failed=" + failed);
		String[] args = new String[]{Long.toString(range.first)};
		ContentValues values = new ContentValues();
		values.put("mid", mid);
		// Both the metadata row and the content row are rekeyed from range.first to the new mid.
		// The metadata _id column is left as it was, and the two updates are not wrapped in a
		// transaction. The failed flag is only logged.
		db.update("metadata", values, "mid=?", args);
		db.update("messages", values, "mid=?", args);
	}

	// Access routines

	public ArrayList<Long> getMessageIdsForContext(long cid) {
		// Lists every mid stored under the context. The cid is written into the selection text
		// rather than passed as an argument. The result is empty when there are no rows or the
		// query fails.
		ArrayList<Long> singleContext = new ArrayList<>();
		Cursor cursor = db.query("metadata", new String[] { "mid" }, LogUtil.concatLong("cid=", cid), null, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						long mid = cursor.getLong(0);
						singleContext.add(mid);
					}
				}
			} catch (Exception e) {
				Debugger.w(TAG, "Fail deleteContext: " + e);
			} finally {
				cursor.close();
			}
		}
		return singleContext;
	}

	/**
	 * Counts metadata rows for the context. Returns 0 when there are none or the query fails.
	 * deleteMessage calls this to decide whether the context itself is removed.
	 */
	public int getMessageCount(long cid) {
		int count = 0;
		Cursor cursor = db.query("metadata", new String[]{ "_id" }, "cid=?", new String[]{Long.toString(cid)}, null, null, null, null);
		if (cursor != null) {
			try {
				count = cursor.getCount();
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getMessageCount: " + e);
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Reads the context row by its _id: column 1 is the key string, column 2 the group name and
	 * column 3 lastMid. The key is then parsed. For a key starting with "G", the digits between
	 * position 2 and the first comma become stateCode and the rest becomes channels, so
	 * "G:12,3,7," gives stateCode 12 and channels [3,7]. Any other key gets stateCode -1 and
	 * channels parsed from position 2, so "C:3,7," gives [3,7]. Returns null when there is no row.
	 */
	public ContextInfo getContextInfo(long cid) {
		String idSelect = "_id=?";
		ContextInfo info = null;
		String context = null;

		Cursor cursor = db.query("context", null, idSelect, new String[]{Long.toString(cid)}, null, null, null, "1");
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					context = cursor.getString(1);
					Debugger.i(TAG, "Got contextStr=" + context);

					info = new ContextInfo();
					info.lastSeen = cid;
					info.groupName = cursor.getString(2);
					info.lastMid = cursor.getInt(3);
				}
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getMessageContextInfo: " + e);
			} finally {
				cursor.close();
			}
		}

		if (context != null && info != null) {
			try {
				// A "G" key with no comma leaves channels unset. A parse exception is printed and
				// swallowed, so the info is still returned with whatever fields were set before
				// it.
				if (context.length() > 2 && context.startsWith("G")) {
					int commaIndex = context.indexOf(",");
					if (commaIndex > 0) {
						info.stateCode = Integer.parseInt(context.substring(2, commaIndex));
						info.channels = parseIdList(context.substring(commaIndex + 1));
					} else {
						info.stateCode = Integer.parseInt(context.substring(2));
					}
				} else {
					info.stateCode = -1;
					info.channels = parseIdList(context.substring(2));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Debugger.i(TAG, "double suck");
		}

		return info;
	}

	/**
	 * Looks up the context id of a metadata row by mid, given as text. Returns -1 when there is no
	 * row or the query fails.
	 */
	public final long getCidForMid(String mid) {
		long cid = -1;
		Cursor cursor = db.query("metadata", new String[]{"cid"}, "mid=?", new String[]{mid}, null, null, null, "1");
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					cid = cursor.getLong(0);
				}
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getMessage: " + e);
			} finally {
				cursor.close();
			}
		}

		Debugger.i(TAG, "getCidForMid=" + mid + ", cid=" + cid);
		return cid;
	}

	/**
	 * Counts metadata rows matching the raw selection the caller passes; no arguments are bound.
	 * The result is whatever that clause selects, and 0 on failure.
	 */
	public final int countUnopenedMessages(String idSelect) {
		int count = 0;
		Cursor cursor = db.query("metadata", new String[] { "_id" }, idSelect, null, null, null, null, null);
		if (cursor != null) {
			try {
				count = cursor.getCount();
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getUnopenedMessageCount: " + e);
			} finally {
				cursor.close();
			}
		}
		Debugger.i(TAG, "got " + count + " unopened messages");
		return count;
	}

	/**
	 * Reads columns by position, so the cursor must return every metadata column in table order:
	 * _id, mid, cid, msgfromid, timestamp, type, status, summary, total, received, opened. The
	 * cursor is always closed here. Returns null for a null or empty cursor. After reading, each
	 * distinct cid is resolved once into context info and a participant list, which are then
	 * copied onto the rows of that context.
	 */
	public final PttMetaData[] readMessageMetaData(Cursor cursor) {
		PttMetaData[] mmd = null;
		ArrayList<Long> cids = new ArrayList<Long>();
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					mmd = new PttMetaData[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); i++) {
						mmd[i] = new PttMetaData();
						mmd[i].mid = cursor.getLong(1);
						long cid = cursor.getLong(2);
						mmd[i].payload = new RecordState();
						mmd[i].payload.lastSeen = cid;
						if (!cids.contains(cid)) {
							cids.add(cid);
						}

						mmd[i].sender = new MessageParticipant();
						mmd[i].sender.uid = cursor.getInt(3);
						long timestamp = cursor.getLong(4);
						mmd[i].timestamp = new Date(timestamp);
						mmd[i].type = cursor.getInt(5);
						mmd[i].status = cursor.getInt(6);
						mmd[i].summary = cursor.getString(7);
						mmd[i].total = cursor.getInt(8);
						mmd[i].received = cursor.getInt(9);
						mmd[i].opened = cursor.getInt(10);

						Debugger.i(TAG, "Got mid "+mmd[i].mid);
					}
				}
			} catch (Exception e) {
				Debugger.w(TAG, "Fail getMessageMetaData: " + e);
				Debugger.s(TAG, "Fail getMessageMetaData, query=" + cursor.toString() + ": " + e);
			} finally {
				cursor.close();
			}
		}

		if (cids.size() > 0) {
			Debugger.i(TAG, "Get info and participants for " + cids.size() + " unique contexts");

			for (long cid : cids) {
				ContextInfo info = getContextInfo(cid);

				if (info == null) {
					Debugger.e(TAG, "MessageConextInfo null for cid=" + cid);
				}

				MessageParticipant[] rxers = loadParticipants(cid);
				// For each start index i, mm moves forward to the first row at or after i whose
				// cid matches, so every matching row is filled at least once. Example: with row
				// cids [5,8,5] and cid 5, i=0 fills row 0, while i=1 and i=2 both fill row 2. When
				// info is null, mm runs to length and no row is touched.
				for (int i = 0, length = mmd.length, mm = 0; i < length; i++) {
					mm = i;

					// should probably just remember the index to the current metadata instead of starting from the beginning
					while (mm < length && (info == null || mmd[mm].payload.lastSeen != info.lastSeen)) {
						mm++;
					}

					if (mm < length && info != null) {
						mmd[mm].payload.stateCode = info.stateCode;
						mmd[mm].payload.channels = info.channels;
						// Only a positive group id from the key counts as a group; individual
						// contexts carry stateCode -1 and keep gid and group as read.
						if (info.stateCode > 0) {
							mmd[mm].gid = info.stateCode;
							mmd[mm].group = info.groupName;
						}
						// The sender's name fields are taken from the participant row with the
						// same uid. Every row of the context gets the full participant list as
						// receivers, which may include the sender.
						if (rxers != null) {
							MessageParticipant sender = mmd[mm].sender;
							for (MessageParticipant rx: rxers) {
								if (rx.uid == sender.uid) {
									sender.username = rx.username;
									sender.first = rx.first;
									sender.last = rx.last;
									sender.customer = rx.customer;
									break;
								}
							}
							mmd[mm].receivers = rxers;
						}
					}
				}
			}
		}

		return mmd;
	}

	/**
	 * Runs one query per entry and copies the messages row's message column into label and its
	 * image column into detail. Entries with no content row keep their fields unchanged; failures
	 * are logged per entry and the loop continues.
	 */
	public final void loadContentIntoMessages(PttMetaData[] meta) {
		LogUtil.appendCountAndLog(LogUtil.builder("loadContentIntoMessages: count="), meta.length, TAG);
		for (int i = 0; i < meta.length; i++) {
			Cursor cursor = db.query("messages", null, "mid=?", new String[]{Long.toString(meta[i].mid)}, null, null, null, "1");
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToNext();
						int mid = cursor.getInt(1);
						meta[i].label = cursor.getString(2);
						meta[i].detail = cursor.getString(3);
						Debugger.i(TAG, "Got content for actual mid=" + mid + ", requested mid=" + meta[i].mid + ", text=" + meta[i].label);
					}
				} catch (Exception e) {
					Debugger.i(TAG, "Fail loadContentIntoMessages: " + e);
				} finally {
					cursor.close();
				}
			}
		}
	}

	// looks up the id of the context row for the given context key, -1 if there is none
	public final long getContextIdFor(String context) {
		LogUtil.logConcat("getContextIdFor ", context, TAG);

		long contextId = -1;
		// The projection is null, so column 0 is the context table's _id. The context key column
		// is UNIQUE, so at most one row can match.
		Cursor cursor = db.query("context", null, "context=?", new String[] { context }, null, null, null, "1");
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					contextId = cursor.getLong(0);
				}
			} catch (Exception e) {
				Debugger.i(TAG, "Fail getContextId: " + e);
			} finally {
				cursor.close();
			}
		}

		return contextId;
	}

	/**
	 * Inserts a context row whose name stays null for non-group keys. Returns the new row id.
	 * Because the key column is UNIQUE, inserting a key that already exists fails, and the insert
	 * then returns -1.
	 */
	public final long createContext(String context, String group) {

		ContentValues values = new ContentValues();
		values.put("context", context);

		if (group != null) {
			values.put("name", group);
		}

		long contextId = db.insert("context", null, values);
		Debugger.i(TAG, "created new contextId=" + contextId + " for context " + context);
		LogUtil.appendAndLog(new StringBuilder().append("created new context group="), group == null ? "" : group, TAG);

		return contextId;
	}

	/**
	 * Null first, last and customer names are stored as empty strings; username is stored as
	 * given. UNIQUE(cid, uid) means adding the same uid twice to one context does not create a
	 * second row.
	 */
	public final void addParticipant(long cid, MessageParticipant participant) {
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		values.put("uid", participant.uid);
		values.put("username", participant.username);
		values.put("firstname", participant.first == null ? "" : participant.first);
		values.put("lastname", participant.last == null ? "" : participant.last);
		values.put("customer", participant.customer == null ? "" : participant.customer);
		LogUtil.appendAndLog(new StringBuilder().append("add participant to cid=").append(cid).append(", ").append(participant.uid).append(":"), participant.username, TAG);

		synchronized (this) {
			db.insert("mesgrxers", null, values);
		}
	}

	/**
	 * Collects import results for one context across all passes of an import thread run.
	 * pendingMetadata and unreadCount cover only metadata imported with status 0, and
	 * pendingMetadata stays null until the first such item.
	 */
	public static final class PendingContext {
		public long contextId;
		public ArrayList<MessageMetaData> pendingMetadata;
		public int unreadCount;
	}

	/**
	 * Runs one import pass inside a single transaction and returns the number of metadata rows
	 * inserted. An item is skipped when it is older than the retention cutoff or its mid is
	 * already stored. A RuntimeException ends the pass early. The transaction is still marked
	 * successful, so rows inserted before the exception are committed, and items already removed
	 * from the queue are not put back.
	 */
	public final synchronized int processPendingMetadata(LongSparseArray<PendingContext> contexts) {
		Debugger.i(TAG, "doNextPass");

		// retentionHours is a long, so the product is computed in long arithmetic; for example, 48
		// hours gives 172,800,000 ms before now.
		long retentionCutoff = System.currentTimeMillis() - (retentionHours * 60 * 60 * 1000);

		int count = 0;

		db.beginTransaction();

		try {
		while (count < MAX_SINGLE_IMPORT && !pendingMetadata.isEmpty()) {
			String[] midq = null;
			MessageMetaData mmd = null;
			// The emptiness check is repeated under the queue's own monitor, because the loop
			// condition reads the list without it and reset may clear the list in between.
			synchronized (pendingMetadata) {
				if (pendingMetadata.isEmpty()) {
					break;
				}
				mmd = pendingMetadata.get(0);
				pendingMetadata.remove(0);
			}
			long timestamp = mmd.timestamp.getTime();

			boolean deleteMessage = (retentionHours > 0) && (timestamp < retentionCutoff);
			boolean messageExists = false;

			// Check if the message already exists
			if (!deleteMessage) {
				midq = new String[]{Long.toString(mmd.mid)};
				try {
					Cursor cursor = db.query("metadata", null, "mid=?", midq, null, null, null, "1");
					if (cursor != null) {
						messageExists = cursor.getCount() > 0;
						cursor.close();
					}
				} catch (Exception ignored) {
				}
			} else {
				Debugger.w(TAG, "Message=" + mmd.mid + " is too old. Should have been purged by server. " + timestamp + " < " + retentionCutoff);
			}

			// Add metadata to database if necessary
			if (!messageExists && !deleteMessage) {
				int totalUids = 0;
				// The counting pass and the filling pass below must use the same conditions, or
				// uids would overflow or end in unused zeros. The sender is included for
				// one-to-one messages (gid 0) or when senderNotReceiver is set. Receivers are all
				// included for gid 0; for groups, userId is left out.
				if ((mmd.gid == 0 || mmd.senderNotReceiver) && mmd.sender != null) {
					totalUids++;
				}

				if (mmd.receivers != null) {
					for (MessageParticipant rxer : mmd.receivers) {
						if (mmd.gid == 0 || rxer.uid != userId) {
							totalUids++;
						}
					}
				}

				int newId = 0;
				int[] uids = null;

				if (totalUids > 0) {
					uids = new int[totalUids];

					if ((mmd.gid == 0 || mmd.senderNotReceiver) && mmd.sender != null) {
						uids[newId++] = mmd.sender.uid;
					}

					if (mmd.receivers != null) {
						for (MessageParticipant rxer : mmd.receivers) {
							if (mmd.gid == 0 || rxer.uid != userId) {
								uids[newId++] = rxer.uid;
							}
						}
					}

					// Sorting makes the key independent of participant order. For example, sender
					// 7 and receiver 3 with gid 0 give [3,7] and the key "C:3,7,". Duplicate uids
					// are kept.
					Arrays.sort(uids);
				}

				String context = mmd.gid > 0 ? buildGroupKey(mmd.gid, uids) : buildIndividualKey(uids);
				int contextMembers = 0;
				long contextId = getContextIdFor(context);
				if (contextId >= 0) {
					Cursor cursor = db.query("mesgrxers", new String[]{ "cid" }, "cid=?", new String[]{ Long.toString(contextId) }, null, null, null, null);
					if (cursor != null) {
						try {
							contextMembers = cursor.getCount();
						} catch (Exception e) {
							Debugger.i(TAG, "Fail contextIdForMetadata: " + e);
						} finally {
							cursor.close();
						}
					}
				}

				// A context that already exists but has fewer than two participant rows is topped
				// up the same way as a new one. Only uids not already in the loaded list are
				// inserted.
				if (contextId < 0 || contextMembers < 2) {
					if (contextId < 0) {
						// The group name is stored only for group contexts.
						contextId = createContext(context, mmd.gid > 0 ? mmd.group : null);
					}

					MessageParticipant[] rxers = loadParticipants(contextId);
					if (mmd.sender != null && isMissingParticipant(rxers, mmd.sender.uid)) {
						addParticipant(contextId, mmd.sender);
					}
					if (mmd.receivers != null) {
						for (int j = 0; j < mmd.receivers.length; j++) {
							if (isMissingParticipant(rxers, mmd.receivers[j].uid)) {
								addParticipant(contextId, mmd.receivers[j]);
							}
						}
					}
				}

				// The sender must be non-null from here on. Its participant row is read to make
				// sure it belongs to the context even when the top-up above was skipped.
				int rxerId = mmd.sender.uid;
				MessageParticipant joined = null;
				Cursor cursor = db.query("mesgrxers", null, "cid=? AND uid=?", new String[]{Long.toString(contextId), Integer.toString(rxerId)}, null, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							joined = new MessageParticipant();
							cursor.moveToNext();
							joined.uid = cursor.getInt(1);
							joined.username = cursor.getString(2);
							joined.first = cursor.getString(3);
							joined.last = cursor.getString(4);
							joined.customer = cursor.getString(5);
						}
					} catch (Exception ex) {
						Debugger.w(TAG, "Fail loadParticipantForContext cid=" + contextId + ", uid=" + rxerId + ": " + ex);
					} finally {
						cursor.close();
					}
				}

				// Make sure the sender is a participant of the context
				if (joined == null) {
					addParticipant(contextId, mmd.sender);
				}

				timestamp = mmd.timestamp.getTime();

				Debugger.i(TAG, "add cid " + contextId + " / mid " + mmd.mid + " to metadata in db, ts=" + timestamp + ",r=" + mmd.received);
				ContentValues values = new ContentValues();
				// _id is set equal to the server mid. Together with the UNIQUE mid column, this
				// means a duplicate import cannot add a second row.
				values.put("_id", mmd.mid);
				values.put("mid", mmd.mid);
				values.put("cid", contextId);
				values.put("msgfromid", mmd.sender.uid);
				values.put("timestamp", timestamp);
				values.put("type", mmd.type);
				values.put("status", mmd.status);

				if (mmd.summary != null) {
					values.put("summary", mmd.summary);
				}

				values.put("total", mmd.total);
				values.put("received", mmd.received);
				values.put("opened", mmd.opened);
				db.insert("metadata", null, values);

				++count;

				// Results are grouped by context id in the caller's map, so counts from earlier
				// passes of the same run keep accumulating.
				PendingContext pendingContext = contexts.get(contextId);
				if (pendingContext == null) {
					pendingContext = new PendingContext();
					pendingContext.contextId = contextId;
					contexts.append(contextId, pendingContext);
				}

				// Only status 0 items are added to the context's list and its unread count; the
				// others are counted only in the return value.
				if (mmd.status == 0) {
					if (pendingContext.pendingMetadata == null) {
						pendingContext.pendingMetadata = new ArrayList<>();
					}
					pendingContext.pendingMetadata.add(mmd);
					++pendingContext.unreadCount;
				}

			}
		}
		} catch (RuntimeException e) {
			Debugger.w(TAG, "Fail processPendingMetadata: " + e);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		return count;
	}

	/**
	 * Deletes the message's metadata and content rows in one transaction. If no metadata is left
	 * for a non-negative cid, the context row and its participant rows are removed too. Returns
	 * true only in that case. getMessageCount runs inside the transaction, so it already sees this
	 * message's deletion.
	 */
	public final boolean deleteMessage(long cid, String messageIdString) {
		LogUtil.logConcat("deleteMessage, mid=", messageIdString, TAG);

		boolean contextDeleted = false;

		db.beginTransaction();

		db.delete("metadata", "mid=?", new String[]{messageIdString});

		db.delete("messages", "mid=?", new String[]{messageIdString});

		if (getMessageCount(cid) <= 0 && cid >= 0) {
			String contextIdString = Long.toString(cid);
			LogUtil.logConcat("Deleting context ", contextIdString, TAG);
			db.delete("context", "_id=?", new String[]{contextIdString});
			db.delete("mesgrxers", "cid=?", new String[]{contextIdString});
			contextDeleted = true;
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		return contextDeleted;
	}

	/**
	 * A null list, such as loadParticipants returns for a context with no rows, treats every uid
	 * as missing.
	 */
	public final boolean isMissingParticipant(MessageParticipant[] rxers, int uid) {
		if (rxers == null) return true;

		for (int i = 0; i < rxers.length; i++) {
			if (rxers[i].uid == uid) return false;
		}
		return true;
	}

	/**
	 * Reads participant rows by position: column 0 is cid, then uid, username, firstname, lastname
	 * and customer. Returns null when the context has no participant rows or the query fails.
	 */
	public final MessageParticipant[] loadParticipants(long cid) {
		MessageParticipant[] rxers = null;
		Cursor cursor = db.query("mesgrxers", null, "cid=?", new String[] { Long.toString(cid) }, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					rxers = new MessageParticipant[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); i++) {
						rxers[i] = new MessageParticipant();
						rxers[i].uid = cursor.getInt(1);
						rxers[i].username = cursor.getString(2);
						rxers[i].first = cursor.getString(3);
						rxers[i].last = cursor.getString(4);
						rxers[i].customer = cursor.getString(5);
						Debugger.s(TAG, "got receiver for cid=" + cid + ", " + rxers[i].uid + ":" + rxers[i].username);
					}
				}
			} catch (Exception ex) {
				Debugger.w(TAG, "Fail loadParticipantsForContext cid=" + cid + ": " + ex);
			} finally {
				cursor.close();
			}
		}

		return rxers;
	}

	/**
	 * String.split drops trailing empty items, so "3,7," gives ["3","7"] and [3,7]. The last-item
	 * check matters when the input is empty: "" splits to [""] and the method returns null. An
	 * empty item in the middle, as in "3,,7", leaves a zero at the end of the array. A non-numeric
	 * item is caught and the method returns null.
	 */
	public final int[] parseIdList(String list) {
		try {
			int index = 0;
			String[] stringIds = list.split(",");
			if (stringIds.length > 0) {
				int count = stringIds[stringIds.length - 1] != null && stringIds[stringIds.length - 1].length() > 0 ?
						stringIds.length : stringIds.length - 1;
				if (count > 0) {
					int[] ids = new int[count];
					for (String id : stringIds) {
						if (id != null && id.length() > 0) {
							ids[index ++] = Integer.parseInt(id);
						}
					}
					return ids;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the group context key: the text LogUtil.formatKey produces from "G:", gid and ",",
	 * followed by each uid and a comma. getContextInfo reads the gid back as the digits from
	 * position 2 to the first comma. The caller's uids array is sorted in place.
	 */
	public final String buildGroupKey(int gid, int[] uids) {
		StringBuilder contextStr = new StringBuilder(LogUtil.formatKey("G:", gid, ","));
		if (uids != null) {
			Arrays.sort(uids);
			for (int u : uids) {
				contextStr.append(u);
				contextStr.append(",");
			}
		}
		return contextStr.toString();
	}

	/**
	 * Builds the individual context key "C:" followed by each sorted uid and a comma: [7,3]
	 * becomes "C:3,7,", and null becomes "C:". The caller's array is sorted in place.
	 */
	public final String buildIndividualKey(int[] uids) {
		StringBuilder contextStr = new StringBuilder("C:");
		if (uids != null) {
			Arrays.sort(uids);
			for (int u : uids) {
				contextStr.append(u);
				contextStr.append(",");
			}
		}
		return contextStr.toString();
	}

	// Database Access layer

	public interface DbAccess {
		/**
		 * Both implementations below forward to their database: query drops groupBy and having,
		 * rawQuery drops args, and insert drops notNull.
		 */
		void close();
		void beginTransaction();
		void endTransaction();
		void setTransactionSuccessful();
		void execSQL(String query);
		Cursor query(String from, String[] select, String where, String[] args, String groupBy, String having, String order, String limit);
		Cursor rawQuery(String query, String[] args);
		int delete(String from, String where, String[] args);
		long insert(String from, String notNull, ContentValues values);
		int update(String from, ContentValues values, String where, String[] args);
		long countMetadata();
		String describe();
	}

	// Encrypted DB Access

	public final class EncryptedDatabase implements DbAccess {

		/**
		 * SQLCipher handle, opened for writing with the cipher passed to the constructor.
		 */
		public final net.sqlcipher.database.SQLiteDatabase database;

		/**
		 * Loads the native libraries before any SQLCipher call. It deletes any plain file for the
		 * same key, so switching to encryption discards plain data; for example, key "42" maps to
		 * "messages-42.db" and "messages-42.dbe". It then probes the encrypted file with a
		 * read-only open. If that throws, for example with a different cipher, the file is deleted
		 * and a fresh helper recreates it. The probe handle is closed before the writable open.
		 */
		public EncryptedDatabase(Context context, String key, String cipher, boolean passwordChanged) {
			System.loadLibrary("crypto");
			System.loadLibrary("sqlcipher");

			String messagesPlain = "messages-" + key + ".db";
			String messagesEncrypted = "messages-" + key + ".dbe";

			try {
				context.deleteDatabase(messagesPlain);
			} catch (Exception ignored) {}

			if (passwordChanged) {
				Debugger.w(TAG, "delete encrypted db since new password was passed in");
				try {
					context.deleteDatabase(messagesEncrypted);
				} catch (Exception ignored) {}
			}

			Debugger.w(TAG, "open encrypted db=" + messagesEncrypted + ", version=7");

			net.sqlcipher.database.SQLiteOpenHelper openHelper = new EncryptedOpenHelper(context, messagesEncrypted);
			try {
				net.sqlcipher.database.SQLiteDatabase d = openHelper.getReadableDatabase(cipher);
				if (d != null) {
					Debugger.i(TAG, "Was able to open encrypted db");
					d.close();
				}
			} catch (Exception ex) {
				Debugger.e(TAG, "Exception trying to open encrypted db. Nuke it");
				try {
					context.deleteDatabase(messagesEncrypted);
				} catch (Exception ignored) {}
				openHelper = new EncryptedOpenHelper(context, messagesEncrypted);
			}

			database = openHelper.getWritableDatabase(cipher);

			// IF NOT EXISTS makes these statements repeatable, so they run on every open. They
			// cover the lookups used above: context by key, metadata by cid and mid, content by
			// mid and participants by cid.
			String[] indices = new String[] {
					"CREATE INDEX IF NOT EXISTS context_index ON context(context)",
					"CREATE INDEX IF NOT EXISTS cid_mmd_index ON metadata(cid)",
					"CREATE INDEX IF NOT EXISTS mid_mmd_index ON metadata(mid)",
					"CREATE INDEX IF NOT EXISTS mid_msg_index ON messages(mid)",
					"CREATE INDEX IF NOT EXISTS cid_mr_index ON mesgrxers(cid)"
			};

			for (String index : indices) {
				database.execSQL(index);
			}
		}

        @Override
        public void beginTransaction() {
            database.beginTransaction();
        }

        @Override
        public void endTransaction() {
            database.endTransaction();
        }

        @Override
        public void setTransactionSuccessful() {
            database.setTransactionSuccessful();
        }

        /**
         * Disk I/O errors are logged and swallowed here; any other exception reaches the caller.
         */
        @Override
        public void execSQL(String query) {
			try {
            	database.execSQL(query);
			} catch (SQLiteDiskIOException e) {
				Debugger.s(TAG, "Fail execSQL stmt=" + query);
				Debugger.w(TAG, "Fail execSQL e=" + e);
			}
        }

        @Override
        public Cursor query(String from, String[] select, String where, String[] args, String groupBy, String having, String order, String limit) {
            return database.query(from, select, where, args, null, null, order, limit);
        }

        @Override
        public Cursor rawQuery(String query, String[] args) {
            return database.rawQuery(query, null);
        }

        @Override
        public int delete(String from, String where, String[] args) {
            return database.delete(from, where, args);
        }

        @Override
        public long insert(String from, String notNull, ContentValues values) {
            return database.insert(from, null, values);
        }

        /**
         * Counts all metadata rows.
         */
        @Override
        public long countMetadata() {
            return net.sqlcipher.DatabaseUtils.queryNumEntries(database, "metadata");
        }

		/**
		 * Reports row counts for metadata, messages and participants; the context table is not
		 * counted.
		 */
		@Override
		public String describe() {
			StringBuilder descr = new StringBuilder("Message Database (Enc):");
			descr.append("\nMetadata Count: ");
			descr.append(net.sqlcipher.DatabaseUtils.queryNumEntries(database, "metadata"));
			descr.append("\nMessage Count: ");
			descr.append(net.sqlcipher.DatabaseUtils.queryNumEntries(database, "messages"));
			descr.append("\nReceivers Count: ");
			descr.append(net.sqlcipher.DatabaseUtils.queryNumEntries(database, "mesgrxers"));
			return descr.toString();
		}

		@Override
		public int update(String from, ContentValues values, String where, String[] args) {
			return database.update(from, values, where, args);
		}

		@Override
		public void close() {
			if (database != null) {
                database.close();
            }
        }

        /**
         * Schema version 7. onCreate builds the four tables; context keys, metadata mids, content
         * mids and (cid, uid) pairs are each unique.
         */
        public class EncryptedOpenHelper extends net.sqlcipher.database.SQLiteOpenHelper {

			public EncryptedOpenHelper(Context context, String db) {
				super(context, db, null, 7);
			}

			@Override
			public void onCreate(net.sqlcipher.database.SQLiteDatabase database) {
				Debugger.i(TAG, "Creating message database");

				String[] defs = new String[] {
						"CREATE TABLE context (_id INTEGER PRIMARY KEY,context TEXT NOT NULL UNIQUE,name TEXT,lastMid INTEGER);",
						"CREATE TABLE metadata (_id INTEGER PRIMARY KEY,mid INTEGER UNIQUE,cid INTEGER,msgfromid INTEGER,timestamp INTEGER,type INTEGER,status INTEGER,summary TEXT,total INTEGER,received INTEGER,opened INTEGER);",
						"CREATE TABLE messages (_id INTEGER PRIMARY KEY,mid INTEGER UNIQUE,message TEXT,image TEXT);",
						"CREATE TABLE mesgrxers (cid INTEGER,uid INTEGER,username TEXT,firstname TEXT,lastname TEXT,customer TEXT,UNIQUE(cid, uid));"
				};
				for (String def : defs) {
					database.execSQL(def);
				}
            }

			/**
			 * A downgrade takes the onUpgrade path. Since only 6 to 7 is a known step, any
			 * downgrade drops the tables and recreates them.
			 */
			@Override
            public void onDowngrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
				Debugger.w(TAG, "Downgrading message database from version " + oldVersion + " to " + newVersion +
                        ", which will destroy all old data");
				onUpgrade(db, oldVersion, newVersion);
            }

            /**
             * The 6 to 7 step keeps existing data and only adds the lastMid column read by
             * getContextInfo. Any other version pair drops messages, metadata and mesgrxers and
             * then runs onCreate.
             */
            @Override
            public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
                if (oldVersion == 6 && newVersion == 7) {
                    Debugger.w(TAG, "Clean upgrade message database from version " + oldVersion + " to " + newVersion);
					String[] queries = new String[] { "ALTER TABLE context ADD COLUMN lastMid INTEGER;" };
					for (String query : queries) {
						db.execSQL(query);
					}
				} else {
					Debugger.w(TAG, "No upgrade path from version " + oldVersion + " to " + newVersion + ". Must destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS messages");
					db.execSQL("DROP TABLE IF EXISTS metadata");
					db.execSQL("DROP TABLE IF EXISTS mesgrxers");
					onCreate(db);
				}
			}
		}
	}

	// Standard DB Access

	public final class PlainDatabase implements DbAccess {

		/**
		 * Android SQLite handle, opened writable by the constructor.
		 */
		public SQLiteDatabase database;

		/**
		 * Unlike the encrypted path, this leaves any encrypted file alone. A file that cannot be
		 * opened is deleted and recreated through a new helper before the writable open and index
		 * creation.
		 */
		public PlainDatabase(Context context, String key) {
			String messagesPlain = "messages-" + key + ".db";

			Debugger.w(TAG, "open non-encrypted db=" + messagesPlain + ", version=7");

			SQLiteOpenHelper openHelper = new PlainOpenHelper(context, messagesPlain);

			try {
				SQLiteDatabase d = openHelper.getReadableDatabase();
				if (d != null) {
					Debugger.i(TAG, "Was able to open db");
					d.close();
				}
			} catch (Exception ex) {
				Debugger.e(TAG, "Exception trying to open db. Nuke it");
				try {
					context.deleteDatabase(messagesPlain);
				} catch (Exception ignored) {}
				openHelper = new PlainOpenHelper(context, messagesPlain);
			}
			database = openHelper.getWritableDatabase();

			String[] indices = new String[] {
					"CREATE INDEX IF NOT EXISTS context_index ON context(context)",
					"CREATE INDEX IF NOT EXISTS cid_mmd_index ON metadata(cid)",
					"CREATE INDEX IF NOT EXISTS mid_mmd_index ON metadata(mid)",
					"CREATE INDEX IF NOT EXISTS mid_msg_index ON messages(mid)",
					"CREATE INDEX IF NOT EXISTS cid_mr_index ON mesgrxers(cid)"
			};

			for (String index : indices) {
				database.execSQL(index);
			}
		}

		@Override
		public void beginTransaction() {
			database.beginTransaction();
		}

		@Override
		public void endTransaction() {
			database.endTransaction();
		}

		@Override
		public void setTransactionSuccessful() {
			database.setTransactionSuccessful();
		}

		/**
		 * Unlike the encrypted implementation, every exception from execSQL reaches the caller,
		 * including from the VACUUM run by reset and by the import thread.
		 */
		@Override
		public void execSQL(String query) {
			database.execSQL(query);
		}

		@Override
		public Cursor query(String from, String[] select, String where, String[] args, String groupBy, String having, String order, String limit) {
			return database.query(from, select, where, args, null, null, order, limit);
		}

		@Override
		public Cursor rawQuery(String query, String[] args) {
			return database.rawQuery(query, null);
		}

		@Override
		public int delete(String from, String where, String[] args) {
			return database.delete(from, where, args);
		}

		@Override
		public long insert(String from, String notNull, ContentValues values) {
			// Android's insert returns -1 when the row cannot be inserted, for example on a UNIQUE
			// conflict. createContext returns that value as a context id.
			return database.insert(from, null, values);
		}

		@Override
		public long countMetadata() {
			return DatabaseUtils.queryNumEntries(database, "metadata");
		}

		/**
		 * Same counts as the encrypted describe, but with the label Std.
		 */
		@Override
		public String describe() {
			StringBuilder descr = new StringBuilder("Message Database (Std):");
			descr.append("\nMetadata Count: ");
			descr.append(DatabaseUtils.queryNumEntries(database, "metadata"));
			descr.append("\nMessage Count: ");
			descr.append(DatabaseUtils.queryNumEntries(database, "messages"));
			descr.append("\nParticipants Count: ");
			descr.append(DatabaseUtils.queryNumEntries(database, "mesgrxers"));
			return descr.toString();
		}

		@Override
		public int update(String from, ContentValues values, String where, String[] args) {
			return database.update(from, values, where, args);
		}

		@Override
		public void close() {
			if (database != null) {
                database.close();
            }
        }

		/**
		 * Same version 7 schema and upgrade rules as the encrypted helper, for the plain store.
		 */
		public class PlainOpenHelper extends SQLiteOpenHelper {

			public PlainOpenHelper(Context context, String db) {
				super(context, db, null, 7);
			}

			@Override
			public void onCreate(SQLiteDatabase database) {
				Debugger.i(TAG, "Creating message database");

				String[] defs = new String[] {
						"CREATE TABLE context (_id INTEGER PRIMARY KEY,context TEXT NOT NULL UNIQUE,name TEXT,lastMid INTEGER);",
						"CREATE TABLE metadata (_id INTEGER PRIMARY KEY,mid INTEGER UNIQUE,cid INTEGER,msgfromid INTEGER,timestamp INTEGER,type INTEGER,status INTEGER,summary TEXT,total INTEGER,received INTEGER,opened INTEGER);",
						"CREATE TABLE messages (_id INTEGER PRIMARY KEY,mid INTEGER UNIQUE,message TEXT,image TEXT);",
						"CREATE TABLE mesgrxers (cid INTEGER,uid INTEGER,username TEXT,firstname TEXT,lastname TEXT,customer TEXT,UNIQUE(cid, uid));"
				};

				for (String def : defs) {
					database.execSQL(def);
				}
			}

			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Debugger.w(TAG, "Downgrading message database from version " + oldVersion + " to " + newVersion +
						", which will destroy all old data");
				onUpgrade(db, oldVersion, newVersion);
			}

			/**
			 * Version 6 to 7 only adds lastMid; every other pair drops the message, metadata and
			 * participant tables and recreates the schema.
			 */
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (oldVersion == 6 && newVersion == 7) {
					Debugger.w(TAG, "Clean upgrade message database from version " + oldVersion + " to " + newVersion);
					String[] queries = new String[] { "ALTER TABLE context ADD COLUMN lastMid INTEGER;" };
					for (String query : queries) {
						db.execSQL(query);
					}
				} else {
					Debugger.w(TAG, "No upgrade path from version " + oldVersion + " to " + newVersion + ". Must destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS messages");
					db.execSQL("DROP TABLE IF EXISTS metadata");
					db.execSQL("DROP TABLE IF EXISTS mesgrxers");
					onCreate(db);
				}
			}
		}
	}

	/**
	 * Queues metadata for import and starts the import thread unless one is running; the thread
	 * takes the queue in passes (processPendingMetadata).
	 */
	public final void addMetaDataToDatabase(MessageMetaData[] metadatas) {
		// Items are queued before the instance monitor is taken. The import thread re-checks the
		// queue under that monitor as it exits, so items added after its last pass either make it
		// restart or find importThread null here and start a new one.
		synchronized (pendingMetadata) {
			for (MessageMetaData mmd : metadatas) {
				pendingMetadata.add(mmd);
			}
		}
		synchronized (this) {
			if (importThread == null) {
				importThread = new Thread(new ImportThread(), "MetadataImport");
				importThread.start();
			}
		}
	}

	/**
	 * Runs passes until the queue is empty, pausing 250 ms between them so other callers can take
	 * the instance monitor. It collects per-context results across all passes, notifies the
	 * listener once, and then clears importThread.
	 */
	public final class ImportThread implements Runnable {

		@Override
		public void run() {
			Debugger.i(TAG, "Start metadata import thread");

			int metadataAdded = 0;

			LongSparseArray<PendingContext> importContexts = new LongSparseArray<>();

			boolean failed = false;
			try {
			// An interrupt during the pause is swallowed, so the loop ends only when the queue is
			// empty (reset empties it) or a pass throws.
			while (!pendingMetadata.isEmpty()) {
				metadataAdded += processPendingMetadata(importContexts);

				if (!pendingMetadata.isEmpty()) {
					Debugger.i(TAG, "metadata import: take a break");
					try {
						Thread.sleep(250);
					} catch (InterruptedException ignored) {
					}
				}
			}
			} catch (RuntimeException e) {
				failed = true;
				Debugger.w(TAG, "metadata import stopped: " + e);
			}

			// Only notify the listener when something was imported
			if (metadataAdded > 0) {
				Debugger.i(TAG, "Added " + metadataAdded + " metadatas to db. " + importContexts.size() + " contexts have new messages.");

				// importContexts holds every context touched in this run, with the unread items
				// gathered over all passes.
				if (listener != null) {
					((MessageManager.CountObserver)listener).onCountsLoaded(importContexts);
				}
			}

            synchronized (MessageDatabase.this) {
				importThread = null;
				// VACUUM runs under the instance monitor, so it cannot overlap a pass. A new
				// thread is started only if this run did not fail and items arrived after the last
				// pass.
				db.execSQL("VACUUM");
				if (!failed && !pendingMetadata.isEmpty()) {
					importThread = new Thread(new ImportThread(), "MetadataImport");
					importThread.start();
				}
			}

			Debugger.i(TAG, "Exit metadata import thread");
		}
	}
}
