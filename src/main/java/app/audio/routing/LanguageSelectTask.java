/*
 * Runs when the channel selector's language-select timer fires. Unless an announcement is pending,
 * it plays the tone for the current language. In every case it then hands the announce wake lock
 * to a WakeLockReleaseTask posted 500 ms later on the selector's main handler.
 */
package app.audio.routing;

import android.os.PowerManager;

import app.audio.callroute.CallAudioManager;
import com.milalia.eptt.jcommon.Debugger;

public final class LanguageSelectTask implements Runnable {
    public final ChannelSelector.ChannelSelectController target;

    public LanguageSelectTask(ChannelSelector.ChannelSelectController target) {
        this.target = target;
    }

    @Override
    public final void run() {
        BaseStateOperation operation = this.target.languageSelectTimer;
        ChannelSelector.ChannelSelectController timer = this.target;
        // Locking languageSelectTimer keeps the pending check and the play together against other
        // code synchronized on the same object.
        synchronized (operation) {
            if (!timer.selector.announcePending) {
                ChannelSelector selector = timer.selector;
                String[] languages = selector.languages;
                // The index wraps modulo the list length, so index 4 with 3 languages picks
                // languages[1]; the list must not be empty.
                Debugger.w("ESCCSM", "languageSelectTimer playCurrentLanguage: " + languages[selector.languageIndex % languages.length]);
                CallAudioManager voiceAudio = selector.callContext.serviceBridge;
                String[] languageList = selector.languages;
                voiceAudio.playLanguageSelectedTone(languageList[selector.languageIndex % languageList.length]);
            }
        }

        // Ownership of the wake lock moves to WakeLockReleaseTask, which runs 500 ms later. Clearing
        // the field means the timer no longer holds a reference to it.
        PowerManager.WakeLock wakeLock = timer.announceWakeLock;
        timer.announceWakeLock = null;
        timer.selector.mainHandler.postDelayed(new WakeLockReleaseTask(timer, wakeLock), 500L);
    }
}
