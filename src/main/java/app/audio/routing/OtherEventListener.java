/*
 * Maps the numeric codes of non-PTT button events onto call and channel actions of the core
 * service manager. Code 0 ends all calls and code 1 detects a double press with a 500 ms timer.
 * Codes 3 and 2 open and close language selection. Code 4 plays a busy tone when the session state
 * is 0, and other codes do nothing.
 */
package app.audio.routing;

import android.content.SharedPreferences;

import app.audio.callroute.CallAudioManager;
import app.base.ButtonSource;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.jcommon.Debugger;

/**
 * This listener handles events that don't necessarily fit into the normal categories.
 */
public final class OtherEventListener implements ButtonSource.OtherEventListener {
    /**
     * Gives access to chatManager, which is read again on each event.
     */
    public final ButtonReceiverManager receiverManager;

    public final void handleOtherEvent(int code) {
        CoreServiceManager chatManager = this.receiverManager.chatManager;
        Debugger.i("ESCMan", "otherEventFired=" + code);
        if (code == 0) {
            // Checked first, so no end request is made or logged when there are no calls.
            if (chatManager.callManager.hasCalls()) {
                Debugger.i("ESCMan", "end all calls");
                chatManager.callManager.endAllCalls(2, false);
            }
        } else if (code == 1) {
            // a second press while the timer is pending counts as a double press
            if (chatManager.scheduler.hasTimer(chatManager.expiryTimer)) {
                // Cancelling the timer uses up the first press, so a third press starts a new 500
                // ms window.
                chatManager.scheduler.cancelTimer(chatManager.expiryTimer);
                if (chatManager.getSessionState() != 0) {
                    chatManager.serviceBridge.playChannel(chatManager.headsetMonitor.getCurrentChannelNumber());
                } else {
                    chatManager.serviceBridge.playBusyTone();
                }
            } else {
                // A first press only arms the timer. A second press within 500 ms takes the branch
                // above.
                chatManager.scheduler.setTimer(chatManager.expiryTimer, 500L);
            }
        } else if (code == 3) {
            ChannelSelector languageSelector = chatManager.headsetMonitor;
            // Opening the selection only sets the flag. The current channel is announced only on
            // the two matched platform classes.
            languageSelector.languageSelectionEnabled = true;
            PlatformTunables tunables = PlatformTunablesHelper.tunables();
            if (tunables instanceof TalkpodN50 || tunables instanceof TalkpodN50A) {
                languageSelector.callContext.serviceBridge.playChannel(languageSelector.getCurrentChannelNumber());
            }
        } else if (code == 2) {
            ChannelSelector languageSelector = chatManager.headsetMonitor;
            languageSelector.languageSelectionEnabled = false;
            PlatformTunables tunables = PlatformTunablesHelper.tunables();
            // On the first platform class the chosen language is always applied. On the second it
            // is applied only when the language index differs from the channel index.
            if (tunables instanceof TalkpodN50 || (tunables instanceof TalkpodN50A && languageSelector.languageIndex != languageSelector.channelIndex)) {
                // Holds the selector's monitor for as long as announcePending is TRUE, so the flag
                // is set and cleared inside one locked section.
                synchronized (languageSelector) {
                    Debugger.e("ESCCSM", "otherEventFired: loadChannelSounds");
                    languageSelector.announcePending = Boolean.TRUE;
                    CallAudioManager audioController = languageSelector.callContext.serviceBridge;
                    String[] strArr = languageSelector.languages;
                    // The index wraps with modulo: index 5 with 3 languages picks languages[2]. An
                    // empty array would throw ArithmeticException.
                    audioController.loadChannelSounds(strArr[languageSelector.languageIndex % strArr.length], false);
                    ServiceStateProvider sbManClass = languageSelector.callContext.coreStateManager;
                    String[] strArr2 = languageSelector.languages;
                    String str = strArr2[languageSelector.languageIndex % strArr2.length];
                    // The chosen language is saved under the key "language" with apply, which
                    // writes to disk asynchronously.
                    SharedPreferences.Editor edit = sbManClass.context.getSharedPreferences("eschat-prefs", 0).edit();
                    edit.putString("language", str);
                    edit.apply();
                    languageSelector.announcePending = Boolean.FALSE;
                }
                // After saving, the channel index follows the language index, and then the current
                // channel is played.
                languageSelector.channelIndex = languageSelector.languageIndex;
                languageSelector.callContext.serviceBridge.playChannel(languageSelector.getCurrentChannelNumber());
                Debugger.e("ESCCSM", "otherEventFired: playCurrentChannel: " + languageSelector.selectedChannel);
            }
        } else if (code == 4) {
            // A nonzero session state makes this code do nothing.
            if (chatManager.getSessionState() == 0) {
                chatManager.serviceBridge.playBusyTone();
            }
        } else if (chatManager.service != null && code == 5) {
        }
    }

    public OtherEventListener(ButtonReceiverManager receiverManager) {
        this.receiverManager = receiverManager;
    }
}
