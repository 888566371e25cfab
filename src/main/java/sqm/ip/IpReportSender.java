/*
 * Issues and tracks request transactions on the signalling link: presence and group-presence
 * queries, keep-alive pings, idle location updates and batched call-drop and network-failure
 * reports. Each send queues a packet with the TransactionManager and records a PendingTransaction
 * by message id, sequence and group id. Acks reaching SqmSessionCallback complete the matching
 * entries, while TransactionCallback drops failed entries and notifies failureListener. Whenever
 * the list empties, checkTransactionsDone re-arms the keep-alive timer and flushes queued reports.
 * Reports move from pendingReports to sentReports when packed and are released by the idle-update
 * ack, so only one report packet is in flight at a time.
 */
package sqm.ip;

import app.base.LocationTracker;
import app.call.event.AlarmTimers;
import app.callmanager.CallManager;
import app.messaging.GetMessageStatusListTask;
import app.messaging.MessageManager;
import app.presence.listener.PresenceListener;
import app.protocol.eptt.CallDropReport;
import app.protocol.eptt.LocationEvent;
import app.protocol.eptt.NetworkFailureReport;
import app.protocol.eptt.PacketProcessor;
import app.signal.SignalConnection;
import app.signal.TransactionManager;
import app.signal.TransactionManager.TransactionListener;
import app.signal.TransactionManager.TransactionState;
import app.view.PresenceUpdateHandler;

import app.ptt.util.LogUtil;

import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.NetworkTransport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

public final class IpReportSender {

    /**
     * Used only through a cast to AlarmTimers, to set and query the initial-location and
     * keep-alive timers.
     */
    public final LocationClientOptions timerService;
    public final PlatformContext platform;
    /**
     * The constructor takes over this session's sessionListener, so incoming acks and requests are
     * dispatched to SqmSessionCallback.
     */
    public final PacketProcessor session;
    public final TransactionManager connectionManager;

    /**
     * When null, idle updates carry no position, sendInitialReport does nothing and the
     * initial-location timer does nothing when it expires.
     */
    public LocationProvider locationProvider = null;

    /**
     * Every callback casts this to CallManager.GroupPresenceListener and most of them dereference
     * it. It must therefore be set to such an instance before traffic arrives; a null value makes
     * those callbacks throw NullPointerException.
     */
    public FailureListener failureListener = null;

    /**
     * Reference counters that each wrap from 255 to 0 when advanced, except locationSeq, which
     * only grows. msgSeq starts at 250, so the first six report or idle packets use 250 to 255 and
     * the seventh uses 0. sqmSeq advances only when a group presence ack arrives, not when a query
     * is sent.
     */
    public int msgSeq = 250, presenceSeq = 0, sqmSeq = 0, keepAliveSeq = 0, locationSeq = 0;
    /**
     * Outstanding requests awaiting an ack or a failure. Reads and writes synchronize on the list
     * itself, apart from the size check in checkTransactionsDone.
     */
    public final ArrayList<PendingTransaction> transactions = new ArrayList<>(5);

    /**
     * locationStarted mirrors the last setLocationReporting call made on the listener;
     * initialReportSent makes sendInitialReport run only once per instance.
     */
    public boolean locationStarted = false, initialReportSent = false;
    public final InitialLocationTimer initialLocTimer = new InitialLocationTimer();

    /**
     * When this is not positive, KeepAliveTimer sends nothing and checkTransactionsDone does not
     * arm the timer; pingAck still arms the timer with this value.
     */
    public int keepAlivePeriod = 0;
    public final KeepAliveTimer keepAliveTimer = new KeepAliveTimer();

    /**
     * Reports queued for sending; sendSqmIes consumes them from the head.
     */
    public final Vector<LocationEvent> pendingReports = new Vector<>(10);
    /**
     * Reports packed into the report packet now in flight. While this is non-empty no new report
     * packet is built, and idleUpdateAck clears it.
     */
    public final Vector<LocationEvent> sentReports = new Vector<>(10);

    /**
     * Overwrites the session's listener and appends a TransactionCallback to the manager's
     * listeners, so both acks and transaction failures route back to this instance.
     */
    public IpReportSender(LocationClientOptions locClientOpts,
            PlatformContext platCtx,
            PacketProcessor packProc,
            TransactionManager transMgr) {
        timerService = locClientOpts;
        platform = platCtx;
        session = packProc;
        session.sessionListener = new SqmSessionCallback();
        connectionManager = transMgr;
        TransactionCallback transactionCallback = new TransactionCallback();
        connectionManager.listeners.add(transactionCallback);
    }

    /**
     * Declares no methods; every use casts the stored listener to
     * CallManager.GroupPresenceListener.
     */
    public interface FailureListener {
    }

    /**
     * Handles messages decoded by the session. Ack handlers complete the matching
     * PendingTransaction, while server requests are answered with sendTransactionResponse on the
     * connection they came from.
     */
    public final class SqmSessionCallback
            implements PacketProcessor.SessionListener {

        /**
         * Restarts the call manager's retry timer; no pending transaction is touched.
         */
        @Override
        public void resetSession() {
            ((CallManager.GroupPresenceListener) failureListener).callManager.retryTimer.restart();
        }

        /**
         * Completes msg 56 entries whose sequence equals refid and whose group id equals groupid,
         * then hands the states to the listener keyed by groupListId. sqmSeq advances here, so the
         * next group query gets a fresh refid only after a reply arrives.
         */
        @Override
        public void groupPresenceAckV9(int refid, int groupid, int[] states,
                int contactListVersion, int groupListVersion, int groupListId) {
            sqmSeq = (sqmSeq+1)%256;
            completeTransactions(56, refid, groupid);
            ((CallManager.GroupPresenceListener) failureListener).groupPresenceExt(groupListId, groupListVersion, states);
            checkTransactionsDone(IpReportSender.this);
        }

        /**
         * For msg 59 the stored group id is the seq passed to sendGroupPresence, so groupid must
         * echo that value for the entry to complete. The states are then forwarded keyed by
         * groupid and version.
         */
        @Override
        public void groupPresenceAckV13(int refid, int groupid, int version, int[] states) {
            sqmSeq = (sqmSeq+1)%256;
            completeTransactions(59, refid, groupid);
            ((CallManager.GroupPresenceListener) failureListener).groupPresenceExt(groupid, version, states);
            checkTransactionsDone(IpReportSender.this);
        }

        /**
         * Completes every pending msg 16 entry whatever its refid, which answers
         * sendPresenceUpdate.
         */
        @Override
        public void contactsPresence(int rowsInList, int[] inactiveRows) {
            completeTransactions(16, -1, -1);
            CallManager.GroupPresenceListener cb = (CallManager.GroupPresenceListener) failureListener;
            Objects.requireNonNull(cb);
            AppLog.debug1(8, "CM: contactPresenceInd count=", Integer.toString(rowsInList));
            cb.callManager.contactStates = new int[rowsInList];
            // inactiveRows must hold at least rowsInList entries, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(inactiveRows, 0, cb.callManager.contactStates, 0, rowsInList);
            // Until the contact list is ready, the states are only stored.
            if (CallManager.isContactListReady(cb.callManager)) {
                CallManager cm = cb.callManager;
                PresenceListener presence = cm.presenceListener;
                ContactList contacts = cm.contactList;
                ((PresenceUpdateHandler) presence).updateContacts(contacts);
            }
        }

        /**
         * Queues a status-list fetch only when the message manager exists and both ready flags are
         * set; otherwise the notification is dropped.
         */
        @Override
        public void sentMessageStateChanged() {
            MessageManager msgManager = ((CallManager.GroupPresenceListener) failureListener).callManager.msgManager;
            if (msgManager != null && msgManager.ready & msgManager.statusListReady) {
                msgManager.taskRunner.enqueue(new GetMessageStatusListTask(msgManager));
            }
        }

        /**
         * Replaces the call manager's groupStates with a new array of inactivecount entries; list
         * must hold at least that many.
         */
        @Override
        public void groupPresence(int inactivecount, int[] list) {
            CallManager.GroupPresenceListener cb = (CallManager.GroupPresenceListener) failureListener;
            Objects.requireNonNull(cb);
            AppLog.debug1(8, "CM: groupPresenceInd count=", Integer.toString(inactivecount));
            cb.callManager.groupStates = new int[inactivecount];
            // Each raw entry is mapped so that 1 becomes 2 and anything else becomes 0; for
            // example, {1, 0, 3} gives {2, 0, 0}.
            for (int i = 0; i < inactivecount; i++) {
                if (list[i] == 1) {
                    cb.callManager.groupStates[i] = 2;
                } else {
                    cb.callManager.groupStates[i] = 0;
                }
            }
            // The view is refreshed only once the group list is ready; until then the states wait
            // in groupStates.
            if (CallManager.isGroupListReady(cb.callManager)) {
                CallManager cm = cb.callManager;
                PresenceListener presence = cm.presenceListener;
                GroupList groups = cm.groupList;
                ((PresenceUpdateHandler) presence).updateGroups(groups);
            }
        }

        /**
         * Forwarded only when the message manager exists and is ready; otherwise the notification
         * is dropped.
         */
        @Override
        public void messageNotify(int listType, int listIndex) {
            final CallManager cm = ((CallManager.GroupPresenceListener) failureListener).callManager;
            final MessageManager msgManager = cm.msgManager;

            if (msgManager != null && msgManager.ready) {
                msgManager.callback.onCallStatus(listType, listIndex);
            }
        }

        @Override
        public void pingAck(SignalConnection conn, int refid) {
            // Completes keep-alive (msg 44) entries with this refid regardless of their group id.
            completeTransactions(44, refid, -1);
            // restart keepalive timer
            ((AlarmTimers) timerService).setTimer(keepAliveTimer, keepAlivePeriod);
        }

        /**
         * Answers a server-initiated idle update with a msg 50 response carrying the local uid, an
         * optional location and the current time.
         */
        @Override
        public void idleUpdate(SignalConnection conn, int refid) {
            // send a location report
            LocationInfo loc;
            Packet respPacket = null;
            if (locationProvider != null) {
                loc = ((LocationTracker) locationProvider).getCurrentLocation(false);
                // A started location session is switched off once the initial-location timer is no
                // longer pending, so reporting stays on while the initial retries run.
                if (!((AlarmTimers) timerService).hasTimer(initialLocTimer) && locationStarted) {
                    locationStarted = false;
                    ((CallManager.GroupPresenceListener) failureListener).setLocationReporting(false);
                }
            } else {
                loc = null;
            }
            final PacketProcessor pp = session;
            locationSeq++;
            Packet report = LogUtil.createPacket((NetworkTransport) pp.transport, 50, refid);
            report.pack16(pp.localUid);
            // If packing a non-null location fails, respPacket stays null and the idle network
            // failure path below runs. A null location skips straight to the time element.
            if (loc != null && !pp.packLocation(report, loc)) {
                ((NetworkTransport) pp.transport).getClass();
            } else {
                // A fixed two-byte header comes before the current Unix time, given in whole
                // seconds and truncated to int.
                report.pack8(5);
                report.pack8(32);
                ((AlarmTimers) pp.clock).getClass();
                report.pack32((int) (System.currentTimeMillis() / 1000L));
                respPacket = report;
            }
            if (respPacket == null) {
                CallManager.onIdleNetworkFailure(((CallManager.GroupPresenceListener) failureListener).callManager, true);
                return;
            }

            // Replies on the requesting connection, then lets an empty transaction list re-arm
            // keep-alive and flush reports.
            connectionManager.sendTransactionResponse(conn, respPacket, -1);
            checkTransactionsDone(IpReportSender.this);
        }

        @Override
        public void idleUpdateAck(int refid) {
            // Completes msg 49 entries for this refid; report packets and idle updates both use
            // msg 49.
            completeTransactions(49, refid, -1);

            // Clearing sentReports is what unblocks sendSqmIes, so queued reports then go out
            // straight away.
            sentReports.clear();
            if (pendingReports.size() > 0) {
                sendSqmIes();
            }
        }

        /**
         * Answers a server ping with msg 45 holding the local uid; the keep-alive timer is not
         * touched.
         */
        @Override
        public void ping(SignalConnection conn, int refid) {
            final PacketProcessor sess = session;
            Packet respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 45, refid);

            respPacket.pack16(sess.localUid);

            connectionManager.sendTransactionResponse(conn, respPacket, -1);
            ((NetworkTransport) platform).getClass();
        }

        /**
         * Acknowledges with msg 43 first. It then sets session state 9, stops the call manager and
         * requests configuration from address with the stored device token.
         */
        @Override
        public void configUpdate(SignalConnection conn, int refid, String address) {
            final PacketProcessor sess = session;
            Packet respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 43, refid);

            respPacket.pack16(sess.localUid);

            connectionManager.sendTransactionResponse(conn, respPacket, -1);

            // initiate a provisioning download
            CallManager.GroupPresenceListener cb = (CallManager.GroupPresenceListener) failureListener;
            cb.callManager.setSessionState(9);
            AppLog.debug0(32, "CM: Do config update, url=" + address + ", username=" + cb.callManager.configuration.username);
            cb.callManager.stopRunning();
            CallManager cm = cb.callManager;
            cm.accessClient.requestConfig(address, cm.provisionInfo.deviceToken, true);
        }

        /**
         * Type 0 updates the contact list version and type 1 the group list version. Every type,
         * including any other, is passed on to the list cache.
         */
        @Override
        public void listVersion(int type, int index, int version) {
            CallManager.GroupPresenceListener cb = (CallManager.GroupPresenceListener) failureListener;
            Objects.requireNonNull(cb);
            AppLog.debug5(8, "CM: ListVersion: ", type, ":", index, " Version ", version);
            if (type == 0) {
                cb.callManager.contactListVersion = version;
            } else if (type == 1) {
                cb.callManager.groupListVersion = version;
            }
            cb.callManager.listCache.ensureFresh(type, index, version);
        }

        /**
         * Only checks that the listener is set; nothing else happens.
         */
        @Override
        public void requestToTalk(boolean requestPending, String queuePos) {
            Objects.requireNonNull((CallManager.GroupPresenceListener) failureListener);
        }

        /**
         * Forwards the redundancy state to registration, then swaps sockets on the same connection
         * for both call signalling and call media.
         */
        @Override
        public void redundancyStatus(int state, boolean firstNoStatus, SignalConnection conn) {
            CallManager cm = ((CallManager.GroupPresenceListener) failureListener).callManager;
            cm.registrationProtocol.redundancyStatusCheck(state, firstNoStatus, conn);
            cm.callSignaling.swapSockets(firstNoStatus, conn);
            cm.callMedia.swapSockets(firstNoStatus, conn);
        }
    }

    /**
     * Packs queued reports from the head of pendingReports into one msg 49 packet until the next
     * report does not fit in 1500 bytes. Nothing is built while sentReports is non-empty, so only
     * one report packet is in flight at a time.
     */
    public final void sendSqmIes() {
        final TransactionState state = connectionManager.state;
        final int uid = this.session.localUid;
        // The same guard opens every send path: nothing goes out while the manager is STOPPED or
        // the local uid is 0xffff.
        if ((TransactionState.STOPPED == state) || (0xffff == uid)) {
            AppLog.debug3(2, "IP: Cannot send sqm ies in state=", state, " or with uid=", uid);
            return;
        }

        Packet respPacket;


        if (sentReports.size() == 0 && pendingReports.size() > 0) {
            boolean enoughRoom = true;
            int packCount = 0;
            // Takes msgSeq as the refid and advances it with wrap; this counter is shared with
            // sendIdleUpdate.
            final int refid = msgSeq;
            msgSeq = (msgSeq + 1) % 256;
            // The floor report built with sequence 0 and no location is the base that report
            // elements are appended to. A null result goes to the idle network failure path.
            respPacket = session.createFloorReport(refid, 0, null);
            if (respPacket == null) {
                CallManager.onIdleNetworkFailure(((CallManager.GroupPresenceListener) failureListener).callManager, true);
                return;
            }

            // A report that does not fit stays at the head and goes into the next packet, which is
            // built after this one is acked.
            while (pendingReports.size() > 0 && enoughRoom) {
                // Each pass either removes the head or clears enoughRoom, so the loop always ends.
                // Below protocol 0xc a report is not packed, but it is still counted and moved to
                // sentReports.
                LocationEvent bob = pendingReports.firstElement();
                if (bob instanceof CallDropReport) {
                    CallDropReport dropReport = (CallDropReport) bob;

                    AppLog.debug0(8, "IP: pack call drop report");

                    PacketProcessor pp = session;

                    LocationInfo loc = dropReport.location;
                    if (loc != null) {
                        ++locationSeq;
                    }

                    if (pp.protocolVersion >= 0xc) {

                        // check for enough space in packet
                        int room = 1500 - respPacket.len;
                        // The fixed part is 11 bytes: three header bytes, a 4-byte timestamp, the
                        // reason, a 2-byte cell id and the drop count. A location adds 38 bytes
                        // when encrypted and 27 otherwise. For example, at len 1460 with an
                        // encrypted location, room 40 is less than 49, so packing stops.
                        int need = 11;
                        if (loc != null) {
                            need += (pp.encrypted ? 38 : 27);
                        }

                        if (room < need) {
                            enoughRoom = false;
                        } else {
                            respPacket.pack8(10);
                            respPacket.pack8(69);
                            respPacket.pack8(0);

                            respPacket.pack32(dropReport.timestamp);
                            respPacket.pack8(dropReport.reason);
                            respPacket.pack16(dropReport.cellId);
                            respPacket.pack8(dropReport.dropCount);

                            // pack location, dropping it again if it does not fit
                            if (dropReport.location != null) {
                                // Rewinding len discards whatever packLocation wrote; the report
                                // is still sent, just without its location.
                                int len = respPacket.len;

                                if (!(pp.packLocation(respPacket, dropReport.location))) {
                                    respPacket.len = len;
                                }
                            }
                        }
                    }

                    if (enoughRoom) {
                        ++packCount;
                        pendingReports.remove(dropReport);
                        sentReports.add(dropReport);
                    }

                } else if (bob instanceof NetworkFailureReport) {
                    NetworkFailureReport failReport = (NetworkFailureReport) bob;

                    AppLog.debug0(8, "IP: pack network failure report");

                    PacketProcessor pp = session;

                    LocationInfo loc = failReport.location;
                    if (loc != null) {
                        ++locationSeq;
                    }

                    if (pp.protocolVersion >= 0xc) {

                        // check for enough space in packet
                        int room = 1500 - respPacket.len;
                        // The fixed part is 20 bytes: three header bytes, a 4-byte timestamp, the
                        // reason, a 2-byte cell id, the error code and subcode, and two 4-byte
                        // times. A location adds the same 38 or 27 bytes.
                        int need = 20;
                        if (loc != null) {
                            need += (pp.encrypted ? 38 : 27);
                        }

                        if (room < need) {
                            enoughRoom = false;
                        } else {
                            respPacket.pack8(19);
                            respPacket.pack8(68);
                            respPacket.pack8(0);

                            respPacket.pack32(failReport.timestamp);
                            respPacket.pack8(failReport.reason);
                            respPacket.pack16(failReport.cellId);
                            respPacket.pack8(failReport.errorCode);
                            respPacket.pack8(failReport.errorSubcode);
                            respPacket.pack32(failReport.startTime);
                            respPacket.pack32(failReport.endTime);

                            // pack location, dropping it again if it does not fit
                            if (failReport.location != null) {
                                int len = respPacket.len;

                                if (!(pp.packLocation(respPacket, failReport.location))) {
                                    respPacket.len = len;
                                }
                            }
                        }
                    }

                    if (enoughRoom) {
                        ++packCount;
                        pendingReports.remove(failReport);
                        sentReports.add(failReport);
                    }
                } else {
                    // Events of any other LocationEvent type are removed from the queue without
                    // being sent.
                    AppLog.debug1(2, "IP: bad IE type in packSqmIes: ", bob.getClass());
                    pendingReports.remove(bob);
                }

            }

            if (packCount > 0) {
                AppLog.debug2(8, "IP: packed ", packCount, " sqms into packet");
            }

            // The packet is sent even if no report was packed. The msg 49 entry under refid is
            // what idleUpdateAck completes before it clears sentReports.
            sendTransaction(49, refid, respPacket, -1);
        }
    }

    /**
     * Asks for contact presence with msg 16. It returns true without sending when a query is
     * already pending, so at most one is outstanding and callers still see success. False means
     * the guard blocked the send or the packet was not queued.
     */
    public boolean sendPresenceUpdate() {
        final TransactionState state = connectionManager.state;
        final int uid = session.localUid;
        if ((TransactionState.STOPPED == state) || (0xffff == uid)) {
            AppLog.debug3(2, "IP: Cannot update presence in state=", state, " or with uid=", uid);
            return false;
        }

        if (hasPendingTransaction(16, -1)) {
            return true;
        }

        final int refId = presenceSeq;
        presenceSeq = (presenceSeq + 1) % 256;
        final PacketProcessor sess = session;
        final Packet respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 16, refId);
        respPacket.pack16(sess.localUid);

        return sendTransaction(16, refId, respPacket, -1);
    }

    /**
     * Protocol 0xd and above uses msg 59 keyed by seq; older peers get msg 56 keyed by groupid and
     * carrying type. Either way, a pending request with the same key returns true without sending.
     */
    public boolean sendGroupPresence(int type, int groupid, int seq) {
        final TransactionState state = connectionManager.state;
        final int uid = session.localUid;
        if ((TransactionState.STOPPED == state) || (0xffff == uid)) {

            AppLog.debug3(2, "IP: Cannot get group presence in state=", state, " or with uid=", uid);
            return false;
        }
        Packet respPacket;

        final PacketProcessor sess = session;
        if (sess.protocolVersion >= 0xd) {
            if (hasPendingTransaction(59, seq)) {
                return true;
            }

            // sqmSeq is read but not advanced here; the ack handlers advance it, so repeated calls
            // before a reply reuse the same refid.
            int refId = sqmSeq;
            if (session.protocolVersion >= 0xd) {
                respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 59, refId);
                respPacket.pack16(sess.localUid);
                respPacket.pack32(seq);
            } else {
                respPacket = null;
            }
            if (respPacket == null) {
                CallManager.onIdleNetworkFailure(((CallManager.GroupPresenceListener) failureListener).callManager, true);
                return false;
            }
            // seq is stored as the entry's group id, which is what hasPendingTransaction and
            // groupPresenceAckV13 match against.
            return sendTransaction(59, refId, respPacket, seq);
        }
        if (hasPendingTransaction(56, groupid)) {
            return true;
        }

        int refId = sqmSeq;
        respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 56, refId);
        respPacket.pack16(sess.localUid);
        respPacket.pack16(groupid);
        // A fixed element header, a zero 32-bit field and type as 16 bits follow the uid and the
        // group id.
        respPacket.pack8(8);
        respPacket.pack8(52);
        respPacket.pack8(1);
        respPacket.pack32(0);
        respPacket.pack16(type);
        return sendTransaction(56, refId, respPacket, groupid);
    }

    /**
     * Runs once per instance and only when a location provider is set. It switches location
     * reporting on if it was off, resets the retry count and arms the initial-location timer with
     * 20000.
     */
    public void sendInitialReport() {
        if (locationProvider != null && !initialReportSent) {
            AppLog.debug0(8, "IP: do initial location report");
            initialReportSent = true;
            if (!locationStarted) {
                locationStarted = true;
                ((CallManager.GroupPresenceListener) failureListener).setLocationReporting(true);
            }

            initialLocTimer.tryCount = 0;
            ((AlarmTimers) timerService).setTimer(initialLocTimer, 20000L);
        }
    }

    /**
     * Polls for a position with both latitude and longitude valid, retrying up to three times with
     * the same 20000 delay. It sends an idle update on the first valid fix, or after the third
     * failure regardless. For example, invalid fixes on tries 1 and 2 re-arm the timer, and an
     * invalid fix on try 3 gives up.
     */
    public final class InitialLocationTimer
            extends LocationClientOptions.BusyTimeout {

        public int tryCount = 0;

        public InitialLocationTimer() {
            name = "IpInitialLocUpTimer";
        }

        @Override
        public void expired() {
            int mask = 0;
            if (locationProvider != null) {
                ++tryCount;
                LocationInfo loc = ((LocationTracker) locationProvider).getCurrentLocation(false);
                mask = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
                // getCurrentLocation must not return null here. A fix with only latitude valid
                // fails the mask test and counts as a miss.
                if ((loc.valid & mask) == mask) {
                    AppLog.debug0(8, "IP: Got valid initial location.");
                    sendIdleUpdate(IpReportSender.this);
                } else if (tryCount < 3) {
                    AppLog.debug1(8, "IP: No valid location. Try again. attept=", tryCount);
                    ((AlarmTimers) timerService).setTimer(this, 20000L);
                } else {
                    AppLog.debug2(2, "IP: Failed to get initial location after ", tryCount, " tries. Give up.");
                    sendIdleUpdate(IpReportSender.this);
                }
            }
        }
    }

    /**
     * Sends a keep-alive ping (msg 44) and re-arms itself each period. When the period is not
     * positive, or the manager is OFFLINE or STOPPED, it neither sends nor re-arms, which leaves
     * re-arming to pingAck or checkTransactionsDone.
     */
    public final class KeepAliveTimer
            extends LocationClientOptions.BusyTimeout {

        public KeepAliveTimer() {
            name = "IpKeepAliveTimer";
        }

        @Override
        public void expired() {
            final IpReportSender sender = IpReportSender.this;
            final TransactionState state = sender.connectionManager.state;
            if (keepAlivePeriod > 0
                    && state != TransactionState.OFFLINE
                    && state != TransactionState.STOPPED) {

                Packet respPacket;
                int refId = keepAliveSeq;
                // keepAliveSeq wraps from 255 to 0 independently of the other counters.
                keepAliveSeq = (keepAliveSeq + 1) % 256;
                final PacketProcessor sess = sender.session;
                respPacket = LogUtil.createPacket((NetworkTransport) sess.transport, 44, refId);
                respPacket.pack16(sess.localUid);

                sender.sendTransaction(44, refId, respPacket, -1);

                // re-arm the keepalive timer
                ((AlarmTimers) timerService).setTimer(keepAliveTimer, keepAlivePeriod);
            }
        }
    }

    /**
     * Sends a floor report with the current location as msg 49. It proceeds while location
     * reporting is started, and otherwise only when no msg 49 is pending. For example, with
     * reporting off and an unacked report packet, nothing is sent.
     */
    public static void sendIdleUpdate(IpReportSender reporter) {
        final TransactionState state = reporter.connectionManager.state;
        final int uid = reporter.session.localUid;
        if ((TransactionState.STOPPED == state) || (0xffff == uid)) {
            AppLog.debug3(2, "IP: Cannot idle update in state=", state, " or with uid=", uid);
            return;
        }

        LocationInfo loc = null;

        if ((reporter.locationStarted) || !reporter.hasPendingTransaction(49, -1)) {
            if (reporter.locationProvider != null) {
                loc = ((LocationTracker) reporter.locationProvider).getCurrentLocation(false);
                // The same shut-off as in idleUpdate: reporting is switched off once the
                // initial-location timer is no longer pending.
                if (!((AlarmTimers) reporter.timerService).hasTimer(reporter.initialLocTimer) && reporter.locationStarted) {
                    reporter.locationStarted = false;
                    ((CallManager.GroupPresenceListener) reporter.failureListener).setLocationReporting(false);
                }
            }


            int refId = reporter.msgSeq;
            reporter.msgSeq = (reporter.msgSeq + 1) % 256;
            // locationSeq is post-incremented, so the packet carries the value from before the
            // increment. Without a provider, loc stays null.
            final Packet respPacket = reporter.session.createFloorReport(refId, reporter.locationSeq++, loc);
            if (respPacket == null) {
                CallManager.onIdleNetworkFailure(((CallManager.GroupPresenceListener) reporter.failureListener).callManager, true);

            } else {
                reporter.sendTransaction(49, refId, respPacket, -1);
            }
        }
    }

    /**
     * Removes every entry with this msgid whose sequence and group id match, treating a negative
     * seq or type as a wildcard, and tells the manager each such transaction is complete. For
     * example, (16, -1, -1) completes all presence queries.
     */
    public final void completeTransactions(int msgid, int seq, int type) {
        AppLog.debug3(8, "IP: completeTransactions for msgid=", msgid, ", seq=", seq);
        synchronized (transactions) {
            final Iterator<PendingTransaction> iterator = transactions.iterator();
            while (iterator.hasNext()) {
                final PendingTransaction trans = iterator.next();
                if ((trans != null)
                        && (trans.msgId == msgid)
                        && ((seq < 0) || (trans.sequence == seq))
                        && ((type < 0) || (trans.groupId == type))) {
                    AppLog.debug1(8, "IP: completeTransaction for tid=", trans.transactionId);
                    connectionManager.transactionComplete(trans.transactionId);
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the list is scanned.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Runs after acks and failures. Only when no transaction is outstanding does it re-arm
     * keep-alive and, if no report packet is in flight, flush the queued reports.
     */
    public static void checkTransactionsDone(IpReportSender reporter) {
        if (reporter.transactions.size() == 0) {
            AppLog.debug0(8, "IP: done processing transactions");

            // restart keepalive timer
            if (reporter.keepAlivePeriod > 0) {
                ((AlarmTimers) reporter.timerService).setTimer(reporter.keepAliveTimer, reporter.keepAlivePeriod);
            }

            if (reporter.sentReports.size() == 0
                    && reporter.pendingReports.size() > 0) {
                reporter.sendSqmIes();
            }

        }
    }

    /**
     * Queues the packet with the manager and records it only when a non-negative tid comes back;
     * false means nothing was queued or recorded.
     */
    public final boolean sendTransaction(int msgid, int sequence, Packet packet, int groupId) {
        boolean trans = true;
        int tid = connectionManager.queueTransaction(packet, false, null);
        // fails fast when the platform is not a network transport
        ((NetworkTransport) platform).getClass();
        if (tid >= 0) {
            synchronized (transactions) {
                transactions.add(new PendingTransaction(msgid, sequence, tid, groupId));
                trans = true;
            }
        } else {
            trans = false;
        }
        return trans;
    }

    /**
     * Matches on msgid and group id only, never on sequence; a negative type matches any group id.
     */
    public final boolean hasPendingTransaction(int msgid, int type) {
        synchronized (transactions) {
            final Iterator<PendingTransaction> it;
            for (it = transactions.iterator(); it.hasNext();) {
                final PendingTransaction trans = it.next();
                if (trans.msgId == msgid
                        && (type < 0 || trans.groupId == type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * groupId holds the group id for msg 56, the seq for msg 59 and -1 for every other message.
     */
    public static final class PendingTransaction {

        public int msgId;
        public int sequence;
        public int transactionId;
        public int groupId;

        public PendingTransaction(int msgId_, int seq_, int tid_, int gid) {
            AppLog.debug7(8, "IP: new Transaction for msgid=", msgId_, ", seq=", seq_,
                    ", tid=", tid_, ", gid=", gid);
            msgId = msgId_;
            sequence = seq_;
            transactionId = tid_;
            groupId = gid;
        }
    }

    public final class TransactionCallback
            implements TransactionListener {

        /**
         * Removes every entry with the failed tid and reports its msgId and groupId to the
         * listener. It then lets checkTransactionsDone re-arm keep-alive or flush reports if the
         * list is now empty.
         */
        @Override
        public void onTransactionFailed(int tid) {
            synchronized (transactions) {
                final Iterator<PendingTransaction> it;
                for (it = transactions.iterator(); it.hasNext();) {
                    PendingTransaction trans = it.next();
                    if (trans == null || trans.transactionId != tid) {
                        continue;
                    }

                    AppLog.debug1(2, "IP: Transaction Failure, tid=", tid);

                    ((CallManager.GroupPresenceListener) failureListener).transactionFailed(trans.msgId, trans.groupId);
                    it.remove();
                }
            }
            checkTransactionsDone(IpReportSender.this);
        }

        /**
         * State changes and online requests need no action from this sender.
         */
        @Override
        public void onStateChanged(TransactionState newState) {
        }

        @Override
        public void requestOnline() {
        }
    }
}
