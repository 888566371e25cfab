package app.audio.routing;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.util.LruCache;

import app.base.PttMetaData;
import app.call.event.AlarmTimers;
import app.call.event.MessageDatabase;

import app.core.api.LocationClientOptions.BusyTimeout;

import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceNotification;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Iterator;

import app.core.CoreEngine;
import app.messaging.GetMessageTask;
import app.ptt.util.LogUtil;

/**
 * Owns the message database and three LRU caches, and sends unread-count and new-message updates
 * to listeners through MessageObserver.
 */
public class MessageManager {
    public final CoreServiceManager owner;
    public final AlarmTimers timer;
    public long purgeHours;
    public final MessageDatabase cache;
    public MessageObserver dispatcher;

    /**
     * Text and system messages are cached by mid. Positions are cached separately, and that cache
     * is cleared whenever the database contents change.
     */
    public final LruCache<Long, PttMetaData> textMessageCache = new LruCache<>(100);
    public final LruCache<Integer, PttMetaData> positionCache = new LruCache<>(100);
    public final LruCache<Long, PttMetaData> systemMessageCache = new LruCache<>(10);

    /**
     * Flag for first rx message determines whether we should purge messages
     */
    public boolean firstRx = false;

    /**
     * Map from Context id to a pending message count.
     */
    public LongSparseArray<MessageDatabase.PendingContext> unreadCounts = null;

    /**
     * This is sized for two ranges. An ArrayList grows past that if more are added.
     */
    public final ArrayList<MessageDatabase.ContextRange> pendingUpdates = new ArrayList<>(2);

    public MessageParticipant participant = null;

    public MessageManager(CoreServiceManager sdk, AlarmTimers timers, String dbName) {
        this.owner = sdk;
        this.timer = timers;
        this.cache = new MessageDatabase(sdk.context, dbName);
        this.cache.listener = new CountObserver();
        dispatcher = new MessageObserver(sdk, this, cache);
    }

    public MessageManager(CoreServiceManager sdk, AlarmTimers timers, String dbName, String dbKey, boolean encrypt) {
        this.owner = sdk;
        this.timer = timers;
        this.cache = new MessageDatabase(sdk.context, dbName, dbKey, encrypt);
        this.cache.listener = new CountObserver();
        dispatcher = new MessageObserver(sdk, this, cache);
    }

    public void setUsername(int id, String username, String firstName, String lastName, String customerName) {
        Debugger.s("ESCMM", "setUsername id=" + id + ", username=" + username);
        participant = new MessageParticipant();
        participant.uid = id;
        participant.username = username;
        participant.first = firstName;
        participant.last = lastName;
        participant.customer = customerName;
        cache.userId = id;
    }

    /**
     * A timer callback that repeats the purge with the last stored purgeHours. When purgeHours is
     * 0 or less, it stops rescheduling.
     */
    public final BusyTimeout expiryTask = new BusyTimeout() {
        @Override
        public void expired() {
            if (purgeHours > 0) {
                purgeMessagesOlderThan(purgeHours);
            }
        }
    };

    /**
     * Identify messages older than 'now - purgeHours'
     */
    public final void purgeMessagesOlderThan(long purgeHours) {
        // The stored value is also what the timer callback uses on later runs.
        this.purgeHours = purgeHours;
        // purge job runs once an hour, max.
        timer.cancelTimer(expiryTask);
        cache.retentionHours = purgeHours;
        if (purgeHours > 0L) {
            // The cutoff is now minus the purge hours. For example, purgeHours 24 gives now -
            // 86,400,000 ms, and rows with older timestamps are purged.
            long epoch = System.currentTimeMillis() - purgeHours * 60L * 60L * 1000L;
            MessageDatabase.DbAccess db = cache.db;
            // "mid,timestamp" is passed as one column string, so column 0 is mid and column 1 is
            // timestamp.
            String[] columns = {"mid,timestamp"};
            String[] args = new String[1];
            args[0] = Long.toString(epoch);
            Cursor cursor = db.query("metadata", columns, "timestamp<?", args, null, null, null, null);
            long[] mids = null;
            if (cursor != null) {
                try {
                    // On an empty result or a read error, mids stays null and nothing is deleted.
                    // The cursor is closed in either case.
                    if (cursor.getCount() > 0) {
                        int count = cursor.getCount();
                        mids = new long[count];
                        for (int i = 0; i < count; i++) {
                            cursor.moveToNext();
                            mids[i] = cursor.getLong(0);
                            Debugger.s("MDB", "mid=" + mids[i] + ", " + cursor.getLong(1) + " < " + epoch);
                        }
                    }
                } catch (Exception e) {
                    Debugger.i("MDB", "Fail getMessageMidsOlderThan: " + e);
                } finally {
                    cursor.close();
                }
            }
            Debugger.i("MDB", "getMessageMidsOlderThan: " + epoch + ", " + (mids != null ? mids.length : 0));
            LogUtil.logWithInt(new StringBuilder().append("purgeOldMessages: purgeHours=").append(purgeHours).append(", count="), mids != null ? mids.length : 0, "ESCMM");
            if (mids != null) {
                for (long mid : mids) {
                    textMessageCache.remove(mid);
                    systemMessageCache.remove(mid);
                    String midKey = Long.toString(mid);
                    long cid = cache.getCidForMid(midKey);
                    // A failed delete sets cid to -1, so no context-deleted event is sent for that
                    // mid.
                    if (!cache.deleteMessage(cid, midKey)) {
                        cid = -1L;
                    }
                    if (cid > 0) {
                        dispatcher.onContextDeleted(cid);
                    }
                }
                // Positions shift after deletions, so the whole position cache is dropped instead
                // of removing single entries.
                positionCache.evictAll();
            }
            MessageObserver observer = dispatcher;
            int newCount = getNewMessageCount();
            int unopenedCount = getUnopenedCount();
            int totalCount = getTotalMessageCount();

            EventCallbacks[] listeners;
            synchronized (observer.listeners) {
                listeners = observer.listeners.toArray(new EventCallbacks[0]);
            }
            LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), listeners.length, " listeners", "MMO");
            for (EventCallbacks listener : listeners) {
                observer.hh.post(() -> listener.onStatus(newCount, unopenedCount, totalCount));
            }
            // The next purge is scheduled an hour (3,600,000 ms) later, after the cancel above
            // removed any earlier timer.
            timer.setTimer(expiryTask, 3600000L);
        }
    }

    public class CountObserver implements MessageDatabase.ImportListener {
        public void onCountsLoaded(LongSparseArray<MessageDatabase.PendingContext> counts) {
            // Merging holds the manager's monitor. A newly loaded batch is adopted as is or merged
            // by contextId.
            synchronized (MessageManager.this) {
                if (unreadCounts == null) {
                    // we have no unread count yet. Use the new lot.
                    unreadCounts = counts;
                } else {
                    // Merge new count into existing counts.
                    Debugger.i("ESCMM", "Already have new counts. Merge them");
                    for (int i = 0, size = counts.size(); i < size; i++) {
                        MessageDatabase.PendingContext foundContext = null;
                        MessageDatabase.PendingContext newContext = counts.valueAt(i);
                        // A linear search by contextId stops at the first match. Unread counts are
                        // summed, and pending metadata is appended or adopted.
                        for (int k = 0, oldSize = unreadCounts.size(); foundContext == null && k < oldSize; k++) {
                            MessageDatabase.PendingContext entry = unreadCounts.valueAt(k);
                            if (entry.contextId == newContext.contextId) {
                                foundContext = entry;
                                foundContext.unreadCount += newContext.unreadCount;
                                if (foundContext.pendingMetadata == null) {
                                    // we were empty
                                    foundContext.pendingMetadata = newContext.pendingMetadata;
                                } else if (newContext.pendingMetadata != null) {
                                    foundContext.pendingMetadata.addAll(newContext.pendingMetadata);
                                }
                            }
                        }
                        if (foundContext == null) {
                            // insert
                            unreadCounts.append(newContext.contextId, newContext);
                        }
                    }
                }
            }
            Debugger.i("ESCMM", "newMessage: newCount=" + getNewMessageCount());

            Debugger.i("ESCMM", "pos cache poisoned on db change");
            // Any database change may move message positions, so the position cache is always
            // cleared.
            positionCache.evictAll();

            // An empty database means every cached message is stale.
            if (getTotalMessageCount() == 0) {
                textMessageCache.evictAll();
                systemMessageCache.evictAll();
            }

            MessageObserver observer = dispatcher;
            LongSparseArray<MessageDatabase.PendingContext> pending = unreadCounts;
            // The counts are read once and shared by every listener notification in this update.
            int newCount = observer.msgCache.getNewMessageCount();
            int unopenedCount = observer.msgCache.getUnopenedCount();
            int totalCount = observer.msgCache.getTotalMessageCount();
            ArrayList<MessageMetaData> allMetadata = new ArrayList<>(newCount);
            EventCallbacks[] listeners;
            synchronized (observer.listeners) {
                listeners = observer.listeners.toArray(new EventCallbacks[0]);
            }
            if (pending != null) {
                for (int i = 0; i < pending.size(); i++) {
                    MessageDatabase.PendingContext context = pending.get(pending.keyAt(i));
                    if (context.pendingMetadata != null) {
                        allMetadata.addAll(context.pendingMetadata);
                    }
                    int size;
                    if (context.pendingMetadata != null) {
                        size = context.pendingMetadata.size();
                    } else {
                        size = 0;
                    }
                    long[] mids;
                    // mids stays null when a context has no pending metadata. Listeners still get
                    // an onBatch for that context.
                    if (size > 0) {
                        mids = new long[size];
                    } else {
                        mids = null;
                    }
                    if (size > 0) {
                        int n = 0;
                        Iterator<MessageMetaData> iterator = context.pendingMetadata.iterator();
                        while (iterator.hasNext()) {
                            mids[n] = iterator.next().mid;
                            n++;
                        }
                    }
                    LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), listeners.length, " listeners", "MMO");
                    for (EventCallbacks listener : listeners) {
                        observer.hh.post(() -> listener.onBatch(context.contextId, mids));
                    }
                    ESChatService chatService = observer.sHost.service;
                    // A per-context notification needs unread messages and non-null metadata.
                    if (chatService != null && context.unreadCount > 0) {
                        ArrayList<MessageMetaData> metadata = context.pendingMetadata;
                        if (metadata != null) {
                            long contextId = context.contextId;
                            MessageMetaData[] datas = metadata.toArray(new MessageMetaData[0]);
                            ESChatServiceNotification notification = chatService.serviceNotification;
                            if (notification != null) {
                                notification.messageNotify(contextId, datas);
                            }
                        }
                    }
                }
            }
            LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), listeners.length, " listeners", "MMO");
            for (EventCallbacks listener : listeners) {
                observer.hh.post(() -> listener.onStatus(newCount, unopenedCount, totalCount));
            }
            ESChatService chatService = observer.sHost.service;
            // The overall notification and the listener dispatch run only when at least one
            // message is unread.
            if (chatService != null && newCount > 0) {
                MessageMetaData[] datas = allMetadata.toArray(new MessageMetaData[0]);
                ESChatServiceNotification notification = chatService.serviceNotification;
                if (notification != null) {
                    notification.messageNotify(newCount, unopenedCount, datas);
                }
                observer.sHost.dispatchListeners();
            }
        }
    }

    /**
     * Compute the total number of unopened messages across all contexts
     *
     * @return 0 .. n
     */
    /**
     * Stores the text and image of a received message and returns its metadata with the content
     * filled in, or null when the database holds no metadata row for the mid.
     */
    public PttMetaData storeMessageContent(Message msg) {
        ContentValues values = new ContentValues();
        values.put("mid", msg.mid);
        values.put("message", msg.text);
        values.put("image", msg.image);
        cache.db.insert("messages", null, values);
        PttMetaData md = textMessageCache.get(msg.mid);
        if (md == null) {
            md = systemMessageCache.get(msg.mid);
        }
        if (md == null) {
            PttMetaData[] found = cache.readMessageMetaData(cache.db.query("metadata", null, "mid=?",
                    new String[]{Long.toString(msg.mid)}, null, null, null, "1"));
            if (found == null) {
                return null;
            }
            md = found[0];
        }
        md.label = msg.text;
        md.detail = msg.image;
        return md;
    }

    /** Copies delivery counts onto the cached metadata of the same messages. */
    public void updateStatus(MessageStatusMetaData[] statuses) {
        for (MessageStatusMetaData status : statuses) {
            PttMetaData md = textMessageCache.get(status.mid);
            if (md == null) {
                md = systemMessageCache.get(status.mid);
            }
            if (md != null) {
                md.total = status.total;
                md.received = status.received;
                md.opened = status.opened;
            }
        }
    }

    /** Makes the observer the listener of the core's message manager once the core is ready. */
    public void attachToCore() {
        app.messaging.MessageManager mm = ((CoreEngine) this.owner.core).msgManager;
        if (mm != null) {
            dispatcher.mMsgService = mm;
            mm.callback = dispatcher;
        }
    }

    public int getNewMessageCount() {
        int delta = 0;
        if (unreadCounts != null) {
            for (int i = 0, size = unreadCounts.size(); i < size; i++) {
                MessageDatabase.PendingContext entry = unreadCounts.valueAt(i);
                delta += entry.unreadCount;
            }
        }
        return delta;
    }

    /**
     * Count how many messages we've received.
     *
     * @return 0 .. n
     */
    public int getTotalMessageCount() {
        // The long row count is cast to int.
        int count = (int) cache.db.countMetadata();
        Debugger.i("MDB", "got " + count + " total messages");
        return count;
    }

    public int getUnopenedCount() {
        Debugger.i("MDB", "getUnopenedMessageCount");
        return cache.countUnopenedMessages("status=0");
    }

    public int getUnopenedCountForContext(long cid) {
        Debugger.i("MDB", "getUnopenedMessageCount for cid=" + cid);
        // cid is a long, so building it into the query text cannot inject SQL.
        return cache.countUnopenedMessages("status=0 AND cid=" + cid);
    }

    /**
     * Determines whether we should purge messages
     */
    public void purgeOldMessages() {
        Configuration config = owner.getConfiguration();
        Debugger.i("ESCMM", "purgeOldMessages, allowed=" + owner.messagesAllowed + ", firstRx=" + firstRx + ", purgeTime=" + (config != null ? Integer.valueOf(config.featureKeyInts[4]) : null));
        // Purging runs only after the first received message, when messages are allowed and
        // feature key 4 is positive. That value is used as hours.
        if (owner.messagesAllowed
                && firstRx
                && config != null
                && config.featureKeyInts[4] > 0) {
            this.purgeMessagesOlderThan(config.featureKeyInts[4]);
        }
    }

    public long getContextId(int[] targets) {
        String key = cache.buildIndividualKey(targets);
        long cid = this.cache.getContextIdFor(key);
        return cid;
    }

    public final boolean isContentMissing(PttMetaData md) {
        // Bit 1 needs a label and bit 2 needs a detail. A null md is never missing content.
        return md != null
                && (((md.type & 1) == 1 && md.label == null)
                || ((md.type & 2) == 2 && md.detail == null));
    }

    public PttMetaData[] getMessagesByContext(long contextId, int position, int count, boolean autoFetch) {
        Debugger.i("ESCMM", "getMessagesByContext contextId=" + contextId + ", position=" + position + ", count=" + count + ", fetch=" + autoFetch);
        // Without a server message manager, event 49 is sent and null is returned, without reading
        // the local database.
        app.messaging.MessageManager mm = ((CoreEngine) this.owner.core).msgManager;
        if (mm == null) {
            Debugger.e("ESCMM", "mm null");
            dispatcher.onCallError(49, null);
            return null;
        }

        long startTime = System.currentTimeMillis();
        Debugger.i("MDB", "getMessagesByContext cid=" + contextId + ", pos=" + position + ", count=" + count);
        String[] args = new String[1];
        args[0] = Long.toString(contextId);
        // The limit clause " pos, count" is SQLite's offset,count form. Rows come in timestamp
        // order, so position is an offset into that order.
        PttMetaData[] md = cache.readMessageMetaData(cache.db.query("metadata", null, "cid=?", args, null, null, "timestamp ASC", " " + position + ", " + count));
        if (md != null && md.length > 0) {
            cache.loadContentIntoMessages(md);
        }

        Debugger.w("MDB", "getMessagesByContext, count=" + (md != null ? md.length : 0) + " took " + (System.currentTimeMillis() - startTime));
        if (md != null) {
            int i = 0;
            for (PttMetaData metaData : md) {
                LogUtil.logWithText(new StringBuilder().append("cid=").append(contextId).append(", pos=").append(position + i).append(", mid=").append(metaData.mid).append(", text="), metaData.label != null ? metaData.label : "(null)", "ESCMM");
                // Messages with type bit 2 go to the small system cache and all others to the text
                // cache.
                if ((metaData.type & 2) == 2) {
                    systemMessageCache.put(metaData.mid, metaData);
                } else {
                    textMessageCache.put(metaData.mid, metaData);
                }
                if (autoFetch) {
                    // Fetching is limited to positive mids that fit in an int and to messages with
                    // missing content. Each fetch is submitted as its own task.
                    if (metaData.mid > 0 && metaData.mid <= Integer.MAX_VALUE && isContentMissing(metaData)) {
                        Debugger.i("ESCMM", "Fetch mid=" + metaData.mid + " from server by context=" + contextId);
                        mm.taskRunner.enqueue(new GetMessageTask(mm, metaData.mid));
                    }
                }
                i++;
            }
        }
        return md;
    }
}
