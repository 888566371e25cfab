package app.signal;

import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.PlatformContext;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.NetworkTransport;

import java.util.Iterator;
import java.util.Vector;

/**
 Keep a queue of transactions and send them on the primary socket.
 When the primary socket fails, swap to the secondary socket if it is ready
 and send the current transaction again; otherwise go offline.
*/
public class TransactionManager {
    /** This object runs timers  */
    public final LocationClientOptions scheduler;

    public final PlatformContext context;
    public SignalConnection primarySocket;
    public SignalConnection secondarySocket;

    /** Transactions waiting to be sent.
     */
    public final Vector<Transaction> pending = new Vector<Transaction>(10,1);

    /** The transaction in progress.
     */
    public Transaction currentTransaction = null;
  
    public TransactionState state = TransactionState.STOPPED;

    public final Vector<TransactionListener> listeners = new Vector<TransactionListener>(5);

    /** The next transaction identification number.
    */
    public static int transactionIdCounter = 0;
    
    // Milliseconds to wait for a response
    public int responseTimeout = 6000; 

    /** Timer for responses to busy transactions
        expired() fails the primary connection while BUSY.
    */
    public final class ResponseTimer extends LocationClientOptions.BusyTimeout {
        public ResponseTimer() {
            name = "STP: ResponseTimer";
        }
        @Override
        public void expired() {
            AppLog.debug1(8, logTag, ": ResponseTimer expired");
            // A late expiry after the state has left BUSY is ignored.
            if (state == TransactionState.BUSY)
                failPrimarySocket();
        }
    } // ResponseTimer.
    
    public final ResponseTimer responseTimer = new ResponseTimer();
    
    public String logTag = "STP";

    public TransactionManager(PlatformContext context, LocationClientOptions scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    /** Queue a packet as a transaction.
        @return The transaction id, or -1 when the manager is stopped.
    */
    public final int queueTransaction(Packet packet, boolean noResponse,
                                SignalConnection conn) {
            
        // Returns -1 so callers such as sendTransactionResponse can tell the packet was not
        // queued.
        if (state == TransactionState.STOPPED) {
            AppLog.debug2(2, logTag, ": ignore queue transaction in state ", state);
            return -1;
        } 
        Transaction t = new Transaction(packet,noResponse);
        AppLog.debug2(8, logTag, ": queueTransaction: tid=", t.id);
        pending.addElement(t);
        AppLog.debug2(8, logTag, ": queued transaction, tid=", t.id);
        // In IDLE nothing is in flight, so a leftover current transaction is released before
        // starting the queue.
        if (state == TransactionState.IDLE) {
            if (this.currentTransaction != null) {
                AppLog.debug1(2, logTag, ": currentTransaction not null in IDLE state. fixing.");
                this.currentTransaction.release();
                this.currentTransaction = null;
            }
            processTransactions();
        } else if (state == TransactionState.OFFLINE) {
            AppLog.debug1(8, logTag, ": offline. request go online.");
            for(Iterator i = this.listeners.iterator(); i.hasNext();) {
                ((TransactionListener)i.next()).requestOnline();
            }
        } else {
            AppLog.debug2(8, logTag, ": not calling process in state ", state);
        }
        
        return t.id;
    }
    
    public void setSockets(SignalConnection primary, SignalConnection secondary) {
        primarySocket = primary;
        secondarySocket = secondary;
        // New sockets only restart processing from OFFLINE; in IDLE or BUSY they take effect with
        // the next send.
        if (state == TransactionState.OFFLINE) {
            AppLog.debug1(4, logTag, ": online");
            processTransactions();
        }
    }
    public final void setState(TransactionState newState) {
        AppLog.debug4(4, logTag, ": StateChange: ", state, "->", newState);
        if (newState == state) {
            return;
        }
        // Leaving BUSY always cancels the response timer and fails the transaction in progress,
        // even when moving to IDLE.
        if (state == TransactionState.BUSY) {
            scheduler.cancelTimer(responseTimer);
            if (currentTransaction != null) {
                AppLog.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.id);
                // send failed signal to all interested parties
                for(Iterator i = listeners.iterator(); i.hasNext();) {
                    ((TransactionListener)i.next()).onTransactionFailed(currentTransaction.id);
                }
                currentTransaction.release();
                currentTransaction = null;
            }
        }

        // The new state is stored before listeners are told of failures below, so a listener that
        // queues work sees the new state.
        state = newState;

        if (newState == TransactionState.OFFLINE ||
            newState == TransactionState.STOPPED)
        {
            AppLog.debug1(8, logTag, ": reset");
            if (currentTransaction != null) {
                AppLog.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.id);
                // send failed signal to all interested parties
                for(Iterator i = listeners.iterator(); i.hasNext();) {
                    ((TransactionListener)i.next()).onTransactionFailed(currentTransaction.id);
                }
                currentTransaction.release();
                currentTransaction = null;
            }
            
            // The queue is emptied, then every transaction that was pending is failed and released;
            // only work queued by a listener while this runs stays queued.
            synchronized(pending) {
                Transaction[] failed = pending.toArray(new Transaction[pending.size()]);
                pending.clear();
                for(Transaction t : failed) {
                    AppLog.debug2(1, logTag, ": failTransaction: tid=", t.id);
                    for(Iterator j = listeners.iterator(); j.hasNext();) {
                        ((TransactionListener)j.next()).onTransactionFailed(t.id);
                    }
                    t.release();
                }
            }
            
            // state was just set to newState, which is OFFLINE or STOPPED here, so this recursive
            // call does not run.
            if (state != TransactionState.STOPPED &&
                state != TransactionState.OFFLINE)
            {
                setState(TransactionState.OFFLINE);
            }
        }

        // Listeners hear the state reached after all failures have been reported.
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            ((TransactionListener)i.next()).onStateChanged(state);
        }
    }
  
    public final void doTransaction(Transaction t) {
        AppLog.debug4(4, logTag, ": doTransaction: tid=", t.id, ", timeout=", responseTimeout);
    
        // Set before sending so that failPrimarySocket can resend this same transaction on the
        // other socket.
        currentTransaction = t;
        Packet p = t.packet;
        // A failed send disconnects the primary and either resends on the secondary or goes
        // OFFLINE.
        if (primarySocket.sendSignal(p)) {
            if (t.noResponse)
                // Transaction done; no response is expected.
                transactionComplete(t.id);
            else
                scheduler.setTimer(responseTimer, responseTimeout);
        } else { // send failed. Swap sockets.
            failPrimarySocket();
        }
    }

    
    /** Swap primary and secondary sockets.
        @param conn Nothing is swapped when this is already the primary socket.
        @param swap Should this connection replace the primary one.
    */
    public void swapSockets(boolean swap, SignalConnection conn) {
        if (swap && primarySocket != conn) {
            AppLog.debug1(4, logTag, ": swap sockets");
            final SignalConnection temp = primarySocket;
            primarySocket = secondarySocket;
            secondarySocket = temp;
        }
    }

    public boolean cancelTransaction(int tid) {
        AppLog.debug2(8, logTag, ": cancelTransaction: tid=", tid);

        // Cancelling the transaction in progress does not stop the response timer, which keeps
        // running until transactionComplete or a state change cancels it.
        if (currentTransaction != null && currentTransaction.id == tid) {
            currentTransaction.release();
            currentTransaction = null;
            processTransactions();
        } else {
            Transaction t;
            // Only the first pending match is removed; ids come from one counter so duplicates are
            // not expected.
            for(Iterator i=pending.iterator(); i.hasNext();) {
                t = (Transaction)i.next();
                if (t.id == tid) {
                    pending.remove(t);
                    t.release();
                    return true;
                }
            }
            return false;
        }
        return true;
   }

    /**
    //Put the transaction manager in OFFLINE state.
    */
    public void goOffline() {
        if (state != TransactionState.OFFLINE &&
        state != TransactionState.STOPPED)
        {
            AppLog.debug1(4, logTag, ": offline");
            setState(TransactionState.OFFLINE);
        }
    }

    /** Send a response packet, or queue it while offline.
        @param tid When not negative, this transaction is marked complete.
    */  
    public boolean sendTransactionResponse(SignalConnection conn, Packet response, int tid) {
        AppLog.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);
        boolean result = false;
        // A null connection means the current primary socket.
        if (conn == null) {
            AppLog.debug1(8, logTag, ": conn null. send to primary");
            conn = primarySocket;
        }
        if ((state == TransactionState.IDLE || state == TransactionState.BUSY) && conn.isReady(true)) {
            result = conn.sendSignal(response);
            context.release(response);
            
        } else if (state == TransactionState.OFFLINE) {
            AppLog.debug1(8, logTag, ": need to queue response since we are offline right now.");
            // While offline the response is queued as a no-response transaction, sent once the
            // manager goes online again.
            if (queueTransaction(response,true /*noResponse*/, conn) >= 0) result = true;
        } else {
            AppLog.debug5(2, logTag, ": transaction response in state=", state, ", socket state=", conn.state, ". Dropping.");
            context.release(response);
        }
        // The transaction is marked complete whether or not the response was sent, queued or
        // dropped.
        if (tid >= 0) transactionComplete(tid);
        return result;
    }

    /** @param transaction The transaction is marked complete. If we are waiting for it to complete we can clear it. If it is still queued we remove it from the queue.
    */
    public void transactionComplete(int transaction) {
        AppLog.debug2(8, logTag, ": transactionComplete: tid=", transaction);

        // Completing the current transaction stops its timer and moves on to the next pending one.
        if (currentTransaction != null && currentTransaction.id == transaction) {
            scheduler.cancelTimer(responseTimer);
            currentTransaction.release();
            currentTransaction = null;
            processTransactions();
         } else {
            // Remove it from the queued transactions that have not been sent yet.
            synchronized(pending) {
                Transaction t;
                for(Iterator i=pending.iterator(); i.hasNext();) {
                    t = (Transaction)i.next();
                    if (t.id == transaction) {
                        AppLog.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", transaction);
                        // The iterator's remove is used so the loop can continue over the vector
                        // safely.
                        i.remove();
                        t.release();
                    }
                }
            } //synchronize
        } //else
   }

    public final void processTransactions() {
        AppLog.debug2(2, logTag, ": ProcessTransactions in state=", state);
        if (currentTransaction != null) {
            AppLog.debug2(2, logTag, ": Transaction already in progress, state=", state);
        }
        
        // A primary socket that is not ready sends the manager OFFLINE, which fails the current
        // and every pending transaction before returning.
        if (!primarySocket.isReady(true)) {
            AppLog.debug3(2, logTag, ": Primary socket in state ", primarySocket.state, ". Going offline");
            setState(TransactionState.OFFLINE);
            return;
        }
        
        Transaction t = null;
        try {
            // firstElement throws on an empty vector; the catch leaves t null, which is how an
            // empty queue is detected and the state set to IDLE.
            t = (Transaction)pending.firstElement();
            pending.removeElement(t);
        } catch (Exception e) {
            // its ok. Just means vector was empty.
        }

        if (t == null) {
            setState(TransactionState.IDLE);
            return;
        }

        // Entering BUSY from IDLE does nothing special, but leaving BUSY fails the current
        // transaction, so the state is only set when it differs.
        if (state != TransactionState.BUSY)
            setState(TransactionState.BUSY);

        // doTransaction may complete a no-response transaction at once, which calls
        // processTransactions again, so a queue of no-response packets drains recursively.
        doTransaction(t);
    }

    public final void failPrimarySocket() {
        AppLog.debug1(2, logTag, ": failPrimarySocket");
        
        // The failed socket is disconnected before the swap, so after a swap the secondary holds a
        // disconnected socket.
        primarySocket.disconnect(true);
        
        if (secondarySocket.isReady(true)) {
            // The secondary connection is ready to go. Switch to it.
            final SignalConnection temp = primarySocket;
            primarySocket = secondarySocket;
            secondarySocket = temp;
            
            // The current transaction is resent as is, keeping its id, rather than being requeued
            // behind pending ones.
            if (currentTransaction != null) {
                // Send this transaction on the new primary connection.
                doTransaction(currentTransaction);
            } else processTransactions();
        } else {
            // With no ready socket, OFFLINE fails the current and pending transactions.
            setState(TransactionState.OFFLINE);
        }
    }

    public final class Transaction {
        public final int id;
        public final Packet packet;
        
        public boolean noResponse;

        public Transaction(Packet packet, boolean noResponse) {
            this.packet = packet;
            // The counter is static, so ids are unique across all managers; it is not
            // synchronized.
            this.id = transactionIdCounter++;
            this.noResponse = noResponse;
        }
        public void release() {
            context.release(packet);
        }
    }

    public enum TransactionState {
        STOPPED, // not started
        IDLE, // connected but nothing to do
        BUSY, // waiting for a response
        OFFLINE // primary socket not ready
    }

    public static interface TransactionListener {
        void onStateChanged(TransactionState newState);
        void requestOnline();
        void onTransactionFailed(int transactionId);
    }
}
