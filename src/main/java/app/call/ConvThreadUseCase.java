/*
 * Answers per-conversation counts and message ids from the bound service's message store, and
 * keeps the last-seen mid in its context table. Counts come from the store's in-memory unread map
 * and cache. Positions and the first mid come from direct queries on the metadata table, ordered
 * by timestamp.
 */
package app.call;

import android.content.ContentValues;
import android.database.Cursor;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.MessageManager;
import app.call.event.MessageDatabase;

import com.milalia.eptt.android.ESChatServiceConnection;

/**
 * A conversation's figures for the message screens, read from the running service's message store
 * by the conversation (context) id; positions count the conversation's messages oldest first.
 * While the service is not bound every figure is -1 (unknown) and nothing is stored.
 */
public final class ConvThreadUseCase implements ValueChannel {

    /**
     * The store is looked up afresh on every call, so a bind or unbind between calls is picked up.
     */
    private static MessageManager store() {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        return core != null ? core.messageManager : null;
    }

    /** Messages that arrived for the conversation and were not seen yet. */
    @Override
    public int readFlag(long contextId) {
        MessageManager store = store();
        if (store == null) {
            return -1;
        }
        // The unread map is read and changed only while holding the store's monitor, the same lock
        // reset uses.
        synchronized (store) {
            MessageDatabase.PendingContext pending = store.unreadCounts != null ? store.unreadCounts.get(contextId) : null;
            // A conversation with no entry counts 0, which is distinct from the -1 returned while
            // unbound.
            return pending != null ? pending.unreadCount : 0;
        }
    }

    /** Unopened messages of the conversation. */
    @Override
    public int readInt(long contextId) {
        MessageManager store = store();
        return store != null ? store.getUnopenedCountForContext(contextId) : -1;
    }

    /** The mid of the message last seen in the conversation, -1 when none was saved. */
    @Override
    public long readLong(long contextId) {
        MessageManager store = store();
        if (store == null) {
            return -1L;
        }
        MessageDatabase.ContextInfo info = store.cache.getContextInfo(contextId);
        // A saved lastMid of 0 or below is reported as -1.
        return info != null && info.lastMid > 0 ? info.lastMid : -1L;
    }

    /** Messages in the conversation. */
    @Override
    public int readShort(long contextId) {
        MessageManager store = store();
        return store != null ? store.cache.getMessageCount(contextId) : -1;
    }

    /** The position of the message in its conversation, -1 when it is not there. */
    @Override
    public int compareRange(long contextId, long mid) {
        MessageManager store = store();
        if (store == null) {
            return -1;
        }
        // This walks every mid in the conversation, oldest first, so the cost grows with its size.
        // Example: with mids 7, 9, 12 in that order, compareRange(c, 12) returns 2.
        Cursor cursor = store.cache.db.query("metadata", new String[]{"mid"}, "cid=?",
                new String[]{Long.toString(contextId)}, null, null, "timestamp ASC", null);
        if (cursor != null) {
            try {
                for (int position = 0; cursor.moveToNext(); position++) {
                    if (cursor.getLong(0) == mid) {
                        return position;
                    }
                }
            } finally {
                // The finally block closes the cursor even when a match returns early.
                cursor.close();
            }
        }
        return -1;
    }

    /** The mid of the conversation's first (oldest) message, -1 when it has none. */
    @Override
    public long readValue(long contextId) {
        MessageManager store = store();
        if (store == null) {
            return -1L;
        }
        // The limit of "1" fetches only the oldest row.
        Cursor cursor = store.cache.db.query("metadata", new String[]{"mid"}, "cid=?",
                new String[]{Long.toString(contextId)}, null, null, "timestamp ASC", "1");
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1L;
    }

    /** The conversation is on screen: its arrived messages no longer count as unseen. */
    @Override
    public void reset(long contextId) {
        MessageManager store = store();
        if (store == null) {
            return;
        }
        synchronized (store) {
            if (store.unreadCounts != null) {
                // With the entry gone, readFlag reports 0 for this conversation.
                store.unreadCounts.remove(contextId);
            }
        }
    }

    /** Saves the mid of the message last seen in the conversation. */
    @Override
    public void writeRange(long contextId, long mid) {
        MessageManager store = store();
        if (store == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("lastMid", mid);
        // update only changes an existing context row with this _id; no row is inserted, so for an
        // unknown conversation readLong stays -1.
        store.cache.db.update("context", values, "_id=?", new String[]{Long.toString(contextId)});
    }
}
