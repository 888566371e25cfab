/*
 * Builds plain-text diagnostic reports from the live state held by a CoreServiceManager, and
 * copies local files into a zip archive for a debug bundle. buildDebugSubject produces a short
 * header with the user, server, versions and service states. buildDebugInfo produces the long
 * body: configuration, platform build data, Android settings, core module states, call statistics,
 * recent calls, BLE and audio devices. Per-module states are first gathered into ordered key/value
 * maps, flattened by putSection and rendered by formatStatusSection. storeLogcat dumps the system
 * log into the app's files directory, and addFileToZip writes one named file into the current zip
 * entry, decrypting configuration and database files on the way.
 */
package app.audio.routing;

import registration.protocol.RegistrationProtocol;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import app.core.api.AppLog;
import app.core.api.Transport;
import app.core.api.PlatformContext.AddressInfo;
import app.util.ActivityResolver;

import app.base.TimedCallEntry;
import app.audio.callroute.CallAudioManager;
import keystore.KeyStoreHelper;
import app.callbacks.SessionListener;
import app.callmanager.CallManager;
import app.eventqueue.EventQueue;
import app.list.cache.ListCache;
import app.protocol.eptt.PacketProcessor;
import ptt.listsync.ListSyncMachine;
import transaction.processor.TransactionProcessor;

import com.polidea.rxandroidble2.RxBleDevice;
import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps no report state of its own; every report is rebuilt from the manager's fields on each
 * call, so the text reflects the moment it is built.
 */
public class DebugReport {
    /**
     * Taken from the manager once in the constructor and used for settings, system services,
     * resources, the package manager and the private files directory.
     */
    public Context context;
    public CoreServiceManager manager;

    /**
     * The manager must be non-null, because its context is read here; a later reassignment of
     * manager.context is not seen by this object.
     */
    public DebugReport(CoreServiceManager manager) {
        this.manager = manager;
        this.context = this.manager.context;
    }

    public String getEnterpriseServer() {
        Configuration configuration = manager.getConfiguration();
        String result = null;
        if (configuration != null) {
            result = configuration.serverName;
            String urlString = configuration.serverUrl;

            if (urlString != null) {
                // Use the URL part between the first "/" after the scheme and the next "/"
                int pos = urlString.indexOf('/', 8);
                if (pos > 0) {
                    int pos1 = pos + 1;
                    int pos2 = urlString.indexOf('/', pos1);

                    if (pos2 > 0) {
                        String domainString = urlString.substring(pos1, pos2);
                        result = domainString;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies a section map into the target in insertion order. The first key is stored unchanged
     * and becomes the prefix for every later key, so {"ListProc":null,"State":"2"} becomes
     * "ListProc" and "ListProc State". An empty section adds nothing.
     */
    private static void putSection(LinkedHashMap<String, String> target, LinkedHashMap<String, String> section) {
        String prefix = "";
        for (String key : section.keySet()) {
            target.put(prefix + key, section.get(key));
            // The prefix is set only after the first key has been stored, so the heading key
            // itself never carries a prefix.
            if (prefix.isEmpty()) {
                prefix = key + " ";
            }
        }
    }

    /**
     * TargetApi silences the lint check for the package-suspension call; at run time that call is
     * still guarded by the SDK_INT check further down. Sections are appended in a fixed order, and
     * each one is skipped or shows a placeholder when its source object is missing.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public final String buildDebugInfo() {
        // May be null; in that case the whole configuration block and the feature-key listings are
        // left out.
        Configuration configuration = manager.getConfiguration();
        ServiceStates serviceStates = manager.coreStateManager.states;
        String applicationName;

        AppDescriptor appInfo = manager.appInfo;
        if (appInfo != null) {
            applicationName = appInfo.getApplicationName();
        } else {
            // Used as the label in every section heading when no AppDescriptor is set.
            applicationName = "EPTT";
        }

        // Gather the core module states
        LinkedHashMap<String, String> coreStatus = null;
        SessionListener core = manager.core;
        // Without a core, coreStatus stays null and the core section later prints a "No ... status
        // information available." line instead of module states.
        if (core != null) {
            // Assumes the listener is a CallManager; any other implementation would throw
            // ClassCastException here.
            CallManager coreMain = (CallManager) core;
            // The capacity is only a sizing hint; the map grows as sections are added.
            coreStatus = new LinkedHashMap<>(64);

            LinkedHashMap<String, String> mainStatus = new LinkedHashMap<>(2);
            // A null value marks a heading; formatStatusSection prints it after a blank line with
            // no value.
            mainStatus.put("CoreMain", null);
            mainStatus.put("State", SessionState.getName(coreMain.sessionState));
            // Keys repeat across sections ("State" appears in nearly every module), so each
            // section's keys are prefixed with its module name as they are copied into coreStatus.
            putSection(coreStatus, mainStatus);

            // The secondary server's keys carry a "Secondary" prefix
            RegistrationProtocol registration = coreMain.registrationProtocol;
            LinkedHashMap<String, String> registerStatus = new LinkedHashMap<>(15);
            registerStatus.put("RegisterProc", null);
            registerStatus.put("lowerLayerUp", String.valueOf(registration.lowerLayerUp));
            registerStatus.put("redundancyType", String.valueOf(registration.redundancyType));
            registerStatus.put("Primary Server", null);
            registerStatus.put("Name", registration.primarySocket.hostname);
            Transport connection = registration.primarySocket.tcpSocket;
            AddressInfo address = connection != null ? connection.getLocalAddress() : null;
            // Addresses are shown as hex bytes through Helpers.toHexString. A missing socket or
            // address shows "null", and a missing socket shows port 0.
            String host = address != null && address.address != null ? Helpers.toHexString(address.address) : "null";
            connection = registration.primarySocket.tcpSocket;
            registerStatus.put("Local IP:Port", host + ":" + (connection != null ? connection.getLocalPort() : 0));
            connection = registration.primarySocket.tcpSocket;
            address = connection != null ? connection.getPeerAddress() : null;
            host = address != null && address.address != null ? Helpers.toHexString(address.address) : "null";
            connection = registration.primarySocket.tcpSocket;
            registerStatus.put("Remote IP:Port", host + ":" + (connection != null ? connection.getPeerPort() : 0));
            // The socket state and last receive time are converted with String.valueOf, so they
            // appear as the raw field values.
            registerStatus.put("State", String.valueOf(registration.primarySocket.state));
            registerStatus.put("Last Use", String.valueOf(registration.primarySocket.lastRxTime));
            registerStatus.put("Secondary Server", null);
            // The secondary server's entries use their own keys so they do not replace the
            // primary server's entries.
            registerStatus.put("Secondary Name", registration.secondarySocket.hostname);
            connection = registration.secondarySocket.tcpSocket;
            address = connection != null ? connection.getLocalAddress() : null;
            host = address != null && address.address != null ? Helpers.toHexString(address.address) : "null";
            connection = registration.secondarySocket.tcpSocket;
            registerStatus.put("Secondary Local IP:Port", host + ":" + (connection != null ? connection.getLocalPort() : 0));
            connection = registration.secondarySocket.tcpSocket;
            address = connection != null ? connection.getPeerAddress() : null;
            host = address != null && address.address != null ? Helpers.toHexString(address.address) : "null";
            connection = registration.secondarySocket.tcpSocket;
            registerStatus.put("Secondary Remote IP:Port", host + ":" + (connection != null ? connection.getPeerPort() : 0));
            registerStatus.put("Secondary State", String.valueOf(registration.secondarySocket.state));
            registerStatus.put("Secondary Last Use", String.valueOf(registration.secondarySocket.lastRxTime));
            putSection(coreStatus, registerStatus);

            ListSyncMachine listProc = coreMain.listSyncer;
            LinkedHashMap<String, String> listProcStatus = new LinkedHashMap<>(3);
            listProcStatus.put("ListProc", null);
            // Reads the state id of the list sync machine's current state; currentState must be
            // non-null here.
            listProcStatus.put("State", listProc.currentState.getStateId().toString());
            // Always reports "0", whatever the list processor holds.
            listProcStatus.put("SessionToken", Integer.toString(0));
            putSection(coreStatus, listProcStatus);

            ListCache listCache = coreMain.listCache;
            LinkedHashMap<String, String> listCacheStatus = new LinkedHashMap<>(4);
            listCacheStatus.put("ListCache", null);
            // listCache.state must be non-null, since its stateId() is read directly.
            listCacheStatus.put("State", String.valueOf(listCache.state.stateId()));
            listCacheStatus.put("CurrentType", Integer.toString(listCache.currentType));
            listCacheStatus.put("CurrentGid", Integer.toString(listCache.currentId));
            putSection(coreStatus, listCacheStatus);

            PacketProcessor protocol = coreMain.protocol;
            LinkedHashMap<String, String> protocolStatus = new LinkedHashMap<>(3);
            protocolStatus.put("EpttProtocol", null);
            protocolStatus.put("UID", Integer.toString(protocol.localUid));
            protocolStatus.put("VocoderFormat", Integer.toString(protocol.vocoderFormat));
            putSection(coreStatus, protocolStatus);

            TransactionProcessor transactionProcessor = coreMain.transactionProcessor;
            LinkedHashMap<String, String> transactionStatus = new LinkedHashMap<>(3);
            transactionStatus.put("TransactionProcessor", null);
            transactionStatus.put("State", TransactionProcessorState.getName(transactionProcessor.state));
            // Shows only how many transactions are queued; the transactions themselves are not
            // listed.
            transactionStatus.put("QueueSize", Integer.toString(transactionProcessor.queue.size()));
            putSection(coreStatus, transactionStatus);

            EventQueue eventQueue = coreMain.eventQueue;
            LinkedHashMap<String, String> queueStatus;
            // Holding the events lock keeps the size and the element reads consistent, so
            // elementAt cannot step past the end while another thread removes events.
            synchronized (eventQueue.events) {
                int size = eventQueue.events.size();
                // The capacity of size + 6 covers the six fixed entries plus one per queued event.
                queueStatus = new LinkedHashMap<>(size + 6);
                queueStatus.put("EventQueue", null);
                queueStatus.put("State", String.valueOf(eventQueue.state));
                queueStatus.put("TestMode", String.valueOf(eventQueue.synchronous));
                EventQueue.Event currentEvent = eventQueue.currentEvent;
                queueStatus.put("Current Event", currentEvent != null ? currentEvent.toString() : "None");
                String procTime;
                // The elapsed processing time is the wall-clock milliseconds since eventStartTime,
                // and it is only computed while an event is running.
                if (eventQueue.currentEvent != null) {
                    procTime = Long.toString(System.currentTimeMillis() - eventQueue.eventStartTime);
                } else {
                    procTime = "N/A";
                }
                queueStatus.put("Current Proc Time", procTime);
                queueStatus.put("QueueSize", Integer.toString(size));
                for (int index = 0; index < size; index++) {
                    EventQueue.Event event = eventQueue.events.elementAt(index);
                    // Event keys are numbered from 0 in queue order; after putSection they read
                    // "EventQueue Event 0", "EventQueue Event 1" and so on.
                    queueStatus.put("Event " + index, event.toString());
                }
            }
            putSection(coreStatus, queueStatus);
        }

        // The log filter is printed in upper-case hex; a filter of 47 gives "Log filter 0x2F".
        StringBuilder content = new StringBuilder("Log filter 0x" + Integer.toHexString(AppLog.getFilter()).toUpperCase(Locale.getDefault()));
        content.append("\n");
        content.append(applicationName);
        content.append(" Android v");
        content.append(manager.getAppVersionName());
        content.append("\n");
        content.append(manager.getDebugInfo());
        content.append("\nSDK Version:  ");
        content.append("3.1.1.1825");
        content.append("\nCore Version: ");
        content.append(manager.getCoreVersion());

        if (configuration != null) {
            content.append("\n\n");
            content.append(applicationName);
            content.append(" Configuration:");
            content.append("\nUsername: ");
            content.append(configuration.username);
            content.append("\nFirst Name: ");
            content.append(configuration.firstname);
            content.append("\nLast Name: ");
            content.append(configuration.lastname);
            content.append("\nEnterprise Server: ");
            content.append(getEnterpriseServer());
            content.append("\nserverName: ");
            content.append(configuration.serverName);
            content.append("\nserverPort: ");
            content.append(configuration.serverPort);
            content.append("\nserverUrl: ");
            content.append(configuration.serverUrl);
            content.append("\nlistUrl: ");
            content.append(configuration.listUrl);
            content.append("\nconfigUrl: ");
            content.append(configuration.configUrl);
            content.append("\nuserToken: ");
            content.append(configuration.userToken);
            content.append("\nglobalToken: ");
            content.append(configuration.globalToken);
            content.append("\ncertificate: ");
            content.append(configuration.certificate);
            content.append("\ncertbundle: ");
            content.append(configuration.certBundle);
            content.append("\ncallPriority: ");
            Object priority = configuration.callPriority;
            content.append(priority != null ? priority : "null");

            // The loop bounds are fixed, so featureKeys must hold at least 24 entries and
            // featureKeyInts at least 7, or an ArrayIndexOutOfBoundsException ends the report.
            for (int key = 0; key < 24; key++) {
                content.append("\n");
                content.append(FeatureKey.getName(key));
                content.append(": ");
                content.append(configuration.featureKeys[key]);
            }

            for (int key = 0; key < 7; key++) {
                content.append("\n");
                content.append(FeatureKeyInt.getName(key));
                content.append(": ");
                content.append(configuration.featureKeyInts[key]);
            }
        }


        // Get system level DND status
        int zenMode = -1;
        // When the setting does not exist, SettingNotFoundException is swallowed and -1 is
        // reported.
        try {
            zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
        } catch (Settings.SettingNotFoundException ex) {
        }

        int interruptionFilter = -1;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service lookup returns null, the interruption filter is reported as -1.
        if (notificationManager != null) {
            interruptionFilter = notificationManager.getCurrentInterruptionFilter();
        }
        content.append("\n\n");
        content.append(applicationName);
        content.append(" Service States:");

        // App Settings Information
        content.append("\nUser DnD Mode: ");
        content.append(serviceStates.dnd);
        content.append("\nSilent Mode: ");
        content.append(serviceStates.silent);
        content.append("\nDuty Mode: ");
        content.append(serviceStates.dutyMode);
        content.append("\nLocation State: ");
        content.append(serviceStates.location);
        content.append("\nLocation Providers Allowed: ");
        // Settings.Secure.getString returns null for an unset key, which StringBuilder appends as
        // "null".
        content.append(Settings.Secure.getString(manager.recordingHelper.phoneState.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        content.append("\nLocation Providers All: ");
        content.append(manager.recordingHelper.describeLocationProviders());

        // Android Settings located in AudioManager
        content.append("\nAndroid Ringer Mode: ");
        CallAudioManager ac = manager.serviceBridge;
        // -1 stands in for the ringer mode when there is no service bridge.
        content.append(ac != null ? ac.audioManager.getRingerMode() : -1);
        content.append("\nAndroid CurrentInterruptionFilter: ");
        content.append(interruptionFilter);
        content.append("\nAndroid zen_mode: ");
        content.append(zenMode);

        boolean isSuspended = false;
        // The suspension check runs only on API level P and above; older devices always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isSuspended = context.getPackageManager().isPackageSuspended();
        }
        content.append("\nApp Suspended: ");
        content.append(isSuspended);

        content.append("\n\n");
        content.append(applicationName);
        content.append(" Client meta-data:");
        content.append("\nrxNewMessageTone: ");
        content.append(ActivityResolver.getMetaData(context, "rxNewMessageTone"));
        content.append("\nfloorDenyTone: ");
        content.append(ActivityResolver.getMetaData(context, "floorDenyTone"));
        content.append("\nprovisionActivity: ");
        content.append(ActivityResolver.getMetaData(context, "provisionActivity"));

        // The phone number line is left out entirely when no number is detected.
        String ownerName = manager.networkMonitor.getPhoneNumber();
        if (ownerName != null) {
            content.append("\n\nDetectedPhoneNumber: ");
            content.append(ownerName);
        }

        String emailAddress = null;
        // Only the first address is shown. getEmailAddresses must return a non-null vector,
        // because size() is called on it directly.
        Vector<String> accounts = manager.getEmailAddresses();
        if (accounts.size() > 0) {
            emailAddress = accounts.elementAt(0);
        }
        if (emailAddress != null) {
            content.append("\n\nDetectedEmails: ");
            content.append(emailAddress);
        }

        DisplayMetrics displayMetrics = null;
        // Density stays -1 when resources or display metrics are unavailable.
        if (context.getResources() != null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        int density = -1;
        if (displayMetrics != null) {
            density = displayMetrics.densityDpi;
        }

        content.append("\n\nPlatform Build:\nMANUFACTURER: ");
        content.append(Build.MANUFACTURER);
        content.append("\nMODEL: ");
        content.append(Build.MODEL);
        content.append("\nBRAND: ");
        content.append(Build.BRAND);
        content.append("\nDEVICE: ");
        content.append(Build.DEVICE);
        content.append("\nHARDWARE: ");
        content.append(Build.HARDWARE);
        content.append("\nFINGERPRINT: ");
        content.append(Build.FINGERPRINT);
        content.append("\nID: ");
        content.append(Build.ID);
        content.append("\nTAGS: ");
        content.append(Build.TAGS);
        content.append("\nProduct: ");
        content.append(Build.PRODUCT);
        content.append("\nBoard: ");
        content.append(Build.BOARD);
        content.append("\nBOOTLOADER: ");
        content.append(Build.BOOTLOADER);
        content.append("\nCPU_ABI: ");
        content.append(Build.CPU_ABI);
        content.append("\nCPU_ABI2: ");
        content.append(Build.CPU_ABI2);
        content.append("\nDISPLAY: ");
        content.append(Build.DISPLAY);
        content.append("\nHOST: ");
        content.append(Build.HOST);
        content.append("\nRADIO: ");
        content.append(Build.RADIO);
        content.append("\nTIME: ");
        content.append(Build.TIME);
        content.append("\nTYPE: ");
        content.append(Build.TYPE);
        content.append("\nUSER: ");
        content.append(Build.USER);
        content.append("\nRadio version: ");
        content.append(Build.getRadioVersion());
        content.append("\ndensityDpi: ");
        content.append(density);
        content.append("\nSERIAL: ");
        content.append(manager.getSerialNumber());


        content.append("\n\nPlatform Android Version:\nRelease: ");
        content.append(Build.VERSION.RELEASE);
        content.append("\nCodename: ");
        content.append(Build.VERSION.CODENAME);
        content.append("\nIncremental: ");
        content.append(Build.VERSION.INCREMENTAL);
        content.append("\nSDK: ");
        content.append(Build.VERSION.SDK);
        content.append("\nAPI Level: ");
        content.append(Build.VERSION.SDK_INT);

        // Append the core module states
        content.append(formatStatusSection(applicationName, "CoreMain", coreStatus));

        // Get the network status information
        content.append("IsLowerLayerUp: ");
        // Network flags are read straight from the manager fields at the moment the report is
        // built.
        content.append(manager.networkMonitor.isOnline());
        content.append("ServerError: ");
        content.append(manager.serverError);
        content.append("ErrorBits: 0x");
        content.append(Integer.toHexString(manager.errorBits));
        content.append("DisplayFailureNotification: ");
        content.append(manager.notifyFailures);

        // Append the statistics on call history
        ESChatCallManager callManager = manager.callManager;
        if (callManager != null) {
            // The capacity is 22: two headings, two call counters and 18 end-reason counters.
            LinkedHashMap<String,String> callStats = new LinkedHashMap<>(22);
            callStats.put("Call Stats", null);
            callStats.put("MO Calls", Integer.toString(callManager.moCallCount));
            callStats.put("MT Calls", Integer.toString(callManager.moCallsStarted));
            callStats.put("Call End Reasons", null);
            // Runs from 0 through 17 inclusive, so mEndReasonCounts needs at least 18 entries.
            for (int ii = 0; ii <= 17; ii++) {
                // These keys bypass putSection, so end-reason names are used as they are; two
                // reasons with the same name would share one entry, the later count replacing the
                // earlier.
                callStats.put(CallEndReason.getName(ii), Integer.toString(callManager.mEndReasonCounts[ii]));
            }
            content.append(formatStatusSection(applicationName, "Call Stats", callStats));
        }

        // Get the network status information
        InetAddress[] localAddresses = manager.networkMonitor.connectivityReceiver.getLocalAddresses();
        // A null address array omits the section; an empty array prints only the heading.
        if (localAddresses != null) {
            content.append("\n\nESChat Network status information:");
            for (int ii = 0; ii < localAddresses.length; ii++) {
                content.append("\nLocalIP[");
                content.append(ii);
                content.append("]: ");
                content.append(localAddresses[ii].toString());
            }
        }

        // Append the channel selection information
        ChannelSelector bb = manager.headsetMonitor;
        // Channel details appear only when a receiver is available.
        if (bb != null && bb.hasAvailableReceiver() == true) {
            content.append("\n\nChannel Selection:");
            content.append("\ncurrentSelectedChannel: ");
            content.append(bb.getCurrentChannelNumber());
            content.append("\ncurrentGroupName: ");
            GroupList.Entry grec = bb.selectedChannel;
            content.append(grec != null ? grec.name : "");
            content.append("\nchannelCount: ");
            content.append(bb.getChannelCount());
            content.append("\nlanguage: ");
            // The modulo wraps the stored index into the array's range; with 3 languages an index
            // of 5 selects entry 2.
            content.append(bb.languages[bb.languageIndex % bb.languages.length]);
        }

        // Append Recent Calls list
        RecentCallCache recentsManager = manager.recentsManager;
        if (recentsManager != null) {
            content.append("\n\nRecent Calls:");
            // A null array is reported as a count of 0 and no calls are listed.
            TimedCallEntry[] cc = recentsManager.getRecentCalls();
            content.append("\nCall count: ");
            content.append(cc != null ? cc.length : 0);

            if (cc != null && cc.length > 0) {
                for (TimedCallEntry i : cc) {
                    // Null slots in the recent-call array are skipped, but they still count toward
                    // the "Call count" printed above.
                    if (i == null) {
                        continue;
                    }

                    content.append("\nCall id=");
                    content.append(i.voiceRecorderUuid);
                    content.append(", date=");
                    // The timestamp is in seconds; the long multiplication keeps values above
                    // 2,147,483 seconds from overflowing int when converted to milliseconds.
                    content.append(new Date(i.timestamp * 1000L));
                    content.append(", dur= ");
                    content.append(i.duration);
                    content.append(" sec, type=");
                    content.append(i.getKind());
                    content.append(", end=");
                    content.append(CallEndReason.getName(i.endReason));
                    content.append(", missed=");
                    content.append(i.missed);

                    content.append(", mo=");
                    content.append(i.mobileOriginated);
                    content.append(", orig=");
                    // A missing originator prints as "null(null)".
                    content.append(i.originator != null ? i.originator.username : null);
                    content.append("(");
                    content.append(i.originator != null ? Integer.valueOf(i.originator.userId) : null);
                    content.append("), parts=");

                    List<CallHistEntry.Participant> parts = i.participants;
                    if (parts != null) {
                        // Each participant is followed by "), ", so the list ends with a trailing
                        // separator; null participants are skipped.
                        for (CallHistEntry.Participant p : parts) {
                            if (p == null) {
                                continue;
                            }
                            content.append(p.username);
                            content.append("(");
                            content.append(p.userId);
                            content.append("), ");
                        }
                    }

                    // Show attached recordings of voice from this call if available
                    CallRecorder voicePlayback = manager.playbackManager;
                    if (voicePlayback != null) {
                        // Recordings are looked up separately for each call; a null list prints
                        // nothing, and null entries inside it are skipped.
                        List<RecordedTalkBurst> recordings = voicePlayback.player.getRecordedTalkBursts(i);
                        if (recordings != null) {
                            content.append("\nCall Recordings (count=");
                            content.append(recordings.size());
                            content.append("):");
                            for (RecordedTalkBurst r : recordings) {
                                if (r == null) {
                                    continue;
                                }
                                content.append("\n");
                                content.append(r.getFilename());
                            }
                        }
                    }
                }
            }
        }

        // Append the BLE bonded device information
        ESChatBleManager bleManager = manager.bleManager;
        if (bleManager != null) {
            RxBleDevice dev = bleManager.bondedDevice;
            // getPreferredButton must not return null, since isEmpty() is called on the result; an
            // empty string is shown as "N/A".
            String customPreferredAddress = bleManager.getPreferredButton();
            content.append("\n\nConnected BLE button: ");
            if (dev != null) {
                content.append(dev.getName());
                content.append(" ");
                content.append(dev.getMacAddress());
                content.append(" ");
                content.append(dev.getConnectionState());
            } else {
                content.append("N/A");
            }
            content.append("\nPreferred address=");
            content.append(customPreferredAddress.isEmpty() ? "N/A" : customPreferredAddress);
            content.append("\nState=");
            content.append(bleManager.bleClient.getState().name());
            content.append("\nScan state=");
            content.append(bleManager.state.name());
            content.append("\nScan Permissions Granted=");
            // Shows the permission names the BLE client recommends for scanning, formatted with
            // Arrays.toString.
            content.append(Arrays.toString(bleManager.bleClient.getRecommendedScanRuntimePermissions()));
        }

        // Append the message manager status
        if (manager.messageManager != null) {
            content.append("\n\n");
            // The message store's describe() text is appended as it comes, without its own
            // heading.
            content.append(manager.messageManager.cache.db.describe());
        }

        // Append the current audio devices and the platform input/output devices
        content.append("\n\n");
        // headsetManager must be non-null; only its devices list is checked for null.
        AudioDeviceRouter rr = manager.headsetManager;
        StringBuilder rb = new StringBuilder();
        rb.append("Audio Devices (current)");
        if (rr.devices != null) {
            for (AudioDevice ad : rr.devices) {
                rb.append("\n");
                rb.append(ad.toString());
            }
        }
        rb.append("\n\nAudio Devices (device)");
        int deviceIndex = 0;
        // Output devices are numbered from 0 in the order returned, each shown as product name,
        // type name and platform id.
        for (AudioDeviceInfo info : rr.audioController.getAvailableDevices(false, true)) {
            rb.append("\nOutput");
            rb.append(deviceIndex++);
            rb.append(": ");
            rb.append(info.getProductName());
            rb.append("(");
            rb.append(AudioDevice.typeStr(info.getType()));
            rb.append(":");
            rb.append(info.getId());
            rb.append(")");
        }
        // The counter is reset so input devices are also numbered from 0.
        deviceIndex = 0;
        for (AudioDeviceInfo info : rr.audioController.getAvailableDevices(true, false)) {
            rb.append("\nInput");
            rb.append(deviceIndex++);
            rb.append(": ");
            rb.append(info.getProductName());
            rb.append("(");
            rb.append(AudioDevice.typeStr(info.getType()));
            rb.append(":");
            rb.append(info.getId());
            rb.append(")");
        }
        content.append(rb.toString());

        return content.toString();
    }

    /**
     * Builds the header of the debug report: subject line, client versions and service states.
     *
     * @return The header as a string
     */
    public String buildDebugSubject() {
        // A null configuration switches the subject to the phone-number form and leaves out the
        // customer and department lines.
        Configuration configuration = manager.getConfiguration();

        String enterpriseServer = getEnterpriseServer();
        if (enterpriseServer == null) {
            enterpriseServer = "UNKNOWN";
        }

        String phoneNumber = manager.networkMonitor.getPhoneNumber();
        if (phoneNumber == null) {
            phoneNumber = "UNKNOWN";
        }

        AppDescriptor appInfo = manager.appInfo;
        // A configured user gives, for example, "<debug subject>alice@abc", where abc comes from
        // getEnterpriseServer. Otherwise it gives "Unconfigured: Phone Number: " followed by the
        // detected number or "UNKNOWN".
        String subject = new StringBuilder()
                .append(appInfo != null ? appInfo.getDebugSubject() : "Unknown Android Debug: ")
                .append(configuration != null ? configuration.username + "@" + enterpriseServer : "Unconfigured: Phone Number: " + phoneNumber)
                .toString();

        ServiceStates serviceStates = manager.coreStateManager.states;

        StringBuilder content = new StringBuilder("Subject: " + subject);
        content.append(configuration != null ? "\nCustomer: " + configuration.customer : "");
        content.append(configuration != null ? "\nDepartment: " + configuration.department : "");
        content.append("\nproductName: ");
        // The app descriptor is read again, and the same null check picks "Unknown" as the product
        // name.
        appInfo = manager.appInfo;
        content.append(appInfo != null ? appInfo.getApplicationName() : "Unknown");
        content.append("\nOSVersion: ");
        content.append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")");
        content.append("\nHardware: ");
        content.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        content.append("\nClient Version: ");
        content.append(manager.getAppVersionName());
        content.append("\nSDK Version: ");
        content.append("3.1.1.1825");
        content.append("\nCore Version: ");
        content.append(manager.getCoreVersion());
        content.append("\nServiceStates: DnD:");
        // Only the value 1 prints "Yes"; any other value prints "No", and missing service states
        // print "null".
        content.append(serviceStates != null ? (serviceStates.dnd == 1 ? "Yes" : "No") : "null");
        content.append(", Location:");
        content.append(serviceStates != null ? (serviceStates.location == 1 ? "Yes" : "No") : "null");
        content.append(", DutyMode:");
        content.append(serviceStates != null ? (serviceStates.dutyMode == 1 ? "Yes" : "No") : "null");
        content.append("\nLocation Providers Allowed: ");
        content.append(Settings.Secure.getString(manager.recordingHelper.phoneState.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        content.append("\nLocation Providers All: ");
        content.append(manager.recordingHelper.describeLocationProviders());
        // The header ends with an open "Message: " label, so free text appended right after it
        // completes the report header.
        content.append("\nMessage: ");
        return content.toString();
    }

    /**
     * Renders one ordered map as a titled block. A null value prints its key as a subheading,
     * preceded by a blank line and followed by ": " with nothing after it; other entries print as
     * "key: value" on their own lines. A null table prints a single "not available" line instead.
     */
    public final String formatStatusSection(String applicationName, String moduleInformation, LinkedHashMap<String,String> table) {
        StringBuilder content = new StringBuilder();

        if (table != null) {
            content.append("\n\n");
            content.append(applicationName);
            content.append(" ");
            content.append(moduleInformation);
            content.append(" status information:");

            for (String key : table.keySet()) {
                String value = table.get(key);
                // The blank line sets subheadings apart; for instance the key "ListProc" with a
                // null value prints as "\n\nListProc: ".
                content.append(value == null ? "\n\n" : "\n");
                content.append(key);
                content.append(": ");
                if (value != null) {
                    content.append(value);
                }
            }
        } else {
            // Used when no state was collected, for example coreStatus when the manager has no
            // core.
            content.append("\n\nNo ");
            content.append(applicationName);
            content.append(" ");
            content.append(moduleInformation);
            content.append(" status information available.");
        }

        return content.toString();
    }

    /**
     * Writes the system log into the app's private files directory under the given name. Because
     * openFileInput reads that same directory, the stored name can later be passed to
     * addFileToZip.
     */
    public void storeLogcat(String logcatFile) {
        // Logcat is only stored when bit 0x8 of the log filter is set
        int filter = AppLog.getFilter();
        // Bit 8 must be set: a filter of 0x2F passes, while 0x27 is skipped and only a warning is
        // logged.
        if ((filter & 8) != 8) {
            Debugger.w("ESCSM", "skip storeLogcatFile because filter=" + filter);
            return;
        }
        Debugger.s("ESCSM", "storeLogcatFile: f=" + logcatFile);
        try {
            String path = new File(context.getFilesDir(), logcatFile).getAbsolutePath();
            Debugger.s("ESCSM", "storeLogcatFile: path=" + path);
            // The old file is removed first; the -f flag makes rm succeed even when no file
            // exists.
            Runtime.getRuntime().exec(new String[] {"rm", "-f", path});
            // "-d" dumps the log and exits, "-t 10000" limits the dump to the most recent 10000
            // lines, and "-f" writes it to the path. exec returns once each process has started;
            // this method does not wait for either to finish.
            Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-t", "10000", "-f", path});
        } catch (IOException e) {
            Debugger.w("ESCSM", "Fail storeLogcatFile: " + logcatFile + ": " + e);
            e.printStackTrace();
        }
    }



    /**
     * Adds one file from the app's files directory as a new entry, named savedFileName or else
     * filePath. "config.enc" and "provision.enc" are written decrypted, and the two logcat names
     * are copied line by line. Every other file is treated as a database file: it is decrypted
     * with the stored "dbkey" when that key exists and copied raw otherwise. Errors are logged,
     * never thrown, and the entry is always closed in finally.
     */
    public final void addFileToZip(ZipOutputStream zipFile, String filePath, String savedFileName) {

        // A missing zip stream or an empty path returns before any entry is opened; a null
        // savedFileName is allowed.
        if (zipFile == null || filePath == null || filePath.length() <=0) {
            Debugger.w("ESCSM", "Skip addFileToZipfile: invalid: " + zipFile + ", " + filePath);
            return;
        }
        Debugger.i("ESCSM", "add " + filePath + " to debug.zip");
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader fileReader = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // The entry is opened before the content is chosen, so every later early return or
            // failure still leaves an entry, possibly empty, which finally closes.
            zipFile.putNextEntry(new ZipEntry(savedFileName != null ? savedFileName : filePath));
            // Matching is by exact name only, so a path such as "dir/config.enc" falls through to
            // the database branch.
            if (filePath.equals("config.enc")) {
                Debugger.i("ESCSM", ":addToZipFIle CONFIG_FILE_JSON " + filePath);
                String decryptedCfg = manager.configManager.decryptConfigFile(filePath);
                // getBytes uses the platform default charset; a null decryption result throws here
                // and is caught by the outer handler.
                byte[] bytes = decryptedCfg.getBytes();
                zipFile.write(bytes);
            } else if (filePath.equals("provision.enc")){
                Debugger.i("ESCSM", ":addToZipFIle PROVISION_CONFIG_FILE_JSON " +filePath );
                String decryptedCfg = manager.configManager.decryptProvisionFile();
                byte[] bytes = decryptedCfg.getBytes();
                zipFile.write(bytes);
            } else {
                try {
                    inputStream = context.openFileInput(filePath);
                } catch (FileNotFoundException e) {
                    Debugger.w("ESCSM", "Skip addFileToZipfile: not found: " + filePath + ": " + e);
                } catch (Throwable e) {
                    Debugger.w("ESCSM", "Skip addFileToZipfile: invalid: " + zipFile + ", " + filePath);
                    return;
                }
                // Returning here still runs finally, which closes the empty entry already opened.
                if (inputStream == null) {
                    Debugger.w("ESCSM", "Skip addFileToZipfile: invalid: " + zipFile + ", " + filePath);
                    return;
                }
                // Reading line by line drops the original line endings and writes each line
                // followed by '\n'.
                if ("logcat.txt".equals(filePath)
                        || "logcat-startcore.txt".equals(filePath)) {
                    // This wrapper is flushed and never closed, because closing a
                    // BufferedOutputStream would close the zip stream beneath it.
                    bufferedOutputStream = new BufferedOutputStream(zipFile);
                    fileReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(fileReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        bufferedOutputStream.write(line.getBytes());
                        bufferedOutputStream.write('\n');
                    }
                    // The flush is needed so buffered bytes reach the entry before closeEntry runs
                    // in finally.
                    bufferedOutputStream.flush();
                    Debugger.i("ESCSM", ":addToZipFile LOGCAT_FILE " + filePath);
                } else {
                    Debugger.i("ESCSM", ":addToZipFile must be a DB FILE " + filePath);
                    // Encrypted database files are decrypted with the stored database key
                    if (KeyStoreHelper.hasKey("dbkey")) {
                        Debugger.i("ESCSM", ":addToZipFile decrypt for " + filePath);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // The whole file is read into memory one byte at a time.
                        int nextByte = inputStream.read();
                        boolean byteCopied = false;
                        while (nextByte >= 0) {
                            byteArrayOutputStream.write(nextByte);
                            nextByte = inputStream.read();
                            byteCopied = true;
                        }

                        // An empty file skips decryption and leaves the entry empty.
                        if (byteCopied) {
                            // A null result is logged as a failure and nothing is written, so the
                            // entry stays empty.
                            byte[] dbBytes = KeyStoreHelper.decryptAesBytes(byteArrayOutputStream.toByteArray(), "dbkey");
                            if (dbBytes != null) {
                                Debugger.i("ESCSM", "addToZipFIle bytes len = " + dbBytes.length);
                                zipFile.write(dbBytes);
                            } else {
                                Debugger.e("ESCSM", "Failed to decrypt " + filePath);
                            }
                        }
                    } else {
                        // handle Upgrade case.
                        // Just take content of the file.
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            zipFile.write(buffer, 0, count);
                        }
                        Debugger.i("ESCSM", ":addToZipFIle upgrade case for " + filePath);
                    }
                }
            }
        } catch (Exception e) {
            Debugger.e("ESCSM", "Fail addFileToZipfile: add: " + filePath + ": " + e);
        } finally {
            // Each stream is closed in its own try block, so a failing close does not stop the
            // others.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                // closeEntry is attempted on every path, even after a failed putNextEntry; an
                // exception from it is ignored.
                zipFile.closeEntry();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
