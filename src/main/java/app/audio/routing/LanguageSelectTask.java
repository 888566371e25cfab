package app.audio.routing;

import android.os.PowerManager;

import app.audio.callroute.VoiceAudioController;
import com.milalia.eptt.jcommon.Debugger;

/**
 * One timer step. It announces the current language unless an announcement is already pending,
 * then hands the wake lock to a delayed follow-up task.
 */
public final class LanguageSelectTask implements Runnable {
    public final LanguageSelector.PlaybackTimer.ReleaseTarget target;

    public LanguageSelectTask(LanguageSelector.PlaybackTimer.ReleaseTarget target) {
        this.target = target;
    }

    @Override
    public final void run() {
        BaseStateOperation operation = this.target;
        LanguageSelector.PlaybackTimer timer = this.target.timer;
        synchronized (operation) {
            if (!timer.selector.announcePending) {
                LanguageSelector selector = timer.selector;
                String[] languages = selector.languages;
                // The index is reduced modulo the list length, so it can keep counting up and
                // still wrap: index 5 with 3 languages plays entry 2. An empty list would throw
                // ArithmeticException here.
                Debugger.w("ESCCSM", "languageSelectTimer playCurrentLanguage: " + languages[selector.languageIndex % languages.length]);
                VoiceAudioController voiceAudio = selector.callContext.voiceAudio;
                String[] languageList = selector.languages;
                voiceAudio.playLanguageSelectedTone(languageList[selector.languageIndex % languageList.length]);
            }
        }

        // Ownership of the wake lock moves to LanguageDelayTask, which runs 500 ms later. Clearing
        // the field means the timer no longer holds a reference to it.
        PowerManager.WakeLock wakeLock = timer.announceWakeLock;
        timer.announceWakeLock = null;
        timer.selector.mainHandler.postDelayed(new LanguageDelayTask(operation, wakeLock), 500L);
    }
}
