/*
 * Receives messaging callbacks from the core, keeps the local message database and the message
 * cache in step, and relays results to registered EventCallbacks. Every relay copies listeners
 * while holding their lock and posts to hh only after releasing it, so listener code runs later on
 * the main thread without the lock held. Loading is paged: onMessagesLoaded hands each page to
 * MetaDataAddTask. That task stores the page and requests the next one from the newest stored mid
 * until hasMore is false, and the first final page also triggers a purge of old messages. Each
 * onMessageTimestamp with response 2 takes the first entry of the cache's pendingUpdates and pairs
 * it with the mid the server returned.
 */
package app.audio.routing;

import android.os.Handler;
import android.os.Looper;

import app.base.PttMetaData;
import app.call.event.MessageDatabase;
import app.callbacks.MessageCallbacks;
import app.callmanager.CallManager;
import app.messaging.MessageManager;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public class MessageObserver implements MessageCallbacks.MessageListener {
    private static final String TAG = "MMO";

    /**
     * Its core is cast to CallManager to reach the message service.
     */
    public final CoreServiceManager sHost;

    /**
     * Message cache: holds the text and system metadata caches, the firstRx flag and the
     * pendingUpdates list that onMessageTimestamp consumes from the front.
     */
    public final app.audio.routing.MessageManager msgCache;

    public final MessageDatabase db;

    /**
     * Null until first needed, then fetched from the core's CallManager and reused by every later
     * request.
     */
    public MessageCallbacks mMsgService = null;

    /**
     * Guarded by synchronizing on the list itself; each dispatch in this class copies it to an
     * array before posting.
     */
    public final ArrayList<EventCallbacks> listeners = new ArrayList<>(2);
    /**
     * Bound to the main looper, so every posted task and listener call runs on the UI thread,
     * whichever thread delivered the callback.
     */
    public final Handler hh = new Handler(Looper.getMainLooper());

    public MessageObserver(CoreServiceManager sh, app.audio.routing.MessageManager mm, MessageDatabase db) {
        Debugger.i(TAG, "new MMO");
        sHost = sh;
        msgCache = mm;
        this.db = db;
    }

    @Override
    public void onMessagesLoaded(int total, int unopened, boolean hasMore, MessageMetaData[] msgList) {

        Debugger.i(TAG, "messageList: " + total + "; hasMore: " + hasMore);

        // An empty reply (no total, no unopened, no list) means the server holds no messages, so
        // the local database is cleared and the first load counts as done.
        if ((total <= 0) && (unopened <= 0) && (msgList == null)) {
            msgCache.firstRx = true; // Got an answer...
            db.reset(true); // Clear DB.
            return;
        }

        // Any other combination, including a null list with a positive count, is passed to
        // MetaDataAddTask on the main thread.
        hh.post(new MetaDataAddTask(hasMore, msgList));
    }

    @Override
    public void onStatusUpdates(MessageStatusMetaData[] messageStatusList) {
        Debugger.i(TAG, "messageStatusList: count=" + messageStatusList.length);

        // StatusUpdateTask applies the changes on the main thread and then notifies listeners.
        hh.post(new StatusUpdateTask(messageStatusList));
    }

    /**
     * Tells every listener, through onTick on the main thread, that context cid was deleted;
     * nothing in the database is changed here.
     */
    public void onContextDeleted(long cid) {
        Debugger.i(TAG, "Context deleted=" + cid);

        EventCallbacks[] disp;

        synchronized (listeners) {
            disp = listeners.toArray(new EventCallbacks[0]);
        }

        Debugger.i(TAG, "deliver to " + disp.length + " listeners");

        for (EventCallbacks d: disp) {
            hh.post(() -> d.onTick(cid));
        }
    }

    @Override
    public void onDeliveryStatus(MessageDeliveryStatus messageDeliveryStatus) {
        Debugger.i(TAG, "messageDeliveryStatus: " + messageDeliveryStatus);

        EventCallbacks[] disp;

        synchronized (listeners) {
            disp = listeners.toArray(new EventCallbacks[0]);
        }

        Debugger.i(TAG, "deliver to " + disp.length + " listeners");

        for (EventCallbacks d: disp) {
            // One DeliveryStatusTask is posted per listener, and all of them share the same status
            // object.
            hh.post(new DeliveryStatusTask(d, messageDeliveryStatus));
        }
    }

    @Override
    public void onCallStatus(int totalUnreadMessages, int totalUnreadSystemMessages) {
        Debugger.i(TAG, "messageNotify total: " + totalUnreadMessages +
                ", unopened: " + totalUnreadSystemMessages);

        // The unread counts are only logged; each notification leads to a message list request.
        if (mMsgService == null) {
            mMsgService = ((CallManager) sHost.core).msgManager;
        }

        long mid = db.getMostRecentMid();
        // A negative mid is clamped to 0, so the request never carries a negative value.
        if (mid < 0) {
            mid = 0;
        }
        // Fetch messages newer than the most recent one in the database
        ((MessageManager) mMsgService).queueGetMessageList(mid);
    }

    @Override
    public void onMessage(Message msg) {
        Debugger.i(TAG, "message, got message " + msg.mid);
        // Store the content in the database and update the cached metadata
        PttMetaData msgPck = msgCache.storeMessageContent(msg);
        // A null result sends listeners a MessageFailedTask instead of onState.
        if (msgPck == null) {
            Debugger.w(TAG, "Yikes, message was gone from DB when we received the content. mid=" 
                + msg.mid);
        }
        EventCallbacks[] disp;

        synchronized (listeners) {
            disp = listeners.toArray(new EventCallbacks[0]);
        }

        Debugger.i(TAG, "deliver to " + disp.length + " listeners");

        // One of the branches below always replaces this -1. When storage succeeded, the context
        // id comes from the stored metadata's payload.lastSeen; otherwise it is looked up in the
        // database by the mid written as decimal text.
        long srcId = -1;

        if (msgPck != null) {
            srcId = msgPck.payload.lastSeen;
        } else {
            srcId = db.getCidForMid(Long.toString(msg.mid));
        }

        for (EventCallbacks cb: disp) {
            if (msgPck == null) {
                hh.post(new MessageFailedTask(cb, srcId, msg));
            } else {
                hh.post(() -> cb.onState(msgPck));
            }
        }
    }

    @Override
    public void onCallError(int response, String msg) {
        Debugger.e(TAG, "error=" + response + ", extra=" + msg);
        EventCallbacks[] disp;
        synchronized (listeners) {
            disp = listeners.toArray(new EventCallbacks[0]);
        }

        Debugger.i(TAG, "deliver to " + disp.length + " listeners");

        // Errors are forwarded unchanged to every listener's onError; nothing is stored.
        for (EventCallbacks cb: disp) {
            hh.post(() -> cb.onError(response, msg));
        }
    }

    @Override
    public void onMessageTimestamp(int response, long mid, int error) {
        Debugger.i(TAG, "messagingResult: " + response + "; " + mid + "; " + error);

        EventCallbacks[] disp;

        synchronized (listeners) {
            disp = listeners.toArray(new EventCallbacks[0]);
        }

        long srcId = -1;

        // Response 2 pairs the server mid with the oldest pending local update. Listeners then get
        // a CallEventReporter with that update, or with null and srcId -1 when nothing was
        // pending.
        if (response == 2) {
            MessageDatabase.ContextRange msgPck = null;

            // Reading and removing the first entry happen under one lock, so two results arriving
            // together cannot claim the same pending entry.
            synchronized (msgCache.pendingUpdates) {
                if (!msgCache.pendingUpdates.isEmpty()) {
                    msgPck = msgCache.pendingUpdates.get(0);
                    msgCache.pendingUpdates.remove(0);
                }
            }
            if (msgPck != null) {
                srcId = msgPck.last;
                // A nonzero error is passed as a failure flag for this update.
                db.updateMid(msgPck, mid, error != 0);
            } else {
                Debugger.i(TAG, "Could not find pending message for this. Fetch list");
                // With no pending entry to match, the list is fetched again from the newest stored
                // mid (0 if negative).
                long recentMid = db.getMostRecentMid();
                if (recentMid < 0) {
                    recentMid = 0;
                }
                // Fetch messages newer than the most recent one in the database
                if (mMsgService == null) {
                    mMsgService = ((CallManager) sHost.core).msgManager;
                }
                ((MessageManager) mMsgService).queueGetMessageList(recentMid);
            }

            for (EventCallbacks cb: disp) {
                hh.post(new CallEventReporter(cb, srcId, msgPck, mid, error));
            }
            return;

        } else if (response == 1 && error != 0) {
            // Need to update message status. Find by mid.
            PttMetaData msgPck = msgCache.textMessageCache.get(mid);

            // Response 1 with a nonzero error looks up the mid in the text message cache first and
            // falls back to the system message cache.
            if (msgPck == null) {
                msgPck = msgCache.systemMessageCache.get(mid);
            }

            // On a hit, listeners get the cached metadata through onState, and the onFrame
            // fallback below is skipped.
            if (msgPck != null) {
                // Copied to a new local because msgPck is reassigned above, and a lambda can only
                // capture effectively final variables.
                PttMetaData found = msgPck;
                for (EventCallbacks cb: disp) {
                    hh.post(() -> cb.onState(found));
                }
                return;
            }
        }

        // This fallback covers every other case, including response 1 with no error and a mid
        // missing from both caches. Listeners get onFrame with context id -1 and the raw response,
        // mid and error.
        for (EventCallbacks cb: disp) {
            hh.post(() -> cb.onFrame(-1, response, mid, error));
        }
    }

    // --------------------------------------------------------------------------
    public final class MetaDataAddTask implements Runnable {
        /**
         * Holds the hasMore flag from onMessagesLoaded; true means more pages follow.
         */
        public final boolean hasMore;
        public final MessageMetaData[] metadatas;

        public MetaDataAddTask(boolean hasMore, MessageMetaData[] metadatas) {
            this.hasMore = hasMore;
            this.metadatas = metadatas;
        }

        /**
         * Runs on the main thread. It stores the page, then either requests the next page from the
         * newest stored mid or, when no more pages follow, completes the first load.
         */
        @Override
        public void run() {
            // Add new metadata to database...
            db.addMetaDataToDatabase(metadatas);

            if (hasMore) {
                // Get history...
                if (mMsgService == null) {
                    mMsgService = ((CallManager) sHost.core).msgManager;
                }
                Debugger.i(TAG, "fetching more message meta data since mid " + 0);
                ((MessageManager) mMsgService).queueGetMessageList(db.getMostRecentMid());
            } else {
                // firstRx makes the purge happen only on the first final page; later final pages
                // skip it.
                if (!msgCache.firstRx) {
                    // Reached end of list
                    msgCache.firstRx = true;
                    msgCache.purgeOldMessages();
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    public final class StatusUpdateTask implements Runnable {
        public MessageStatusMetaData[] statuses;

        public StatusUpdateTask(MessageStatusMetaData[] statuses) {
            this.statuses = statuses;
        }

        @Override
        public void run() {
            // The database is updated first and returns the changes to report; the cache is then
            // updated from the same raw statuses.
            ArrayList<MessageDatabase.MessageStatusUpdate> updates = db.updateMessageStatus(statuses);

            msgCache.updateStatus(statuses);

            EventCallbacks[] disp;

            synchronized (listeners) {
                disp = listeners.toArray(new EventCallbacks[0]);
            }

            // A null result reports nothing. Otherwise each update goes to each listener as its
            // own DispatchEventTask, so 3 updates and 2 listeners post 6 tasks.
            if (updates != null) {
                for (MessageDatabase.MessageStatusUpdate update: updates) {
                    for (EventCallbacks cb : disp) {
                        hh.post(new DispatchEventTask(cb, update));
                    }
                }
            }
        }
    }
}
