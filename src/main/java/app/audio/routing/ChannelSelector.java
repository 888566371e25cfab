/*
 * Tracks the selected talk-group channel and reacts to channel keys from hardware key devices. The
 * constructor registers a built-in receiver, then any extra key device classes named in app
 * metadata, all feeding the inner ChannelSelectController. A valid selection is stored at once, a
 * partial wake lock is held, and a 500 ms timer is restarted. When that timer fires on
 * mainHandler, listeners get onGroupSelected and the channel is played. Invalid selections reach
 * listeners through onIndexChanged instead. On two platform tunables types, previous and next keys
 * can cycle an announcement language while there are no calls.
 */
package app.audio.routing;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import app.base.ChannelKeyReceiver;
import app.base.ChannelKeyReceiverBase;
import app.base.KeyDevice;
import app.base.KeyHandlerBase;
import app.call.event.LogObserver;
import app.ptt.util.LogUtil;
import app.util.ActivityResolver;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ChannelSelector {
    public ChannelSelectController selectionController;
    public int channelIndex;
    /**
     * Null means no channel is selected. It is written by key callbacks, by setCurrentChannel and
     * applyConfiguration, and by the timer task posted to mainHandler.
     */
    public GroupList.Entry selectedChannel;
    /**
     * Cycled by selectPrevious and selectNext through languageIndex, wrapping at both ends.
     */
    public String[] languages;
    public int languageIndex;
    public boolean languageSelectionEnabled;

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * runs this constructor. All timer expiries are posted here.
     */
    public Handler mainHandler;
    /**
     * Every registered key device, including the built-in receiver. hasAvailableReceiver and
     * hasOnlyInfiniteReceivers scan this set.
     */
    public Set<KeyDevice> channelKeyReceivers;
    public Boolean announcePending;

    public CoreServiceManager callContext;
    public Context context;
    /**
     * Guarded by its own lock; each notification iterates a copied array.
     */
    public final ArrayList<GroupListener> selectionListeners = new ArrayList<>(1);

    public ChannelSelector(CoreServiceManager context) {
        this.callContext = context;
        this.context = context.context;

        selectionController = new ChannelSelectController();
        selectedChannel = null;
        languages = new String[] {"en", "es"};
        languageSelectionEnabled = false;
        announcePending = false;
        mainHandler = new Handler();

        channelKeyReceivers = new HashSet<>();
        ChannelKeyReceiver channelKeyReceiver = new ChannelKeyReceiver();
        channelKeyReceiver.channelListener = selectionController;
        // The built-in receiver is registered with the context and added before any
        // metadata-declared devices.
        this.context.registerReceiver(channelKeyReceiver, channelKeyReceiver.filter);
        channelKeyReceivers.add(channelKeyReceiver);

        // Each string in this set is itself a metadata key whose value names a key device class.
        Set<String> extendedChannelKeyReceivers = ActivityResolver.getStringSet(this.context, "genericChannelKeyReceiver");
        createGenericChannelSelectReceivers(extendedChannelKeyReceivers);
    }

    /**
     * Each name is looked up in metadata, instantiated through its public no-argument constructor,
     * and kept only when isManufacturerMatch is true. A kept device is hooked to
     * selectionController. It is then registered as a broadcast receiver or initialized as a key
     * handler, depending on its base type. Any exception, such as a missing class or a failed
     * cast, is logged, and only that entry is skipped.
     */
    private void createGenericChannelSelectReceivers(Set<String> classes) {
        if (classes != null) {
            Debugger.i(ChannelSelectController.LOG_TAG, LogUtil.startMessage("createGenericChannelSelectReceivers: ").append(classes.size()).toString());
            Iterator<String> iterator = classes.iterator();
            while (iterator.hasNext()) {
                String receiverClass = iterator.next();
                try {
                    Debugger.i(ChannelSelectController.LOG_TAG, "createGenericChannelReceivers: load: " + receiverClass);
                    String className = ActivityResolver.getMetaDataString(this.context, receiverClass);
                    KeyDevice local = null;
                    // A key with no metadata value leaves local null, and the entry is skipped
                    // without a log line.
                    if (className != null) {
                        local = (KeyDevice) Class.forName(className).getConstructor(new Class[0]).newInstance(new Object[0]);
                    }
                    if (local != null) {
                        if (local.isManufacturerMatch()) {
                            //register for key events
                            local.registerChannelKeyListener(selectionController);

                            //if device has a receiver register that
                            if (local instanceof ChannelKeyReceiverBase) {
                                ChannelKeyReceiverBase receiver = (ChannelKeyReceiverBase)local;
                                this.context.registerReceiver(receiver, receiver.getIntentFilter());
                            }
                            else if (local instanceof KeyHandlerBase) {
                                KeyHandlerBase keyHandler = (KeyHandlerBase)local;
                                keyHandler.init(context);
                            }
                            channelKeyReceivers.add(local);
                            Debugger.i(ChannelSelectController.LOG_TAG, "createGenericChannelReceivers: add: " + local);
                        } else {
                            Debugger.i(ChannelSelectController.LOG_TAG, "createGenericChannelReceivers: skip " + Build.MANUFACTURER + " vs " + local);
                        }
                    }
                } catch (Exception e) {
                    Debugger.e(ChannelSelectController.LOG_TAG, "Fail createGenericChannelReceivers: load: " + receiverClass, e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Preselects the default callee only when its id is positive, its type is 1, the group list
     * exists and some key device is available. Otherwise the current selection is left unchanged.
     * If the id has no entry, selectedChannel becomes null. Example: defaultCalleeId 0 keeps the
     * old selection.
     */
    public void applyConfiguration(Configuration config) {
        Debugger.i(ChannelSelectController.LOG_TAG, "setConfig");
        GroupList groups = callContext.groups;

        if (config.defaultCalleeId.use <= 0 || config.defaultCalleeType.use != 1 || groups == null || !hasAvailableReceiver()) {
            Debugger.i(ChannelSelectController.LOG_TAG, "not selecting channel");
        } else {
            selectedChannel = groups.getEntryByGid(config.defaultCalleeId.use);
            Debugger.i(ChannelSelectController.LOG_TAG, LogUtil.startMessage("set currentSelectedChannel=")
                    .append(selectedChannel != null ? selectedChannel.channelNumber : "null").toString());
        }
    }

    /**
     * True as soon as one device reports isAvailable; an empty set gives false.
     */
    public boolean hasAvailableReceiver() {
        if (channelKeyReceivers == null) {
            return false;
        }
        for (KeyDevice keyDevice : channelKeyReceivers) {
            if (keyDevice.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 until the group list exists.
     */
    public int getChannelCount() {
        GroupList list = callContext.groups;
        if (list != null) {
            return list.getChannelCount();
        }
        return 0;
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getCurrentChannelNumber() {
        GroupList.Entry channel = selectedChannel;
        if (channel != null) {
            return channel.channelNumber;
        }
        return -1;
    }

    /**
     * Returns null while no key device is available, even though a selection may still be stored.
     */
    public GroupList.Entry getAvailableChannel() { return hasAvailableReceiver() ? selectedChannel : null; }

    /**
     * True only when the set is non-empty and every device reports isInfinite. The flag stays
     * false for an empty set.
     */
    public boolean hasOnlyInfiniteReceivers() {
        if (channelKeyReceivers == null) {
            return false;
        }
        boolean z = false;
        for (KeyDevice keyDevice : channelKeyReceivers) {
            if (!keyDevice.isInfinite()) {
                return false;
            }
            z = true;
        }
        return z;
    }

    /**
     * A non-null channel is applied only if callContext confirms its id and name exist. The stored
     * value is the group list's own entry for that id, not the argument. Null clears the
     * selection, and an unknown channel leaves it unchanged.
     */
    public void setCurrentChannel(GroupList.Entry channel) {
        String TAG = "ESCCSM";
        if (channel != null && callContext.groupExists(channel.id, channel.name)) {
            selectedChannel = callContext.groups.getEntryByGid(channel.id);
            LogUtil.logWithName(LogUtil.startMessage("setCurrentChannel: curChan=").append(selectedChannel.channelNumber)
                    .append(",  e="), selectedChannel.name, TAG);
        } else if (channel == null) {
            selectedChannel = null;
        }
    }

    /**
     * Receives key-device callbacks and owns the announce wake lock and both scheduler timers.
     */
    public class ChannelSelectController implements KeyDevice.ChannelKeyListener {

        private static final String LOG_TAG = "ESCCSM";
        public final ChannelSelector selector = ChannelSelector.this;
        /**
         * The one announce lock tracked at a time. Each new announcement releases the previous
         * lock before acquiring its own.
         */
        public PowerManager.WakeLock announceWakeLock;
        /**
         * Restarted on each valid selection. Rapid key turns therefore announce only the last
         * channel, once 500 ms pass with no further selection.
         */
        public BaseStateOperation channelSelectTimer;
        public BaseStateOperation languageSelectTimer;


        ChannelSelectController() {
            announceWakeLock = null;
            channelSelectTimer = new BaseStateOperation() {
                @Override
                public void expired() {
                    // Expiry hands the work to mainHandler, so listener calls and playback run on
                    // that handler's thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Debugger.i(LOG_TAG, LogUtil.startMessage("channelSelectTimer Expired, selecting channel ").append(selectedChannel).toString());

                            GroupList grpList = callContext.groups;
                            if (grpList == null) {
                                Debugger.w(LOG_TAG, "Don't have group list yet. Ignore channel selection");

                            } else {
                                // With no stored selection but a non-empty list, channel 1 is used
                                // as a fallback. If that lookup returns null, nothing is announced
                                // and the wake lock is left to its timeout.
                                if (selectedChannel == null && grpList.entries != null && grpList.entries.length > 0) {
                                    selectedChannel = grpList.getEntryByChannel(1);
                                }

                                Debugger.w(LOG_TAG, LogUtil.startMessage("channelSelectTimer: check: chan=")
                                        .append(selectedChannel != null ? selectedChannel.channelNumber : 0).toString());

                                if (selectedChannel != null) {
                                    synchronized (selectionListeners) {
                                        if (!selectionListeners.isEmpty()) {
                                            GroupListener[] local = selectionListeners.toArray(new GroupListener[0]);
                                            for (GroupListener listener : local) {
                                                listener.onGroupSelected(selectedChannel);
                                            }
                                        }
                                    }

                                    synchronized (this) {
                                        // The channel is played only while announcePending is
                                        // false.
                                        if (!announcePending) {
                                            //play
                                            Debugger.w(LOG_TAG, "channelSelectTimer playCurrentChannel: " + selectedChannel);
                                            callContext.serviceBridge.playChannel(selectedChannel.channelNumber);
                                        }
                                    }

                                    //release the announce wakelock a little later
                                    PowerManager.WakeLock oldWakeLock = announceWakeLock;
                                    // The field is cleared before the delayed release, so a
                                    // selection within the next second acquires a fresh lock
                                    // instead of releasing this one early. This lock is released
                                    // 1000 ms later, unless its 10 s acquire timeout ends it
                                    // first.
                                    announceWakeLock = null;
                                    mainHandler.postDelayed(new WakeLockReleaseTask(ChannelSelectController.this, oldWakeLock), 1000L);
                                }
                            }

                        }
                    });
                }
            };

            // Expiry posts a LanguageSelectTask for this controller to mainHandler.
            languageSelectTimer = new BaseStateOperation() {
                @Override
                public void expired() {
                    mainHandler.post(new LanguageSelectTask(ChannelSelectController.this));
                }
            };
        }

        @Override
        public void selectChannel(KeyDevice device, int channel) {
            String TAG = "ESCCSM";

            LogUtil.logFlag(new StringBuilder().append("selectChannel=").append(device).append(",channel=")
                    .append(channel).append(",currentSelectedChannel="), selectedChannel == null, TAG);

            if (selectedChannel != null) {
                LogUtil.logWithInt(LogUtil.startMessage("selectChannel currentSelectedChannelNumber="),
                        selectedChannel.channelNumber, TAG);
            }

            // A sequential device reporting the channel that is already selected is ignored, so no
            // new announcement starts. Other devices re-select and re-announce the same channel.
            if (selectedChannel != null && selectedChannel.channelNumber == channel && device.isSequential()) {
                return;
            }
            selectChannelInternal(channel);
        }

        /**
         * A channel is valid when it lies between 1 and getMaxChannelNumber and has an entry.
         * Example: with maximum 8, channel 0, channel 9, or 5 when 5 has no entry all go to
         * notifyInvalidSelection.
         */
        public void selectChannelInternal(int channel) {
            Debugger.i(LOG_TAG, LogUtil.startMessageWithInt("selectChannelInternal channel=", channel, ",count=")
                    .append(getChannelCount()).toString());

            if (channel > 0) {
                GroupList grpList = callContext.groups;
                int count = grpList != null ? grpList.getMaxChannelNumber() : 0;
                if (channel <= count) {
                    GroupList.Entry ee = callContext.groups.getEntryByChannel(channel);
                    LogUtil.logWithText(LogUtil.startMessageWithInt("selectChannelInternal channel=", channel, ", entry="),
                            ee != null ? ee.name : "null", LOG_TAG);

                    if (ee != null) {
                        selectedChannel = ee;

                        // Cancelling first makes each new selection restart the 500 ms countdown.
                        callContext.scheduler.cancelTimer(this.channelSelectTimer);

                        Debugger.i(LOG_TAG, "Start announce channel");
                        if (announceWakeLock != null) {
                            releaseWakeLock(announceWakeLock);
                        }
                        announceWakeLock = callContext.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogObserver.TAG + ":PlayChannelSelectedWakeLock");
                        // The 10 s timeout bounds how long the lock is held if the delayed release
                        // never runs.
                        announceWakeLock.acquire(10000L);
                        callContext.scheduler.setTimer(this.channelSelectTimer, 500L);

                        // Returning here skips the invalid-selection notification below.
                        return;

                    }
                }
            }

            notifyInvalidSelection(channel);
        }

        /**
         * Clears the selection unless every key device is infinite, and cancels any pending
         * announcement. The rejected number, not the kept channel, is reported through
         * onIndexChanged.
         */
        public final void notifyInvalidSelection(int channel) {
            Debugger.w(LOG_TAG, LogUtil.startMessageWithInt("Invalid selection=", channel, ",count=").append(getChannelCount()).toString());

            if (!hasOnlyInfiniteReceivers()) {
                //keep the selection only when every receiver is infinite
                selectedChannel = null;
            }
            callContext.scheduler.cancelTimer(this.channelSelectTimer);

            synchronized (selectionListeners) {
                if (!selectionListeners.isEmpty()) {
                    GroupListener[] local = selectionListeners.toArray(new GroupListener[0]);
                    for (GroupListener listener : local) {
                        listener.onIndexChanged(channel);
                    }
                }
            }
        }

        @Override
        public void onChannelSelectorAttached() {
            onSelectorStateChanged(true);
        }

        @Override
        public void onChannelSelectorDetached() {
            onSelectorStateChanged(false);
        }

        /**
         * Attach and detach both end here; listeners receive the flag through onStateChanged.
         */
        private void onSelectorStateChanged(boolean isAttached) {
            synchronized (selectionListeners) {
                for (GroupListener listener : selectionListeners.toArray(new GroupListener[0])) {
                    listener.onStateChanged(isAttached);
                }
            }
        }

        /**
         * On the first two tunables types, with language selection on and no calls, this steps the
         * language index backward and announces it instead of changing channel. On the third type
         * nothing changes. Otherwise, while the session state is nonzero, it searches downward
         * from the channel below the current one for an existing entry.
         */
        @Override
        public void selectPrevious() {
            Debugger.i(LOG_TAG, "selectPrevious");

            PlatformTunables platformTunables = PlatformTunablesHelper.tunables();
            if (platformTunables instanceof TalkpodN50 || platformTunables instanceof TalkpodN50A) {
                if (languageSelectionEnabled && !callContext.callManager.hasCalls()) {
                    if (languageIndex > 0) {
                        languageIndex--;
                    } else {
                        // Wraps from the first language to the last; with the two entries, index 0
                        // becomes 1.
                        languageIndex = languages.length - 1;
                    }
                    Debugger.i(LOG_TAG, LogUtil.startMessage("language selected: ").append(languages[languageIndex]).toString());
                    announceLanguage();
                    return;
                }
            }

            if (!(platformTunables instanceof Telo390)) {
                Debugger.i(LOG_TAG, "selectPreviousChannel");

                if (callContext.getSessionState() != 0) {

                    GroupList grpList1 = callContext.groups;

                    // Example: current channel 4 with no entry at 3 but one at 2 starts at 3,
                    // steps down to 2 and selects it. From channel 1 or no selection the start is
                    // 1, and the loop never runs.
                    int potentialIndex = (selectedChannel != null) ? selectedChannel.channelNumber : 0;
                    // A null grpList1 yields no candidate, as in selectNext.
                    if (selectedChannel != null && potentialIndex - 1 > 0) {
                        potentialIndex = selectedChannel.channelNumber - 1;
                    } else {
                        potentialIndex = 1;
                    }

                    GroupList.Entry candidate;
                    candidate = grpList1 != null ? grpList1.getEntryByChannel(potentialIndex) : null;

                    while (grpList1 != null && candidate == null && potentialIndex > 1) {
                        potentialIndex--;
                        candidate = grpList1.getEntryByChannel(potentialIndex);
                    }

                    // When the search finds nothing, the current channel number is passed again,
                    // which restarts its announcement. With no selection, the last number tried is
                    // passed, and it fails validation if empty.
                    if (candidate == null) {
                        if (selectedChannel != null) {
                            potentialIndex = selectedChannel.channelNumber;
                        }
                    }

                    selectChannelInternal(potentialIndex);

                }
            } else {
                ESChatService service = callContext.service;
            }
        }

        /**
         * Mirrors selectPrevious: the language index steps forward and wraps to 0, and the channel
         * search moves upward, capped at getMaxChannelNumber.
         */
        @Override
        public void selectNext() {
            Debugger.i(LOG_TAG, "selectNext");

            PlatformTunables platformTunables = PlatformTunablesHelper.tunables();
            if (platformTunables instanceof TalkpodN50 || platformTunables instanceof TalkpodN50A) {
                if (languageSelectionEnabled && !callContext.callManager.hasCalls()) {
                    if (languageIndex < languages.length - 1) {
                        languageIndex++;
                    } else {
                        languageIndex = 0;
                    }
                    Debugger.i(LOG_TAG, LogUtil.startMessage("language selected: ").append(languages[languageIndex % languages.length]).toString());
                    announceLanguage();
                    return;
                }
            }

            if (!(platformTunables instanceof Telo390)) {
                Debugger.i(LOG_TAG, "selectNextChannel");

                if (callContext.getSessionState() != 0) {
                    //select next avail group to right
                    GroupList grpList = callContext.groups;
                    int cCount = (grpList != null) ? grpList.getMaxChannelNumber() : 0;

                    // Example: maximum 6, current 4, no entry at 5 but one at 6 starts at 5, steps
                    // to 6 and selects it. From channel 6 the start is clamped to 6, so the same
                    // channel is reselected, with no wrap to 1. With no selection the search
                    // starts at 1.
                    int potentialIndex = 1;

                    if (selectedChannel != null) {
                        potentialIndex = selectedChannel.channelNumber + 1;
                        if (potentialIndex > cCount) {
                            potentialIndex = cCount;
                        }
                    }

                    // With a null group list there is no candidate and cCount is 0.
                    GroupList.Entry candidate = grpList != null ? grpList.getEntryByChannel(potentialIndex) : null;
                    while (candidate == null && potentialIndex < cCount) {
                        potentialIndex++;
                        candidate = grpList.getEntryByChannel(potentialIndex);
                    }

                    // If no entry exists above, the current channel is reselected and announced
                    // again.
                    if (candidate == null) {
                        if (selectedChannel != null) {
                            potentialIndex = selectedChannel.channelNumber;
                        }
                    }

                    selectChannelInternal(potentialIndex);

                }
            } else {
                ESChatService service = callContext.service;
            }
        }


        /**
         * Same wake-lock handling as a channel selection, but the language timer fires after 250
         * ms and posts LanguageSelectTask.
         */
        public final void announceLanguage() {
            Debugger.i(LOG_TAG, "Start announce language");
            if (announceWakeLock != null) {
                releaseWakeLock(announceWakeLock);
            }
            announceWakeLock = callContext.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogObserver.TAG + ":PlayLanguageSelectedWakeLock");
            announceWakeLock.acquire(10000L);
            callContext.scheduler.setTimer(languageSelectTimer, 250L);
        }

        /**
         * The isHeld check turns the call into a no-op for a lock that already timed out or was
         * released. The delayed release and the acquire timeout can both end the same lock, and
         * releasing an unheld reference-counted wake lock throws.
         */
        public final void releaseWakeLock(PowerManager.WakeLock wakeLock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                Debugger.i(LOG_TAG, "Release wakeLock " + wakeLock);
                wakeLock.release();
            }
        }
    }
}
