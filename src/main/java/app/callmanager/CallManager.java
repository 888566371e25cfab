/*
 * Builds the whole protocol stack in the constructor and wires each component's callbacks to an
 * inner listener class, so component events return through those classes to setSessionState and
 * reportError, which forward them to the CoreEventListener behind sessionListener. A session
 * starts from provisionActivate, provisionRegister or provisionRequestConfig; each sets running
 * and registered and resumes the web service queue before posting an activation, requesting the
 * configuration, or applying one and reconnecting. resetSession registers again while a valid
 * configuration is held, and finishStopping is where every session ends: signalling queues
 * offline, web services paused, state 0. configureFeatures applies the server's feature grants to
 * messaging, location, list management, debug-log upload and the calls.
 */
package app.callmanager;

import app.audio.routing.CoreEventListener;
import app.base.LocationTracker;
import app.base.StartTrackingTask;
import app.call.adhoc.CallSession;
import app.call.control.CallController;
import app.callbacks.CallEventSink;
import app.callbacks.SessionListener;
import app.config.update.ConfigUpdater;
import app.core.CoreEngine;
import app.core.api.AppLog;
import app.core.api.Database;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;
import app.core.api.ResponseParser;
import app.core.api.Transport;
import app.core.api.VoiceBackend;
import app.eventqueue.EventQueue;
import app.list.cache.ListCache;
import app.listmanagement.ListManager;
import app.presence.listener.PresenceListener;
import app.protocol.eptt.PacketProcessor;
import app.ptt.client.engine.location.TrackingManager;
import app.signal.SignalConnection;
import app.signal.TransactionManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;
import ptt.listsync.ListSyncMachine;
import registration.protocol.RegistrationProtocol;
import sqm.ip.IpReportSender;
import transaction.processor.TransactionProcessor;
import app.view.PresenceUpdateHandler;

import java.util.Hashtable;

/**
 * The engine ("CM"): owns the protocol stack and runs a session. A session starts with
 * provisioning (an activation code, or stored provision info), fetches the configuration through
 * the ConfigUpdater, registers through the RegistrationProtocol and then keeps the lists, presence
 * and calls going. All work runs on the engine's event thread.
 */
public class CallManager extends CoreEngine {

    /**
     * Activation and configuration requests get 60 s before the TimeoutListener fires;
     * startProvisionTimer replaces any earlier timer.
     */
    public static final int PROVISION_TIMEOUT_MS = 60000;

    // Platform
    public final PlatformContext platform;
    public final LocationClientOptions timers;
    public final VoiceBackend voice;
    public final VoicePrivacyManager crypto;
    public final ResponseParser parser;

    // Protocol stack
    public final PacketProcessor protocol;
    public final RegistrationProtocol registrationProtocol;
    /**
     * callSignaling carries the calls' transactions and callMedia those of list sync and IP
     * reports; both get the registered connections together and go offline together.
     */
    public final TransactionManager callSignaling;
    public final TransactionManager callMedia;
    public final TransactionProcessor transactionProcessor;
    public final ConfigUpdater accessClient;
    public final ListCache listCache;
    public final ListSyncMachine listSyncer;
    public final IpReportSender ipReportSender;
    /**
     * The per-call manager from app.call.adhoc, a different class from this one despite the shared
     * simple name.
     */
    public final app.call.adhoc.CallManager callManagerImpl;
    public final SmClient smClient;
    /**
     * Not final and possibly null; configureFeatures skips it when unset.
     */
    public ListManager listManager;
    public TrackingManager trackingManager = null;
    public final NetworkRetry networkRetry = new NetworkRetry();

    // Session
    public SessionListener.SessionStateListener sessionListener = null;
    /**
     * Set by the three provision entry points and cleared only by finishStopping; resetSession
     * registers again only while it is true.
     */
    public boolean running = false;
    /**
     * provisionActivate clears it and provisionRegister supplies it; while it is null,
     * resetSession ends the session instead of registering.
     */
    public Configuration configuration = null;
    public Configuration.ProvisionInfo provisionInfo = null;
    public PlatformInfo platformInfo = null;
    public ServiceStates serviceStates = null;
    public TimeoutListener provisionTimer = null;
    /**
     * Zeroed when registration succeeds.
     */
    public int retryCount = 0;
    public int listSyncerVersion = -1;
    public boolean locationReporting = false;
    /**
     * Milliseconds between presence updates; 0 leaves the RetryTimer cancelled.
     */
    public int presenceRefresh = 0;

    // Server features (FeatureSupported IE): messaging and location start once the server
    // supports them and their managers are ready.
    public boolean messagingSupported = false;
    /**
     * Set true only by updateMessaging and cleared when configureFeatures finds messaging not
     * granted.
     */
    public boolean messagingReady = false;
    public boolean messagingStarted = false;
    public boolean locationSupported = false;
    public boolean locationStarted = false;
    public final FeatureState featureState = new FeatureState();
    public final RetryTimer retryTimer = new RetryTimer();

    // Lists and presence
    public ContactList contactList = null;
    public GroupList groupList = null;
    public final PresenceListener presenceListener = new PresenceUpdateHandler(this);
    /**
     * A list goes through the presence handler only when its states array is also non-null; see
     * isContactListReady and isGroupListReady.
     */
    public int[] contactStates = null;
    public int[] groupStates = null;
    public int contactListVersion = -1;
    public int groupListVersion = -1;

    public CallManager(Database database, PlatformContext platform, LocationClientOptions timers,
                       VoiceBackend voice, VoicePrivacyManager crypto, ResponseParser parser) {
        super(platform, timers);
        this.platform = platform;
        this.timers = timers;
        this.voice = voice;
        this.crypto = crypto;
        this.parser = parser;
        // The queue observer is set before any component is built on the queue, so slow or dead
        // queue reports reach reportError from the start.
        eventQueue.listener = new QueueObserver();

        protocol = new PacketProcessor(platform, timers, crypto, voice);
        // Connection 0 is the primary and 1 the secondary; the registration protocol owns both and
        // reports redundancy changes between them.
        SignalConnection primary = new SignalConnection(0, eventQueue, platform, timers, crypto);
        SignalConnection secondary = new SignalConnection(1, eventQueue, platform, timers, crypto);

        // Calls and the session services (presence, SQM, list sync) each queue their own
        // transactions, so a slow list sync never holds up call signalling.
        callSignaling = new TransactionManager(platform, timers);
        callMedia = new TransactionManager(platform, timers);
        // Gives the second transaction manager its own log tag so its lines can be told apart from
        // the call signalling.
        callMedia.logTag = "STPM";

        registrationProtocol = new RegistrationProtocol(timers, platform, eventQueue, protocol, crypto, primary, secondary);
        // Registration events arrive in SessionResetListener, which drives session state and hands
        // connections to the transaction managers.
        registrationProtocol.callbacks = new SessionResetListener();
        // Network opens, closes, status codes and host lookups arrive through PlatformListener.
        platform.setListener(new PlatformListener());

        transactionProcessor = new TransactionProcessor(eventQueue, platform, timers, crypto);
        // ProcessorListener decides whether web requests are signed, which depends on key
        // agreement in registration.
        transactionProcessor.listener = new ProcessorListener();

        // The configuration updater posts over the same transaction processor, so its requests
        // pause and resume with the web services.
        accessClient = new ConfigUpdater(crypto, parser, transactionProcessor);
        accessClient.listener = new ConfigUpdateListener();

        // One ListCacheListener serves both the list cache and the support upload client
        // (smClient.callback below).
        ListCacheListener listCacheListener = new ListCacheListener();
        listCache = new ListCache(eventQueue, database, timers, timers, parser, transactionProcessor);
        listCache.webserviceClient.keySource = crypto;
        listCache.listeners.add(listCacheListener);

        // List sync sends over callMedia, so a slow sync never holds up call signalling.
        listSyncer = new ListSyncMachine(timers, protocol, callMedia);
        listSyncer.callback = new GroupMemberListListener();

        ipReportSender = new IpReportSender(timers, platform, protocol, callMedia);
        // Failures of IP reports land in GroupPresenceListener, which also carries the location
        // callbacks through LocationUpdateListener.
        ipReportSender.failureListener = new GroupPresenceListener();

        callManagerImpl = new app.call.adhoc.CallManager(eventQueue, timers, platform, voice, protocol,
                crypto, listCache, callSignaling);
        // Call failures and emergency changes arrive in CallStateListener.
        callManagerImpl.eventSink = new CallStateListener();

        smClient = new SmClient(transactionProcessor);
        smClient.callback = listCacheListener;
    }

    /**
     * A repeated state is ignored, so listeners hear each change once and entering state 4 sends
     * the initial report only once per entry.
     */
    public final void setSessionState(int state) {
        if (sessionState == state) {
            return;
        }
        AppLog.debug2(4, "CM: sessionState: ", sessionState, "->" + state);
        sessionState = state;
        if (state == 4) {
            // Registered, first or again: a location provider given meanwhile makes its first report.
            ipReportSender.sendInitialReport();
        }
        // The listener is used as a CoreEventListener, so whatever is stored in sessionListener
        // must implement that interface or this cast throws.
        if (sessionListener != null) {
            ((CoreEventListener) sessionListener).onSessionStateChange(state);
        }
    }

    /**
     * Only logs and forwards; the session state is not changed here, so callers that must stop do
     * so themselves.
     */
    public final void reportError(int code, String detail) {
        AppLog.debug2(1, "CM: error ", code, ": " + detail);
        if (sessionListener != null) {
            ((CoreEventListener) sessionListener).onError(code, detail);
        }
    }

    // CoreEngine work, run on the event thread

    @Override
    public void provisionActivate(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platformInfo, ServiceStates states) {
        this.platformInfo = platformInfo;
        this.serviceStates = states;
        running = true;
        registered = true;
        // Any earlier configuration and provision info are dropped, so a failure during activation
        // leaves resetSession nothing to register with.
        configuration = null;
        provisionInfo = null;
        setSessionState(10);

        // Without a provision URL in the manifest, the standard address under the branded domain
        // is used.
        String url = provisionUrl;
        if (url == null) {
            url = brandedDomain != null ? "https://provision." + brandedDomain + Protocol.PROVISION_URL_SUFFIX : Protocol.PROVISION_ACTIVATE_URL;
        }

        Hashtable<String, String> fields = new Hashtable<>(10);
        fields.put("page", "activate");
        fields.put("activationCode", activationCode);
        if (brandedDomain != null) {
            fields.put("brandedDomain", brandedDomain);
        }
        // Only non-null platform fields are added, plus the software version.
        putPlatformInfo(fields, platformInfo);

        Hashtable<String, String> headers = new Hashtable<>(3);
        headers.put("ACCEPT", "application/json");
        byte[] publicKey = null;
        // A failing key read is logged and the request goes out without the PublicKey header
        // instead of failing.
        try {
            publicKey = crypto.getEcDsaPublicKey();
        } catch (Exception e) {
            AppLog.exception(e);
        }
        if (publicKey != null) {
            headers.put("PublicKey", Helpers.toHexString(publicKey));
        }

        AppLog.debug1(32, "CM: provisionActivate: url=", url);
        // Web services are resumed and the 60 s timer armed before submitting, so the request is
        // not left queued behind a paused processor.
        resumeWebServices();
        startProvisionTimer();
        TransactionProcessor.Transaction tx = new TransactionProcessor.PostTransaction(url, null, fields, headers, accessClient.responseHandler);
        // The request is sent once and unsigned, and its answer goes to the ConfigUpdater's
        // responseHandler.
        tx.transactionId = 16385;
        tx.retryable = false;
        tx.skipSigning = true;
        transactionProcessor.submit(tx);
    }

    @Override
    public void provisionRegister(Configuration config, PlatformInfo platformInfo, ServiceStates states, Configuration.ProvisionInfo provisionInfo) {
        this.platformInfo = platformInfo;
        this.serviceStates = states;
        this.provisionInfo = provisionInfo;
        running = true;
        registered = true;
        configuration = config;
        // The system encoding follows the configuration before anything is sent under it.
        Helpers.setSystemEncoding(config.encoding);
        // A configuration without a password takes one from the session listener, when there is
        // one.
        if (config.password == null && sessionListener != null) {
            config.password = ((CoreEventListener) sessionListener).getPassword();
        }
        transactionProcessor.setDeviceToken(provisionInfo.deviceToken);
        resumeWebServices();
        // Features are applied before the certificate check, so even a session that then stops
        // holds the granted settings.
        configureFeatures(this);
        // false covers two cases: no certificate configured, which still registers through
        // resetSession, and a certificate that failed to install, which stops the session.
        if (!applyCertificates(this)) {
            if (config.certificate != null) {
                // The certificate or its bundle did not install: no session runs without it.
                stopRunning();
                finishStopping(this);
            } else {
                resetSession(this);
            }
        } else {
            // A newly installed certificate needs new connections, so the session reconnects with
            // fresh DNS lookups rather than only resetting.
            networkRetry.reconnect();
        }
    }

    @Override
    public void provisionRequestConfig(Configuration.ProvisionInfo provisionInfo, PlatformInfo platformInfo, ServiceStates states) {
        this.platformInfo = platformInfo;
        this.serviceStates = states;
        this.provisionInfo = provisionInfo;
        running = true;
        registered = true;
        setSessionState(10);
        resumeWebServices();
        startProvisionTimer();
        // Failures come back through ConfigUpdateListener, which resets the session; the timer
        // armed above bounds the wait.
        accessClient.requestConfigWithKey(provisionInfo.configUrl, provisionInfo.deviceToken);
    }

    @Override
    public void updateServiceStates(ServiceStates states) {
        // null keeps the held states but still notifies the registration state, which is how
        // CallStateListener and UpdateTask resend them.
        if (states != null) {
            serviceStates = states;
            registrationProtocol.serviceStates = states;
        }
        AppLog.debug0(8, "CM: updateServiceStates");
        registrationProtocol.currentState.onServiceStateChanged();
    }

    @Override
    public void requestNetworkChange(final boolean deregister) {
        // Posted to the task queue, so the stop is ordered with the engine's other work.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                AppLog.debug1(8, "CM: stop session, deregister=", deregister);
                cancelProvisionTimer();
                if (deregister && registrationProtocol.currentState != registrationProtocol.stoppedState) {
                    // The de-register goes out first; the STOPPED state then finishes the stop.
                    setSessionState(14);
                    registrationProtocol.currentState.stop();
                } else if (registrationProtocol.currentState != registrationProtocol.stoppedState) {
                    registrationProtocol.setState(RegistrationProtocol.ProtocolState.STOPPED);
                    finishStopping(CallManager.this);
                } else {
                    finishStopping(CallManager.this);
                }
            }
        });
    }

    @Override
    public void registerLocation(final LocationProvider provider) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                // Location goes out only while the server grants location reporting (a configuration
                // that comes later without it clears the provider).
                LocationProvider p = configuration == null || configuration.featureKeys[FeatureKey.FK_REPORT_LOCATION] ? provider : null;
                useLocationProvider(p);
                // setSessionState sends the initial report only on entering state 4, so a provider
                // arriving while already registered sends it here.
                if (p != null && sessionState == 4) {
                    ipReportSender.sendInitialReport();
                }
            }
        });
    }

    /** The provider whose location the registration, the idle reports and the calls' floor packets carry; null for none. */
    private void useLocationProvider(LocationProvider p) {
        registrationProtocol.locationProvider = p;
        ipReportSender.locationProvider = p;
        // The adhoc CallManager takes the provider through its configuration field.
        callManagerImpl.configuration = p;
        // The activeCalls lock guards freeCalls as well, the same lock configureFeatures takes
        // when walking both lists.
        synchronized (callManagerImpl.activeCalls) {
            for (app.call.adhoc.CallSession call : callManagerImpl.freeCalls) {
                call.callProcessor.locationProvider = p;
            }
            for (app.call.adhoc.CallSession call : callManagerImpl.activeCalls) {
                call.callProcessor.locationProvider = p;
            }
        }
    }

    @Override
    public void setCallCapture(final VoiceBurstRecorder recorder) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                callManagerImpl.setPlayer(recorder);
            }
        });
    }

    public final void stopRunning() {
        // Provisioning goes on (the caller asks for the configuration next), but no session may
        // run on the old configuration meanwhile.
        cancelProvisionTimer();
        // Only the registration protocol is stopped; the session state and running flag are left
        // as they are.
        if (registrationProtocol.currentState != registrationProtocol.stoppedState) {
            registrationProtocol.setState(RegistrationProtocol.ProtocolState.STOPPED);
        }
    }

    /** Sets how often presence is refreshed while registered; 0 turns the refresh off. */
    public final void setPresenceRefresh(int ms) {
        AppLog.debug1(8, "CM: setPresenceRefresh ", ms);
        presenceRefresh = ms;
        // restart() cancels the pending refresh and re-arms it with the new period.
        retryTimer.restart();
    }

    /** Sets the response timeouts of the signalling; 0 restores the defaults. */
    public final void setRetryTimeouts(int ms) {
        AppLog.debug1(8, "CM: setRetryTimeouts ", ms);
        // Example: 0 or -5 gives the 6000 ms default; 8000 sets 8000 ms for registration and both
        // transaction managers.
        int timeout = ms > 0 ? ms : 6000;
        registrationProtocol.responseTimeoutMs = timeout;
        callSignaling.responseTimeout = timeout;
        callMedia.responseTimeout = timeout;
    }

    /** Refreshes presence every presenceRefresh ms while registered. */
    public final class RetryTimer extends LocationClientOptions.BusyTimeout {
        public RetryTimer() {
            name = "CM: RetryTimer";
        }

        public void restart() {
            // Cancelling before re-arming leaves at most one refresh pending; with presenceRefresh
            // 0 it stays cancelled.
            timers.cancelTimer(this);
            if (presenceRefresh > 0) {
                timers.setTimer(this, presenceRefresh);
            }
        }

        @Override
        public void expired() {
            // Expiry hands the work to the event queue, so presence is sent on the event thread;
            // the timer re-arms even outside state 4, keeping the cycle going across reconnects.
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    if (sessionState == 4) {
                        ipReportSender.sendPresenceUpdate();
                    }
                    restart();
                }
            });
        }
    }

    /** The web service queue starts paused and runs while a session does. */
    public final void resumeWebServices() {
        // Only processor states 2 and 3 are resumed; any other state is left alone.
        if (transactionProcessor.state == 2 || transactionProcessor.state == 3) {
            transactionProcessor.resumeProcessing();
        }
    }

    public final void startProvisionTimer() {
        // Cancelling first ensures an earlier timer cannot fire once a new one is running.
        cancelProvisionTimer();
        provisionTimer = new TimeoutListener(this);
        timers.setTimer(provisionTimer, PROVISION_TIMEOUT_MS);
    }

    public final void cancelProvisionTimer() {
        if (provisionTimer != null) {
            timers.cancelTimer(provisionTimer);
            provisionTimer = null;
        }
    }

    /**
     * Null fields are left out, but softwareVersion is always sent, as a decimal string.
     */
    static void putPlatformInfo(Hashtable<String, String> fields, PlatformInfo info) {
        if (info == null) {
            return;
        }
        if (info.make != null) fields.put("make", info.make);
        if (info.model != null) fields.put("model", info.model);
        if (info.os != null) fields.put("os", info.os);
        if (info.osVer != null) fields.put("osVer", info.osVer);
        if (info.brand != null) fields.put("brand", info.brand);
        fields.put("softwareVersion", Integer.toString(info.softwareVersion));
    }

    /**
     * Stops the session and, when a valid configuration is held and the engine still runs,
     * registers again with it. Without one the session ends in state 0.
     */
    public static void resetSession(CallManager cm) {
        AppLog.debug0(8, "CM: resetSession");
        cm.cancelProvisionTimer();
        RegistrationProtocol rp = cm.registrationProtocol;
        // Registration is stopped first whichever branch follows.
        if (rp.currentState != rp.stoppedState) {
            rp.setState(RegistrationProtocol.ProtocolState.STOPPED);
        }
        // Registers again only while running with a configuration that passes isValid; otherwise
        // the session ends.
        if (cm.running && cm.configuration != null && cm.configuration.isValid()) {
            cm.setSessionState(1);
            // The signalling queues start with the session: offline until it is registered.
            for (TransactionManager tm : new TransactionManager[] {cm.callSignaling, cm.callMedia}) {
                if (tm.state == TransactionManager.TransactionState.STOPPED) {
                    tm.setState(TransactionManager.TransactionState.OFFLINE);
                }
            }
            // The fresh start uses the held configuration, platform info and service states.
            rp.reset();
            rp.currentState.start(cm.configuration, cm.platformInfo, cm.serviceStates);
        } else {
            finishStopping(cm);
        }
    }

    /** Ends a session that has stopped, after a de-register or a failure. */
    public static void finishStopping(CallManager cm) {
        AppLog.debug0(8, "CM: finishStopping");
        cm.cancelProvisionTimer();
        // Both signalling queues go offline and the web service queue pauses, so nothing is sent
        // until a provision entry point resumes them.
        cm.callSignaling.goOffline();
        cm.callMedia.goOffline();
        cm.transactionProcessor.pauseProcessing();
        // running false also makes any later resetSession end the session instead of registering.
        cm.running = false;
        cm.registered = false;
        cm.setSessionState(0);
    }

    /**
     * Applies the feature keys the server granted with the configuration. Features the server
     * did not grant are switched off here, whatever the device asked for.
     */
    public static void configureFeatures(CallManager cm) {
        Configuration config = cm.configuration;
        if (config == null) {
            return;
        }
        // The debug log filter comes from the feature ints before any other feature is applied.
        AppLog.setFilter(config.featureKeyInts[FeatureKeyInt.FK_CLIENT_DEBUG_FILTER]);

        // Web services
        cm.listCache.webserviceClient.url = config.listUrl;
        // The list cache counts as configured only when a list URL is given.
        cm.listCache.configured = config.listUrl != null;
        // Debug-log uploads get the server URL only when granted; null otherwise.
        cm.smClient.setUrl(config.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG] ? config.serverUrl : null);

        cm.listCache.webserviceClient.listServerVersion = cm.listCache.serverVersion;

        // List management and messaging start when the server names their versions
        // (PacketProcessor's ProtocolVersion); contacts and groups may be edited only as granted
        if (cm.listManager != null) {
            cm.listManager.url = config.serverUrl;
            // connected follows the contacts grant and allowRetry the groups grant.
            cm.listManager.connected = config.featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS];
            cm.listManager.allowRetry = config.featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS];
        }
        // When messaging is not granted the engine's msgManager is dropped, so server-side message
        // work finds no manager.
        if (config.featureKeys[FeatureKey.FK_MESSAGING]) {
            cm.updateMessaging();
        } else {
            cm.msgManager = null;
            cm.messagingReady = false;
        }

        // Location
        if (!config.featureKeys[FeatureKey.FK_REPORT_LOCATION]) {
            // Only ever switches location off; a grant does not bring a provider back, which takes
            // a new registerLocation.
            cm.useLocationProvider(null);
        }

        // Calls
        app.call.adhoc.CallManager cmi = cm.callManagerImpl;
        cmi.userId = config.userId;
        cmi.userName = config.username;
        cmi.firstName = config.firstname;
        cmi.lastName = config.lastname;
        cmi.callTimers = config.callTimers;
        cmi.enabled = true;
        // Each call session finds the user among its participants by these.
        synchronized (cmi.activeCalls) {
            for (java.util.List<CallSession> calls : java.util.Arrays.asList(cmi.activeCalls, cmi.freeCalls)) {
                for (CallSession call : calls) {
                    call.localUserId = config.userId;
                    call.localUsername = config.username;
                    call.localFirstName = config.firstname;
                    call.localLastName = config.lastname;
                }
            }
        }
    }

    /**
     * Installs the server certificate of the configuration. Returns true when one was installed,
     * so the connections must be made again under it.
     */
    public static boolean applyCertificates(CallManager cm) {
        Configuration config = cm.configuration;
        // No certificate returns false just like a failed install; provisionRegister tells them
        // apart through config.certificate.
        if (config == null || config.certificate == null) {
            return false;
        }
        int ret = cm.crypto.setServerPublicKeyCertificate(config.certificate);
        AppLog.debug1(8, "CM: setServerPublicKeyCertificate=", ret);
        if (ret != 0) {
            cm.reportError(ErrorCode.SERVER_CERTIFICATE_BAD, "Server certificate invalid, error=" + ret);
            return false;
        }
        // The server certificate must chain to the intermediate bundle; null clears an old one.
        ret = cm.crypto.setIntermediatePublicKeyCertificate(config.certBundle);
        AppLog.debug1(8, "CM: setIntermediatePublicKeyCertificate=", ret);
        if (ret != 0) {
            cm.reportError(ErrorCode.SERVER_CERTIFICATE_BAD, "Certificate bundle invalid, error=" + ret);
            return false;
        }
        return true;
    }

    public static boolean isContactListReady(CallManager cm) {
        // A list counts as ready only once its presence states are also held.
        return cm.contactList != null && cm.contactStates != null;
    }

    public static boolean isGroupListReady(CallManager cm) {
        return cm.groupList != null && cm.groupStates != null;
    }

    /**
     * Points the message manager at the server of the configuration and lets it send and fetch
     * its sent messages' states.
     */
    public final void updateMessaging() {
        // Does nothing until both msgManager and a configuration exist.
        if (msgManager != null && configuration != null) {
            msgManager.baseUrl = configuration.serverUrl;
            msgManager.connected = true;
            msgManager.statusListReady = true;
            messagingReady = true;
        }
    }

    /** Points the location manager at the web service of the configuration. */
    public final void updateLocation() {
        if (locManager != null && configuration != null) {
            locManager.baseUrl = configuration.serverUrl;
            locManager.connected = true;
        }
    }

    /**
     * Asks the location source to sample at the tracking period the server granted (feature int
     * 1, in seconds); 255 or more stops tracking.
     */
    public final void startTracking() {
        // configuration must be non-null here; the sample period is handed to the tracker
        // unchanged.
        int sampleSeconds = configuration.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD];
        LocationProvider provider = ipReportSender.locationProvider;
        AppLog.debug2(8, "CM: startTracking sample=", sampleSeconds, ", provider=" + provider);
        // Only a LocationTracker provider is started, on its own handler; other providers or null
        // are skipped.
        if (provider instanceof LocationTracker) {
            LocationTracker tracker = (LocationTracker) provider;
            tracker.handler.post(new StartTrackingTask(tracker, sampleSeconds));
        }
    }

    /** Listener of the TrackingManager. */
    public final class TrackingListener {
        public final CallManager callManager = CallManager.this;
    }

    /** Ends the session at once, for a server whose protocol versions are not supported. */
    public static void abort(CallManager cm) {
        // Unlike resetSession, it never registers again, whatever configuration is held.
        AppLog.debug0(1, "CM: abort");
        RegistrationProtocol rp = cm.registrationProtocol;
        if (rp.currentState != rp.stoppedState) {
            rp.setState(RegistrationProtocol.ProtocolState.STOPPED);
        }
        finishStopping(cm);
    }

    /** An idle report could not be built or sent: the link is taken as broken. */
    public static void onIdleNetworkFailure(CallManager cm, boolean reRegister) {
        AppLog.debug1(2, "CM: idle network failure, reRegister=", reRegister);
        // Without reRegister the failure is only logged.
        if (reRegister) {
            cm.registrationProtocol.forceReRegister();
        }
    }

    /** Features the server reported beyond the base set. */
    public static final class FeatureState {
        public boolean extendedFeatureSupported = false;
    }

    /** Connects again from scratch, with fresh name lookups. */
    public final class NetworkRetry {
        public void reconnect() {
            AppLog.debug0(8, "CM: reconnect");
            // Both connections drop cached name lookups, so the reset that follows resolves the
            // hosts anew.
            registrationProtocol.primarySocket.clearDns();
            registrationProtocol.secondarySocket.clearDns();
            resetSession(CallManager.this);
        }
    }

    /** Re-reports the service states on the event thread; null keeps the ones held. */
    public final class UpdateTask extends EventQueue.Event {
        public final ServiceStates states;

        public UpdateTask(ServiceStates states) {
            this.states = states;
        }

        @Override
        public void process() {
            updateServiceStates(states);
        }
    }

    /** Loads the member list of a group, fetching it when the cached one is old. */
    public final class GroupMembersRequest extends EventQueue.Event {
        public final GroupList.Entry group;

        public GroupMembersRequest(GroupList.Entry group) {
            this.group = group;
        }

        @Override
        public void process() {
            // The cached list is loaded first and then checked against group.version for a
            // refetch; type 3 is the group member list type that onListRowsReceived also uses.
            listCache.loadList(3, group.id);
            listCache.ensureFresh(3, group.id, group.version);
        }
    }

    /** Uploads a support archive; without a URL the support URL of the configuration is used. */
    public final class EmailSupportTransaction extends TransactionProcessor.PostTransaction {
        public EmailSupportTransaction(String url, byte[] zipData) {
            // A null url falls back to smClient.url; the body is the zip archive, sent with its
            // own Content-Type header.
            super(url != null ? url : smClient.url, null, zipData, new SmUploadListener(smClient));
            Hashtable<String, String> h = new Hashtable<>(1);
            h.put("Content-Type", "application/zip");
            headers = h;
            resumeWebServices();                              // before activation it goes to the provisioning address
        }
    }

    /**
     * Hands a host name lookup back to the signalling connection that asked for it, on the event
     * thread; a network opened after a change reconnects a registered session, and the network's
     * close and status reports are logged.
     */
    public final class PlatformListener implements PlatformContext.Listener {
        @Override
        public void onOpened() {
            AppLog.debug0(8, "CM: network opened");
            // Another network: a registered session connects again over it.
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    if (sessionState == 4) {
                        networkRetry.reconnect();
                    }
                }
            });
        }

        @Override
        public void onClosed() {
            AppLog.debug0(8, "CM: network closed");
        }

        @Override
        public void onStatusCode(int statusCode) {
            AppLog.debug1(8, "CM: network status=", statusCode);
        }

        @Override
        public void onResolveHost(final Transport socket, final String hostName, final PlatformContext.AddressInfo[] addresses) {
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    SignalConnection primary = registrationProtocol.primarySocket;
                    // The connection is found by comparing its tcpSocket with the resolving
                    // socket; any socket other than the primary's is taken as the secondary's.
                    SignalConnection connection = primary.tcpSocket == socket ? primary : registrationProtocol.secondarySocket;
                    connection.onAddressesResolved(hostName, addresses);
                }
            });
        }
    }

    public final class QueueObserver implements EventQueue.EventQueueObserver {
        @Override
        public void onSlowEvent(long delay) {
            // delay is in milliseconds, as the detail text shows.
            reportError(ErrorCode.PROCESSING_DELAY_EXCEEDED, delay + " ms");
        }

        @Override
        public void onQueueDied(int reason, String detail) {
            reportError(ErrorCode.FATAL_ERROR, "event queue died: " + detail);
        }
    }

    public final class ProcessorListener implements TransactionProcessor.ProcessorCallback {
        @Override
        public boolean isSigningEnabled() {
            // Requests are signed once keys have been agreed with the server.
            return registrationProtocol.keyAgreementDone;
        }

        @Override
        public void setState(int newState) {
            AppLog.debug1(8, "CM: transaction processor state=", newState);
        }

        @Override
        public void reportError(String errorMessage) {
            AppLog.debug1(1, "CM: transaction processor error: ", errorMessage);
        }
    }

    /** Callbacks of the RegistrationProtocol. */
    public final class SessionResetListener implements RegistrationProtocol.RegistrationCallbacks {
        public final CallManager callManager = CallManager.this;

        public void onRegistered(int redundancyType, SignalConnection primary, SignalConnection secondary) {
            AppLog.debug1(8, "CM: registered, redundancyType=", redundancyType);
            // Sockets go to both transaction managers before state 4 is entered, so anything
            // reacting to the new state can already send.
            retryCount = 0;
            callSignaling.setSockets(primary, secondary);
            callMedia.setSockets(primary, secondary);
            setSessionState(4);
            // Lists start loading only once registration succeeds.
            listCache.start();
            if (sessionListener != null) {
                ((CoreEventListener) sessionListener).onStateReady();
                ((CoreEventListener) sessionListener).createFeatureIfEnabled();
            }
        }

        public void onRedundancyChanged(int redundancyType, boolean primaryUp, SignalConnection primary) {
            AppLog.debug2(8, "CM: redundancy changed, type=", redundancyType, ", up=" + primaryUp);
            // Both transaction managers switch to the given primary connection.
            callSignaling.swapSockets(true, primary);
            callMedia.swapSockets(true, primary);
        }

        public void onAllDisconnected() {
            AppLog.debug0(2, "CM: all connections lost");
            // Queues go offline but running stays true, so a later reset can still register.
            callSignaling.goOffline();
            callMedia.goOffline();
            setSessionState(11);
        }

        public void onReady() {
            if (sessionListener != null) {
                ((CoreEventListener) sessionListener).onServiceStateUpdate();
            }
        }

        public void setProtocolVersion(int version) {
            // The packet processor keeps the version; the session only logs it.
            AppLog.debug1(4, "CM: server protocol version ", version);
        }

        public void onUnsupportedProtocol(int version) {
            reportError(ErrorCode.SERVER_TOO_OLD, "protocol version " + version);
            abort(CallManager.this);
        }

        public void onFailure(RegistrationProtocol.RegistrationCallbacks.FailureReason reason, String detail) {
            AppLog.debug2(1, "CM: registration failure ", reason, ": " + detail);
            int code;
            // Busy, DNS and configuration-update verdicts return early and keep the session; every
            // other reason maps to an error code and ends it.
            switch (reason) {
                case REGISTER_FAILURE_BUSY:
                    // The protocol retries by itself.
                    reportError(ErrorCode.SERVER_BUSY, detail);
                    return;
                case DNS_LOOKUP_FAILED:
                    reportError(ErrorCode.NETWORK_FAILURE, detail);
                    return;
                case REGISTER_CONFIG_UPDATE:
                    // The server holds a newer configuration: fetch it, then register again.
                    setSessionState(9);
                    // Without provision info no fetch is made, and the session stays in state 9.
                    if (provisionInfo != null) {
                        accessClient.requestConfigWithKey(provisionInfo.configUrl, provisionInfo.deviceToken);
                    }
                    return;
                case REGISTER_FAILURE_AUTH: code = ErrorCode.AUTH_FAILURE; break;
                case SOFTWARE_INVALID: code = ErrorCode.SOFTWARE_INVALID; break;
                case UNTRUSTED: code = ErrorCode.UNTRUSTED; break;
                case SERVER_UNTRUSTED: code = ErrorCode.SERVER_UNTRUSTED; break;
                case CHALLENGE_RESPONSE_FAILURE: code = ErrorCode.SERVER_AUTH_FAILURE; break;
                case KEY_AGREE_FAILED: code = ErrorCode.KEY_AGREE_FAILED; break;
                case VP_REQUIRED: code = ErrorCode.VP_REQUIRED; break;
                case SERVER_CERTIFICATE_NAME_MISMATCH: code = ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH; break;
                case SERVER_CERTIFICATE_EXPIRED: code = ErrorCode.SERVER_CERTIFICATE_EXPIRED; break;
                case SERVER_CERTIFICATE_INVALID: code = ErrorCode.SERVER_CERTIFICATE_BAD; break;
                default: code = ErrorCode.FATAL_ERROR; break;
            }
            // Every other verdict ends the session.
            reportError(code, detail);
            if (registrationProtocol.currentState != registrationProtocol.stoppedState) {
                registrationProtocol.setState(RegistrationProtocol.ProtocolState.STOPPED);
            }
            finishStopping(CallManager.this);
        }
    }

    /** Callbacks of the ConfigUpdater. */
    public final class ConfigUpdateListener implements ConfigUpdater.Listener {
        public final CallManager callManager = CallManager.this;

        public void onFailure(int code, String message) {
            AppLog.debug2(1, "CM: config update failure ", code, ": " + message);
            // Every failure is reported and then resets, and resetSession registers again only
            // while a valid configuration is held.
            reportError(ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA, message);
            resetSession(CallManager.this);
        }

        /**
         * Server codes 0 to 8 are the config update failures 38 to 46 in order; 9 is an expired
         * activation code.
         */
        public void onServerError(int code, String value) {
            int error;
            // Example: code 3 gives CONFIG_UPDATE_FAILURE_INTERNAL + 3, code 9 the expired-code
            // error, and -1 or 12 the general failure.
            if (code >= 0 && code <= 8) {
                error = ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL + code;
            } else if (code == 9) {
                error = ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED;
            } else {
                error = ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL;
            }
            AppLog.debug2(1, "CM: config server error ", code, ": " + value);
            reportError(error, value);
            resetSession(CallManager.this);
        }
    }

    /** Events of the calls (the adhoc CallManager); handed on to the UI's call sink. */
    public final class CallStateListener implements app.call.adhoc.CallManager.CallEvents {
        public final CallManager core = CallManager.this;

        /** The emergency state changed: the service states go to the server again. */
        @Override
        public void onStateUpdate(int state, int groupId) {
            AppLog.debug2(8, "CM: emergency state=", state, ", gid=" + groupId);
            // Outside state 4 nothing is sent.
            if (sessionState == 4) {
                updateServiceStates(null);
            }
        }

        /**
         * 0 hands the decision on to the UI's call sink, which the adhoc CallManager asks next
         * (DND, suspension, CS call); the engine itself refuses no call.
         */
        @Override
        public int canStartCall(boolean override) {
            return 0;
        }

        /** The UI's call sink hears the state from the adhoc CallManager itself. */
        @Override
        public void onCallStateChanged(int state) {
            AppLog.debug1(8, "CM: call manager state=", state);
        }

        @Override
        public void onFailure(int callIndex, CallController.CallListener.FailureReason reason, String detail) {
            AppLog.debug3(1, "CM: call ", callIndex, " failure ", reason + ": " + detail);
            int code;
            // Timeouts and transaction failures become NETWORK_TIMEOUT, socket and supervision
            // failures NETWORK_FAILURE; anything unlisted is FATAL_ERROR.
            switch (reason) {
                case TRANSACTION_FAILURE:
                case PACKET_TIMEOUT: code = ErrorCode.NETWORK_TIMEOUT; break;
                case DATA_SOCKET_FAILURE:
                case SUPERVISION_FAILURE: code = ErrorCode.NETWORK_FAILURE; break;
                case EMERGENCY_NOT_SUPPORTED: code = ErrorCode.FEATURE_NOT_SUPPORTED; break;
                default: code = ErrorCode.FATAL_ERROR; break;
            }
            // Delivered only when the adhoc CallManager has a listener; otherwise the failure is
            // only logged.
            CallEventSink.CallSignalSink sink = callManagerImpl.listener;
            if (sink != null) {
                sink.onCallError(callIndex, code, detail);
            }
        }

        /** A call became ready to talk (true), or no connected call is left (false). */
        @Override
        public void setCallReady(boolean ready) {
            AppLog.debug1(8, "CM: setCallReady ", ready);
        }

        /** The server refused a call over out-of-date lists: register again to have them resent. */
        @Override
        public void sync() {
            // Forcing a re-register makes the server resend the lists the call was refused over.
            registrationProtocol.forceReRegister();
        }
    }

    /** Callbacks of the IpReportSender. */
    public class LocationUpdateListener {
        public final CallManager callManager = CallManager.this;

        /** Sends the current location with an idle update. */
        public void requestLocationUpdate(boolean force) {
            LocationProvider provider = ipReportSender.locationProvider;
            // Reads with false, unlike the true that setLocationReporting uses to withdraw
            // updates; an idle update goes out when a location exists, or without one when force
            // is set, and otherwise nothing is sent.
            LocationInfo location = provider != null ? provider.getCurrentLocation(false) : null;
            AppLog.debug2(8, "CM: requestLocationUpdate force=", force, ", location=" + location);
            if (location != null || force) {
                IpReportSender.sendIdleUpdate(ipReportSender);
            }
        }
    }

    public final class GroupPresenceListener extends LocationUpdateListener implements IpReportSender.FailureListener {

        /** Applies member states reported for a group to its running call. */
        public void groupPresenceExt(int groupId, int version, int[] states) {
            // States for a group with no running call are dropped.
            CallSession call = app.call.adhoc.CallManager.findActiveCallByGid(callManagerImpl, groupId);
            if (call != null) {
                call.processParticipantStates(version, states, true);
            }
        }

        public void setLocationReporting(boolean on) {
            AppLog.debug1(8, "CM: location reporting ", on);
            locationReporting = on;
            LocationProvider provider = ipReportSender.locationProvider;
            if (on && provider != null) {
                // Asks for location updates, so the reports have a location to carry.
                provider.updateCurrentLocation();
            } else if (!on && provider != null) {
                // Withdraws the request for location updates.
                provider.getCurrentLocation(true);
            }
        }

        public void transactionFailed(int msgId, int groupId) {
            AppLog.debug2(2, "CM: transaction failed msgId=", msgId, ", gid=" + groupId);
            // Only msgIds 16, 56 and 59 raise an error to the session listener; other failed
            // transactions are only logged.
            if (msgId == 16) {
                reportError(ErrorCode.UPDATE_PRESENCE_FAILURE, null);
            } else if (msgId == 56 || msgId == 59) {
                reportError(ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE, Integer.toString(groupId));
            }
        }
    }

    /** Callbacks of the ListSyncMachine. */
    public final class GroupMemberListListener implements ListSyncMachine.ListSyncCallback {
        public final CallManager callManager = CallManager.this;

        /** Each row names a list and its current version: 0 contacts, 1 groups, else a group. */
        public void onListRowsReceived(PacketProcessor.ListRows.ListRow[] rows) {
            for (PacketProcessor.ListRows.ListRow row : rows) {
                AppLog.debug3(8, "CM: list row ", row.rowId, ":", row.rowName + " v" + row.rowVersion);
                // Example: rowId 0 gives type 0, rowId 1 type 1, and rowId 42 type 3 with id 42;
                // ensureFresh uses the row's version to decide on a refetch.
                int type = row.rowId == 0 || row.rowId == 1 ? row.rowId : 3;
                listCache.ensureFresh(type, row.rowId, row.rowVersion);
            }
        }

        public void onSyncFailed(ListSyncMachine.ListSyncCallback.FailureReason reason, String detail) {
            reportError(ErrorCode.LIST_SYNC_FAILURE, reason + (detail != null ? ": " + detail : ""));
        }
    }

    /** Callbacks of the ListCache, and of the support upload client. */
    public final class ListCacheListener implements ListCache.ListCacheListener, SmClient.Callback {
        public final CallManager callManager = CallManager.this;

        @Override
        public void onListReady(List list) {
            // A list that arrives after its presence states gets them applied before delivery.
            if (list.type == 0) {
                contactList = (ContactList) list;
                // With presence states held, the list goes through the presence handler and the
                // method returns before the direct delivery below; lists of other types, or whose
                // states have not arrived, go straight to the session listener.
                if (isContactListReady(CallManager.this)) {
                    ((PresenceUpdateHandler) presenceListener).updateContacts(contactList);
                    return;
                }
            } else if (list.type == 1) {
                groupList = (GroupList) list;
                if (isGroupListReady(CallManager.this)) {
                    ((PresenceUpdateHandler) presenceListener).updateGroups(groupList);
                    return;
                }
            }
            if (sessionListener != null) {
                ((CoreEventListener) sessionListener).onListData(list);
            }
        }

        @Override
        public void onListError(int error, int type, int id) {
            reportError(ErrorCode.LIST_SYNC_FAILURE, "list " + type + ":" + id + " error " + error);
        }

        @Override
        public void onStateChanged(int state) {
            AppLog.debug1(8, "CM: list cache state=", state);
        }
    }
}
