/*
 * Tracks synchronization of pushed list rows with a state machine of stopped, offline, idle and
 * list-sync states. The constructor installs a list listener on the packet processor and a
 * transaction listener, and each incoming bundle or completion goes to the current state object.
 * The idle and list-sync states acknowledge each bundle, drop repeats of the last list id and pass
 * new rows to the callback, which must be a CallManager.GroupMemberListListener. A completion
 * starts a poll that waits until the list cache has no pending rows, then sends the final response
 * and returns to idle. The supervision timeout and transaction failures both drop back to idle
 * with a failure reason.
 */
package ptt.listsync;

import app.callmanager.CallManager;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.protocol.eptt.PacketProcessor;
import app.signal.TransactionManager;
import app.call.event.AlarmTimers;
import app.ptt.util.LogUtil;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.NetworkTransport;

public final class ListSyncMachine {

    /**
     * Callbacks from ListSyncMachine
     */
    public interface ListSyncCallback {
        enum FailureReason {
            /**
             * General failure
             */
            FATAL,
            /**
             * Transaction failed
             */
            TRANSACTION_FAILURE,
            /**
             * Timeout for the list sync
             */
            LIST_SYNC_TIMEOUT,
        }
    }

    /**
     * Must be set to a CallManager.GroupMemberListListener before any state change or row
     * delivery, since those paths cast it and dereference it.
     */
    public ListSyncCallback callback = null;
    /**
     * One reused instance per state; currentState starts at STOPPED and setState only ever points
     * it at one of these four.
     */
    public StoppedState stoppedState = new StoppedState();
    public IdleState idleState = new IdleState();
    public ListSyncState listSyncState = new ListSyncState();
    public OfflineState offlineState = new OfflineState();
    public BaseState currentState = stoppedState;

    /**
     * Id of the last bundle passed on. -1 means none yet, so a first bundle such as id 7 is never
     * treated as a repeat.
     */
    public int lastListId = -1;

    /**
     * Totals from the last completion, read by rowProcTimer when it builds the final response.
     */
    public int completeListId = -1;
    public int completeRowCount = 0;

    /**
     * Transaction id for the next acknowledgement; it is reset to -1 after each use.
     */
    public int pendingTransactionId = -1;
    public LocationClientOptions timerScheduler;
    public PacketProcessor listManager;
    public TransactionManager transactionManager;

    public ListSyncMachine(LocationClientOptions timerScheduler, PacketProcessor listManager,
            TransactionManager transactionManager) {
        this.timerScheduler = timerScheduler;
        this.listManager = listManager;
        // Assigning listListener replaces any listener already on the processor, whereas the
        // transaction listener is appended to the manager's list.
        listManager.listListener = new ListEventListener();
        this.transactionManager = transactionManager;
        this.transactionManager.listeners.add(new TransactionHandler());
    }

    public enum StateId {
        STOPPED, IDLE, LIST_SYNC, OFFLINE,
    }

    /**
     * Logs the transition, swaps in the matching state object, then reports it to the call
     * manager; entering the same state again still logs and reports.
     */
    public final void setState(StateId stateId) {
        AppLog.debug3(4, "LP: State change: ", currentState.getStateId(), "->", stateId);

        if (stateId == StateId.STOPPED) {
            currentState = stoppedState;
        } else if (stateId == StateId.IDLE) {
            currentState = idleState;
        } else if (stateId == StateId.LIST_SYNC) {
            currentState = listSyncState;
        } else if (stateId == StateId.OFFLINE) {
            currentState = offlineState;
        }

        setSessionState(stateId);
    }

    private void setSessionState(StateId stateId) {
        CallManager.GroupMemberListListener listener = (CallManager.GroupMemberListListener) callback;
        // Switching on ordinal ties the cases to the enum order STOPPED, IDLE, LIST_SYNC, OFFLINE.
        // Only IDLE (4) and LIST_SYNC (8) change the session state; STOPPED and OFFLINE leave it
        // alone.
        switch (stateId.ordinal()) {
            case 1: /*IDLE*/
                listener.callManager.setSessionState(4);
                break;
            case 2: /*LIST_SYNC*/
                listener.callManager.setSessionState(8);
                break;
        }
    }

    /**
     * Defaults for every state: refuse to start, and log and drop each list event. OfflineState
     * keeps all of these defaults.
     */
    public abstract class BaseState {
        public boolean canStart() { return false; }

        public abstract StateId getStateId();

        public void onListRows(int listId, PacketProcessor.ListRows.ListRow[] rows) {
            AppLog.debug1(8, "LP: Ignore listRowBundle in state ", getStateId());
        }

        public void onListRowsAdhoc(PacketProcessor.ListRows.ListRow[] row) {
            AppLog.debug1(8, "LP: Ignore listRowBundleAdhoc in state ", getStateId());
        }

        public void onListComplete(int listId, int rows) {
            AppLog.debug1(8, "LP: Ignore listComplete in state ", getStateId());
        }
    }

    public final class StoppedState extends BaseState {

        @Override
        public StateId getStateId() {
            return StateId.STOPPED;
        }

        /**
         * Only the stopped state accepts a start. It moves to OFFLINE rather than IDLE and returns
         * true; every other state inherits false.
         */
        @Override
        public boolean canStart() {
            AppLog.debug0(8, "LP: start");
            setState(StateId.OFFLINE);
            return true;
        }
    }

    public final class IdleState extends BaseState {

        @Override
        public StateId getStateId() {
            return StateId.IDLE;
        }

        /**
         * A completion while idle still records the list id and row count and runs the row poll at
         * once, so a final response can be sent even without a preceding sync.
         */
        @Override
        public void onListComplete(int listId, int rows) {
            AppLog.debug3(8, "LP: listCompleteInd in IDLE state: ", Integer.toString(listId), ": ",
                    Integer.toString(rows));
            completeListId = listId;
            completeRowCount = rows;
            rowProcTimer.expired();
        }

        @Override
        public void onListRows(int listId, PacketProcessor.ListRows.ListRow[] rows) {
            // Acknowledge the rows, then switch to sync state
            Packet rsp = listManager.createRefreshPacket(listId);
            // The acknowledgement goes out before the duplicate check, so a repeated bundle is
            // still acknowledged (here with transaction id -1) but its rows are not forwarded
            // again.
            transactionManager.sendTransactionResponse(null, rsp, -1);
            if (listId == lastListId) {
                AppLog.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(listId));
                return;
            }
            lastListId = listId;

            // A new id switches to LIST_SYNC and arms the 10-second supervision timer before the
            // rows are handed on.
            setState(StateId.LIST_SYNC);
            ((AlarmTimers) timerScheduler).setTimer(listSyncState.supervisionTimer, 10000L);
            ((CallManager.GroupMemberListListener) callback).onListRowsReceived(rows);
        }

        /**
         * Ad hoc rows skip acknowledgement, duplicate checking and the state change, and go
         * straight to the callback; every state other than idle ignores them.
         */
        @Override
        public void onListRowsAdhoc(PacketProcessor.ListRows.ListRow[] rows) {
            ((CallManager.GroupMemberListListener) callback).onListRowsReceived(rows);
        }
    }

    public final class ListSyncState extends BaseState {

        public SupervisionTimer supervisionTimer = new SupervisionTimer();

        @Override
        public StateId getStateId() {
            return StateId.LIST_SYNC;
        }

        @Override
        public void onListComplete(int listId, int rows) {
            // Stop supervision and check row processing
            ((AlarmTimers) timerScheduler).cancelTimer(supervisionTimer);
            completeListId = listId;
            completeRowCount = rows;
            // Supervision is cancelled first so it cannot time out after completion. The poll may
            // already move the machine to IDLE before the list cache is refreshed.
            rowProcTimer.expired();
            ((CallManager.GroupMemberListListener) callback).callManager.listCache.refreshAll();
        }

        @Override
        public void onListRows(int listId, PacketProcessor.ListRows.ListRow[] row) {
            AppLog.debug0(8, "LP: ListRows");

            Packet rsp = listManager.createRefreshPacket(listId);
            // Unlike the idle state, this acknowledgement reuses pendingTransactionId and then
            // clears it, so that id answers only one bundle.
            transactionManager.sendTransactionResponse(null, rsp, pendingTransactionId);
            pendingTransactionId = -1;

            if (listId == lastListId) {
                AppLog.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(listId));
                return;
            }
            // Each new bundle sets the supervision timer to 10000 ms again, so a sync fails only
            // after 10 s with no new bundle or completion.
            lastListId = listId;

            // restart sync timeout
            ((AlarmTimers) timerScheduler).setTimer(supervisionTimer, 10000L);
            ((CallManager.GroupMemberListListener) callback).onListRowsReceived(row);
        }

        public final class SupervisionTimer extends LocationClientOptions.BusyTimeout {
            {
                name = "LpSupervisionTimer";
            }

            @Override
            public void expired() {
                // A timer that fires after the machine has left LIST_SYNC, for example after a
                // transaction failure moved it to IDLE, is ignored and reports no timeout.
                if (currentState.getStateId() != StateId.LIST_SYNC) {
                    AppLog.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }
                setState(StateId.IDLE);

                ((CallManager.GroupMemberListListener) callback).onSyncFailed(
                        ListSyncMachine.ListSyncCallback.FailureReason.LIST_SYNC_TIMEOUT, null);
            }
        }
    }

    public final class OfflineState extends BaseState {

        @Override
        public StateId getStateId() {
            return StateId.OFFLINE;
        }
    }

    public final class TransactionHandler implements TransactionManager.TransactionListener {

        @Override
        public void onStateChanged(TransactionManager.TransactionState state) {
        }

        @Override
        public void onTransactionFailed(int cookie) {
            // Any transaction failure forces IDLE from whatever state is current, including
            // STOPPED or OFFLINE, and reports TRANSACTION_FAILURE with no extra detail.
            setState(StateId.IDLE);
            ((CallManager.GroupMemberListListener) callback).onSyncFailed(
                    ListSyncMachine.ListSyncCallback.FailureReason.TRANSACTION_FAILURE, null);
        }

        @Override
        public void requestOnline() {

        }
    }

    public final class WaitListRowTimer extends LocationClientOptions.BusyTimeout {

        {
            name = "LpWaitListRowProcTimer";
        }

        // Poll listCache for completion
        @Override
        public void expired() {
            // Finishes only once pendingRows is empty; otherwise it re-arms itself every 250 ms.
            // For example, after a completion for list 7 with 12 rows, it keeps polling while rows
            // are pending, then sends message code 22 for list 7 carrying localUid and 12, clears
            // pendingTransactionId and returns to IDLE.
            if (((CallManager.GroupMemberListListener) callback).callManager.listCache.pendingRows.isEmpty()) {
                PacketProcessor processor = listManager;
                int listId = completeListId;
                int rowCount = completeRowCount;
                Packet rsp = LogUtil.createPacket((NetworkTransport) processor.transport, 22, listId);
                rsp.pack16(processor.localUid);
                rsp.pack16(rowCount);
                transactionManager.sendTransactionResponse(null, rsp, pendingTransactionId);
                pendingTransactionId = -1;
                setState(StateId.IDLE);
            } else {
                AppLog.debug0(2, "LP: ListRow processing not complete. Wait.");
                ((AlarmTimers) timerScheduler).setTimer(rowProcTimer, 250L);
            }
        }
    }

    /**
     * Created with the other fields at construction; the states call expired() directly to run the
     * first poll without waiting.
     */
    public WaitListRowTimer rowProcTimer = new WaitListRowTimer();

    /**
     * Single entry point for list events from the processor. Each event is logged and handed to
     * currentState, so its effect depends entirely on the state at the moment it arrives.
     */
    public class ListEventListener implements PacketProcessor.ListRows {

        @Override
        public void onListRowBundle(int listId, ListRow[] listRows) {
            AppLog.debug3(8, "LP: listRowBundleMsgInd: ", Integer.toString(listId), ":",
                    Integer.toString(listRows.length));
            currentState.onListRows(listId, listRows);
        }

        @Override
        public void onListRowBundleAdhoc(ListRow[] listRows) {
            AppLog.debug1(8, "LP: listRowBundleAdhocIeInd: ", Integer.toString(listRows.length));
            currentState.onListRowsAdhoc(listRows);
        }

        @Override
        public void onListComplete(int listId, int rowCount) {
            AppLog.debug3(8, "LP: listCompleteMsgInd: ", Integer.toString(listId), ":", Integer.toString(rowCount));
            currentState.onListComplete(listId, rowCount);
        }
    }
}
