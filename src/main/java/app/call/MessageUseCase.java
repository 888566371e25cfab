/*
 * Serves message reads, sends and read-state changes to the screens from the bound service's
 * message store, and queues the matching server work on the engine's message manager. store() and
 * server() are looked up again on every call, so each public method checks for null first and
 * returns its fallback. Reads try the store's two in-memory caches before its SQLite tables. A
 * send writes a local row under a temporary mid and records it in pendingUpdates before the send
 * task is queued. Marking a message opened updates the metadata table, the cached object and
 * unreadCounts, the last under the store's lock.
 */
package app.call;

import android.content.ContentValues;
import android.database.Cursor;

import app.messaging.model.HtmlText;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.MessageManager;
import app.base.CallIdentity;
import app.base.PttMetaData;
import app.call.event.MessageDatabase;
import app.chat.ESChatMessageMetaData;
import app.core.CoreEngine;
import app.messaging.DeleteAllMessagesTask;
import app.messaging.GetMessageTask;
import app.messaging.MarkAllReadTask;
import app.messaging.SendMessageTask;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Messages for the screens, over the running service's message store (MessageManager with its
 * MessageDatabase) and the engine's message manager, which talks to the server. Every member gives
 * a fixed fallback (null, -1, 0, false or an empty array) while the service is not bound or
 * messaging is not set up, so callers never see a missing service as an exception.
 *
 * Messages being sent are stored under a temporary mid above Integer.MAX_VALUE (the range the
 * store never fetches from the server) until the server's mid replaces it.
 */
public final class MessageUseCase {
    private static final String TAG = "MSGUC";

    /** Message status of an unopened message; opened ones have {@link #OPENED}. */
    private static final int UNOPENED = 0;
    /**
     * Also written as the status of every message this device sends, so its own messages never
     * count as unopened.
     */
    private static final int OPENED = 1;

    /**
     * Null whenever the connection holds no CoreServiceManager; it is fetched on each call, so no
     * reference to a stale service is kept between calls.
     */
    private static MessageManager store() {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        return core != null ? core.messageManager : null;
    }

    /**
     * Null unless the core is a CoreEngine, and its msgManager can itself be null, since
     * CallManager.configureFeatures clears it when messaging is not granted; callers therefore
     * check the result.
     */
    private static app.messaging.MessageManager server() {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        return core != null && core.core instanceof CoreEngine ? ((CoreEngine) core.core).msgManager : null;
    }

    /**
     * The store's own participant's uid when one is set, otherwise the user id held by the
     * database cache; used to leave the own user out of recipients and to add it to conversation
     * keys.
     */
    private static int ownUid(MessageManager store) {
        return store.participant != null ? store.participant.uid : store.cache.userId;
    }

    /** Reads one message's metadata and content from the store, or null when it has no such mid. */
    private static PttMetaData read(MessageManager store, long mid) {
        // The query is limited to one row, so found holds at most one entry; a null result is
        // taken as no such mid, and content is loaded into the array before its first entry is
        // returned.
        PttMetaData[] found = store.cache.readMessageMetaData(store.cache.db.query("metadata", null, "mid=?",
                new String[]{Long.toString(mid)}, null, null, null, "1"));
        if (found == null) {
            return null;
        }
        store.cache.loadContentIntoMessages(found);
        return found[0];
    }

    /**
     * The message with its content, from the store's caches or its database. Content still missing
     * for a message the server knows is fetched; it arrives later as a message update.
     */
    public PttMetaData getMessage(long mid) {
        // Searches textMessageCache, then systemMessageCache, then the database; a database hit is
        // put in a cache, so the next call for this mid is served from memory.
        MessageManager store = store();
        if (store == null) {
            return null;
        }
        PttMetaData md = store.textMessageCache.get(mid);
        if (md == null) {
            md = store.systemMessageCache.get(mid);
        }
        if (md == null) {
            md = read(store, mid);
            if (md == null) {
                return null;
            }
            // Bit 2 of type picks the system cache. sendMessage sets that bit for a message with a
            // label, so type 3 (note and label) lands in systemMessageCache and type 1 in
            // textMessageCache.
            if ((md.type & 2) == 2) {
                store.systemMessageCache.put(mid, md);
            } else {
                store.textMessageCache.put(mid, md);
            }
        }
        app.messaging.MessageManager server = server();
        // Only mids from 1 to Integer.MAX_VALUE are fetched from the server. Temporary mids of
        // pending sends start at 2147483648, fail mid <= Integer.MAX_VALUE and are never
        // requested; md is returned at once even while its content is still missing.
        if (server != null && mid > 0 && mid <= Integer.MAX_VALUE && store.isContentMissing(md)) {
            Debugger.i(TAG, "getMessage: fetch content of mid=" + mid);
            server.taskRunner.enqueue(new GetMessageTask(server, mid));
        }
        return md;
    }

    /** The message's metadata and stored content, read from the database; nothing is fetched. */
    public PttMetaData getMessageMetaData(long mid) {
        // Bypasses both caches and never queues a fetch, so content missing from the database
        // stays missing in the result.
        MessageManager store = store();
        return store != null ? read(store, mid) : null;
    }

    /** The newest message of each conversation, newest conversation first. */
    public PttMetaData[] fetchMessageMetaData() {
        // An empty array rather than null when unbound, so list screens can iterate the result
        // directly.
        MessageManager store = store();
        if (store == null) {
            return new PttMetaData[0];
        }
        // SQLite takes the bare columns of a MAX() aggregate from the row holding the maximum.
        Cursor cursor = store.cache.db.rawQuery(
                "SELECT *, MAX(timestamp) FROM metadata GROUP BY cid ORDER BY timestamp DESC", null);
        PttMetaData[] latest = store.cache.readMessageMetaData(cursor);
        // A null from readMessageMetaData (for instance no rows at all) also becomes an empty
        // array.
        return latest != null ? latest : new PttMetaData[0];
    }

    /** A page of a conversation: count messages from position on, oldest first; null on failure. */
    public PttMetaData[] loadMessages(long contextId, int position, int count, boolean autoFetch) {
        MessageManager store = store();
        // Paging, and whatever autoFetch triggers, is left to the store; unlike
        // fetchMessageMetaData this returns null, not an empty array, when unbound.
        return store != null ? store.getMessagesByContext(contextId, position, count, autoFetch) : null;
    }

    /** The list row of a message, its summary and label as plain text as the conversation shows them. */
    public ESChatMessageMetaData toChatMessage(PttMetaData md) {
        // md must not be null. A null timestamp becomes 0 and a null sender becomes uid 0; summary
        // and label lose their HTML markup and surrounding whitespace.
        return new ESChatMessageMetaData(md.mid, md.opened, md.received, md.total,
                md.timestamp != null ? md.timestamp.getTime() : 0L, md.status, md.type,
                HtmlText.stripHtmlTrimmed(md.summary), HtmlText.stripHtmlTrimmed(md.label), md.sender != null ? md.sender.uid : 0,
                md.payload, md.receivers);
    }

    /** What a screen needs to open the conversation of a message. */
    public ESChatMessageMetaData getDestinationArgs(PttMetaData md) {
        // Delegates wholly to toChatMessage, so the list row and the navigation arguments always
        // carry the same fields.
        return toChatMessage(md);
    }

    /** How many messages arrived that the user has not seen yet. */
    public int newMessageCount() {
        MessageManager store = store();
        // 0 while the service is not bound.
        return store != null ? store.getNewMessageCount() : 0;
    }

    /** Whether the one-to-one or ad-hoc conversation of these call participants has unopened messages. */
    public boolean hasUnopenedMessages(Participant[] participants) {
        MessageManager store = store();
        if (store == null || participants == null || participants.length == 0) {
            return false;
        }
        // Conversation keys include the own user, so it is appended when the call's participants
        // lack it. Example: participants 7 and 9 with own uid 5 give uids [7, 9, 5]; when 5 is
        // already among them the array keeps the participants' length.
        int own = ownUid(store);
        boolean hasOwn = false;
        for (Participant p : participants) {
            hasOwn |= p.userId == own;
        }
        int[] uids = new int[participants.length + (hasOwn ? 0 : 1)];
        for (int i = 0; i < participants.length; i++) {
            uids[i] = participants[i].userId;
        }
        if (!hasOwn) {
            uids[participants.length] = own;
        }
        long cid = store.getContextId(uids);
        // A negative cid is treated as no conversation, and the method answers false without
        // asking for the unread count.
        return cid >= 0 && store.getUnopenedCountForContext(cid) > 0;
    }

    /** The conversation of exactly these users (the own user included), or -1 when there is none. */
    public long getIndexOfAdhoc(List<Integer> uids) {
        // Unlike hasUnopenedMessages, the own uid is not added here, so the caller must include
        // it; uids must be non-null and hold no null element, or unboxing throws.
        MessageManager store = store();
        if (store == null) {
            return -1L;
        }
        int[] ids = new int[uids.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = uids.get(i);
        }
        return store.getContextId(ids);
    }

    /** Makes the conversation of the own user with these contacts; returns its id, -1 on failure. */
    public long createAdhoc(ContactList.Entry[] contacts) {
        MessageManager store = store();
        if (store == null) {
            return -1L;
        }
        // Capacity leaves room for the own participant appended after the loop.
        ArrayList<MessageParticipant> members = new ArrayList<>(contacts.length + 1);
        int own = ownUid(store);
        for (ContactList.Entry contact : contacts) {
            // The own user is skipped among the contacts so it is not listed twice; it is added
            // once below from store.participant.
            if (contact.id == own) {
                continue;
            }
            MessageParticipant member = new MessageParticipant();
            member.uid = contact.id;
            member.username = contact.username;
            member.first = contact.firstName;
            member.last = contact.lastName;
            member.customer = contact.customer;
            members.add(member);
        }
        // When store.participant is null, the own user is missing from both the member list and
        // the key built from it.
        if (store.participant != null) {
            members.add(store.participant);
        }
        int[] uids = new int[members.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = members.get(i).uid;
        }
        MessageDatabase db = store.cache;
        // An existing conversation with the same member key is reused; otherwise one is created
        // without a name.
        String key = db.buildIndividualKey(uids);
        long cid = db.getContextIdFor(key);
        if (cid < 0) {
            cid = db.createContext(key, null);
        }
        // Members are added only when absent from the stored participants, so repeating the call
        // for the same contacts adds no duplicates; a negative cid skips this and is returned as
        // the failure value.
        if (cid >= 0) {
            MessageParticipant[] known = db.loadParticipants(cid);
            for (MessageParticipant member : members) {
                if (db.isMissingParticipant(known, member.uid)) {
                    db.addParticipant(cid, member);
                }
            }
        }
        return cid;
    }

    /**
     * The conversation of the group, made when it has none yet; -1 on failure. Group conversations
     * are keyed "G:gid," followed by the member uids; the first one found is taken.
     */
    public long getGroupThread(GroupList.Entry group) {
        MessageManager store = store();
        if (store == null) {
            return -1L;
        }
        MessageDatabase db = store.cache;
        // The key built without members is matched as a prefix (key + "%"), so a conversation of
        // this group is found whatever member uids follow the gid.
        String key = db.buildGroupKey(group.id, null);
        long cid = -1L;
        // Ordering by _id ascending with a limit of 1 takes the oldest matching conversation when
        // several exist.
        Cursor cursor = db.db.query("context", new String[]{"_id"}, "context LIKE ?",
                new String[]{key + "%"}, null, null, "_id ASC", "1");
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    cid = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Otherwise a conversation is created under the bare prefix key, named after the group; a
        // negative result from createContext is passed back unchanged.
        return cid >= 0 ? cid : db.createContext(key, group.name);
    }

    /**
     * Stores the message (id: conversation, note: text, label: image) in its conversation under a
     * temporary mid and hands it to the server. Returns the temporary mid, or -1 when it cannot be
     * sent: no messaging, no such conversation, or nothing to send.
     */
    public long sendMessage(CallIdentity message) {
        MessageManager store = store();
        app.messaging.MessageManager server = server();
        // A message needs a note, a label or both; with neither, nothing is stored or sent.
        if (store == null || server == null || (message.note == null && message.label == null)) {
            return -1L;
        }
        // message.id carries the conversation id here, not a message id.
        long cid = message.id;
        MessageDatabase.ContextInfo info = store.cache.getContextInfo(cid);
        if (info == null) {
            Debugger.w(TAG, "sendMessage: no conversation cid=" + cid);
            return -1L;
        }
        int own = ownUid(store);
        OutgoingMessage outgoing = new OutgoingMessage(message.note, message.label);
        // A positive stateCode makes it a group send addressed by gid; otherwise every channel uid
        // except the own user becomes a recipient.
        if (info.stateCode > 0) {
            outgoing.toGid = info.stateCode;
        } else {
            // Two passes over the members: the first counts non-own uids to size toUids exactly,
            // the second fills it. Example: channels [5, 7, 9] with own uid 5 give toUids [7, 9];
            // null channels give an empty array.
            int count = 0;
            int[] members = info.channels != null ? info.channels : new int[0];
            for (int uid : members) {
                count += uid != own ? 1 : 0;
            }
            outgoing.toUids = new int[count];
            count = 0;
            for (int uid : members) {
                if (uid != own) {
                    outgoing.toUids[count++] = uid;
                }
            }
        }

        long tempMid;
        // Choosing the next temporary mid and inserting its rows both happen while holding the
        // cache's lock, so two sends made through this method cannot compute the same MAX(mid) +
        // 1.
        synchronized (store.cache) {
            // The long addition avoids int overflow. With no temporary row stored, the mid is
            // 2147483648; with stored temporaries 2147483648 and 2147483649, the query yields
            // 2147483649 and the new mid is 2147483650.
            tempMid = Integer.MAX_VALUE + 1L;
            Cursor cursor = store.cache.db.query("metadata", new String[]{"MAX(mid)"}, "mid>?",
                    new String[]{Integer.toString(Integer.MAX_VALUE)}, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext() && !cursor.isNull(0)) {
                        tempMid = cursor.getLong(0) + 1;
                    }
                } finally {
                    cursor.close();
                }
            }
            ContentValues values = new ContentValues();
            // _id and mid both take the temporary value, so the row can be found by mid until the
            // server's mid replaces it.
            values.put("_id", tempMid);
            values.put("mid", tempMid);
            values.put("cid", cid);
            values.put("msgfromid", own);
            values.put("timestamp", System.currentTimeMillis());
            // Bit 1 marks a note and bit 2 a label, the same bit getMessage uses to choose the
            // system cache.
            values.put("type", (message.note != null ? 1 : 0) | (message.label != null ? 2 : 0));
            values.put("status", OPENED);
            // An image-only message gets an empty summary instead of a null one.
            values.put("summary", message.note != null ? message.note : "");
            values.put("total", 0);
            values.put("received", 0);
            values.put("opened", 0);
            store.cache.db.insert("metadata", null, values);
            ContentValues content = new ContentValues();
            content.put("mid", tempMid);
            content.put("message", message.note);
            content.put("image", message.label);
            // The content row is keyed by the same temporary mid as the metadata row.
            store.cache.db.insert("messages", null, content);
        }
        // The inserted row shifts positions within its conversation, so all cached positions are
        // dropped.
        store.positionCache.evictAll();

        // The server's answer is matched to the oldest pending send (MessageObserver).
        MessageDatabase.ContextRange pending = new MessageDatabase.ContextRange();
        // first carries the temporary mid and last the conversation id.
        pending.first = tempMid;
        pending.last = cid;
        // The entry is added before the send task is queued, so it already exists whenever an
        // answer to this send comes back.
        synchronized (store.pendingUpdates) {
            store.pendingUpdates.add(pending);
        }
        Debugger.i(TAG, "sendMessage: cid=" + cid + ", tempMid=" + tempMid);
        server.taskRunner.enqueue(new SendMessageTask(server, outgoing));
        // The temporary mid lets the caller show the message at once; it is not a server id.
        return tempMid;
    }

    /** Marks a received message opened, here and at the server. */
    public void sendDelivered(long mid) {
        MessageManager store = store();
        if (store == null) {
            return;
        }
        // The local update happens even without the engine's message manager; the server then
        // never hears about this mid from here.
        markOpened(store, mid);
        app.messaging.MessageManager server = server();
        if (server != null) {
            server.queueStatusMessage(mid, OPENED);
        }
    }

    /** Marks every unopened message of the conversation opened. */
    public void markContextAsRead(long contextId) {
        // Mids are collected and the cursor closed before any is marked, because sendDelivered
        // runs its own database updates for each one.
        MessageManager store = store();
        if (store == null) {
            return;
        }
        ArrayList<Long> unopened = new ArrayList<>();
        Cursor cursor = store.cache.db.query("metadata", new String[]{"mid"}, "cid=? AND status=?",
                new String[]{Long.toString(contextId), Integer.toString(UNOPENED)}, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    unopened.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // One status message per mid is queued to the server; a conversation with nothing unopened
        // sends none.
        for (long mid : unopened) {
            sendDelivered(mid);
        }
        // Runs after the per-message updates and drops the conversation's unread entry even if
        // markOpened left some of it in place.
        synchronized (store) {
            if (store.unreadCounts != null) {
                store.unreadCounts.remove(contextId);
            }
        }
    }

    /** Marks all messages opened, here and at the server. */
    public void markAllAsRead() {
        MessageManager store = store();
        if (store == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("status", OPENED);
        // One bulk UPDATE replaces the per-message marking, and the server is told with a single
        // MarkAllReadTask instead of a status per mid.
        store.cache.db.update("metadata", values, "status=?", new String[]{Integer.toString(UNOPENED)});
        // Both caches are emptied rather than patched, so no cached object with the old status is
        // served again.
        store.textMessageCache.evictAll();
        store.systemMessageCache.evictAll();
        synchronized (store) {
            // A null unreadCounts is the no-tracking case that markOpened, markContextAsRead and
            // deleteThread all skip.
            store.unreadCounts = null;
        }
        app.messaging.MessageManager server = server();
        if (server != null) {
            server.taskRunner.enqueue(new MarkAllReadTask(server));
        }
    }

    /** Deletes a conversation with all its messages from the store. */
    public void deleteThread(long contextId) {
        // Only the local store changes; unlike deleteAllThreads, no request goes to the server.
        MessageManager store = store();
        if (store == null) {
            return;
        }
        for (long mid : store.cache.getMessageIdsForContext(contextId)) {
            // Each mid leaves both caches before its rows are deleted, so getMessage cannot return
            // a deleted message from memory.
            store.textMessageCache.remove(mid);
            store.systemMessageCache.remove(mid);
            store.cache.deleteMessage(contextId, Long.toString(mid));
        }
        // Deleted rows change the positions within the conversation, so the position cache is
        // cleared.
        store.positionCache.evictAll();
        synchronized (store) {
            if (store.unreadCounts != null) {
                store.unreadCounts.remove(contextId);
            }
        }
    }

    /** Asks the server to delete all messages; the store is cleared when it answers. */
    public void deleteAllThreads() {
        // Without the engine's message manager nothing happens, and the local store is left
        // untouched here.
        app.messaging.MessageManager server = server();
        if (server != null) {
            server.taskRunner.enqueue(new DeleteAllMessagesTask(server));
        }
    }

    private static void markOpened(MessageManager store, long mid) {
        ContentValues values = new ContentValues();
        values.put("status", OPENED);
        store.cache.db.update("metadata", values, "mid=?", new String[]{Long.toString(mid)});
        PttMetaData cached = store.textMessageCache.get(mid);
        if (cached == null) {
            cached = store.systemMessageCache.get(mid);
        }
        if (cached != null) {
            // The cached object is patched in place, so later cache hits report it opened.
            cached.status = OPENED;
        }
        // The message no longer counts as new.
        synchronized (store) {
            if (store.unreadCounts == null) {
                // With no unread tracking there is nothing to decrement.
                return;
            }
            // Walks backwards so removeAt(i) never shifts an entry that has not been visited yet.
            for (int i = store.unreadCounts.size() - 1; i >= 0; i--) {
                MessageDatabase.PendingContext context = store.unreadCounts.valueAt(i);
                if (context.pendingMetadata == null) {
                    continue;
                }
                // Every pending entry with this mid is removed and each removal lowers unreadCount
                // by one; a conversation that reaches 0 or below is dropped from unreadCounts.
                for (Iterator<MessageMetaData> it = context.pendingMetadata.iterator(); it.hasNext(); ) {
                    if (it.next().mid == mid) {
                        it.remove();
                        context.unreadCount--;
                    }
                }
                if (context.unreadCount <= 0) {
                    store.unreadCounts.removeAt(i);
                }
            }
        }
    }
}
