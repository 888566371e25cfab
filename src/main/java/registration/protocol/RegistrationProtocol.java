/*
 * Registers the client with one or two signalling servers and keeps that registration alive, using
 * a state machine. Each ProtocolState value has one inner state object, and connection changes,
 * parsed server replies and timer expiries are forwarded to whichever object currentState holds.
 * setState is the only place that changes currentState: it cancels timers, arms what the new state
 * needs and passes the change to the call manager reached through callbacks. Register,
 * challenge-response and key-agreement packets are built here and sent on primarySocket or
 * secondarySocket, and the two can swap roles when the servers report redundancy changes. Retry
 * back-off, lifetime and network-failure reporting live in fields that all states share.
 */
package registration.protocol;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import ptt.error.ListSyncException;
import app.eventqueue.EventQueue;
import ptt.listsync.ListSyncMachine;
import app.signal.SignalConnection;
import app.call.adhoc.CallSession;
import app.callmanager.CallManager;
import app.protocol.eptt.NetworkFailureReport;
import app.protocol.eptt.PacketProcessor;
import sqm.ip.IpReportSender;
import app.base.LocationTracker;
import app.call.event.AlarmTimers;
import app.callbacks.SessionListener;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;
import app.ptt.util.LogUtil;
import app.core.api.Transport;

import java.util.Date;

/**
 * The state objects are inner classes that read and write the fields below directly. callbacks
 * must be set to a CallManager.SessionResetListener before the first state change, because
 * setState and most handlers cast it with no check.
 */
public class RegistrationProtocol
{
    /**
     * Only carries FailureReason, the reason passed with each onFailure call made in this class.
     */
    public interface RegistrationCallbacks
    {
        /**
         * The three SERVER_CERTIFICATE values are picked from the result of
         * isServerPublicKeyValid: 10 gives EXPIRED, 11 gives NAME_MISMATCH and any other non-zero
         * result gives INVALID.
         */
        enum FailureReason {FATAL, REGISTER_FAILURE_AUTH, REGISTER_FAILURE_BUSY, REGISTER_CONFIG_UPDATE, SOFTWARE_INVALID, UNTRUSTED, SERVER_UNTRUSTED, CHALLENGE_RESPONSE_FAILURE, KEY_AGREE_FAILED, VP_REQUIRED, DNS_LOOKUP_FAILED, SERVER_CERTIFICATE_NAME_MISMATCH, SERVER_CERTIFICATE_EXPIRED, SERVER_CERTIFICATE_INVALID};
    }

    /**
     * Always cast to AlarmTimers to set and cancel the five timer objects below. Each timer calls
     * into whatever currentState is when it fires.
     */
    public LocationClientOptions timerScheduler;
    public PlatformContext platform;
    /**
     * AutoRetryTask and ReRegisterTask are queued here, so the retry or re-register runs later
     * from the queue instead of inside the caller's stack.
     */
    public EventQueue eventDispatcher;
    /**
     * When non-null, a successful primary ack also arms locationUpdateTimer, and each new failure
     * report records the current location.
     */
    public LocationProvider locationProvider = null;
    /**
     * Holds localUid, protocol versions, encryption flags and platform info for the session.
     * reset() puts these back to their defaults.
     */
    public PacketProcessor registrationChannel;
    /**
     * Stamped into each register packet and kept in the range 0..255. Acks, challenges and
     * key-agreement messages whose sequence differs from it are dropped.
     */
    public int sequenceNumber = 0;
    /**
     * Always cast to VoicePrivacyManager for the server key check, signing, challenge generation
     * and key agreement.
     */
    public VoicePrivacyManager cryptoEngine;
    /**
     * Set by StoppedState.start. sendRegister and the ack handlers read it without a null check,
     * so start must run first.
     */
    public Configuration configuration = null;
    public PlatformInfo platformInfo = null;
    public ServiceStates serviceStates = null;
    /**
     * Registration lifetime in minutes from the last primary ack, at least 3. reset() sets it to
     * 0.
     */
    public int lifetime = 0;
    /**
     * Set when a service-state change forces a re-register. The next primary ack with a lifetime
     * clears it and tells the session listener, onServiceStateUpdate.
     */
    public boolean retryPending = false;
    /**
     * Set by BaseState.onServiceStateChanged in states that cannot re-register yet. setState
     * replays the change on the next entry to IDLE or DEGRADED.
     */
    public boolean serviceStateChangePending = false;
    /**
     * Marks a re-register that was asked for while busy. setState replays it on entry to IDLE,
     * DEGRADED, SECONDARY_ONLY or DISCONNECTED, and entry to REGISTERING clears it.
     */
    public boolean reReqRequired = false;
    /**
     * True while there is no live registration. Clearing it fires onRegistered once. Setting it
     * again on loss of service starts a failure report and fires onAllDisconnected.
     */
    public boolean initialRegistration = true;
    /**
     * Set once handleKeyAgreement has built its reply. From then on, register acks must pass the
     * server key check and carry a good signature, and new connections sign their signals.
     */
    public boolean keyAgreementDone = false;
    /**
     * Cleared on entry to IDLE and DEGRADED and by reset(). While it is set, a primary disconnect
     * during REGISTERING goes straight to UNREGISTERED.
     */
    public boolean networkChangeReRegister = false;
    /**
     * Client challenge sent in the challenge response. It is built once per sequence number, so a
     * repeated server challenge reuses the same bytes, and challengeResponse verifies the server's
     * signature over them.
     */
    public byte[] challengeBytes = null;
    public int challengeSequence = -1;
    /**
     * Only challengeResponse sets this true, after the server's signature checks out.
     * handleKeyAgreement refuses to run until it is true.
     */
    public boolean serverAuthenticated = false;
    /**
     * When true and calls are active, a full register also lists the call ids of the active calls.
     */
    public boolean reportActiveCalls = false;
    /**
     * One instance per state, reused on every visit. Fields held on the state objects, such as
     * enteredAt, retries and degradedSince, outlive a visit until setState or reset() clears them.
     */
    public StoppedState stoppedState = new StoppedState();
    public InitializedState unregisteredState = new InitializedState();
    public ConnectingState connectingState = new ConnectingState();
    public RegisteringState registeringState = new RegisteringState();
    public AuthenticatingState authenticatingState = new AuthenticatingState();
    public KeyAgreementState keyAgreementState = new KeyAgreementState();
    public ConnectingSecondaryState connectingSecondaryState = new ConnectingSecondaryState();
    public RegisteringSecondaryState registeringSecondaryState = new RegisteringSecondaryState();
    public IdleState idleState = new IdleState();
    public DegradedState degradedState = new DegradedState();
    public DeregisterState deregisterState = new DeregisterState();
    public SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();
    public DisconnectedState disconnectedState = new DisconnectedState();
    /**
     * Each timer's expired() forwards to the matching handler of the current state. The same timer
     * can therefore do different things depending on when it fires.
     */
    public ResponseTimer responseTimer = new ResponseTimer();
    public ReRegisterTimer reRegisterTimer = new ReRegisterTimer();
    public LocationUpdateTimer locationUpdateTimer = new LocationUpdateTimer();
    public AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    /**
     * The machine starts in STOPPED. Only setState assigns this field.
     */
    public BaseState currentState = stoppedState;
    public RegistrationCallbacks callbacks = null;
    /**
     * Back-off delay in milliseconds for the auto-retry timer. It doubles after 20 retries, up to
     * 60000, and resetRetryTimeout puts it back to 1000.
     */
    public int retryTimeout = 1000;
    /**
     * Auto-retry attempts made outside DEGRADED since the last resetRetryTimeout. Full registers
     * report it when the other socket is not ready.
     */
    public int retryCount = 0;
    /**
     * Delay armed by startResponseTimer after each register, challenge state, key-agreement state
     * and de-register. The default is 6 seconds.
     */
    public int responseTimeoutMs = 6000;
    /**
     * -1 means a single server. StoppedState.start sets 0 when a second server is configured, and
     * redundancyStatusCheck then stores what the server reports. Idle handlers swap sockets when
     * it is 1.
     */
    public int redundancyType = -1;
    /**
     * Hostnames used for the next connect. Several failure paths swap them, so the next attempt
     * targets the other server.
     */
    public String primaryServerName = null;
    public String secondaryServerName = null;
    /**
     * When false, the auto-retry timer is not started. InitializedState tries to bring the
     * platform transport back up on its next retry.
     */
    public boolean lowerLayerUp = true;
    public boolean keyAgreementInProgress = false;

    /**
     * A pending report opened when service is lost. It is finished and queued by
     * reportNetworkFailure once the client registers again.
     */
    public NetworkFailureReport networkFailureReport = null;
    /**
     * The two connection objects given to the constructor. The current primary and secondary
     * sockets below are always these same two objects, possibly swapped.
     */
    public SignalConnection initialPrimarySocket;
    public SignalConnection initialSecondarySocket;
    /**
     * The current roles. Swaps exchange these two fields, and InitializedState puts them back to
     * the initial pair before each fresh connect.
     */
    public SignalConnection primarySocket;
    public SignalConnection secondarySocket;

    /**
     * One value per inner state object. getState() on each object returns its value, and setState
     * maps each value back to its object.
     */
    public enum ProtocolState
    {
        STOPPED,
        UNREGISTERED,
        CONNECTING,
        REGISTERING,
        AUTHENTICATING,
        KEY_AGREEMENT,
        CONNECTING_S,
        REGISTERING_S,
        IDLE,
        DEGRADED,
        DEREGISTER,
        SECONDARY_ONLY,
        DISCONNECTED
    };

    /**
     * Wires the machine to its collaborators. It does not connect; StoppedState.start begins the
     * process.
     */
    public RegistrationProtocol(
            LocationClientOptions timerScheduler,
            PlatformContext platform,
            EventQueue eventDispatcher,
            PacketProcessor registrationChannel,
            VoicePrivacyManager cryptoEngine,
            SignalConnection primarySocket,
            SignalConnection secondarySocket)
    {
        this.timerScheduler = timerScheduler;
        this.platform = platform;
        this.eventDispatcher = eventDispatcher;
        this.registrationChannel = registrationChannel;
        // Server replies parsed by the channel are handed to the listener set here, which forwards
        // them to the current state.
        this.registrationChannel.callListener = new ChallengeListener();
        this.cryptoEngine = cryptoEngine;
        initialPrimarySocket = primarySocket;
        // Each socket gets its own listener bound to that socket, so a state handler can tell
        // which connection changed even after the primary and secondary roles swap.
        initialPrimarySocket.stateListener = new SocketListener(initialPrimarySocket);
        initialSecondarySocket = secondarySocket;
        initialSecondarySocket.stateListener = new SocketListener(initialSecondarySocket);
        this.primarySocket = primarySocket;
        this.secondarySocket = secondarySocket;
    }

    /**
     * Whether a re-register is forced and how depends on the state. Some states queue a task, some
     * only set reReqRequired, and the rest do nothing.
     */
    public boolean forceReRegister()
    {
        AppLog.debug2(8, "RP: ", currentState.getState(), ".forceReRegister");
        return currentState.canForceReRegister();
    }

    /**
     * Single transition point. It cancels timers, switches currentState, arms the new state's
     * timer, notifies the call manager, and replays deferred service-state or re-register
     * requests. Handlers often call it and then keep going, so currentState may have changed again
     * by the time the call returns.
     */
    public final void setState(ProtocolState newState)
    {
        ProtocolState prevState = currentState.getState();

        AppLog.debug3(4, "RP: StateChange: ", prevState, "->", newState);
        // Re-entering the current state does nothing at all: no timers are cancelled and no
        // callbacks are fired.
        if (prevState == newState)
        {
            AppLog.debug1(8, "RP: Same state in setState: ", prevState);
            return;
        }

        // Once de-registering, the only exit is STOPPED; any other target is replaced with
        // STOPPED.
        if (prevState == ProtocolState.DEREGISTER && newState != ProtocolState.STOPPED)
        {
            AppLog.debug0(2, "RP: Invalid state change from de-register. Force stopped");
            newState = ProtocolState.STOPPED;
        }

        // Falling back to UNREGISTERED from a reduced-service state starts the back-off from
        // scratch, so the first reconnect attempt is quick.
        if (((prevState == ProtocolState.DEGRADED) || (prevState == ProtocolState.SECONDARY_ONLY) || (prevState == ProtocolState.DISCONNECTED)) && (newState == ProtocolState.UNREGISTERED))
            resetRetryTimeout();

        // degradedSince is stamped only on the first DEGRADED entry after timestampPending was set
        // (by AUTHENTICATING, KEY_AGREEMENT, IDLE or reset). A DEGRADED, REGISTERING, DEGRADED
        // cycle therefore keeps the original stamp and the 10-minute retry window.
        if (newState == ProtocolState.DEGRADED)
        {
            if (degradedState.timestampPending)
            {
                degradedState.timestampPending = false;
                degradedState.degradedSince = System.currentTimeMillis();
            }
        }
        ((AlarmTimers) timerScheduler).cancelTimer(responseTimer);
        ((AlarmTimers) timerScheduler).cancelTimer(autoRetryTimer);
        // The response and auto-retry timers were just cancelled so that none armed for the old
        // state fires in the new one. Each case below re-arms only what it needs. The re-register
        // timer survives.
        switch (newState)
        {
            case STOPPED:
                currentState = stoppedState;
                // currentState is already stoppedState when reset() runs, so stopping does not
                // open a network-failure report.
                reset();
                break;
            case UNREGISTERED:
                currentState = unregisteredState;
                // reset() runs before the timer is started, because reset() cancels all four
                // timers.
                reset();
                startAutoRetryTimer();
                break;
            case CONNECTING:
                currentState = connectingState;
                break;
            case REGISTERING:
                currentState = registeringState;
                // Entering REGISTERING is where deferred re-register and service-state requests
                // are counted as handled.
                reReqRequired = false;
                serviceStateChangePending = false;
                startResponseTimer();
                break;
            case AUTHENTICATING:
                currentState = authenticatingState;
                degradedState.timestampPending = true;
                startResponseTimer();
                break;
            case KEY_AGREEMENT:
                currentState = keyAgreementState;
                degradedState.timestampPending = true;
                startResponseTimer();
                break;
            case CONNECTING_S:
                currentState = connectingSecondaryState;
                break;
            case REGISTERING_S:
                currentState = registeringSecondaryState;
                startResponseTimer();
                break;
            case IDLE:
                currentState = idleState;
                // A full registration ends any degraded or fallback episode: the retry count,
                // back-off and the SECONDARY_ONLY and DISCONNECTED timers all restart.
                networkChangeReRegister = false;
                degradedState.timestampPending = true;
                degradedState.retries = 0;
                secondaryOnlyState.enteredAt = 0;
                disconnectedState.enteredAt = 0;
                resetRetryTimeout();
                break;
            case DEGRADED:
                currentState = degradedState;
                networkChangeReRegister = false;
                secondaryOnlyState.enteredAt = 0;
                disconnectedState.enteredAt = 0;
                // currentState is already degradedState here, so startAutoRetryTimer uses the
                // degraded retry count and the 10-minute limit.
                startAutoRetryTimer();
                break;
            case DEREGISTER:
                currentState = deregisterState;
                startResponseTimer();
                break;
            case SECONDARY_ONLY:
                currentState = secondaryOnlyState;
                // enteredAt is kept across repeated entries until IDLE, DEGRADED or reset clears
                // it. For example, entered at t=0 and re-entered at t=31 s, 31000 is greater than
                // 30000, so the machine goes to UNREGISTERED instead.
                if (secondaryOnlyState.enteredAt == 0)
                    secondaryOnlyState.enteredAt = System.currentTimeMillis();
                else if (System.currentTimeMillis() - secondaryOnlyState.enteredAt > 30000L)
                {
                    AppLog.debug1(2, "RP: Too long in secondary only state. Go unregistered. elapsed=", (System.currentTimeMillis() - secondaryOnlyState.enteredAt));
                    // The nested call does its own notifications for UNREGISTERED. Returning here
                    // skips the rest of the SECONDARY_ONLY handling.
                    setState(ProtocolState.UNREGISTERED);
                    return;
                }
                startAutoRetryTimer();
                break;
            case DISCONNECTED:
                currentState = disconnectedState;
                // Same limit rule as SECONDARY_ONLY, but with a 60-second window.
                if (disconnectedState.enteredAt == 0)
                    disconnectedState.enteredAt = System.currentTimeMillis();
                else if (System.currentTimeMillis() - disconnectedState.enteredAt > 60000L)
                {
                    AppLog.debug1(2, "RP: Too long in disconnected state. Go unregistered. elapsed=", (System.currentTimeMillis() - disconnectedState.enteredAt));
                    setState(ProtocolState.UNREGISTERED);
                    return;
                }
                startAutoRetryTimer();
                break;
        }
        // Second pass: reflect the new state in the call manager's session state and in its
        // signaling and media layers.
        CallManager.SessionResetListener listener = (CallManager.SessionResetListener) callbacks;
        switch (newState)
        {
            case STOPPED:
            {
                // Signaling and media are taken offline before the session state changes.
                listener.callManager.callSignaling.goOffline();
                listener.callManager.callMedia.goOffline();
                CallManager manager = listener.callManager;
                // 14 is the value the DEREGISTER case sets, so a stop that went through
                // de-registration calls finishStopping. Any other stop sets session state 0.
                if (manager.sessionState == 14)
                    CallManager.finishStopping(manager);
                else
                    manager.setSessionState(0);
                break;
            }
            case UNREGISTERED:
            case SECONDARY_ONLY:
                listener.callManager.callSignaling.goOffline();
                listener.callManager.callMedia.goOffline();
                listener.callManager.setSessionState(1);
                break;
            case REGISTERING:
                listener.callManager.setSessionState(2);
                break;
            case AUTHENTICATING:
                listener.callManager.setSessionState(3);
                break;
            case KEY_AGREEMENT:
            {
                // Active calls are ended when key agreement starts.
                app.call.adhoc.CallManager cmi = listener.callManager.callManagerImpl;
                AppLog.debug0(8, "CMI: endAllCalls");
                CallSession[] calls;
                synchronized (cmi.activeCalls)
                {
                    // The list is copied under its own lock, so the loop below runs over a
                    // snapshot and does not hold the lock while ending calls.
                    calls = cmi.activeCalls.toArray(new CallSession[0]);
                }
                for (int i = 0; i < calls.length; i++)
                {
                    AppLog.debug2(8, "CMI: endCall[", i, "]");
                    calls[i].endCallDeferred(12);
                }
                break;
            }
            case CONNECTING_S:
            case REGISTERING_S:
            case IDLE:
            case DEGRADED:
            {
                CallManager manager = listener.callManager;
                RegistrationProtocol protocol = manager.registrationProtocol;
                // The current sockets are handed to signaling and media only after
                // initialRegistration has been cleared. For a primary ack, handleRegisterAck
                // clears it before the state change.
                if (!protocol.initialRegistration)
                {
                    SignalConnection primary = protocol.primarySocket;
                    SignalConnection secondary = protocol.secondarySocket;
                    manager.callSignaling.setSockets(primary, secondary);
                    listener.callManager.callMedia.setSockets(primary, secondary);
                    listener.callManager.setSessionState(4);
                }
                break;
            }
            case DEREGISTER:
                listener.callManager.setSessionState(14);
                break;
            case DISCONNECTED:
                listener.callManager.callSignaling.goOffline();
                listener.callManager.callMedia.goOffline();
                break;
        }
        // Losing service after having been registered: mark registration as initial again, start a
        // failure report and tell the listener that every connection is gone. This runs once per
        // outage because the flag is now true.
        if (!initialRegistration && (newState == ProtocolState.UNREGISTERED || newState == ProtocolState.SECONDARY_ONLY || newState == ProtocolState.DISCONNECTED))
        {
            initialRegistration = true;
            // startNetworkFailureReport does nothing if a report is already open.
            startNetworkFailureReport();
            ((CallManager.SessionResetListener) callbacks).onAllDisconnected();
        }
        else if (newState == ProtocolState.CONNECTING_S || newState == ProtocolState.IDLE || newState == ProtocolState.DEGRADED)
        {
            // Regaining service: the open failure report is finished and queued, and onRegistered
            // fires if no earlier ack has already fired it.
            reportNetworkFailure();
            if (initialRegistration)
            {
                initialRegistration = false;
                ((CallManager.SessionResetListener) callbacks).onRegistered(redundancyType, primarySocket, secondarySocket);
            }
        }
        // A deferred service-state change wins over a deferred re-register. The new state's
        // override sends a full register, and entering REGISTERING then clears reReqRequired too.
        if (serviceStateChangePending && (newState == ProtocolState.IDLE || newState == ProtocolState.DEGRADED))
        {
            AppLog.debug0(8, "RP: serviceStateChangePending");
            currentState.onServiceStateChanged();
        }
        else if (reReqRequired && (newState == ProtocolState.IDLE || newState == ProtocolState.DEGRADED || newState == ProtocolState.SECONDARY_ONLY || newState == ProtocolState.DISCONNECTED))
        {
            AppLog.debug0(8, "RP: reReqRequired");
            // From these two states the replay does not lead to REGISTERING, where the flag is
            // otherwise cleared, so it is cleared here to avoid replaying it again.
            if (newState == ProtocolState.SECONDARY_ONLY || newState == ProtocolState.DISCONNECTED)
                reReqRequired = false;
            ((AlarmTimers) timerScheduler).cancelTimer(reRegisterTimer);
            // The periodic timer is cancelled first so it does not fire a second re-register after
            // this replay.
            currentState.onReRegisterTimerExpired();
        }
    }

    public void changeState(ProtocolState newState)
    {
        setState(newState);
    }

    /**
     * Builds and sends a register on the given socket. fullRegistration=true is the normal
     * register with device, network, service and call details. The stop() handlers pass false to
     * de-register. Returns true only if the packet was sent, and then arms the response timer.
     */
    public boolean sendRegister(boolean fullRegistration, SignalConnection socket)
    {
        SignalConnection otherSocket;
        int retryCount;
        boolean res = false;

        // Each attempt gets a new sequence number, wrapping 255 to 0, so replies to older attempts
        // are rejected.
        sequenceNumber = (sequenceNumber + 1) % 256;
        // Once key agreement has run or a certificate is configured, the server key is checked
        // before every register. On failure the machine stops.
        if (keyAgreementDone || configuration.certificate != null)
        {
            int vpRet = ((VoicePrivacyManager) cryptoEngine).isServerPublicKeyValid(configuration.serverName);

            if (vpRet != 0)
            {
                AppLog.debug0(1, "RP: Server public key untrusted");
                AppLog.debug1(32, "RP: Server public key untrusted, serverName=", configuration.serverName);
                setState(ProtocolState.STOPPED);

                // onFailure is raised only for full registrations. A failed de-register just ends
                // in STOPPED.
                if (fullRegistration)
                {
                    if (vpRet == 10)
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_EXPIRED, "Server public key expired");
                    else if (vpRet == 11)
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_NAME_MISMATCH, "Server public key name mismatch");
                    else
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_INVALID, LogUtil.format("Server public key invalid, error=", vpRet));
                }
                return false;

            }
            else
                AppLog.debug1(32, "RP: Server trusted, serverName=", configuration.serverName);
        }
        // The other socket is whichever of the pair this register is not going out on.
        otherSocket = socket == primarySocket ? secondarySocket : primarySocket;
        // If the other connection is ready, the reported retry count is 0; otherwise the current
        // retryCount goes out.
        int otherReady = otherSocket.isReady(true) ? 1 : 0;
        if (otherReady != 0)
            retryCount = 0;
        else
            retryCount = this.retryCount;

        // The other connection's last receive time is sent later as whole seconds.
        Date otherSocketChangedOn = new Date(otherSocket.lastRxTime);
        PacketProcessor channel = registrationChannel;
        ServiceStates states = serviceStates;
        CallManager manager = ((CallManager.SessionResetListener) callbacks).callManager;
        // IE 48 (multi-call support) carries the number of call sessions the client keeps.
        int checkInState = manager.callManagerImpl.getCallCount();
        boolean reportCalls = reportActiveCalls;
        app.call.adhoc.CallManager cmi = manager.callManagerImpl;
        CallSession[] calls;
        // Snapshot of active calls taken under the list's lock, used for the optional call-id
        // list.
        synchronized (cmi.activeCalls)
        {
            calls = cmi.activeCalls.toArray(new CallSession[0]);
        }
        int[] callIds;
        // null, not an empty array, when there are no calls; the call-id IE is skipped in that
        // case.
        if (calls.length == 0)
            callIds = null;
        else
        {
            callIds = new int[calls.length];
            AppLog.debug2(8, "CMI: ", cmi.activeCalls.size(), " active calls");
            for (int i = 0; i < calls.length; i++)
                callIds[i] = calls[i].callProcessor.callId;
        }

        Packet packet = new Packet();
        packet.pack8(58);
        packet.pack8(sequenceNumber);
        packet.pack8(13);
        // 1 for a full registration, 0 for a de-register.
        packet.pack8(fullRegistration ? 1 : 0);
        packet.pack32(configuration.userId);
        packet.pack16(channel.localUid);
        packet.pack16(configuration.globalToken);
        packet.pack16(configuration.userToken);
        // Device, network, service state and active call fields are only sent on a full registration
        if (fullRegistration)
        {
            PlatformInfo info = channel.platformInfo;
            packet.pack8(1);
            packet.pack8(8);
            int length = info.make.length() + info.model.length() + info.os.length() + info.osVer.length();
            // Length of the device block: the five string lengths plus 10 fixed bytes (1 byte,
            // then the 16-bit version and the fixed 16-bit value, then five length bytes). For
            // example, make "AB", model "X1", os "OS", osVer "9" and brand "Z" give 7 + 1 + 10 =
            // 18.
            packet.pack16(info.brand.length() + length + 10);
            packet.pack8(60);
            packet.pack16(info.softwareVersion);
            packet.pack16(1825);
            packet.pack8(info.make.length());
            packet.packFixedString(info.make, info.make.length(), "iso-latin-1");
            packet.pack8(info.model.length());
            packet.packFixedString(info.model, info.model.length(), "iso-latin-1");
            packet.pack8(info.os.length());
            packet.packFixedString(info.os, info.os.length(), "iso-latin-1");
            packet.pack8(info.osVer.length());
            packet.packFixedString(info.osVer, info.osVer.length(), "iso-latin-1");
            packet.pack8(info.brand.length());
            packet.packFixedString(info.brand, info.brand.length(), "iso-latin-1");
            // Only the low five bits of the radio type are kept, then 128 is added when it is
            // written. For example, radio type 37 gives 37 & 31 = 5, which is written as 133.
            channel.networkType = ((NetworkTransport) channel.transport).getRadioType() & 0x1f;
            packet.pack8(2);
            packet.pack8(4);
            packet.pack8(channel.networkType + 128);
            packet.pack8(2);
            packet.pack8(30);
            packet.pack8(((NetworkTransport) channel.transport).getStatusCode());
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(2);
            LogUtil.initHeader(packet, states.dnd | states.silent, 3, 41, 3);
            LogUtil.initHeader(packet, 0, 3, 41, 0);
            LogUtil.initHeader(packet, states.location, 3, 41, 1);
            LogUtil.initHeader(packet, states.dutyMode, 2, 48, checkInState);
            LogUtil.initHeader(packet, 8, 51, 13, 5);
            LogUtil.initHeader(packet, 3, 4, 2, 2);
            packet.pack8(1);
            // The call-id IE is added only when reporting is enabled and at least one call exists.
            if (reportCalls && callIds != null && callIds.length > 0)
            {
                // The length byte counts the id byte, the count byte and two bytes per call. For
                // example, three calls give 3 * 2 + 2 = 8.
                packet.pack8(callIds.length * 2 + 2);
                packet.pack8(49);
                packet.pack8(callIds.length);
                for (int i = 0; i < callIds.length; i++)
                    packet.pack16(callIds[i]);
            }
            // The same length-then-id layout: 8 covers the id byte, the ready flag, the 16-bit
            // retry count and the 32-bit time (1 + 1 + 2 + 4).
            packet.pack8(8);
            packet.pack8(56);
            packet.pack8(otherReady);
            packet.pack16(retryCount);
            packet.pack32((int) (otherSocketChangedOn.getTime() / 1000L));
        }
        if (fullRegistration)
        {
            app.call.adhoc.CallManager emergencyCmi = ((CallManager.SessionResetListener) callbacks).callManager.callManagerImpl;
            // IE 76 (selected TX): a state update still waiting on the CMI's stateTimer.
            app.call.adhoc.CallManager.EmergencyState2 emergency;
            // Nothing is appended when the stateTimer is not pending. When it is, the length 6
            // covers the id, the state byte and the 32-bit group id.
            if (((AlarmTimers) emergencyCmi.timer).hasTimer(emergencyCmi.stateTimer))
                emergency = emergencyCmi.emergencyState;
            else
                emergency = null;
            if (emergency != null)
            {
                packet.pack8(6);
                packet.pack8(76);
                packet.pack8(emergency.state);
                packet.pack32(emergency.groupId);
            }
        }
        // Replies to this packet come back through the channel's listener. Until then the response
        // timer bounds the wait.
        res = socket.sendSignal(packet);

        if (res)
            startResponseTimer();
        return res;
    }

    /**
     * Answers a server challenge with the ECDSA signature of its bytes plus a client challenge for
     * the server to sign back. It is always sent on the primary socket.
     */
    public boolean sendChallengeResponse(int sequenceNumber, int localUid, byte[] challenge)
    {
        boolean res = false;

        // The challenge must carry the sequence of the last register sent; otherwise nothing is
        // sent and the caller stays in its state.
        if (sequenceNumber != this.sequenceNumber)
        {
            AppLog.debug3(8, "RP: Sequence mismatch in Authenticate: ", Integer.toString(sequenceNumber), " != ", Integer.toString(this.sequenceNumber));
            return false;
        }

        // The signature is written as two 48-byte halves, R and S, filled by ecdsaSign.
        byte[] responseR = new byte[48];
        byte[] responseS = new byte[48];
        if (((VoicePrivacyManager) cryptoEngine).ecdsaSign(challenge, responseR, responseS))
        {
            // The client challenge is built only for a new sequence. A repeated challenge reuses
            // challengeBytes, so the server can sign the same value that challengeResponse will
            // check.
            if (challengeSequence != sequenceNumber)
            {
                challengeBytes = ((VoicePrivacyManager) cryptoEngine).generateChallenge();
                challengeSequence = sequenceNumber;
            }
            Packet packet = new Packet();
            packet.pack8(53);
            packet.pack8(sequenceNumber);
            packet.pack16(localUid);
            // 49 is the id byte plus 48 challenge bytes, and 97 further on is the id byte plus 96
            // signature bytes, matching the length-then-id layout used in sendRegister.
            packet.pack8(49);
            packet.pack8(14);
            packet.packData(challengeBytes, 0, 48);
            packet.pack8(97);
            packet.pack8(15);
            packet.packData(responseR, 0, 48);
            packet.packData(responseS, 0, 48);
            res = primarySocket.sendSignal(packet);
        }
        else
            AppLog.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
        return res;
    }

    /**
     * Validates and applies a register ack for the given socket. true means the caller may move on
     * to registered states. false means the ack was dropped or rejected; in that case this method
     * may already have changed state and raised onFailure.
     */
    public boolean handleRegisterAck(
            SignalConnection socket,
            int sequenceNumber,
            int transactionId,
            int localUid,
            boolean listReset,
            int statusCode,
            int registrationLifetimeMinutes,
            int redundancyType,
            boolean isPrimary,
            boolean serverChallengeOK)
    {
        AppLog.debug3(8, "RP: registerAck: ", Integer.toString(statusCode), ": ", Integer.toString(registrationLifetimeMinutes));
        // Acks for older register attempts are ignored without any state change.
        if (sequenceNumber != this.sequenceNumber)
        {
            AppLog.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(sequenceNumber), " != ", Integer.toString(this.sequenceNumber));
            return false;
        }
        // When key agreement has run or a certificate is configured, the ack must pass both the
        // server key check and the signature check (serverChallengeOK). Failing either stops the
        // machine with the most specific reason available.
        if (keyAgreementDone || configuration.certificate != null)
        {
            RegistrationCallbacks.FailureReason serverUntrustedReason = RegistrationCallbacks.FailureReason.SERVER_UNTRUSTED;
            int vpRet = ((VoicePrivacyManager) cryptoEngine).isServerPublicKeyValid(configuration.serverName);

            if (vpRet != 0)
            {
                AppLog.debug3(1, "RP: Server public key untrusted, vpRet=", vpRet, ", serverName=", configuration.serverName);
                if (vpRet == 10)
                    serverUntrustedReason = RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_EXPIRED;
                else if (vpRet == 11)
                    serverUntrustedReason = RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_NAME_MISMATCH;
                else
                    serverUntrustedReason = RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_INVALID;
            }
            else if (!serverChallengeOK)
                AppLog.debug1(32, "RP: Server trusted but signature on register ack failed, serverName=", configuration.serverName);
            if (!serverChallengeOK || vpRet != 0)
            {
                setState(ProtocolState.STOPPED);
                ((CallManager.SessionResetListener) callbacks).onFailure(serverUntrustedReason, "register ack signature failed");
                return false;
            }
        }
        // Saved before any update, so the status-1 branch can tell whether a local uid had already
        // been assigned.
        int oldLocalUid = registrationChannel.localUid;

        if (statusCode == 0)
        {
            // Only the primary server's ack assigns the session's local uid.
            if (isPrimary)
                registrationChannel.localUid = localUid;

            if (registrationLifetimeMinutes > 0)
            {
                int protocolVersion = registrationChannel.protocolVersion;
                // A granted lifetime with a channel protocol version below 12 ends the session via
                // onUnsupportedProtocol.
                if (protocolVersion < 12)
                {
                    AppLog.debug1(2, "RP: No longer support protocol < 11, version=", protocolVersion);
                    setState(ProtocolState.STOPPED);
                    ((CallManager.SessionResetListener) callbacks).onUnsupportedProtocol(registrationChannel.protocolVersion);
                    return false;
                }
            }

            // A secondary-role ack on the secondary socket is accepted as is, and
            // redundancyStatusCheck is not called, so redundancyType stays unchanged. Every other
            // combination goes through redundancyStatusCheck, which may swap sockets or change
            // state.
            if ((!isPrimary && socket == secondarySocket) || redundancyStatusCheck(redundancyType, isPrimary, socket))
            {
                // Absolute expiry time in milliseconds. For example, a 10-minute lifetime adds
                // 600000 ms to the current time.
                long expiry = System.currentTimeMillis() + registrationLifetimeMinutes * 60000;

                AppLog.debug7(8, "SC[", socket.connectionId, "]: setRegistered=", "Yes", ", expiresAt=", expiry, ", state=", socket.state);
                socket.registered = true;
                if (expiry > 0)
                    socket.registrationExpiry = expiry;

                // The first successful primary ack finishes any open failure report and fires
                // onRegistered. This happens before the caller's setState, so setState sees
                // initialRegistration already cleared.
                if (initialRegistration && socket == primarySocket)
                {
                    initialRegistration = false;
                    reportNetworkFailure();
                    ((CallManager.SessionResetListener) callbacks).onRegistered(redundancyType, primarySocket, secondarySocket);
                }
                ListSyncMachine listSyncer = ((CallManager.SessionResetListener) callbacks).callManager.listSyncer;

                // List sync tracking is cleared on every accepted ack. A listReset flag is only
                // logged.
                listSyncer.lastListId = -1;
                listSyncer.pendingTransactionId = -1;
                if (listReset)
                {
                    AppLog.debug0(8, "RP: ListReset");
                    AppLog.debug1(8, "CM: ignore listResetInd on listSyncerVersion ", ((CallManager.SessionResetListener) callbacks).callManager.listSyncerVersion);
                }
                if (isPrimary && registrationLifetimeMinutes > 0)
                {
                    // Lifetimes under 3 minutes are raised to 3, which makes the re-register delay
                    // (3 - 2) * 60000 - 5000 = 55000 ms.
                    if (registrationLifetimeMinutes < 3)
                    {
                        AppLog.debug1(1, "RP: lifetime is invalid: ", Integer.toString(registrationLifetimeMinutes));
                        lifetime = 3;
                    }
                    else
                        lifetime = registrationLifetimeMinutes;
                    // Re-register 2 minutes plus 5 seconds before expiry. For example, a 10-minute
                    // lifetime gives 8 * 60000 - 5000 = 475000 ms.
                    int reRegisterTimeout = (lifetime - 2) * 60000 - 5000;

                    ((AlarmTimers) timerScheduler).setTimer(reRegisterTimer, reRegisterTimeout);
                    if (locationProvider != null)
                    {
                        // The location update is armed 20 seconds before the re-register, 455000
                        // ms in the 10-minute example.
                        reRegisterTimeout -= 20000;
                        ((AlarmTimers) timerScheduler).setTimer(locationUpdateTimer, reRegisterTimeout);
                    }
                    // A register sent because of a service-state change is confirmed to the
                    // session listener only now that the server has accepted it.
                    if (retryPending)
                    {
                        retryPending = false;
                        ((SessionListener.SessionStateListener) ((CallManager.SessionResetListener) callbacks).callManager.sessionListener).onServiceStateUpdate();
                    }
                }
                return true;
            }
            else
                AppLog.debug0(2, "RP: Redundancy status check failed");
        }
        else if (statusCode == 1)
        {
            // 65535 means no local user id has been assigned yet
            if (oldLocalUid != 65535)
            {
                // The server lost an existing session: the machine drops to UNREGISTERED and
                // queues an immediate retry, and the back-off restarts from scratch.
                AppLog.debug0(8, "RP: Session was lost. Trying again.");
                resetRetryTimeout();
                setState(ProtocolState.UNREGISTERED);
                eventDispatcher.enqueue(new AutoRetryTask());
            }
            else
            {
                // Rejected before any uid was assigned, which is treated as an authentication
                // failure and ends the session.
                setState(ProtocolState.STOPPED);
                ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.REGISTER_FAILURE_AUTH, null);
            }
        }
        else if (statusCode == 2)
        {
            setState(ProtocolState.STOPPED);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.REGISTER_FAILURE_BUSY, null);
        }
        else if (statusCode == 3)
        {
            // The auto-retry timer that UNREGISTERED just armed is cancelled, so no reconnect
            // happens while the configuration is updated.
            setState(ProtocolState.UNREGISTERED);
            ((AlarmTimers) timerScheduler).cancelTimer(autoRetryTimer);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.REGISTER_CONFIG_UPDATE, null);
        }
        else if (statusCode == 4)
        {
            setState(ProtocolState.STOPPED);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SOFTWARE_INVALID, null);
        }
        else if (statusCode == 5)
        {
            setState(ProtocolState.STOPPED);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.UNTRUSTED, null);
        }
        else if (statusCode == 6)
        {
            setState(ProtocolState.STOPPED);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.KEY_AGREE_FAILED, null);
        }
        else if (statusCode == 7)
        {
            setState(ProtocolState.STOPPED);
            ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.VP_REQUIRED, null);
        }
        else if (statusCode == 10)
        {
            AppLog.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
            // Standby status: the result of the redundancy check is returned as is. true lets the
            // caller continue as for an accepted ack, though this branch does not mark the socket
            // registered.
            return redundancyStatusCheck(redundancyType, isPrimary, socket);
        }
        else
            AppLog.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(statusCode));
        // Failures, unknown codes and a failed redundancy check all return false.
        return false;
    }

    /**
     * Runs the ECDH key agreement the server started and replies with the client public key signed
     * by ECDSA. After it succeeds, encryption and signing are switched on. Returns the result of
     * sending the reply.
     */
    public boolean handleKeyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS)
    {
        // Key agreement is accepted only after challengeResponse has verified the server's
        // signature.
        if (!serverAuthenticated)
        {
            AppLog.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        }
        if (sequenceNumber != this.sequenceNumber)
        {
            AppLog.debug3(2, "RP: Sequence mismatch in KeyAgreement: ", Integer.toString(sequenceNumber), " != ", Integer.toString(this.sequenceNumber));
            return false;
        }

        byte[] clientPublicKey = null;
        byte[] signatureR = new byte[48];
        byte[] signatureS = new byte[48];

        try
        {
            clientPublicKey = ((VoicePrivacyManager) cryptoEngine).getEcDhPublicKey();
            // The last argument tells keyAgreement whether the original primary connection still
            // holds the primary role.
            if (((VoicePrivacyManager) cryptoEngine).keyAgreement(mpi, certR, certS, localUid, (initialPrimarySocket == primarySocket)))
            {
                if (!((VoicePrivacyManager) cryptoEngine).ecdsaSign(clientPublicKey, signatureR, signatureS))
                {
                    AppLog.debug0(2, "RP: Failed to sign handset public key");
                    return false;
                }
            }
            else
            {
                AppLog.debug0(2, "RP: Failed key agreement");
                return false;
            }
        }
        catch (ListSyncException e)
        {
            AppLog.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ", e.toString());
            AppLog.exception(e);
            return false;
        }

        // 194 is the id byte plus the 97-byte public key and the two 48-byte signature halves (1 +
        // 97 + 48 + 48).
        Packet packet = new Packet();
        packet.pack8(54);
        packet.pack8(sequenceNumber);
        packet.pack16(localUid);
        packet.pack8(194);
        packet.pack8(17);
        packet.packData(clientPublicKey, 0, 97);
        packet.packData(signatureR, 0, 48);
        packet.packData(signatureS, 0, 48);
        // These flags are set as soon as the reply is built, before the send result is known. The
        // channel's location sequence restarts at 1.
        registrationChannel.encrypted = true;
        keyAgreementDone = true;
        initialPrimarySocket.signingEnabled = true;
        initialSecondarySocket.signingEnabled = true;
        registrationChannel.locationSequence = 1;
        return primarySocket.sendSignal(packet);
    }

    /**
     * Reconciles the server's view of which server is primary (isPrimary) with the socket the
     * message arrived on. true means the caller may treat the socket as registered in its expected
     * role. false means it did not match; this method may have swapped sockets or names and
     * changed state.
     */
    public boolean redundancyStatusCheck(int redundancyType, boolean isPrimary, SignalConnection socket)
    {
        AppLog.debug7(8, "RP: redundancyStatus type=", redundancyType, ", isPrimary=", isPrimary ? "Yes" : "No", " excpectedSocket=", ((isPrimary && socket == primarySocket) || (!isPrimary && socket == secondarySocket)) ? "Yes" : "No", ", connState=", socket.state);
        // Redundancy messages are ignored while de-registering, so the forced path to STOPPED is
        // not disturbed.
        if (currentState.getState() == ProtocolState.DEREGISTER)
        {
            AppLog.debug0(2, "RP: ignore redudnancy status while de-registering");
            return false;
        }
        else if (configuration.serverNameB == null || configuration.serverNameB.length() <= 0)
        {
            // With no second server configured, there is nothing to reconcile: redundancy is
            // turned off and the message is accepted.
            AppLog.debug0(1, "RP: second server not configured. Cannot change redundancy type");
            this.redundancyType = -1;
            return true;
        }
        // From here on, the type the server reported is stored, even when the result is false.
        this.redundancyType = redundancyType;
        if (isPrimary && socket == primarySocket)
            return true;
        else if (!isPrimary && socket == secondarySocket)
        {
            // The secondary server confirmed its role, but the primary connection is not ready.
            // The machine carries on with the secondary alone and resets the primary connection.
            if (!primarySocket.isReady(true))
            {
                AppLog.debug0(4, "RP: secondary OK, enter secondary only state");
                setState(ProtocolState.SECONDARY_ONLY);
                primarySocket.reset();
                return false;
            }
            else
                return true;
        }
        else if (!isPrimary && socket == primarySocket || isPrimary && socket == secondarySocket)
        {
            // Roles disagree with the sockets. Readiness of both connections is sampled once,
            // before any swap, and drives the three cases below.
            boolean primaryReady = primarySocket.isReady(false);
            boolean secondaryReady = secondarySocket.isReady(false);
            boolean secondaryPrimaryReady = secondarySocket.isReady(true);

            // The server on the secondary socket says it is now primary. The sockets are swapped,
            // the old primary connection is reset and DEGRADED is entered with reReqRequired set,
            // so setState replays a register on the new primary at once.
            if (isPrimary && socket == secondarySocket && (primaryReady && secondaryReady || secondaryPrimaryReady))
            {
                AppLog.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");
                SignalConnection s = primarySocket;
                primarySocket = secondarySocket;
                secondarySocket = s;
                // s now holds the old primary connection, which has just moved to the secondary
                // role.
                s.reset();
                if (redundancyType == 0)
                {
                    AppLog.debug0(4, "RP: swap server names and addresses.");
                    String tmp = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tmp;
                }
                // Set before setState so that the DEGRADED entry picks it up and sends the
                // re-register.
                reReqRequired = true;
                setState(ProtocolState.DEGRADED);
                SignalConnection newPrimary = primarySocket;
                CallManager.SessionResetListener listener = (CallManager.SessionResetListener) callbacks;
                listener.callManager.callSignaling.swapSockets(true, newPrimary);
                listener.callManager.callMedia.swapSockets(true, newPrimary);
            }
            else if (!primaryReady && !secondaryReady)
            {
                // Neither connection is ready. Swapping the names makes the next connect from
                // UNREGISTERED target the other server.
                AppLog.debug8(8, "RP: no connections p(", primarySocket.state, ":", primarySocket.isReady(false), ") s(", secondarySocket.state, ":", secondarySocket.isReady(false), "). swap server names");
                String tmp = primaryServerName;

                primaryServerName = secondaryServerName;
                secondaryServerName = tmp;
                setState(ProtocolState.UNREGISTERED);
            }
            else
            {
                // Remaining mismatches go to DISCONNECTED. If the secondary connection is ready,
                // it is made primary so the next reconnect pass uses it.
                AppLog.debug0(4, "RP: redundancyStatus, primary told us its the secondary or secondary socket not ready.");
                if (secondaryReady)
                {
                    AppLog.debug0(4, "RP: swap sockets for next pass.");
                    SignalConnection s = primarySocket;

                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    if (redundancyType == 0)
                    {
                        String tmp = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = tmp;
                    }
                }
                // DISCONNECTED starts or continues its 60-second window.
                setState(ProtocolState.DISCONNECTED);
            }
            // Any role mismatch returns false. Callers then do not mark the socket registered.
            return false;
        }
        else
            return true;
    }

    /**
     * Finishes the open failure report and queues it on the IP report sender. With no open report
     * it does nothing.
     */
    public final void reportNetworkFailure()
    {
        NetworkFailureReport report = networkFailureReport;
        if (report != null)
        {
            // If resetRetryTimeout has not already filled them in, the current retry count and
            // back-off are recorded.
            if (report.errorSubcode == 0)
            {
                report.errorSubcode = retryCount;
                report.startTime = retryTimeout;
            }
            long now = System.currentTimeMillis() / 1000L;
            // Outage duration in seconds. For example, a report opened at 1000 s and finished at
            // 1045 s gives 45.
            report.endTime = (int) (now - networkFailureReport.timestamp);
            AppLog.debug5(8, "RP: doNetworkFailureReport: fc=", networkFailureReport.errorSubcode, ", btm=", networkFailureReport.startTime, ", dt=", networkFailureReport.endTime);
            IpReportSender sender = ((CallManager.SessionResetListener) callbacks).callManager.ipReportSender;
            int size = sender.pendingReports.size();
            // At most 10 reports may be held, sent and pending together. A report over that limit
            // is dropped.
            if (sender.sentReports.size() + size < 10)
            {
                AppLog.debug0(8, "IP: addNetworkFailureReport");
                LocationProvider provider = sender.locationProvider;
                if (provider != null)
                    networkFailureReport.location = ((LocationTracker) provider).getCurrentLocation(false);
                sender.pendingReports.add(networkFailureReport);
            }
            else
                AppLog.debug0(2, "IP: drop network failure report");
            // The report is cleared in both cases, so the next outage opens a new one.
            networkFailureReport = null;
        }
    }

    /**
     * Opens a report stamped with the time, the platform status code and detail, and the location
     * when a provider exists. Does nothing while a report is already open.
     */
    public final void startNetworkFailureReport()
    {
        if (networkFailureReport == null)
        {
            AppLog.debug0(8, "RP: initNetworkFailureReport");
            networkFailureReport = new NetworkFailureReport();
            networkFailureReport.timestamp = (int) (System.currentTimeMillis() / 1000L);
            networkFailureReport.reason = ((NetworkTransport) this.platform).getStatusCode();
            networkFailureReport.cellId = ((NetworkTransport) this.platform).getStatusDetail();
            if (locationProvider != null)
                networkFailureReport.location = ((LocationTracker) locationProvider).getCurrentLocation(false);
        }
    }

    /**
     * Returns the machine to a clean unregistered baseline: all timers cancelled, both connections
     * reset, flags and per-state counters cleared, and channel defaults restored. Called on entry
     * to STOPPED and UNREGISTERED.
     */
    public final void reset()
    {
        AppLog.debug0(4, "RP: reset");
        ((AlarmTimers) timerScheduler).cancelTimer(responseTimer);
        ((AlarmTimers) timerScheduler).cancelTimer(reRegisterTimer);
        ((AlarmTimers) timerScheduler).cancelTimer(locationUpdateTimer);
        ((AlarmTimers) timerScheduler).cancelTimer(autoRetryTimer);
        // Resetting the initial pair covers both connections whatever their current roles, since
        // the current sockets are always these two objects.
        initialPrimarySocket.reset();
        initialSecondarySocket.reset();
        retryPending = false;
        serviceStateChangePending = false;
        reReqRequired = false;
        keyAgreementDone = false;
        networkChangeReRegister = false;
        lifetime = 0;
        serverAuthenticated = false;
        challengeSequence = -1;
        degradedState.retries = 0;
        degradedState.timestampPending = true;
        secondaryOnlyState.enteredAt = 0;
        disconnectedState.enteredAt = 0;
        // If the client was registered, the loss of service is reported here, except when
        // stopping. setState's later check then sees initialRegistration already true and does not
        // report again.
        if (!initialRegistration)
        {
            initialRegistration = true;
            if (currentState != stoppedState)
            {
                startNetworkFailureReport();
                ((CallManager.SessionResetListener) callbacks).onAllDisconnected();
            }
        }
        registrationChannel.platformInfo = platformInfo;

        // 65535 marks the local uid as not yet assigned, which handleRegisterAck checks for status
        // 1.
        registrationChannel.localUid = 65535;
        registrationChannel.encrypted = false;
        // The channel falls back to protocol version 12 and these sub-protocol versions until the
        // server says otherwise.
        registrationChannel.protocolVersion = 12;

        int[] subverions = registrationChannel.subProtocolVersions;
        subverions[0] = 5;
        subverions[1] = 3;
        subverions[2] = 2;
        subverions[3] = 2;
        subverions[4] = 2;
        subverions[5] = 1;
    }

    /**
     * Restarts the non-degraded back-off: retryTimeout becomes 1000 ms either way and retryCount
     * becomes 0.
     */
    public final void resetRetryTimeout()
    {
        int statusCode = ((NetworkTransport) platform).getStatusCode();

        // An open failure report keeps the count and delay from just before the reset.
        if (networkFailureReport != null)
        {
            networkFailureReport.errorSubcode = retryCount;
            networkFailureReport.startTime = retryTimeout;
        }
        if (statusCode == 1 || statusCode == 18)
            retryTimeout = 1000;
        else
            retryTimeout = 1000;
        retryCount = 0;
    }

    /**
     * Arms the auto-retry timer with a delay based on the retry count. The first attempt waits 10
     * ms, attempts 1 to 20 wait 1000 ms, and later attempts double the delay up to 60 s.
     */
    public final void startAutoRetryTimer()
    {
        int timeout;
        int currRetryCount;

        // No retry is scheduled while the lower layer is down.
        if (lowerLayerUp == false)
        {
            AppLog.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
            return;
        }
        else if (currentState.getState() == ProtocolState.DEGRADED)
        {
            // DEGRADED keeps its own count in degradedState.retries and stops scheduling 10
            // minutes after degradedSince.
            currRetryCount = degradedState.retries;
            degradedState.retries++;
            if (System.currentTimeMillis() - degradedState.degradedSince > 600000L)
            {
                AppLog.debug0(2, "RP: not starting auto retry timer in degraded state because ten minutes has elapsed");
                return;
            }
        }
        else
        {
            // All other states use and increase the shared retryCount.
            currRetryCount = retryCount;
            retryCount++;
        }
        // While at 20 or fewer, the delay is fixed, and retryTimeout is set back to 1000 ms.
        if (currRetryCount <= 20)
        {
            int statusCode = ((NetworkTransport) this.platform).getStatusCode();

            if (statusCode == 1 || statusCode == 18)
                retryTimeout = 1000;
            else
                retryTimeout = 1000;
            // The very first attempt (count 0) fires after only 10 ms.
            if (currRetryCount == 0)
                timeout = 10;
            else
                timeout = retryTimeout;
        }
        else
        {
            // Past 20, the current delay is used and then doubled for next time. For example,
            // count 21 waits 1000 ms, count 22 waits 2000, and count 26 waits 32000; the next
            // value, 64000, is capped to 60000.
            timeout = retryTimeout;
            retryTimeout *= 2;

            int statusCode = ((NetworkTransport) this.platform).getStatusCode();
            if ((statusCode == 1) || (statusCode == 18))
            {
                if (retryTimeout > 60000)
                    retryTimeout = 60000;
            }
            else if (retryTimeout > 60000)
                retryTimeout = 60000;
        }
        AppLog.debug3(8, "RP: Start AutoRetryTimer count=", currRetryCount, ", timeout=", timeout);
        ((AlarmTimers) timerScheduler).setTimer(autoRetryTimer, timeout);
    }

    /**
     * Used after each outgoing register, challenge response or key-agreement step. When it fires,
     * the current state's onResponseTimerExpired decides what to do.
     */
    public final void startResponseTimer()
    {
        long timeout = responseTimeoutMs;
        ((AlarmTimers) timerScheduler).setTimer(responseTimer, timeout);
    }

    /**
     * Default behaviour for every state: events that don't apply are logged and ignored, stop()
     * goes straight to STOPPED, and service-state changes are deferred.
     */
    public abstract class BaseState
    {
        public BaseState() {}

        public abstract ProtocolState getState();

        /**
         * Only StoppedState accepts start; every other state returns false.
         */
        public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates)
        {
            return false;
        }

        public boolean stop()
        {
            setState(ProtocolState.STOPPED);
            return true;
        }

        /**
         * Deferred: setState replays the change on the next entry to IDLE or DEGRADED.
         */
        public boolean onServiceStateChanged()
        {
            serviceStateChangePending = true;
            return true;
        }

        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK){}

        public void onChallenge(int sequenceNumber, int localUid, byte[] mpi) {}

        public void onKeyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS){}

        /**
         * Connection, disconnection and timer events are only logged unless a state overrides
         * them.
         */
        public void onConnected(SignalConnection connection)
        {
            AppLog.debug2(2, "RP: Unexpected ", getState(), ".connected");
        }

        public void onDisconnected(SignalConnection connection)
        {
            AppLog.debug2(2, "RP: Unexpected ", getState(), ".disconnected");
        }

        public void onResponseTimerExpired()
        {
            AppLog.debug2(2, "RP: Unexpected ", getState(), ".responseTimerExpired");
        }

        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: Unexpected ", getState(), ".reRegTimerExpired");
        }

        public void onAutoRetryTimerExpired()
        {
            AppLog.debug2(2, "RP: Unexpected ", getState(), ".autoRetryTimerExpired");
        }

        /**
         * ConnectingState does not override this, so it returns true there without queuing
         * anything.
         */
        public boolean canForceReRegister()
        {
            return (this instanceof ConnectingState);
        }
    }

    /**
     * Initial state and the only one that accepts start(). Every stop path and every fatal failure
     * ends here.
     */
    public final class StoppedState extends BaseState
    {
        public StoppedState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.STOPPED;
        }

        @Override
        public boolean start(Configuration config, PlatformInfo pi, ServiceStates ss)
        {
            AppLog.debug0(8, "RP: start");
            // All three inputs are required. The method returns false and stays stopped if any is
            // null.
            if (config == null || pi == null || ss == null)
                return false;

            configuration = config;
            platformInfo = pi;
            serviceStates = ss;
            primaryServerName = config.serverName;
            if (config.serverNameB != null && config.serverNameB.length() > 0)
                secondaryServerName = config.serverNameB;
            else
                secondaryServerName = null;
            AppLog.debug3(32, "RP: start to primary=", primaryServerName, ", secondary=", secondaryServerName);
            // Redundancy starts as type 0 whenever a second server name is given. A later ack may
            // change it.
            if (secondaryServerName != null)
                redundancyType = 0;
            else
                redundancyType = -1;
            resetRetryTimeout();
            // Entering UNREGISTERED arms a 10 ms retry timer, since resetRetryTimeout just set the
            // count to 0. The queued AutoRetryTask cancels that timer and connects from the event
            // queue.
            setState(ProtocolState.UNREGISTERED);
            eventDispatcher.enqueue(new AutoRetryTask());
            return true;
        }
    }

    /**
     * UNREGISTERED state: no connection in use. Each auto-retry tick tries to connect the primary
     * server.
     */
    public final class InitializedState extends BaseState
    {
        public InitializedState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.UNREGISTERED;
        }

        @Override
        public boolean canForceReRegister()
        {
            // A forced re-register becomes an immediate connect attempt from the event queue.
            eventDispatcher.enqueue(new AutoRetryTask());
            return true;
        }

        @Override
        public void onAutoRetryTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");
            // If the lower layer was down, enabling it is attempted first. Its result decides
            // whether to connect on this tick.
            if (lowerLayerUp == false)
            {
                lowerLayerUp = ((NetworkTransport) platform).setEnabled(true);
            }
            if (lowerLayerUp)
            {
                // Each fresh attempt starts from the original socket roles, undoing any earlier
                // swap. The server names keep any swap.
                primarySocket = initialPrimarySocket;
                secondarySocket = initialSecondarySocket;
                AppLog.debug1(32, "RP: connect to primary=", primaryServerName);
                if (primarySocket.connect(primaryServerName, configuration.serverPort, false))
                {
                    setState(ProtocolState.CONNECTING);
                    return;
                }
            }
            // Reached when the lower layer is still down or the connect failed.
            // startAutoRetryTimer itself does nothing while the layer is down.
            startAutoRetryTimer();
        }
    }

    /**
     * Waits for the primary connection; when it comes up, the first full register is sent on it.
     */
    public final class ConnectingState extends BaseState
    {
        public ConnectingState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.CONNECTING;
        }

        @Override
        public void onConnected(SignalConnection connection)
        {
            if (connection == primarySocket)
            {
                // A new connection signs its signals only if key agreement has already run this
                // session.
                connection.signingEnabled = keyAgreementDone;
                // If the register could not be sent, sendRegister may already have stopped the
                // machine, so the fallback below runs only when the machine is not stopped.
                if (sendRegister(true, primarySocket))
                    setState(ProtocolState.REGISTERING);
                else if (currentState != stoppedState)
                {
                    if (secondarySocket.isReady(true))
                        setState(ProtocolState.SECONDARY_ONLY);
                    else if (!primarySocket.isReady(false) && !secondarySocket.isReady(false))
                        setState(ProtocolState.UNREGISTERED);
                    else
                        setState(ProtocolState.DISCONNECTED);
                }
            }
            else
                AppLog.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            // The primary failed to connect. In order of preference: carry on with a ready
            // secondary, wait in DISCONNECTED, or go back to UNREGISTERED, swapping names first
            // when redundant so the next attempt tries the other server.
            if (connection == primarySocket)
            {
                if (secondarySocket.isReady(true))
                    setState(ProtocolState.SECONDARY_ONLY);
                else if (primarySocket.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                    // Overwrites the time setState just recorded, which restarts the 60-second
                    // window from now.
                    disconnectedState.enteredAt = System.currentTimeMillis();
                }
                else if (redundancyType >= 0)
                {
                    AppLog.debug0(4, "RP: Connecting.disconnected, swap server names");
                    String tmp = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tmp;
                    ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    /**
     * A full register has been sent on the primary. The reply can be an ack, a challenge or a
     * key-agreement request.
     */
    public final class RegisteringState extends BaseState
    {
        public RegisteringState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.REGISTERING;
        }

        @Override
        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK)
        {
            // The ack is always checked against the primary socket, even though the server's
            // message may say otherwise.
            if (handleRegisterAck(
                        primarySocket,
                        sequenceNumber,
                        transactionId,
                        localUid,
                        listReset,
                        statusCode,
                        registrationLifetimeMinutes,
                        redundancyType,
                        isPrimary,
                        serverChallengeOK))
            {
                resetRetryTimeout();
                // The outer redundancyType field is named in full because the parameter of the
                // same name refers to the server's reported value.
                if (RegistrationProtocol.this.redundancyType >= 0)
                {
                    if (secondarySocket.isReady(true))
                    {
                        if (sendRegister(true, secondarySocket))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    // A failed secondary register may have stopped the machine. Otherwise the
                    // secondary is connected, or the machine runs on the primary alone in
                    // DEGRADED.
                    if (currentState != stoppedState)
                    {
                        if (secondarySocket.connect(secondaryServerName, configuration.serverPort, true))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public void onChallenge(int sequenceNumber, int localUid, byte[] mpi)
        {
            // A challenge moves the machine to AUTHENTICATING only if the response was actually
            // sent.
            if (sendChallengeResponse(sequenceNumber, localUid, mpi))
                setState(ProtocolState.AUTHENTICATING);
        }

        @Override
        public void onKeyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS)
        {
            // This fails and leaves the state unchanged unless the server was already
            // authenticated.
            if (handleKeyAgreement(sequenceNumber, localUid, mpi, certR, certS))
                setState(ProtocolState.KEY_AGREEMENT);
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            if (connection != primarySocket)
                return;
            // A disconnect during a network-change re-register goes straight to UNREGISTERED,
            // skipping the fallback choices.
            if (networkChangeReRegister)
            {
                AppLog.debug0(4, "RP: socket disconnect during network change re-register");
                setState(ProtocolState.UNREGISTERED);
                return;
            }
            // With a ready secondary, the machine falls back to it and immediately registers there
            // through SECONDARY_ONLY's re-register handler.
            if (secondarySocket.isReady(true))
            {
                setState(ProtocolState.SECONDARY_ONLY);
                currentState.onReRegisterTimerExpired();
            }
            else if (primarySocket.isReady(false))
                setState(ProtocolState.DISCONNECTED);
            else if (redundancyType >= 0)
            {
                AppLog.debug0(4, "RP: Registering.disconnected, swap server names");
                String tmp;
                tmp = primaryServerName;
                primaryServerName = secondaryServerName;
                secondaryServerName = tmp;
                ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                setState(ProtocolState.UNREGISTERED);
            }
            else
                setState(ProtocolState.UNREGISTERED);
        }

        @Override
        public boolean canForceReRegister()
        {
            // Deferred until a registered state. setState replays it on entry to IDLE or DEGRADED.
            reReqRequired = true;
            return true;
        }

        @Override
        public void onResponseTimerExpired()
        {
            // No reply in time: the primary is dropped or reset, and then the disconnect handling
            // runs directly.
            if (primarySocket.isReady(false))
                primarySocket.disconnect(false);
            else
                primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * Waiting for the register ack after answering a challenge. Also accepts repeated challenges
     * and key agreement.
     */
    public final class AuthenticatingState extends BaseState
    {
        public AuthenticatingState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.AUTHENTICATING;
        }

        @Override
        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK)
        {
            if (handleRegisterAck(
                    primarySocket,
                    sequenceNumber,
                    transactionId,
                    localUid,
                    listReset,
                    statusCode,
                    registrationLifetimeMinutes,
                    redundancyType,
                    isPrimary,
                    serverChallengeOK))
            {
                resetRetryTimeout();
                if (RegistrationProtocol.this.redundancyType >= 0)
                {
                    if (secondarySocket.isReady(true))
                    {
                        if (sendRegister(true, secondarySocket))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        if (secondarySocket.connect(secondaryServerName, configuration.serverPort, true))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public void onChallenge(int sequenceNumber, int localUid, byte[] mpi)
        {
            // A repeated challenge is answered again with the same client challenge and no state
            // change.
            sendChallengeResponse(sequenceNumber, localUid, mpi);
        }

        @Override
        public void onKeyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS)
        {
            // Unlike REGISTERING, a failed key agreement here is fatal and raises
            // KEY_AGREE_FAILED.
            if (handleKeyAgreement(sequenceNumber, localUid, mpi, certR, certS))
                setState(ProtocolState.KEY_AGREEMENT);
            else
            {
                setState(ProtocolState.STOPPED);
                ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.KEY_AGREE_FAILED, null);
            }
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            if (connection != primarySocket)
                return;
            if (secondarySocket.isReady(true))
                setState(ProtocolState.SECONDARY_ONLY);
            else if (primarySocket.isReady(false))
                setState(ProtocolState.DISCONNECTED);
            else if (redundancyType >= 0)
            {
                AppLog.debug0(4, "RP: Authenticating.disconnected, swap server names");
                String tmp = primaryServerName;
                primaryServerName = secondaryServerName;
                secondaryServerName = tmp;
                ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                setState(ProtocolState.UNREGISTERED);
            }
            else
                setState(ProtocolState.UNREGISTERED);
        }

        @Override
        public boolean canForceReRegister()
        {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onResponseTimerExpired()
        {
            if (primarySocket.isReady(false))
                primarySocket.disconnect(false);
            else
                primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * Waiting for the register ack after sending the key-agreement reply. Ack and disconnect
     * handling match AUTHENTICATING.
     */
    public final class KeyAgreementState extends BaseState
    {
        public KeyAgreementState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.KEY_AGREEMENT;
        }

        @Override
        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK)
        {
            if (handleRegisterAck(
                    primarySocket,
                    sequenceNumber,
                    transactionId,
                    localUid,
                    listReset,
                    statusCode,
                    registrationLifetimeMinutes,
                    redundancyType,
                    isPrimary,
                    serverChallengeOK))
            {
                resetRetryTimeout();
                if (RegistrationProtocol.this.redundancyType >= 0)
                {
                    if (secondarySocket.isReady(true))
                    {
                        if (sendRegister(true, secondarySocket))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        if (secondarySocket.connect(secondaryServerName, configuration.serverPort, false))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public void onKeyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS)
        {
            // A repeated key-agreement message is handled again. If it fails, the session ends.
            if (!handleKeyAgreement(sequenceNumber, localUid, mpi, certR, certS))
            {
                setState(ProtocolState.STOPPED);
                ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.KEY_AGREE_FAILED, null);
            }
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            if (connection != primarySocket)
                return;
            if (secondarySocket.isReady(true))
                setState(ProtocolState.SECONDARY_ONLY);
            else if (primarySocket.isReady(false))
                setState(ProtocolState.DISCONNECTED);
            else if (redundancyType >= 0)
            {
                AppLog.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                String tmp = primaryServerName;
                primaryServerName = secondaryServerName;
                secondaryServerName = tmp;
                ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                setState(ProtocolState.UNREGISTERED);
            }
            else
                setState(ProtocolState.UNREGISTERED);
        }

        @Override
        public boolean canForceReRegister()
        {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onResponseTimerExpired()
        {
            if (primarySocket.isReady(false))
                primarySocket.disconnect(false);
            else
                primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * A de-register is in flight. Any reply, disconnect or timeout completes the stop, and
     * setState lets no other state follow.
     */
    public final class DeregisterState extends BaseState
    {
        public DeregisterState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.DEREGISTER;
        }

        @Override
        public boolean stop()
        {
            // Already stopping; a second stop() is accepted without sending anything.
            return true;
        }

        @Override
        public boolean canForceReRegister()
        {
            return true;
        }

        @Override
        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK)
        {
            setState(ProtocolState.STOPPED);
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            setState(ProtocolState.STOPPED);
        }

        @Override
        public void onResponseTimerExpired()
        {
            setState(ProtocolState.STOPPED);
        }
    }

    /**
     * Registered on the primary only. Retries connecting the secondary until 10 minutes after
     * degradedSince, then gives up.
     */
    public final class DegradedState extends BaseState
    {
        /**
         * Retry count used by startAutoRetryTimer only in this state. Cleared on IDLE entry and by
         * reset().
         */
        public int retries = 0;
        /**
         * Time in milliseconds when the current degraded episode began. Both the auto-retry
         * scheduler and the retry handler measure their 10-minute limit from it.
         */
        public long degradedSince = 0;
        /**
         * When true, the next DEGRADED entry records a new degradedSince.
         */
        public boolean timestampPending = true;

        public DegradedState() {}

        @Override
        public ProtocolState getState() {
            return ProtocolState.DEGRADED;
        }

        @Override
        public boolean stop()
        {
            // Tries to de-register on the primary. If the packet cannot be sent, the machine stops
            // at once and false is returned.
            if (sendRegister(false, primarySocket))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean canForceReRegister()
        {
            // A forced re-register runs the re-register handler from the event queue.
            eventDispatcher.enqueue(new ReRegisterTask());
            return true;
        }

        @Override
        public boolean onServiceStateChanged()
        {
            // Marked so the session listener learns of the update when the next ack arrives.
            retryPending = true;
            if (sendRegister(true, primarySocket))
            {
                changeState(ProtocolState.REGISTERING);
                return true;
            }
            else if (currentState != stoppedState)
            {
                // A failed send leads to DISCONNECTED if either connection is still ready, else to
                // UNREGISTERED, unless sendRegister already stopped the machine.
                if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                    changeState(ProtocolState.DISCONNECTED);
                else
                    changeState(ProtocolState.UNREGISTERED);
            }
            return false;
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            // Only loss of the primary matters here; the secondary is already out of use.
            if (connection == primarySocket)
            {
                if (primarySocket.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Periodic re-register keeps the primary registration alive. The failure fallback is
            // the same as for a service-state change.
            if (sendRegister(true, primarySocket))
                changeState(ProtocolState.REGISTERING);
            else if (currentState != stoppedState)
            {
                if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                    changeState(ProtocolState.DISCONNECTED);
                else
                    changeState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");
            // The 10-minute window also stops reconnect attempts that arrive after it has ended.
            if (System.currentTimeMillis() - degradedSince < 600000L)
            {
                if (secondarySocket.connect(secondaryServerName, configuration.serverPort, true))
                    setState(ProtocolState.CONNECTING_S);
                else
                    startAutoRetryTimer();
            }
            else
                AppLog.debug0(2, "RP: Not doing auto retry connect in degraded state because ten minutes has elapsed");
        }
    }

    /**
     * A full register has been sent on the secondary socket, and the primary is already registered
     * or being bypassed.
     */
    public final class RegisteringSecondaryState extends BaseState
    {
        public RegisteringSecondaryState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.REGISTERING_S;
        }

        @Override
        public boolean stop()
        {
            // The secondary attempt is dropped, and de-registration goes to the primary.
            secondarySocket.reset();
            if (sendRegister(false, primarySocket))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean canForceReRegister()
        {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onRegisterAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK) {
            if (handleRegisterAck(
                        secondarySocket,
                        sequenceNumber,
                        transactionId,
                        localUid,
                        listReset,
                        statusCode,
                        registrationLifetimeMinutes,
                        redundancyType,
                        isPrimary,
                        serverChallengeOK))
            {
                // A registered secondary with a ready primary gives full service (IDLE). Otherwise
                // the machine runs on the secondary alone.
                if (primarySocket.isReady(true))
                    setState(ProtocolState.IDLE);
                else
                    setState(ProtocolState.SECONDARY_ONLY);
            }
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            // Losing the secondary falls back according to the primary's readiness. Losing the
            // primary matters only when it is not even ready(false).
            if (connection == secondarySocket)
            {
                if (primarySocket.isReady(true))
                    setState(ProtocolState.DEGRADED);
                else if (primarySocket.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            else
            {
                if (!primarySocket.isReady(false))
                    setState(ProtocolState.UNREGISTERED);
            }
        }


        @Override
        public void onResponseTimerExpired()
        {
            // The secondary did not answer in time. It is dropped or reset and then handled as a
            // secondary disconnect.
            if (secondarySocket.isReady(false))
                secondarySocket.disconnect(false);
            else
                secondarySocket.reset();
            onDisconnected(secondarySocket);
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Deferred; the re-register runs once setState reaches a state that replays
            // reReqRequired.
            reReqRequired = true;
        }
    }

    /**
     * Connecting the secondary while the primary is registered. On success a full register is sent
     * on the secondary.
     */
    public final class ConnectingSecondaryState extends BaseState
    {
        public ConnectingSecondaryState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.CONNECTING_S;
        }

        @Override
        public boolean stop()
        {
            secondarySocket.reset();
            if (sendRegister(false, primarySocket))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean canForceReRegister()
        {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onConnected(SignalConnection connection)
        {
            if (connection == secondarySocket)
            {
                // As on the primary, signing follows keyAgreementDone.
                connection.signingEnabled = keyAgreementDone;
                if (sendRegister(true, secondarySocket))
                    setState(ProtocolState.REGISTERING_S);
                else if (currentState != stoppedState)
                    setState(ProtocolState.DEGRADED);
            }
            else
                AppLog.debug0(2, "RP: Unexpected connection source in ConnectingSecondaryState.connected");
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            if (connection == secondarySocket)
            {
                if (primarySocket.isReady(true))
                    setState(ProtocolState.DEGRADED);
                else if (primarySocket.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                    disconnectedState.enteredAt = System.currentTimeMillis();
                }
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            else
            {
                if (!primarySocket.isReady(false))
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Re-registration waits until the secondary attempt ends.
            reReqRequired = true;
        }
    }

    /**
     * Registered on the secondary only. Each auto-retry tick tries to reconnect the primary, for
     * at most 30 seconds of fallback before setState goes to UNREGISTERED.
     */
    public final class SecondaryOnlyState extends BaseState
    {
        /**
         * Start of the current fallback period in milliseconds. 0 means no period is running.
         */
        public long enteredAt = 0;

        public SecondaryOnlyState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.SECONDARY_ONLY;
        }

        @Override
        public boolean canForceReRegister()
        {
            // A forced re-register becomes an immediate primary reconnect attempt.
            eventDispatcher.enqueue(new AutoRetryTask());
            return true;
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            // Only loss of the secondary matters; the primary is already being retried.
            if (connection == secondarySocket)
            {
                if (primarySocket.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Keeps the registration alive on the secondary. Other states enter here right after
            // the fallback to register on the secondary at once.
            if (sendRegister(true, secondarySocket))
                changeState(ProtocolState.REGISTERING_S);
            else if (currentState != stoppedState)
            {
                if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                    changeState(ProtocolState.DISCONNECTED);
                else
                    changeState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");
            // A connected primary leads to CONNECTING and a full register there; otherwise the
            // back-off continues.
            if (primarySocket.connect(primaryServerName, configuration.serverPort, true))
                setState(ProtocolState.CONNECTING);
            else
                startAutoRetryTimer();
        }
    }

    /**
     * Neither connection is registered, but the primary may still be ready. Each auto-retry tick
     * reconnects the primary, for at most 60 seconds before setState goes to UNREGISTERED.
     */
    public final class DisconnectedState extends BaseState
    {
        public long enteredAt = 0;

        public DisconnectedState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.DISCONNECTED;
        }

        @Override
        public boolean stop()
        {
            // Nothing is registered, so there is nothing to de-register. Stopping returns false.
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean canForceReRegister()
        {
            eventDispatcher.enqueue(new AutoRetryTask());
            return true;
        }

        @Override
        public boolean onServiceStateChanged()
        {
            // The service-state change is remembered for the next ack, and a reconnect is tried at
            // once.
            retryPending = true;
            eventDispatcher.enqueue(new AutoRetryTask());
            return true;
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            AppLog.debug2(2, "RP: ", getState(), ".disconnected is weird");
            // If the primary is still ready(false), the back-off goes on; otherwise the machine
            // gives up and goes UNREGISTERED.
            if (primarySocket.isReady(false))
                startAutoRetryTimer();
            else
                setState(ProtocolState.UNREGISTERED);
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // The registration is about to lapse, so the machine falls back to a full reconnect
            // from UNREGISTERED.
            changeState(ProtocolState.UNREGISTERED);
        }

        @Override
        public void onAutoRetryTimerExpired()
        {
            if (primarySocket.connect(primaryServerName, configuration.serverPort, true))
                setState(ProtocolState.CONNECTING);
            else
                startAutoRetryTimer();
        }
    }

    /**
     * Fully registered, on the primary alone when there is no redundancy or on both servers.
     * Watches for disconnects and refreshes the registration when the re-register timer fires.
     */
    public final class IdleState extends BaseState
    {
        public IdleState() {}

        @Override
        public ProtocolState getState()
        {
            return ProtocolState.IDLE;
        }

        @Override
        public boolean stop()
        {
            // Same de-register step as DEGRADED: DEREGISTER if sent, otherwise an immediate stop
            // returning false.
            if (sendRegister(false, primarySocket))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean canForceReRegister()
        {
            // A forced re-register runs the re-register handler from the event queue.
            eventDispatcher.enqueue(new ReRegisterTask());
            return true;
        }

        @Override
        public boolean onServiceStateChanged()
        {
            // Marked so that a later ack tells the session listener the change has been applied.
            retryPending = true;
            if (sendRegister(true, primarySocket))
            {
                changeState(ProtocolState.REGISTERING);
                return true;
            }
            else if (currentState != stoppedState)
            {
                // With type 1, the other socket takes over as primary, the old primary is reset,
                // and the register is tried once more on the new primary.
                if (redundancyType == 1)
                {
                    AppLog.debug0(4, "RP: updateServiceStates, swap sockets");
                    SignalConnection s = primarySocket;

                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    // s holds the old primary, now in the secondary role.
                    s.reset();
                    ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                    if (primarySocket.isReady(true))
                    {
                        if (sendRegister(true, primarySocket))
                        {
                            changeState(ProtocolState.REGISTERING);
                            return true;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                            changeState(ProtocolState.DISCONNECTED);
                        else
                            changeState(ProtocolState.UNREGISTERED);
                    }
                    return false;
                }
                else if (redundancyType == 0)
                {
                    // With type 0, a ready secondary takes over in SECONDARY_ONLY and is
                    // registered at once.
                    if (secondarySocket.isReady(true))
                    {
                        changeState(ProtocolState.SECONDARY_ONLY);
                        currentState.onReRegisterTimerExpired();
                        return true;
                    }
                    else if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                    {
                        changeState(ProtocolState.DISCONNECTED);
                        return false;
                    }
                    else
                    {
                        changeState(ProtocolState.UNREGISTERED);
                        return false;
                    }
                }
                else
                    changeState(ProtocolState.UNREGISTERED);
            }
            return false;
        }

        @Override
        public void onDisconnected(SignalConnection connection)
        {
            // Without redundancy, any disconnect ends the registration.
            if (redundancyType < 0)
            {
                setState(ProtocolState.UNREGISTERED);
                return;
            }
            if (connection == primarySocket)
            {
                // With type 1, the secondary is promoted and the machine continues in DEGRADED if
                // it is ready. The old primary is not reset here.
                if (redundancyType == 1)
                {
                    AppLog.debug0(4, "RP: primary disconnected, swap sockets");
                    SignalConnection s = primarySocket;

                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                    // The state after the swap depends only on the new primary's readiness.
                    if (primarySocket.isReady(true))
                        setState(ProtocolState.DEGRADED);
                    else if (primarySocket.isReady(false))
                        setState(ProtocolState.DISCONNECTED);
                    else
                        setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    AppLog.debug0(4, "RP: primary disconnected, check-in with secondary");
                    // For other types, the machine falls back to a ready secondary, registers
                    // there and restarts the back-off for later primary reconnects.
                    if (secondarySocket.isReady(true))
                    {
                        setState(ProtocolState.SECONDARY_ONLY);
                        currentState.onReRegisterTimerExpired();
                        // Runs after the fallback register, so retries against the primary start
                        // from the shortest delay.
                        resetRetryTimeout();
                    }
                    else if (primarySocket.isReady(false))
                        setState(ProtocolState.DISCONNECTED);
                    else
                        setState(ProtocolState.UNREGISTERED);
                }
            }
            else
            {
                AppLog.debug0(4, "RP: secondary disconnected");
                // Losing the secondary leaves the primary alone, DEGRADED if it is ready.
                if (primarySocket.isReady(true))
                    setState(ProtocolState.DEGRADED);
                else if (primarySocket.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimerExpired()
        {
            AppLog.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Periodic refresh on the primary. If it cannot be sent, the fallback depends on the
            // redundancy type, as in onServiceStateChanged.
            if (sendRegister(true, primarySocket))
                changeState(ProtocolState.REGISTERING);
            else if (currentState != stoppedState)
            {
                if (redundancyType == 1)
                {
                    AppLog.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");
                    SignalConnection s = primarySocket;

                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    // Same type-1 takeover as for a service-state change: the old primary is reset
                    // and the register is retried on the new one.
                    s.reset();
                    ((CallManager.SessionResetListener) callbacks).onRedundancyChanged(redundancyType, true, primarySocket);
                    if (primarySocket.isReady(true) && sendRegister(true, primarySocket))
                        changeState(ProtocolState.REGISTERING);
                    else if (currentState != stoppedState)
                    {
                        if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                            changeState(ProtocolState.DISCONNECTED);
                        else
                            changeState(ProtocolState.UNREGISTERED);
                    }
                }
                else if (redundancyType == 0)
                {
                    // With type 0, the machine falls back to the secondary and registers there
                    // through SECONDARY_ONLY.
                    if (secondarySocket.isReady(true))
                    {
                        changeState(ProtocolState.SECONDARY_ONLY);
                        currentState.onReRegisterTimerExpired();
                    }
                    else if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                        changeState(ProtocolState.DISCONNECTED);
                    else
                        changeState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    // Without redundancy, the fallback depends only on whether either connection
                    // is still ready.
                    if (primarySocket.isReady(false) || secondarySocket.isReady(false))
                        changeState(ProtocolState.DISCONNECTED);
                    else
                        changeState(ProtocolState.UNREGISTERED);
                }
            }
        }
    }

    /**
     * Bound to one socket. It forwards that socket's connect and disconnect events to the current
     * state and hands its packets to the registration channel.
     */
    public final class SocketListener implements SignalConnection.StateListener
    {
        public SignalConnection connection;

        public SocketListener(SignalConnection connection)
        {
            this.connection = connection;
        }

        public void onStateChanged(SignalConnection.ConnectionState newState, boolean isRegistered) {
            // Only CONNECTED and DISCONNECTED are passed on; other connection states are ignored.
            if (newState == SignalConnection.ConnectionState.CONNECTED)
                currentState.onConnected(connection);
            else if (newState == SignalConnection.ConnectionState.DISCONNECTED)
                currentState.onDisconnected(connection);
        }

        /**
         * Host resolution is delegated to the platform transport with the final argument fixed to
         * true.
         */
        public boolean resolveHost(Transport socket, String hostname)
        {
            return ((NetworkTransport) platform).resolveHost(socket, hostname, true);
        }

        public void onSocketRtt(long rtt)
        {
            AppLog.debug3(8, "RP: SC[", connection.connectionId, "]: rtt=", rtt);
        }

        public void onPacket(Packet packet)
        {
            // Parsing happens in the channel, which holds the ChallengeListener set in the
            // constructor.
            registrationChannel.processPacket(packet, connection);
        }
    }

    /**
     * Response timeout after a request. It fires the current state's onResponseTimerExpired.
     */
    public final class ResponseTimer extends LocationClientOptions.BusyTimeout
    {
        public ResponseTimer() { name = "RpResponseTimer"; }

        @Override
        public void expired()
        {
            currentState.onResponseTimerExpired();
        }
    }

    /**
     * Armed by handleRegisterAck from the granted lifetime. It fires the current state's
     * onReRegisterTimerExpired.
     */
    public final class ReRegisterTimer extends LocationClientOptions.BusyTimeout
    {
        public ReRegisterTimer() { name = "ReRegTimer"; }

        @Override
        public void expired()
        {
            currentState.onReRegisterTimerExpired();
        }
    }

    /**
     * Armed 20 seconds before the re-register timer when a location provider exists.
     */
    public final class LocationUpdateTimer extends LocationClientOptions.BusyTimeout
    {
        public LocationUpdateTimer() { name = "RpLocUpTimer"; }

        @Override
        public void expired()
        {
            AppLog.debug0(8, "CM: locationUpdateNeeded");
            IpReportSender sender = ((CallManager.SessionResetListener) callbacks).callManager.ipReportSender;
            // locationStarted stops a location request from starting again while one is running.
            if (sender.locationProvider != null && !sender.locationStarted)
            {
                sender.locationStarted = true;
                ((CallManager.LocationUpdateListener) sender.failureListener).requestLocationUpdate(true);
            }
        }
    }

    /**
     * Back-off timer armed by startAutoRetryTimer. It fires the current state's
     * onAutoRetryTimerExpired.
     */
    public final class AutoRetryTimer extends LocationClientOptions.BusyTimeout
    {
        public AutoRetryTimer() { name = "AutoRetryTimer"; }

        @Override
        public void expired()
        {
            currentState.onAutoRetryTimerExpired();
        }
    }

    /**
     * Runs an auto-retry now from the event queue. It cancels any pending auto-retry timer first,
     * so the two do not both fire.
     */
    public final class AutoRetryTask extends EventQueue.Event
    {
        @Override
        public void process()
        {
            ((AlarmTimers) RegistrationProtocol.this.timerScheduler).cancelTimer(autoRetryTimer);
            currentState.onAutoRetryTimerExpired();
        }
    }

    /**
     * Runs a re-register now from the event queue. It cancels the periodic re-register timer
     * first, so it cannot fire a second time right after.
     */
    public final class ReRegisterTask extends EventQueue.Event
    {
        @Override
        public void process()
        {
            ((AlarmTimers) RegistrationProtocol.this.timerScheduler).cancelTimer(reRegisterTimer);
            currentState.onReRegisterTimerExpired();
        }
    }

    /**
     * Receives parsed registration messages from the channel and passes each to the current state.
     * Only the server's challenge response is handled here directly.
     */
    public final class ChallengeListener implements PacketProcessor.CallListener
    {
        /**
         * Reference to the enclosing protocol.
         */
        public final RegistrationProtocol protocol = RegistrationProtocol.this;

        public ChallengeListener() {}

        /**
         * A session reset from the channel is reported to the callbacks as onReady.
         */
        @Override
        public void resetSession()
        {
            ((CallManager.SessionResetListener) callbacks).onReady();
        }

        /**
         * Each state decides what an ack means. The default handler ignores it.
         */
        public void registerAck(
                int sequenceNumber,
                int transactionId,
                int localUid,
                boolean listReset,
                int statusCode,
                int registrationLifetimeMinutes,
                int redundancyType,
                boolean isPrimary,
                boolean serverChallengeOK)
        {
            currentState.onRegisterAck(
                    sequenceNumber,
                    transactionId,
                    localUid,
                    listReset,
                    statusCode,
                    registrationLifetimeMinutes,
                    redundancyType,
                    isPrimary,
                    serverChallengeOK);
        }

        /**
         * A server challenge. Only REGISTERING and AUTHENTICATING answer it.
         */
        public void authenticate(int sequenceNumber, int localUid, byte[] mpi)
        {
            currentState.onChallenge(sequenceNumber, localUid, mpi);
        }

        /**
         * A server key-agreement request. It is acted on in REGISTERING, AUTHENTICATING and
         * KEY_AGREEMENT.
         */
        public void keyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS)
        {
            currentState.onKeyAgreement(sequenceNumber, localUid, mpi, certR, certS);
        }

        /**
         * Verifies the server's signature over the client challenge sent earlier. A failure at any
         * point, exception included, stops the machine.
         */
        public void challengeResponse(byte[] signatureR, byte[] signatureS)
        {
            // A response outside AUTHENTICATING is only logged; it is still verified.
            if (currentState.getState() != ProtocolState.AUTHENTICATING)
                AppLog.debug1(2, "RP: ChallengeResponse in wrong state ", currentState.getState());
            // Cleared first, so that a failed or thrown check leaves the server unauthenticated
            // and the next challenge response builds a new client challenge.
            serverAuthenticated = false;
            challengeSequence = -1;
            try
            {
                if (((VoicePrivacyManager) cryptoEngine).verifyDsaSignature(challengeBytes, signatureR, signatureS))
                    serverAuthenticated = true;
                else
                   AppLog.debug0(1, "RP: Server ChallengeResponse failed");
            }
            catch (ListSyncException e)
            {
                AppLog.exception(e);
            }
            finally
            {
                // The finally block also runs after a caught exception, so a thrown verification
                // stops the session just like a bad signature.
                if (!serverAuthenticated)
                {
                    // The key check picks the reason. A valid key (0) means the signature itself
                    // was bad, 10 and 11 give the expired and name-mismatch reasons, and anything
                    // else gives an invalid certificate.
                    int vpRet = ((VoicePrivacyManager) cryptoEngine).isServerPublicKeyValid(configuration.serverName);

                    setState(ProtocolState.STOPPED);
                    if (vpRet == 0)
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.CHALLENGE_RESPONSE_FAILURE, null);
                    else if (vpRet == 10)
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_EXPIRED, "Server public key expired");
                    else if (vpRet == 11)
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_NAME_MISMATCH, "Server public key name mismatch");
                    else
                        ((CallManager.SessionResetListener) callbacks).onFailure(RegistrationCallbacks.FailureReason.SERVER_CERTIFICATE_INVALID, LogUtil.format("vplib error=", vpRet));
                }
            }
        }
    }
}
