/*
 * Drives call-related screen changes by asking ViewPagerManager to place fragments at numbered
 * pager slots, choosing the layout from two feature checks on ConnectionFacade. A call screen is
 * opened either from an incoming call or from the channel or member screen.
 * endCallFromMemberScreen records the second case so endCall can restore the matching screen, and
 * endCall then clears it. processEndCallReason either ends the call at once or, for reason 17 on
 * the call detail view, arms a timer entry on the bound service's session controller. When that
 * timer expires, the call ends only if the callee controller reports no active call.
 * stopOverrideCallTimer cancels the pending entry.
 */
package app.drawer.dsl;

import app.audio.routing.BaseStateOperation;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.RequestStore;
import app.audio.routing.ServiceBinder;
import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.managers.Fragments;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class CallNavigator {
    private static final String TAG = "ICSN";

    public final ConnectionFacade commonUseCase;
    public final DefaultCalleeController callManagerUseCase;
    public final ViewPagerManager viewPagerManager;
    /**
     * Timer entry shared by processEndCallReason and stopOverrideCallTimer. The same instance is
     * the key checked with hasEntry, so a repeated reason-17 event does not store it twice while
     * it is pending.
     */
    public final BaseStateOperation overrideCallTimerCallback;
    /**
     * Set by navToChannelModeInCallScreen, then read and cleared by endCall, so it only affects
     * the next call end.
     */
    public boolean endCallFromMemberScreen;
    public CallEndListener callEndListener;

    public CallNavigator(ConnectionFacade commonUseCase1, DefaultCalleeController callManagerUseCase, ViewPagerManager vpm) {
        commonUseCase = commonUseCase1;
        this.callManagerUseCase = callManagerUseCase;
        viewPagerManager = vpm;

        overrideCallTimerCallback = new BaseStateOperation() {
            @Override
            public void expired() {
                // Ends the call only if no call became active during the wait; otherwise the
                // expiry does nothing.
                if (!callManagerUseCase.isCallActive()) {
                    Debugger.i(TAG, "overrideCallTimer endCall");
                    endCall();
                }
            }
        };
    }

    /**
     * Places the channel list at slot 1.
     */
    public final void navToChannelList(boolean isFromCallOGM, int position, boolean removePttFrag) {
        // Passes removePttFrag, isFromCallOGM and position, then false, in that order. The other
        // navigation methods fill the same argument slots with fixed or forwarded values.
        ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                new SwapFragment(1, Fragments.CHANNEL_LIST_FRAGMENT)), removePttFrag,
        isFromCallOGM, position, false);
    }

    public final void navToGroupMembers() {
        // Uses the fixed values true, false, -1 and false in the slots that navToChannelList fills
        // with removePttFrag, isFromCallOGM, position and false.
        ViewPagerManager.addOrReplaceFragments(viewPagerManager,
                kotlin.collections.CollectionsKt.arrayListOf(
                        new SwapFragment(1, Fragments.GROUP_MEMBERS_FRAGMENT)
                ), true, false, -1, false);
    }

    public final void navToInCallScreenFromIncomingCall(boolean mapTabCall, boolean inCall) {
        Debugger.i(TAG, "navToInCallScreenFromIncomingCall inCall=" + inCall + " mapTabCall=" + mapTabCall);
        // With the alternate feature on, this method does nothing. endCall and backOutMemberScreen
        // branch on the same check.
        if (!commonUseCase.isAlternateFeatureEnabled()) {
            if (commonUseCase.isAdditionalFeatureEnabled()) {
                Debugger.i(TAG, "navToInCallScreen inCall=" + inCall + " mapTabCall=" + mapTabCall);

                // Puts the call view at slot 4, forwarding inCall in the isFromCallOGM slot and
                // mapTabCall in the last slot.
                ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                                new SwapFragment(4, Fragments.CALL_VIEW_FRAGMENT)
                        ), true, inCall,
                        -1, mapTabCall);
                viewPagerManager.updateRecentsIcon(true);
            } else {
                StringBuilder logMessage = new StringBuilder("navToInCallScreenFromIncomingCall numOfConfiguredFrags=");
                logMessage.append(viewPagerManager.fragments.size());
                Debugger.i(TAG, logMessage.toString());
                // Without the additional feature no call view is placed here; a placeholder
                // fragment is added instead.
                viewPagerManager.addPlaceHolderFragment(true);
            }
            // Runs on both branches; the call-ended-elsewhere path of endCall makes the matching
            // call with false.
            viewPagerManager.cacheOrRemoveInCallScreen(true);
        }
    }

    public final void navToChannelModeInCallScreen(boolean isMemberScreen) {
        Debugger.i(TAG, " navToChannelModeInCallScreen : member screen flag " + isMemberScreen);
        // Remembered for endCall, which returns to the group-member screens instead of the channel
        // list or recents when this is true.
        endCallFromMemberScreen = isMemberScreen;

        ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                new SwapFragment(1, Fragments.CALL_VIEW_FRAGMENT)
                ), true, false, -1, false);
    }

    public final void backOutMemberScreen() {
        Debugger.i(TAG, "backOutMemberScreen : backing out member screen");
        if (commonUseCase.isAlternateFeatureEnabled()) {
            // Mask 3 forces isFromCallOGM to false and position to 0 and keeps removePttFrag true,
            // so this equals navToChannelList(false, 0, true).
            showChannelListDefaults(this, false, 0, true, 3);
        } else {
            ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                    new SwapFragment(1, Fragments.GROUP_MEMBER_LIST)
            ), true, false,
                    -1, false);
        }
    }

    // bits of mask select the default value for each argument
    public static void showChannelListDefaults (CallNavigator cn, boolean isFromCallOGM, int position, boolean removePttFrag, int mask) {
        // Each set mask bit replaces one argument: bit 1 sets isFromCallOGM to false, bit 2 sets
        // position to 0, and bit 4 sets removePttFrag to false. For example, mask 7 yields
        // navToChannelList(false, 0, false) whatever was passed in.
        cn.navToChannelList((mask & 1) != 0 ? false : isFromCallOGM,
                (mask & 2) != 0 ? 0 : position,
                (mask & 4) != 0 ? false : removePttFrag);
    }

    public final void navToRecentAndGroupMembers() {
        // Fills two slots in one call: recents at slot 4 and group members at slot 1.
        ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                new SwapFragment(4, Fragments.RECENT_LIST_FRAGMENT),
                new SwapFragment(1, Fragments.GROUP_MEMBERS_FRAGMENT)
        ), true, false, -1, false);
    }

    public final void processEndCallReason(int reason, ViewState currentFragment) {
        Debugger.i(TAG, "processEndCallReason : reason was " + reason + " viewState = " + currentFragment);

        // Any reason other than 17 ends the call immediately. Reason 17 can end it only through
        // the timer, and only when the current view state is the call detail one.
        if (reason != 17) {
            endCall();
        } else if (Intrinsics.areEqual(currentFragment, ViewState.CallDetailViewState.INSTANCE)) {
            // Binding, binder and core are each checked; if any is missing, no timer is armed and
            // the call is not ended here.
            if (ESChatServiceConnection.bound) {
                ServiceBinder serviceBinder = ESChatServiceConnection.service;
                if (serviceBinder != null) {
                    CoreServiceManager mQueuedGroupSource = serviceBinder.service.core;
                    if (mQueuedGroupSource != null) {
                        RequestStore mStickyCallListener = mQueuedGroupSource.sessionController;
                        if (!mStickyCallListener.hasEntry(overrideCallTimerCallback)) {
                            Debugger.i(TAG, "startOverrideCallTimer");
                            // After the timeout, the callback's expired method runs and calls
                            // endCall if no call is active.
                            mStickyCallListener.storeWithTimeout(overrideCallTimerCallback, 500L);
                        }
                    }
                }
            }
        }
    }

    public final void endCall() {
        Debugger.i(TAG, "endCall");
        // With the alternate feature on, only the slot-1 navigation runs. There is no direct call
        // to updateDrawerMenus, updateRecentsIcon or cacheOrRemoveInCallScreen on this branch.
        if (commonUseCase.isAlternateFeatureEnabled()) {
            if (endCallFromMemberScreen) {
                // Cleared before navigating so the next call end takes the default path unless the
                // flag is set again.
                endCallFromMemberScreen = false;
                navToGroupMembers();
            } else {
                // Mask 7 replaces all three arguments, giving navToChannelList(false, 0, false).
                showChannelListDefaults(this, false, 0, false, 7);
            }
        } else {
            viewPagerManager.updateDrawerMenus(false);

            if (endCallFromMemberScreen) {
                StringBuilder logMessage = new StringBuilder("endCall : call originated from member screen ");
                logMessage.append(endCallFromMemberScreen);
                Debugger.i(TAG, logMessage.toString());
                // Cleared before the second log line is built, so that line always records false.
                endCallFromMemberScreen = false;
                // Without the additional feature, a placeholder is added before recents and group
                // members are placed. With it, the recents icon is updated afterwards instead.
                if (!commonUseCase.isAdditionalFeatureEnabled()) {
                    StringBuilder placeholderLog = new StringBuilder("endCall : call originated from member screen ");
                    placeholderLog.append(endCallFromMemberScreen);
                    Debugger.i(TAG, placeholderLog.toString());
                    viewPagerManager.addPlaceHolderFragment(false);
                    navToRecentAndGroupMembers();
                } else {
                    navToRecentAndGroupMembers();
                    viewPagerManager.updateRecentsIcon(false);
                }
            } else {
                StringBuilder diffScreenLog = new StringBuilder("endCall : call originated from a diff screen ");
                diffScreenLog.append(endCallFromMemberScreen);
                Debugger.i(TAG, diffScreenLog.toString());
                // For a call ended from another screen, cacheOrRemoveInCallScreen is called with
                // false on both branches, mirroring the true call made when an incoming call
                // opened the call screen.
                if (!commonUseCase.isAdditionalFeatureEnabled()) {
                    viewPagerManager.addPlaceHolderFragment(false);
                    viewPagerManager.cacheOrRemoveInCallScreen(false);
                } else {
                    // Passes false in the removePttFrag slot, unlike the fixed true used by the
                    // other navigation methods here.
                    ViewPagerManager.addOrReplaceFragments(viewPagerManager, kotlin.collections.CollectionsKt.arrayListOf(
                            new SwapFragment(4, Fragments.RECENT_LIST_FRAGMENT)
                    ), false, false, -1, false);
                    viewPagerManager.cacheOrRemoveInCallScreen(false);
                    viewPagerManager.updateRecentsIcon(false);
                }

            }
        }
    }

    /**
     * Follows the same binding chain as processEndCallReason and does nothing when the service is
     * unbound. It cancels only when the entry is still pending.
     */
    public final void stopOverrideCallTimer() {
        if (ESChatServiceConnection.bound) {
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager mQueuedGroupSource = serviceBinder.service.core;
                if (mQueuedGroupSource != null) {
                    Debugger.i(TAG, "stopOverrideCallTimer");
                    RequestStore mStickyCallListener = mQueuedGroupSource.sessionController;
                    if (mStickyCallListener.hasEntry(overrideCallTimerCallback)) {
                        mStickyCallListener.store.cancelTimer(overrideCallTimerCallback);
                    }
                }
            }
        }
    }
}
