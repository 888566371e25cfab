/*
 * Turns session events from the core engine into actions on the shared service manager and passes
 * them on to registered service listeners. Most callbacks first act on the manager, for example by
 * saving or deleting config, shutting the core down, setting the server-error flag or replacing
 * cached lists. They then copy the listener list to an array while holding its lock and notify
 * each entry, so a listener that changes the list from inside its callback does not break the
 * loop. Error 47 is limited by a one-minute sliding window of timestamps. Password lookup falls
 * back from the stored account to the config password and then to the serial number.
 */
package app.audio.routing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN58;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN59;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceNotification;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.Debugger;

import app.callbacks.SessionListener;
import app.core.CoreEngine;
import app.util.ActivityResolver;

import java.util.ArrayList;

public class CoreEventListener implements SessionListener.SessionStateListener {
    public final CoreServiceManager core;
    public final Context context;
    /**
     * Registered receivers of session events; dispatch locks on this list and loops over an array
     * snapshot rather than the list itself.
     */
    public final ArrayList<ServiceListener> listeners = new ArrayList<ServiceListener>(2);
    /**
     * Times in milliseconds of recent error-47 events, oldest first; entries older than one minute
     * are trimmed before each add, and the list is cleared once it passes 10 entries.
     */
    public final ArrayList<Long> processingDelayTimes = new ArrayList<>(10);
    /**
     * Set only when the processing-delay threshold is reached with no listener registered, so the
     * event was handled by starting the UI instead.
     */
    public boolean queuedDispatch = false;
    /**
     * Once cleared at the threshold, later error-47 events skip all handling; nothing in this
     * class sets it back to true.
     */
    public boolean processingDelayEnabled = true;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CoreEventListener(CoreServiceManager core) {
        this.core = core;
        this.context = core.context;
    }

    /**
     * Runs the state-specific actions first, then notifies listeners, rechecks the data
     * restriction, syncs the notification and finally reschedules the busy timeout.
     */
    @Override
    public void onSessionStateChange(int sessionState) {
        Debugger.i("MO", "sessionStateChange: " + SessionState.getName(sessionState));

        // State 4 is the only case in this method that clears the server-error flag.
        if (sessionState == 4) {
            core.headsetManager.cancelBusyBonkTimer();
            core.setServerError(false);
            // persist config on disk if it has been modified
            core.configManager.saveConfigIfDirty();
            core.configManager.saveProvisionConfigIfDirty();
        } else if (sessionState == 0 || sessionState == 1) {
            PlatformTunables tunables = PlatformTunablesHelper.tunables();
            // The argument is true only on headless platforms or the two platform classes tested
            // here; on other platforms it is false.
            core.headsetManager.scheduleBusyTimeout(tunables.isHeadless || tunables instanceof TalkpodN58 || tunables instanceof TalkpodN59);
            // The network monitor is flagged for a refresh before the core is shut down for states
            // 0 and 1.
            core.networkMonitor.refreshPending = true;
            core.shutdownCore();
        } else if (sessionState == 11) {
            // State 11 has the network status probed again.
            core.networkMonitor.checkNetworkStatus();
        }

        // Listeners are notified after the state-specific work, so for these states they see the
        // saved config or the stopped core.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] list = listeners.toArray(new ServiceListener[0]);
                for (ServiceListener l : list) {
                    l.onState(sessionState);
                }
            }
        }

        // Data Restriction Check
        core.networkMonitor.dataRestrictionCheck();

        // Ensure the service notification session state is in sync
        final ESChatService s = core.service;
        if (s != null) {
            // The notification gets the manager's current session state rather than the parameter,
            // so it matches what the manager reports now.
            final int state = core.getSessionState();
            final ESChatServiceNotification serviceNotification = s.serviceNotification;
            if (serviceNotification != null) {
                serviceNotification.sessionUpdate(state);
            }
        }

        PlatformTunables tunables = PlatformTunablesHelper.tunables();
        // For states 0 and 1 this is the second scheduling call in the same event, now with false
        // because neither state is 11 or 13; on a headless platform, states 11 and 13 get true.
        core.headsetManager.scheduleBusyTimeout((tunables.isHeadless || tunables instanceof TalkpodN58 || tunables instanceof TalkpodN59) && (sessionState == 11 || sessionState == 13));
    }

    /**
     * Sorts the error id into three paths. Id 2 reports invalid software and destroys the core.
     * Ids outside the listed set, plus 9 when a configuration exists, take a path where only 47
     * does extra work. The listed ids, and 9 without a configuration, stop call capture and may
     * delete configs. Every id except 47 then updates the server-error flag and reaches onStatus,
     * and id 18 finally ends calls and kills the service.
     */
    @Override
    public void onError(int eid, String edet) {
        Debugger.e("MO", "error: " + eid + ", details: " + edet);

        // For id 2 the core is destroyed only when the service object exists; otherwise only the
        // steps after the branches run.
        if (eid == 2) {
            final ESChatService s = core.service;
            if (s != null) {
                final ESChatServiceNotification serviceNotification = s.serviceNotification;
                if (serviceNotification != null) {
                    serviceNotification.softwareInvalid();
                }
                core.destroyCore(true);
            }
        } else if (eid != 0 && eid != 20 &&
                eid != 10 &&
                eid != 38 &&
                eid != 39 &&
                eid != 40 &&
                eid != 41 &&
                eid != 42 &&
                eid != 43 &&
                eid != 44 &&
                eid != 45 &&
                eid != 46 &&
                eid != 50 &&
                eid != 51 &&
                eid != 57 &&
                (eid != 9 || core.getConfiguration() != null)) {
            // Id 9 arrives here only when a configuration exists; without one it takes the else
            // branch below. Any id other than 47 does nothing more in this branch.
            if (eid == 47) {
                // The return below covers every id-47 event, whether enabled or not, so id 47
                // never changes the server-error flag and never reaches onStatus.
                if (processingDelayEnabled) {
                    // avoid re-launching the main activity in a loop when more than 10 processing delay events arrive within the past minute
                    final long currentTime = System.currentTimeMillis();
                    // remove all entries beyond 1 minute to ensure the size does not exceed 11 elements
                    boolean stop = false;
                    // The list is kept in time order, so trimming from the front can stop at the
                    // first entry that is within 60000 ms.
                    while (!stop && !processingDelayTimes.isEmpty()) {
                        if ((currentTime - processingDelayTimes.get(0)) > 60 * 1000) {
                            processingDelayTimes.remove(0);
                        } else {
                            stop = true;
                        }
                    }
                    processingDelayTimes.add(currentTime);
                    // Example: ten events within the minute give size 10 and only log; the
                    // eleventh makes 11, which disables handling and empties the window.
                    if (processingDelayTimes.size() > 10) {
                        processingDelayEnabled = false;
                        processingDelayTimes.clear();
                        synchronized (listeners) {
                            if (!listeners.isEmpty()) {
                                ServiceListener[] list = listeners.toArray(new ServiceListener[0]);
                                for (ServiceListener l : list) {
                                    l.onProcessingDelay();
                                }
                            } else {
                                // With no listener to tell, the UI activity is started;
                                // FLAG_ACTIVITY_NEW_TASK is needed because the context here may
                                // not be an activity.
                                queuedDispatch = true;
                                Class<?> clazz = ActivityResolver.getUiClass(context);
                                // If no UI class is resolved, queuedDispatch is still set but
                                // nothing is launched.
                                if (clazz != null) {
                                    Debugger.i("MO", "error: fg " + clazz);
                                    Intent i = new Intent(context, clazz);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                            }
                        }
                    } else {
                        Debugger.i("MO", "Got " + processingDelayTimes.size() + " processing delay events in past " + (60 * 1000) + "ms");
                    }
                }
                return;
            }
        } else {
            // The cast below requires core.core to be a CoreEngine. Clearing both the manager's
            // playback manager and the engine's capture hook keeps either of them from using the
            // stopped recorder.
            if (core.playbackManager != null) {
                core.playbackManager.stopRecording();
                core.playbackManager = null;
                ((CoreEngine) core.core).setCallCapture(null);
            }

            Configuration config = core.getConfiguration();
            // Ids 0, 20, 45 and 57 wipe the user config and stop the core only when an OAuth
            // config exists; otherwise they fall through to the provision check, which matches
            // none of them, so configs stay untouched.
            if (config != null && config.oauthConfig != null
                    && (eid == 0
                    || eid == 20
                    || eid == 45
                    || eid == 57)) {
                Debugger.w("MO", "delete user config on auth, unstrusted, user not found");

                core.stopFileLogging();
                core.configManager.deleteConfig();
                core.stopCore();
            } else if (eid == 10
                    || eid == 50
                    || eid == 51
                    || eid == 38
                    || eid == 39
                    || eid == 40
                    || eid == 41
                    || eid == 42
                    || eid == 43
                    || eid == 44
                    || eid == 46) {
                Debugger.w("MO", "delete provision config");
                // Only the provision config is removed here; the user config and the running core
                // are kept.
                core.configManager.deleteProvisionConfig(false);
            }
        }

        // Ids 5, 14, 17, 29, 33 and 34 clear the flag; any other id that gets this far, including
        // 2 and the config-deleting ids, sets it.
        if (eid != 5 && eid != 14
                && eid != 17 && eid != 34
                && eid != 29 && eid != 33) {
            core.setServerError(true);
        } else {
            core.setServerError(false);
        }

        // Listeners get the raw id and detail after the flag is updated and any config deletion
        // has finished.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] list = listeners.toArray(new ServiceListener[0]);
                for (ServiceListener l : list) {
                    l.onStatus(eid, edet);
                }
            }
        }

        // Id 18 is handled last, after listeners have seen the status: the emergency call is
        // cancelled and all calls ended, then the service is killed.
        if (eid == 18) {
            final ESChatCallManager callManager = core.callManager;
            if (callManager != null) {
                callManager.cancelEmergencyCall(true);
                core.callManager.endAllCalls(0, true);
            }
            final ESChatService s = core.service;
            if (s != null) {
                s.killMe("Fatal error");
            }
        }
    }

    /**
     * Stores a clone of the incoming list on the manager by type, checks that the default callee
     * still exists, and then hands listeners the stored copy.
     */
    @Override
    public void onListData(List list) {
        Debugger.i("MO", "listData " +
                list.name);
        List retv = list;
        if (list.type == 0) {
            Debugger.i("MO", "Got Contact List");
            core.contacts = (ContactList) list.clone();
            retv = core.contacts;
        } else if (list.type == 1) {
            Debugger.i("MO", "Got Group List");
            // Groups go through setGroups, and retv reads core.groups back afterwards, so
            // listeners get whatever the setter kept.
            core.setGroups( (GroupList) list.clone());
            retv = core.groups;
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                    for (ServiceListener l : listenerList) {
                        l.onGroupListAvailable();
                    }
                }
            }
        } else {
            // Any type other than 0 or 1 is treated as a group member list, so this cast fails for
            // a list of another class.
            core.groupMembers = (GroupMemberList) list.clone();
            retv = core.groupMembers;
            Debugger.s("MO", "Got Group Presence List: " +
                    retv.name + "(" + core.groupMembers.id + ")");
        }
        // verify that the default callee still exists
        Configuration config = core.getConfiguration();
        if (config != null) {
            // Checked only when the incoming list has the default callee's type, and an id of 0 or
            // less means no default is set. Example: type 1 with id 7 and a group list lacking
            // entry 7 resets both to 0, saves, and tells listeners.
            if (config.defaultCalleeType.use == list.type) {
                if (config.defaultCalleeId.use > 0) {
                    // The lookup runs on the incoming list, not on the stored clone.
                    if (list.getEntryById(config.defaultCalleeId.use) == null) {
                        Debugger.w("MO",
                                "Can't find default callee. Reset it");
                        config.defaultCalleeId.use = 0;
                        config.defaultCalleeType.use = 0;
                        core.configManager.saveConfig();
                        if (!listeners.isEmpty()) {
                            ServiceListener[] sl = listeners.toArray(new ServiceListener[0]);
                            for (ServiceListener l : sl) {
                                l.onConfigChanged(config);
                            }
                        }
                    }
                }
            }
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                for (ServiceListener l : listenerList) {
                    // Listeners receive the stored copy, not the argument.
                    l.onList(retv);
                }
            }
        }
    }

    /**
     * Affects only the thread that calls it; the priority is read back by thread id and logged,
     * which shows whether the system accepted the urgent-audio level.
     */
    public void setCoreThreadPriority() {
        int priority = Process.THREAD_PRIORITY_URGENT_AUDIO;
        int tid = Process.myTid();
        Process.setThreadPriority(priority);
        priority = Process.getThreadPriority(tid);
        Debugger.e("MO", "Core thread priority set to " + priority);
    }

    /**
     * The message manager is attached, and listeners told that messages are available, only if
     * creating it left one on the manager.
     */
    @Override
    public void onStateReady() {
        core.createMessageManager();
        final MessageManager messageManager = core.messageManager;
        if (messageManager != null) {
            messageManager.attachToCore();
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                    for (ServiceListener l : listenerList) {
                        l.onMessageAvailable();
                    }
                }
            }
        }
    }

    /**
     * The cast requires core.core to be a CoreEngine; with a null config the binder is never
     * created, and if none exists no listener is notified.
     */
    @Override
    public void createFeatureIfEnabled() {
        Configuration config = core.configManager.getConfig();
        // The location binder is created once, only when the core has a location manager and
        // feature key 1 is on. Later calls reuse it, but they rebind the location listener and
        // repeat onLmrInitComplete.
        if (core.core != null && ((CoreEngine) core.core).locManager != null && core.callHistory == null && (config != null && config.featureKeys[1])) {
            core.callHistory = new LocationBinder(core);
        }
        // A binder created earlier keeps this block running even if the feature key is off now.
        if (core.callHistory != null) {
            core.callHistory.bindLocationListener();
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                    for (ServiceListener l : listenerList) {
                        l.onLmrInitComplete();
                    }
                }
            }
        }

    }

    /**
     * Passes the ring state straight to each listener and does nothing else.
     */
    @Override
    public void onRingStateChange(int state) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                for (ServiceListener l : listenerList) {
                    l.onRingStateChange(state);
                }
            }
        }
    }

    /**
     * Each service state update becomes an onReady call on every listener.
     */
    @Override
    public void onServiceStateUpdate() {
        Debugger.i("MO", "serviceStateUpdate");
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] listenerList = listeners.toArray(new ServiceListener[0]);
                for (ServiceListener l : listenerList) {
                    l.onReady();
                }
            }
        }
    }

    /**
     * Returns the first non-null value of the stored user account and the config password; failing
     * both, it returns getSerialNumber's result with no null check.
     */
    @Override
    public String getPassword() {
        Debugger.i("MO", "getPassword");
        String password = core.getUserAccount();
        if (password != null) {
            return password;
        }
        Debugger.e("MO", "activation code was null in shared preferences. try using config.password");
        Configuration config = core.getConfiguration();
        if (config != null && config.password != null) {
            return config.password;
        }
        Debugger.w("MO", "could not get password from config. Use serial number");
        return core.getSerialNumber();
    }
}
