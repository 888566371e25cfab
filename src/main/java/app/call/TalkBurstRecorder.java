/*
 * Holds one pending talk-burst operation and the callback it fires. scheduleTalkBurst stores
 * expiringTalkBurst in the bound service's session controller with a 1000 ms timeout, and
 * cancelTimer cancels it there. When the operation expires it hands its burst to whatever callback
 * is set at that moment. Callers set the public fields before scheduling, and the service lookups
 * happen at each call, apart from burstTimer, which is taken once when the object is built.
 */
package app.call;

import app.audio.routing.BaseStateOperation;
import app.audio.routing.CallRecorder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.RecentCallCache;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

/**
 * Hands recorded talk bursts to a callback when their timed operation expires.
 */
public final class TalkBurstRecorder {

    /**
     * Callers must assign this before scheduleTalkBurst; cancelTimer skips a null value.
     */
    public ExpiringTalkBurst expiringTalkBurst;

    /**
     * Read at expiry, not when scheduling, so a callback swapped in before the timeout is the one
     * used.
     */
    public TalkBurstCallback talkBurstCallback;

    /**
     * Captured once from the recents manager. It stays null if the service was unbound at
     * construction, even after it binds later.
     */
    public RecentCallCache burstTimer;


    public TalkBurstRecorder() {
        final RecentCallCache playbackManager =
                (!ESChatServiceConnection.bound
                    ||  ESChatServiceConnection.service == null ||
                        ESChatServiceConnection.service.service.
                                core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.recentsManager;
        burstTimer = playbackManager;
    }


    /**
     * @return the bound service's recorder, or null when there is none.
     */
    public CallRecorder getTimer() {
        // The core itself is not checked for null here. A null core gives null through the final
        // ternary.
        final CoreServiceManager coreServiceManager =
                (!ESChatServiceConnection.bound
                    ||  ESChatServiceConnection.service == null) ?
                null :
                ESChatServiceConnection.service.service.core;
        return
                coreServiceManager == null ? null : coreServiceManager.playbackManager;
    }


    /**
     * Schedules the pending talk burst operation on the bound service.
     */
    public void scheduleTalkBurst() {
        final CoreServiceManager coreServiceManager =
                (!ESChatServiceConnection.bound
                    ||  ESChatServiceConnection.service == null) ?
                null :
                ESChatServiceConnection.service.service.core;
        if (coreServiceManager != null) {
            // expiringTalkBurst may still be null here if nothing has assigned it. Like the
            // playback timer (CallPlaybackViewModel), it runs one second ahead.
            coreServiceManager.sessionController.storeWithTimeout(
                    expiringTalkBurst, 1000L);
        }
    }


    /**
     * Cancels the pending talk burst operation, if the service is bound.
     */
    public void cancelTimer() {
        final CoreServiceManager coreServiceManager =
                (!ESChatServiceConnection.bound
                    ||  ESChatServiceConnection.service == null) ?
                null :
                ESChatServiceConnection.service.service.core;
        if (coreServiceManager != null && expiringTalkBurst != null) {
            coreServiceManager.sessionController.store.cancelTimer(expiringTalkBurst);
        }
    }


    /**
     * expired() ignores the boolean that play returns.
     */
    public interface TalkBurstCallback {

        boolean play(RecordedTalkBurst talkBurst);
    }


    /**
     * A plain mutable holder for a talk burst and four int fields, with no logic of its own.
     */
    public static final class TalkBurstState {
        public int     startTime;
        public int     endTime;
        public int     count;
        public int     flags;
        public RecordedTalkBurst  talkBurst;

    }


    /**
     * An inner class, so expired() can read the enclosing recorder's current talkBurstCallback.
     */
    public final class ExpiringTalkBurst extends BaseStateOperation {
        public RecordedTalkBurst talkBurst;

        public ExpiringTalkBurst(final RecordedTalkBurst talkBurst) {
            this.talkBurst = talkBurst;
        }

        /**
         * With no callback set, the expired burst is dropped without notice.
         */
        @Override public void expired() {
            final RecordedTalkBurst latestTalkBurst = talkBurst;
            TalkBurstCallback callback = talkBurstCallback;
            if (callback != null) {
                callback.play(latestTalkBurst);
            }
        }
    }
}
