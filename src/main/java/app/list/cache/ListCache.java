/*
 * Caches contacts, groups and per-group member lists in memory, reading them from files through
 * the database, fetching them from the server through a ListFetcher and writing modified lists
 * back. Public entry points queue ListRequest records in three vectors (user deliveries, file
 * loads and server fetches) and then call processRequests. processRequests hands cached lists to
 * listeners and starts at most one load, fetch or store at a time through the current ListState.
 * Database and fetcher results reach the current state, which updates the cached lists, returns to
 * IdleState and calls processRequests again for the next request. currentType and currentId name
 * the list that the running operation concerns.
 */
package app.list.cache;

import app.call.event.AlarmTimers;
import app.call.event.ReaderBusyTask;
import app.call.event.SecureFileDb;
import app.core.api.AppLog;
import app.core.api.Database;
import app.core.api.ResponseParser;
import app.core.api.LocationClientOptions;
import app.eventqueue.EventQueue;
import app.list.ListFetcher;
import app.pending.list.ops.PendingOp;
import app.ptt.util.LogUtil;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Responsible for load/storing list files and fetching lists needed for UI.
public final class ListCache {
    // List types
    private static final int CLT_CONTACTS = 0;
    private static final int CLT_GROUPS = 1;
    private static final int CLT_PENDING = 2;
    /**
     * CLT_MEMBERS is the only type whose requests are also matched by id; for the other types
     * every find, has and remove helper ignores the id, so one request stands for the whole list.
     */
    private static final int CLT_MEMBERS = 3;

    /**
     * Database errors and list-ready deliveries are posted here as events, so their handling runs
     * when the queue processes them rather than on the calling thread.
     */
    public final EventQueue dispatcher;
    /**
     * Cast to AlarmTimers when flushTimer is armed after a member list is loaded or fetched.
     */
    public final LocationClientOptions scheduler;
    public final ResponseParser listSerializer;
    /**
     * Built in the constructor from the serializer, clock and transaction processor; its observer
     * routes fetch results into the current state.
     */
    public final ListFetcher webserviceClient;
    /**
     * Its state field is read on fetch errors to tell a paused or pausing processor apart from a
     * real failure.
     */
    public final TransactionProcessor networkState;
    public final Vector<ListCacheListener> listeners = new Vector<>();

    /**
     * One queued request; id is the group id for member lists and is otherwise the type or 0;
     * version is set only for fetch requests and lets a loaded file with that version cancel the
     * fetch.
     */
    public final static class ListRequest {
        public int type;
        public int id;
        public int version;
    }

    /**
     * One shared instance per state; setState picks among them by number (0 idle, 1 load, 2 store,
     * 3 fetch).
     */
    public final IdleState idleState = new IdleState();
    public final LoadState loadState = new LoadState();
    public final StoreState storeState = new StoreState();
    public final FetchState fetchState = new FetchState();
    /**
     * Starts idle; only IdleState starts new work, so any other state means an operation is still
     * running.
     */
    public ListState state = idleState;
    /**
     * Set when an operation starts and reset to -1 when it ends; for contacts and groups currentId
     * equals the type, for member lists it is the group id.
     */
    public int currentType = 0;
    public int currentId = 0;

    /**
     * Stays null until a contacts file is parsed or a contacts list is fetched; null makes user
     * requests for it fail with error 0.
     */
    public ContactList contacts = null;
    public GroupList groups = null;
    public GroupMemberList currentMembers = null;
    /**
     * Member lists keyed by group id; flushTimer drops clean ones, and processRequests may put an
     * empty placeholder here for a group that has not arrived yet.
     */
    public final Hashtable<Integer, GroupMemberList> memberLists = new Hashtable<>(3);
    public final Vector<PendingOp> pendingRows = new Vector<>();
    /**
     * While false, processRequests still delivers cached lists and runs file loads, but starts no
     * fetch, user-request reporting or store.
     */
    public boolean configured = false;
    /**
     * Below 5, lists arriving with version 0 are given version 1; at 5 or above, version-0 member
     * lists are held back and empty member lists can be dropped and requested again.
     */
    public int serverVersion = 5;
    /**
     * Each of these vectors holds at most one request per type (per group for member lists),
     * because every add method checks for an existing match first.
     */
    public final Vector<ListRequest> userLoadRequests = new Vector<>(3);
    public final Vector<ListRequest> loadRequests = new Vector<>(3);
    public final Vector<ListRequest> fetchRequests = new Vector<>(3);

    /**
     * Armed for 300000 ms (5 * 60 * 1000) whenever a member list is loaded or fetched.
     */
    public final FlushTimer flushTimer = new FlushTimer();
    /**
     * Cast to SecureFileDb throughout, so a database of another class would fail at those casts.
     */
    public final Database database;

    // File key of a list: its type name, plus the group id for member lists
    public static String keyFor(ListCache cache, List list) {
        // Non-member lists leave groupId at 0, which listFileName ignores; a member list uses its
        // own id, giving the same key that loads build from the request id.
        int groupId = 0;
        if (list instanceof GroupMemberList) {
            groupId = ((GroupMemberList) list).id;
        }
        return cache.listFileName(list.type, groupId);
    }

    public interface ListCacheListener {
        void onListReady(List list);
        void onListError(int error, int type, int id);
        void onStateChanged(int state);
    }

    /**
     * The clock is handed only to the ListFetcher; database must be a SecureFileDb because its
     * listener field is set through a cast.
     */
    public ListCache(EventQueue dispatcher,
                     Database database,
                     LocationClientOptions scheduler,
                     LocationClientOptions clock,
                     ResponseParser listSerializer,
                     TransactionProcessor networkState) {
        this.dispatcher = dispatcher;
        this.database = database;
        this.scheduler = scheduler;
        this.listSerializer = listSerializer;
        this.networkState = networkState;

        // Setup database listener
        ((SecureFileDb) database).listener = new DbObserver();

        // Setup remote storage listener
        webserviceClient = new ListFetcher(listSerializer, clock, networkState);
        // Fetch results and errors are routed through RemoteObserver into whatever state is
        // current.
        webserviceClient.observer = new RemoteObserver();
    }

    /**
     * Forwards results straight to the current state, unlike database errors, which DbObserver
     * first posts to the dispatcher.
     */
    public final class RemoteObserver implements ListFetcher.ListFetchObserver {
        @Override
        public void onRemoteError(int errorCode, String data) {
            state.onFetchError(errorCode, data);
        }

        @Override
        public void onListFetched(List list) {
            state.onListFetched(list);
        }
    }

    /**
     * Re-posts each database error as a DbErrorTask so the state reacts when the dispatcher runs
     * the event.
     */
    public final class DbObserver implements Database.Observer {
        public final ListCache cache = ListCache.this;

        @Override
        public void onDbError(int error, String operation) {
            AppLog.debug3(2, "LC.DbObserver.error: ", String.valueOf(error), ": ", operation);
            dispatcher.enqueue(new DbErrorTask(error, operation));
        }
    }

    // These are event objects that get queued on the dispatcher
    public final class DbErrorTask extends EventQueue.Event {
        /**
         * Passed unchanged to the current state's onDbError; only LoadState and StoreState act on
         * it.
         */
        public final int errorCode;
        public final String errorMessage;

        public DbErrorTask(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void process() {
            AppLog.debug3(8, "LC: State(", state.stateId(), "): dbError: ", errorCode);
            state.onDbError(errorCode, errorMessage);
        }
    }

    /**
     * Carries raw file bytes to the current state; only LoadState parses them, other states log
     * and drop the data.
     */
    public final class DataReadEvent extends EventQueue.Event {
        public final byte[] data;

        public DataReadEvent(byte[] data) {
            this.data = data;
        }

        @Override
        public void process() {
            state.onLoadComplete(data);
        }
    }

    /**
     * Signals a finished write; only StoreState reacts, by marking the written list clean.
     */
    public final class WriteDoneEvent extends EventQueue.Event {
        @Override
        public void process() {
            state.onStoreComplete();
        }
    }

    /**
     * On expiry removes only member lists whose dirtyState is 0; lists still waiting to be stored
     * (1) or whose store failed (2) stay in memory.
     */
    public final class FlushTimer extends LocationClientOptions.BusyTimeout {
        {
            name = "Flush Timer";
        }

        @Override
        public void expired() {
            AppLog.debug0(8, "LC: Flush list cache");
            // Keys are taken from a Hashtable enumeration, which tolerates the removals made
            // inside this loop.
            Enumeration<Integer> enumeration = memberLists.keys();
            while (enumeration.hasMoreElements()) {
                Integer key = enumeration.nextElement();
                GroupMemberList list = memberLists.get(key);
                if (list != null && list.dirtyState == 0) {
                    AppLog.debug4(32, "LC: Flush list ", list.name, "(", Integer.toString(list.id), ")");
                    memberLists.remove(key);
                }
            }
        }
    }

    /**
     * Base handlers only log, so an event that arrives in a state that does not expect it is
     * dropped; the request methods return false, which processRequests logs as the cache being
     * busy.
     */
    public abstract static class ListState {
        public abstract int stateId();

        public void onDbError(int error, String operation) {
            AppLog.debug2(8, "LC: State(", stateId(), ") ignore dbError");
        }

        public void onFetchError(int error, String data) {
            AppLog.debug2(8, "LC: State(", stateId(), ") ignore fetchError");
        }

        public void onLoadComplete(byte[] data) {
            AppLog.debug2(8, "LC: State(", stateId(), ") ignore loadFileComplete");
        }

        public void onStoreComplete() {
            AppLog.debug2(8, "LC: State(", stateId(), ") ignore storeFileComplete");
        }

        public void onListFetched(List list) {
            AppLog.debug2(8, "LC: State(", stateId(), ") ignore listFetched");
        }

        /**
         * Returning false here means no operation was started and the state is unchanged.
         */
        public boolean onLoadList(int type, int id) {
            AppLog.debug5(2, "LC: State(", stateId(), ") ignore loadList: ",
                    Integer.toString(type), ":", Integer.toString(id));
            return false;
        }

        public boolean onFetchList(int type, int id) {
            AppLog.debug2(2, "LC: State(", stateId(), ") ignore fetchList");
            return false;
        }

        public boolean onStoreList(List list) {
            AppLog.debug2(2, "LC: State(", stateId(), ") ignore storeList");
            return false;
        }
    }

    /**
     * Only state that starts work; each start records currentType and currentId and switches state
     * before the work is begun.
     */
    public final class IdleState extends ListState {
        @Override
        public int stateId() {
            return 0;
        }

        @Override
        public boolean onFetchList(int type, int id) {
            // Contacts and groups record the type as currentId, so later matching against fetch
            // and load requests ignores the id passed in.
            AppLog.debug3(8, "LC: IdleState fetchList: ",
                    Integer.toString(type), ":", Integer.toString(id));
            currentType = type;
            // For contacts and groups, use the type as the id
            if (type != CLT_CONTACTS && type != CLT_GROUPS) {
                currentId = id;
            } else {
                currentId = type;
            }
            // Switching to FetchState before the transaction is submitted makes sure the reply is
            // handled by FetchState.
            setState(3);
            AppLog.debug5(8, "LS3: getList: ", type, ":", id, ", lsv=", webserviceClient.listServerVersion);
            // listId stays 0 for contacts and groups; only a member request sends the group id to
            // the server.
            int listId = 0;
            String listName;
            if (type == CLT_CONTACTS) {
                listName = "contacts";
            } else if (type == CLT_GROUPS) {
                listName = "groups";
            } else {
                listId = id;
                listName = "members";
            }
            // The request carries the fetcher key source's transaction nonce, written as a hex
            // string.
            WebserviceRequest request = new WebserviceRequest(
                    new com.milalia.eptt.core.webservice.ListRequest(listName, listId),
                    Helpers.toHexString(((VoicePrivacyManager) webserviceClient.keySource).getTransactionNonce()));
            String packed = webserviceClient.requestPacker.packWebserviceRequest(request);
            TransactionProcessor.Transaction transaction = webserviceClient.new ListTransaction(packed);
            // The transaction id is the list type plus a fixed offset, so a member fetch (type 3)
            // gets 12291 and a groups fetch 12289.
            transaction.transactionId = type + 12288;
            webserviceClient.processor.submit(transaction);
            return true;
        }

        @Override
        public boolean onLoadList(int type, int id) {
            // Mirrors onFetchList: state becomes LoadState and the file read runs on its own
            // thread, with the result arriving later.
            AppLog.debug3(8, "LC: IdleState loadList: ",
                    Integer.toString(type), ":", Integer.toString(id));
            currentType = type;
            // For contacts and groups, use the type as the id
            if (type != CLT_CONTACTS && type != CLT_GROUPS) {
                currentId = id;
            } else {
                currentId = type;
            }
            setState(1);
            // listFileName ignores id for contacts and groups, so a groups load reads "groups.txt"
            // whatever id was passed.
            String filename = listFileName(type, id) + ".txt";
            SecureFileDb fileDb = (SecureFileDb) database;
            // When a load is already running, no new ReadTask is made for this file. The state
            // still becomes LoadState, and the method returns true.
            if (fileDb.reader != null) {
                Debugger.i("RDB", LogUtil.builder("DB: Busy: ").append(fileDb.reader).toString());
                new Thread(new ReaderBusyTask(fileDb)).start();
            } else {
                // reader is set here and the busy check above relies on it staying non-null while
                // a read is running.
                fileDb.reader = fileDb.new ReadTask(fileDb, filename);
                new Thread(fileDb.reader).start();
            }
            return true;
        }

        @Override
        public boolean onStoreList(List list) {
            String filename = keyFor(ListCache.this, list);
            AppLog.debug4(8, "LC: IdleState storeList: ", filename, "(", list.type, ")");
            currentType = list.type;
            if (list instanceof GroupMemberList) {
                currentId = ((GroupMemberList) list).id;
            } else {
                currentId = list.type;
            }
            // The state changes before packing, so every failure path below must return the cache
            // to idle itself.
            setState(2);
            String cleartext = listSerializer.packListFile(list);
            AppLog.debug1(32, "LC: packed list data: ", cleartext);
            if (cleartext != null) {
                String storeName = LogUtil.concat(filename, ".txt");
                // getBytes uses the platform default charset, the same one new String(data) uses
                // when the file is parsed back.
                byte[] bytes = cleartext.getBytes();
                SecureFileDb fileDb = (SecureFileDb) database;
                boolean queued;
                // A busy writer is treated like a packing failure: queued stays false and control
                // falls through to the failure path.
                if (fileDb.writer != null) {
                    Debugger.i("RDB", LogUtil.builder("DB: Busy: ").append(fileDb.writer).toString());
                    queued = false;
                } else {
                    fileDb.writer = fileDb.new WriteTask(fileDb, storeName, bytes);
                    new Thread(fileDb.writer).start();
                    queued = true;
                }
                if (queued) {
                    return true;
                }
            }
            // Reached when packing returns null or the writer is busy; dirtyState 2 keeps the list
            // out of processRequests, which stores only lists at 1, and out of flushing, which
            // drops only lists at 0.
            AppLog.debug0(1, "LC: Failed to packList");
            list.dirtyState = 2;
            currentType = -1;
            currentId = -1;
            setState(0);
            return false;
        }
    }

    /**
     * Handles the single file read started by IdleState.onLoadList; every path ends by returning
     * to idle and driving the next request.
     */
    public final class LoadState extends ListState {
        @Override
        public int stateId() {
            return 1;
        }

        @Override
        public void onDbError(int error, String operation) {
            // A failed read becomes a server fetch with version 0; if a fetch for this list is
            // already queued, addFetchRequest keeps the existing one with its version.
            AppLog.debug3(1, "LC: LoadState Error: ", Integer.toString(error), ": ", operation);
            // Suggest server reload
            removeLoadRequest(currentType, currentId);
            addFetchRequest(currentType, currentId, 0);
            // Clear and retry next request
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }

        @Override
        public void onLoadComplete(byte[] data) {
            // Parsed with currentType; a null result takes the same route as a read error,
            // dropping the load and queueing a fetch.
            List list = listSerializer.parseListFile(new String(data), currentType);
            if (list == null) {
                // Suggest server reload
                removeLoadRequest(currentType, currentId);
                addFetchRequest(currentType, currentId, 0);
                // Clear and retry next request
                currentType = -1;
                currentId = -1;
                setState(0);
                processRequests();
                return;
            }
            // A list of another type, or a member list for another group, is dropped without
            // queueing a fetch; the user request stays until it is served or reported.
            int listType = list.type;
            // Check if the list is of the type we're expecting.
            if (listType != currentType || (listType == CLT_MEMBERS && ((GroupMemberList) list).id != currentId)) {
                // For non-member lists the logged "gid" is the list type, matching how currentId
                // is set for them.
                AppLog.debug7(1, "LC: Got different list than we expected, type:",
                        listType, "!=", currentType, ", gid:",
                        listType == CLT_MEMBERS ? ((GroupMemberList) list).id : list.type, "!=", currentId);
                removeLoadRequest(currentType, currentId);
                currentType = -1;
                currentId = -1;
                setState(0);
                processRequests();
                return;
            }

            // A file just read is by definition in sync with disk, so it is marked clean and will
            // not be written back.
            removeLoadRequest(currentType, currentId);
            list.dirtyState = 0;

            // Check if there is already a request to fetch this list from the server
            ListRequest fr = findFetchRequest(currentType, currentId);
            // Example: ensureFresh queued a fetch for version 4 and the file holds version 4, so
            // the fetch is removed and the next processRequests delivers the loaded list and
            // clears the user request.
            if (fr != null) {
                // check if it is the same version as the one we loaded, if it is we can avoid fetching
                if (fr.version == list.version) {
                    AppLog.debug5(8, "LC: Cancel fetchRequest for list ", currentType, ":", currentId,
                            " because we loaded current version ", list.version);
                    removeFetchRequest(ListCache.this, currentType, currentId);
                }
            }

            // Member lists log their group id instead of the type.
            int logId = currentType;
            // Each branch also checks the runtime class, so a parsed list of an unexpected class
            // falls through to the member branch.
            if (currentType == CLT_CONTACTS && list instanceof ContactList) {
                contacts = (ContactList) list;
            } else if (currentType == CLT_GROUPS && list instanceof GroupList) {
                // Groups are refreshed, linked to contacts when contacts are already cached (start
                // queues contacts first for this) and then sorted.
                groups = ((GroupList) list);
                groups.updateGroupTypes();
                bundleContactsWithGroups(ListCache.this);
                groups.sort();
            } else {
                // Older servers may send lists without a version number; give them version 1
                if (list.version == 0) {
                    // At serverVersion 5 or above a version-0 list keeps version 0, and
                    // processRequests then refuses to hand it out.
                    if (serverVersion < 5) {
                        AppLog.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentId);
                        list.version = 1;
                    }
                }
                // Reached for CLT_MEMBERS loads; the cast relies on the type check above having
                // matched.
                GroupMemberList gml = (GroupMemberList) list;
                int groupId = gml.id;
                logId = groupId;
                // needRefetch stays true only when the first entry has user id 0 and no cached
                // group entry with initiateType 3 says that is expected.
                if (serverVersion >= 5) {
                    boolean needRefetch = true;
                    // A first entry with user id 0 means the list came back empty; unless the group is
                    // known to have initiate type 3, delete it from disk and fetch it again.
                    GroupMemberList.Entry entry = gml.getEntry(0);
                    // A missing first entry counts as a filled list, so needRefetch becomes false
                    // and the list is cached.
                    if (entry != null && entry.userId == 0) {
                        GroupList groupList = ListCache.this.groups;
                        if (groupList != null) {
                            GroupList.Entry gme = groupList.getEntryByGid(groupId);
                            if (gme != null && gme.initiateType == 3) {
                                needRefetch = false;
                            }
                        }
                    } else {
                        needRefetch = false;
                    }
                    // The bad list is not cached; its file is deleted and a new load and user
                    // request are queued for the group instead.
                    if (needRefetch) {
                        AppLog.debug2(2, "LC: No UserIDs in group member list, gid=", groupId, ". Dump and re-fetch");
                        // Same name that onLoadList read, built from keyFor plus ".txt".
                        String filename = keyFor(ListCache.this, list) + ".txt";
                        SecureFileDb fileDb = (SecureFileDb) database;
                        try {
                            // A failed delete is ignored; the requests below are queued whether or
                            // not the file was removed.
                            fileDb.context.deleteFile(filename);
                        } catch (Exception ignored) {
                        }
                        addLoadRequest(CLT_MEMBERS, groupId);
                        addUserLoad(CLT_MEMBERS, groupId);
                    } else {
                        // Stuff the memberList into the hash table
                        memberLists.put(groupId, gml);
                    }
                } else {
                    // Stuff the memberList into the hash table
                    memberLists.put(groupId, gml);
                }
            }
            // The timer below is armed for member loads even when the list was dropped for
            // refetch.
            AppLog.debug5(32, "LC: ListData: ", list.name, "(", logId, "), version=", list.version);
            // Setup GroupMember cache flush for 5 minutes
            if (currentType == CLT_MEMBERS) {
                ((AlarmTimers) scheduler).setTimer(flushTimer, 5 * 60 * 1000L);
            }
            // Reset before processRequests so the next request starts from a clean idle state.
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }
    }

    /**
     * Handles the single write started by IdleState.onStoreList; the list written is found again
     * through currentType and currentId.
     */
    public final class StoreState extends ListState {
        @Override
        public int stateId() {
            return 2;
        }

        @Override
        public void onDbError(int error, String operation) {
            // Marks the list being written as failed (2) so processRequests, which stores only
            // lists at 1, will not retry it.
            AppLog.debug3(1, "LC: StoreState Error: ", Integer.toString(error), ": ", operation);
            // Write failed
            if (currentType == CLT_CONTACTS && contacts != null) {
                contacts.dirtyState = 2;
            } else if (currentType == CLT_GROUPS && groups != null) {
                groups.dirtyState = 2;
            } else {
                // currentId holds the group id here because onStoreList stored it for member
                // lists.
                GroupMemberList gml = memberLists.get(currentId);
                if (gml != null) {
                    gml.dirtyState = 2;
                }
            }

            // Only database error 1 is reported, and listeners then receive error code 2 for this
            // list.
            if (error == 1) {
                for (ListCacheListener listener : listeners) {
                    listener.onListError(2, currentType, currentId);
                }
            }
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }

        @Override
        public void onStoreComplete() {
            // On success the matching cached list goes to 0, which also makes it eligible for
            // flushTimer if it is a member list.
            AppLog.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentId);
            if (currentType == CLT_CONTACTS) {
                if (contacts != null) {
                    contacts.dirtyState = 0;
                }
            } else if (currentType == CLT_GROUPS) {
                if (groups != null) {
                    groups.dirtyState = 0;
                }
            } else {
                GroupMemberList gml = memberLists.get(currentId);
                if (gml != null) {
                    gml.dirtyState = 0;
                }
            }
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }
    }

    /**
     * Handles the reply to the single server transaction started by IdleState.onFetchList.
     */
    public final class FetchState extends ListState {
        @Override
        public int stateId() {
            return 3;
        }

        @Override
        public void onFetchError(int error, String data) {
            // Most errors drop the fetch request; a paused or pausing processor keeps it queued so
            // it is tried again.
            AppLog.debug3(1, "LC: FetchError: ", Integer.toString(error), ": ", data);
            // Read once so the decision below uses a single snapshot of the processor state.
            int tpState = networkState.state;
            // States 3 and 2 of the transaction processor are pausing and paused
            if (tpState != 3 && tpState != 2) {
                // Only a user who asked for this list is told; fetches queued by ensureFresh alone
                // fail silently.
                removeFetchRequest(ListCache.this, currentType, currentId);
                if (hasUserLoad(currentType, currentId)) {
                    // Removed before notifying so a listener that calls loadList again starts a
                    // fresh request.
                    removeUserLoad(currentType, currentId);
                    // Inform UI of error
                    int result = 3;
                    // Server error 5 is reported as 0, the same code used when a list is simply
                    // unavailable; every other error is reported as 3.
                    if (error == 5) {
                        result = 0;
                    }
                    // Listeners are called directly on this thread, not through the dispatcher.
                    for (ListCacheListener listener : listeners) {
                        listener.onListError(result, currentType, currentId);
                    }
                }
            } else {
                AppLog.debug0(2, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
            }
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }

        /**
         * A matching list replaces the cached copy, is marked modified so processRequests later
         * writes it to disk, and is delivered through a new user request.
         */
        @Override
        public void onListFetched(List list) {
            AppLog.debug6(32, "LC: FetchState listFetched: ", list.name, " (", currentType, ":", currentId, ")");
            // A mismatched type or group id is only logged; the list is discarded and the cache
            // returns to idle.
            int listType = list.type;
            // The list answers the pending fetch, so the request goes even when the list does not
            // match it; otherwise it would be sent again without end.
            removeFetchRequest(ListCache.this, currentType, currentId);
            // Check if the list is of the type we're expecting.
            if (listType != currentType) {
                AppLog.debug3(2, "LC: Warning fetch list type does not match currentType: ",
                        listType, " != ", currentType);
            } else if (listType == CLT_MEMBERS && ((GroupMemberList) list).id != currentId) {
                AppLog.debug3(2, "LC: Warning fetch list id does not match currentGid: ",
                        ((GroupMemberList) list).id, " != ", currentId);
            } else {
                // Queue a user load so the fetched list is delivered
                addUserLoad(currentType, currentId);
                // Mark as modified so it gets stored
                list.dirtyState = 1;
                // After a new contact list, COCL groups are relinked now unless a groups fetch is
                // still queued, since that fetch will relink on arrival.
                if (currentType == CLT_CONTACTS && list instanceof ContactList) {
                    contacts = (ContactList) list;
                    // If we updated the contacts list, relink COCL entries
                    boolean groupListFound = false;
                    // Only the type is checked, as there is one groups fetch request at most.
                    for (ListRequest request : fetchRequests) {
                        if (request.type == CLT_GROUPS) {
                            groupListFound = true;
                            break;
                        }
                    }
                    if (!groupListFound) {
                        // When relinking renamed any group, a groups user request makes the
                        // updated group list reach listeners.
                        if (bundleContactsWithGroups(ListCache.this)) {
                            addUserLoad(CLT_GROUPS, 0);
                        }
                    }
                } else if (currentType == CLT_GROUPS && list instanceof GroupList) {
                    // Same steps as a groups load: refresh types, link contacts, then sort.
                    groups = ((GroupList) list);
                    // Refresh cached group properties
                    groups.updateGroupTypes();
                    // Does nothing while contacts are still null.
                    bundleContactsWithGroups(ListCache.this);
                    // Sort Groups
                    groups.sort();
                } else {
                    // Older servers may send lists without a version number; give them version 1
                    if (list.version == 0) {
                        if (serverVersion < 5) {
                            AppLog.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentId);
                            list.version = 1;
                        }
                    }
                    // A fetched member list is cached even when its version is 0; processRequests
                    // then skips handing it out.
                    GroupMemberList gml = (GroupMemberList) list;
                    // Any earlier copy, including an empty placeholder, is replaced under the same
                    // group id.
                    GroupMemberList oldList = memberLists.get(gml.id);
                    if (oldList != null) {
                        memberLists.remove(oldList.id);
                    }
                    // Stuff the memberList into the hash table
                    memberLists.put(gml.id, gml);
                }
                // Setup GroupMember cache flush for 5 minutes
                if (currentType == CLT_MEMBERS) {
                    ((AlarmTimers) scheduler).setTimer(flushTimer, 5 * 60 * 1000L);
                }
            }
            currentType = -1;
            currentId = -1;
            setState(0);
            processRequests();
        }

    }

    /**
     * Compares the cached version with the one given; when the list is missing or different it
     * queues a fetch, and when missing also a file load. Example: contacts cached at version 3 and
     * ensureFresh(0, 0, 4) queues only a fetch with version 4; with nothing cached, the load runs
     * first and cancels the fetch if the file already holds version 4.
     */
    public void ensureFresh(int type, int id, int version) {
        if (type == CLT_CONTACTS) {
            boolean fetch = false;
            if (contacts == null) {
                fetch = true;
            } else {
                if (contacts.version != version) {
                    fetch = true;
                }
            }
            if (fetch) {
                if (contacts == null) {
                    // Contacts and groups loads use the type as id, matching how currentId is set
                    // for them.
                    addLoadRequest(type, type);
                }
                AppLog.debug1(8, "LC: Need to fetch contact list version=", version);
                addFetchRequest(type, id, version);

                processRequests();
            }
        } else if (type == CLT_GROUPS) {
            boolean fetch = false;
            if (groups == null) {
                fetch = true;
            } else {
                if (groups.version != version) {
                    fetch = true;
                }
            }
            if (fetch) {
                if (groups == null) {
                    addLoadRequest(type, type);
                }
                AppLog.debug1(8, "LC: Need to fetch group list version=", version);
                addFetchRequest(type, id, version);
                // Drive process
                processRequests();
            }
        } else {
            // Member lists are found by group id; a placeholder created by processRequests counts
            // as cached, so only its version decides.
            GroupMemberList list = memberLists.get(id);
            boolean fetch = false;
            if (list == null) {
                fetch = true;
            } else {
                if (list.version != version) {
                    fetch = true;
                }
            }
            if (fetch) {
                if (list == null) {
                    addLoadRequest(type, id);
                }
                AppLog.debug3(8, "LC: Need to fetch group member list=", id, " version=", version);
                addFetchRequest(type, id, version);
                // Drive process
                processRequests();
            }
        }
    }

    /**
     * Returns the first match; for types other than CLT_MEMBERS the id is ignored, so
     * findFetchRequest(1, 99) returns the groups request stored with id 0.
     */
    public final ListRequest findFetchRequest(int type, int id) {
        for (ListRequest fr : this.fetchRequests) {
            if (fr.type == type) {
                // Make sure type is not CLT_MEMBERS, if not, then its safe to return this on regardless of id.
                if (type != CLT_MEMBERS) {
                    return fr;
                } else if (fr.id == id) {
                    return fr;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one match; the break right after remove stops the iteration before the
     * vector's fail-fast iterator notices the change.
     */
    public static void removeFetchRequest(ListCache cache, int type, int id) {
        for (ListRequest fr : cache.fetchRequests) {
            if (fr.type == type) {
                // Make sure type is not CLT_MEMBERS, if not, then its safe to remove this one regardless of id.
                if (type != CLT_MEMBERS) {
                    cache.fetchRequests.remove(fr);
                    break;
                } else if (fr.id == id) {
                    cache.fetchRequests.remove(fr);
                    break;
                }
            }
        }
    }

    /**
     * An existing request is kept unchanged, including its version, so a later call with a newer
     * version does not update it.
     */
    public final void addFetchRequest(int type, int id, int version) {
        ListRequest fr = findFetchRequest(type, id);
        if (fr == null) {
            fr = new ListRequest();
            fr.type = type;
            fr.id = id;
            fr.version = version;
            this.fetchRequests.add(fr);
        }
    }

    /**
     * Same matching as findFetchRequest but over load requests, returning only whether a match
     * exists.
     */
    public final boolean hasLoadRequest(int type, int id) {
        for (ListRequest lr : this.loadRequests) {
            if (lr.type == type) {
                if (type != CLT_MEMBERS) {
                    return true;
                }
                if (lr.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first match and stops, for the same iterator reason as removeFetchRequest.
     */
    public final void removeLoadRequest(int type, int id) {
        for (ListRequest lr : this.loadRequests) {
            if (lr.type == type) {
                if (type != CLT_MEMBERS) {
                    this.loadRequests.remove(lr);
                    break;
                }
                if (lr.id == id) {
                    this.loadRequests.remove(lr);
                    break;
                }
            }
        }
    }

    // Base file name for a list type
    public final String listFileName(int type, int id) {
        // The id only matters for member lists, whose name is joined from "members-" and the group
        // id.
        if (type == CLT_CONTACTS) {
            return "contacts";
        } else if (type == CLT_GROUPS) {
            return "groups";
        } else {
            return LogUtil.join("members-", id);
        }
    }

    /**
     * An unknown number leaves the state unchanged, yet listeners are still told that number.
     */
    public final void setState(int state) {
        AppLog.debug3(4, "LC: StateChange: ",
                Integer.toString(this.state.stateId()), "->", Integer.toString(state));
        if (state == 0) {
            this.state = idleState;
        } else if (state == 1) {
            this.state = loadState;
        } else if (state == 2) {
            this.state = storeState;
        } else if (state == 3) {
            this.state = fetchState;
        }
        // Listeners are called synchronously, before the caller goes on to start the operation.
        for (ListCacheListener listener : this.listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * User requests carry no version; they only ask for a list to be delivered.
     */
    public final void addUserLoad(int type, int id) {
        if (!hasUserLoad(type, id)) {
            ListRequest fr = new ListRequest();
            fr.type = type;
            fr.id = id;
            this.userLoadRequests.add(fr);
        }
    }

    /**
     * Same remove-then-break rule as the other remove helpers.
     */
    public final void removeUserLoad(int type, int id) {
        for (ListRequest lr : this.userLoadRequests) {
            if (lr.type == type) {
                if (type != CLT_MEMBERS) {
                    this.userLoadRequests.remove(lr);
                    break;
                }
                if (lr.id == id) {
                    this.userLoadRequests.remove(lr);
                    break;
                }
            }
        }
    }

    /**
     * Same matching rule as hasLoadRequest, over user requests.
     */
    public final boolean hasUserLoad(int type, int id) {
        for (ListRequest lr : this.userLoadRequests) {
            if (lr.type == type) {
                if (type != CLT_MEMBERS) {
                    return true;
                }
                if (lr.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    // Delivers a ready list to the listeners on the dispatcher.
    public final class ListReadyTask extends EventQueue.Event {
        /**
         * Delivered when the dispatcher runs the event, unlike the direct listener calls made late
         * in processRequests.
         */
        public final List list;

        public ListReadyTask(List list) {
            this.list = list;
        }

        @Override
        public void process() {
            for (ListCacheListener listener : ListCache.this.listeners) {
                listener.onListReady(list);
            }
        }
    }

    /**
     * Works in a fixed order: deliver what is cached, then stop if busy, else start the first
     * load, then (once configured) the first fetch, then report leftover user requests, then store
     * the first modified list; each step that starts work returns at once.
     */
    public final void processRequests() {
        AppLog.debug0(8, "LC: process");
        // Check first the user requests
        ListRequest[] data = new ListRequest[0];
        // Iterates over a copy because the loop removes requests from userLoadRequests.
        data = this.userLoadRequests.toArray(data);
        for (ListRequest request : data) {
            List list = null;
            boolean tempListCreated = false;
            if (request.type == CLT_CONTACTS) {
                list = contacts;
            } else if (request.type == CLT_GROUPS) {
                list = groups;
            } else {
                // A missing member list is replaced by an empty placeholder named from the cached
                // group entry, or "Unknown", so a listener has something to show.
                GroupMemberList memberList = memberLists.get(request.id);
                if (memberList == null) {
                    // Create an empty list for the UI to use.
                    // When we eventually get a list from server, we update this temp structure.
                    AppLog.debug0(8, "LC: create temp list for group members");
                    memberList = new GroupMemberList();
                    memberList.id = request.id;
                    if (groups != null) {
                        GroupList.Entry group = groups.getEntryByGid(memberList.id);
                        if (group != null) {
                            memberList.name = group.name;
                        } else {
                            memberList.name = "Unknown";
                        }
                    } else {
                        memberList.name = "Unknown";
                    }
                    // Clean so the placeholder is never written to disk; flushTimer may remove it
                    // again.
                    memberList.dirtyState = 0;
                    // Add it to the temp hashtable
                    memberLists.put(request.id, memberList);
                    // If we use the temp list, DO NOT remove the userLoadRequest.
                    // It will be removed later when the list loads or times out.
                    tempListCreated = true;
                }
                // Don't hand out stored lists that have version == 0.
                if (!tempListCreated && memberList.version == 0) {
                    // A stored list with version 0 is not handed out here; its user request stays
                    // queued.
                    AppLog.debug0(2, "LC: Bug7324 skip fake list");
                } else {
                    list = memberList;
                }
            }

            if (list != null) {
                // A placeholder delivery leaves both the load and user requests in place, so the
                // real list is still loaded and delivered.
                if (!tempListCreated) {
                    // Clear out load request because we are sending to UI
                    if (hasLoadRequest(request.type, request.id)) {
                        removeLoadRequest(request.type, request.id);
                    }
                    // Clear out the userLoadRequest if it was an immediate load
                    // otherwise don't remove the userLoadRequest, it will be removed after the Fetch
                    if (findFetchRequest(request.type, request.id) == null) {
                        // When a fetch is pending the user request is kept, so this list can be
                        // delivered again once the fetched copy arrives.
                        userLoadRequests.remove(request);
                    }
                }
                // Goes out through the dispatcher, so listeners receive it after this call
                // returns.
                dispatcher.enqueue(new ListReadyTask(list));
            }
        }

        // Check the operation state
        if (state.stateId() != 0) {
            // Deliveries above still happen while busy; new work waits for the running operation
            // to end and call back here.
            AppLog.debug1(2, "LC: ListCache not idle: ", String.valueOf(state.stateId()));
            return;
        }

        // Check if there is another load request
        if (loadRequests.size() > 0) {
            // Loads run in queue order, so start reads contacts before groups.
            ListRequest request = loadRequests.firstElement();
            AppLog.debug3(8, "LC: Need to load list ", request.type, ":", request.id);
            // Cannot normally fail, because state is idle here.
            if (!state.onLoadList(request.type, request.id)) {
                AppLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }

        // Dont fetch anything unless we have recv'd the config from the server
        if (!configured) {
            // Later steps, including reporting missing lists and storing, wait for configuration
            // too.
            AppLog.debug0(8, "LC: no config yet.");
            return;
        }

        // Check if any pending Fetches exist
        if (fetchRequests.size() > 0) {
            // Only the first fetch starts; FetchState's handlers call back here for the next one.
            AppLog.debug0(8, "LC: process fetchRequests");
            ListRequest request = fetchRequests.firstElement();
            if (!state.onFetchList(request.type, request.id)) {
                AppLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }

        // Deliver the remaining user requests, or report the lists that are not available
        while (userLoadRequests.size() > 0) {
            // Reached only when idle, configured and no loads or fetches are queued, so each
            // remaining request is answered now with a list or error 0.
            ListRequest request = userLoadRequests.firstElement();
            userLoadRequests.remove(request);
            AppLog.debug3(8, "LC: process userLoadRequest: ", request.type, ":", request.id);
            List list;
            if (request.type == CLT_CONTACTS) {
                list = contacts;
            } else if (request.type == CLT_GROUPS) {
                list = groups;
            } else {
                list = memberLists.get(request.id);
                if (list != null && list.version == 0) {
                    AppLog.debug0(2, "LC: Bug7324 skip fake list");
                    list = null;
                }
            }
            // Null covers an unloaded list and a member list at version 0, placeholders included.
            if (list == null) {
                for (ListCacheListener listener : this.listeners) {
                    listener.onListError(0, request.type, request.id);
                }
                continue;
            }
            for (ListCacheListener listener : this.listeners) {
                listener.onListReady(list);
            }
        }

        // look for modified lists and schedule a write request
        if (contacts != null && contacts.dirtyState == 1) {
            // Contacts are stored first, then groups, then member lists; only one write runs, and
            // StoreState calls back here for the next.
            if (!state.onStoreList(contacts)) {
                AppLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }
        // Groups are only checked once contacts are not waiting to be stored.
        if (groups != null && groups.dirtyState == 1) {
            if (!state.onStoreList(groups)) {
                AppLog.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }

        // Member lists are written in Hashtable key order, one per call.
        for (Enumeration<Integer> keys = memberLists.keys(); keys.hasMoreElements(); ) {
            int id = keys.nextElement();
            List list = memberLists.get(id);
            if (list != null && list.dirtyState == 1) {
                if (!state.onStoreList(list)) {
                    AppLog.debug0(1, "LC: Aieee! LC already busy!");
                }
                return;
            }
        }
    }

    // Queues a user request to have a list available; type 2 is not supported.
    public boolean loadList(int type, int id) {
        // Example: loadList(3, 12) queues a load of the members-12 file and a user request for
        // group 12, then drives processing.
        AppLog.debug3(8, "LC: LoadList: ",
                Integer.toString(type), ":", Integer.toString(id));
        // Types outside 0..3 are rejected.
        if (type < CLT_CONTACTS || type > CLT_MEMBERS) {
            return false;
        }
        // CLT_PENDING has no list file or cached list here.
        if (type == CLT_PENDING) {
            return false;
        }
        // The load request makes the file read happen; the user request makes the result reach
        // listeners.
        addLoadRequest(type, id);
        addUserLoad(type, id);

        processRequests();

        return true;
    }

    /**
     * Duplicates are skipped using hasLoadRequest's matching, so a second load for the same list
     * is ignored.
     */
    public final void addLoadRequest(int type, int id) {
        if (!hasLoadRequest(type, id)) {
            ListRequest lr = new ListRequest();
            lr.type = type;
            lr.id = id;
            this.loadRequests.add(lr);
        }
    }

    /**
     * All queues are cleared, then contacts are loaded before groups so that bundling can resolve
     * COCL groups once groups arrive.
     */
    // After a list sync completes, contacts and groups are delivered again to the listeners.
    public void refreshAll() {
        // Adds only user requests, so no file is read and nothing is fetched; the cached lists are
        // delivered, or errors reported for missing ones once configured.
        AppLog.debug0(8, "LC: refreshAll");
        addUserLoad(CLT_CONTACTS, 0);
        addUserLoad(CLT_GROUPS, 0);
        processRequests();
    }

    /**
     * Always returns true; queued work from before is discarded, including any fetches.
     */
    public boolean start() {
        AppLog.debug0(8, "LC: start");
        // The state is not reset, so a running operation still finishes and calls processRequests
        // with the new queues.
        this.loadRequests.clear();
        this.userLoadRequests.clear();
        this.fetchRequests.clear();
        // Contacts are queued before groups so the groups load can link COCL entries to contacts
        // that are already cached.
        addLoadRequest(CLT_CONTACTS, 0);
        addUserLoad(CLT_CONTACTS, 0);
        addLoadRequest(CLT_GROUPS, 0);
        addUserLoad(CLT_GROUPS, 0);
        processRequests();
        return true;
    }

    // Links COCL groups to their contacts; returns true if any group entry was updated.
    public static boolean bundleContactsWithGroups(ListCache cache) {
        // Returns false without changes unless both contacts and groups are cached.
        boolean changed = false;
        if (cache.contacts == null || cache.groups == null) {
            return changed;
        }

        AppLog.debug0(8, "LC: bundleContactsWithGroups");
        GroupList.GroupListIterator iterator = cache.groups.iterator();
        while (iterator.hasNext()) {
            GroupList.Entry entry = iterator.next();
            // Only entries with groupType 6 are considered; all others are left untouched.
            if (entry != null && entry.groupType == 6) {
                int uid = 0;
                // A name such as "COCL42" yields uid 42; a suffix that does not parse leaves uid 0
                // and the entry is skipped.
                if (entry.name.startsWith("COCL")) {
                    // unknown COCL groups are saved as "COCL" + uid
                    try {
                        // getName and the name field are read separately here; the startsWith
                        // check uses the field.
                        uid = Integer.parseInt(entry.getName().substring(4));
                    } catch (Exception ignored) {
                    }
                    // Zero or negative uids are skipped without a log line.
                    if (uid <= 0) {
                        continue;
                    }

                    AppLog.debug3(8, "LC: Rename COCL group ", entry.name, " -> ", uid);
                    ContactList.Entry contactEntry = cache.contacts.getEntryByUid(uid);
                    if (contactEntry == null) {
                        AppLog.debug3(2, "LC: Could not find contact ", uid, " for COCL gid=", entry.id);
                        continue;
                    }
                    AppLog.debug1(32, "LC: Found contact ", contactEntry.username);
                    // Once renamed, the entry no longer starts with "COCL", so later runs take the
                    // uid branch below.
                    entry.name = contactEntry.username;
                    entry.uid = uid;
                    entry.blocked = contactEntry.blocked;
                } else {
                    // Renamed entries are relinked through their stored uid, which refreshes name
                    // and blocked from the current contact list.
                    uid = entry.uid;
                    if (uid <= 0) {
                        AppLog.debug1(2, "LC: No contact set for COCL gid=", entry.id);
                        continue;
                    }
                    ContactList.Entry contactEntry = cache.contacts.getEntryByUid(uid);
                    if (contactEntry == null) {
                        AppLog.debug3(2, "LC: Could not find contact ", entry.uid, " for COCL gid=", entry.id);
                        continue;
                    }
                    AppLog.debug1(32, "LC: Found contact ", contactEntry.username);
                    // Rename to keep the real name instead of keeping the COCL group name
                    entry.name = contactEntry.username;
                    // Save the block state in this group
                    entry.blocked = contactEntry.blocked;
                }
                // Set only when a contact was found; skipped entries leave the result unchanged.
                changed = true;
            }
        }
        return changed;
    }

}
