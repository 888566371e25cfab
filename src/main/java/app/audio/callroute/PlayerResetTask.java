/*
 * Ends recorded playback and, unless the voice player should keep playing, stops it looping and
 * unpauses it. It then schedules CleanupTask in 500 ms. If the voice player was playing a loop,
 * tonePlaying is set, so CleanupTask puts off its finish by at least one more 500 ms round.
 */
package app.audio.callroute;

public final class PlayerResetTask implements Runnable {
    public final CallAudioManager controller;

    @Override
    public final void run() {
        CallAudioManager callAudioManager = this.controller;
        callAudioManager.recordedPlaybackActive = false;
        if (callAudioManager.voicePlayer != null && !callAudioManager.shouldPlayerKeepPlaying()) {
            if (callAudioManager.voicePlayer.playing && callAudioManager.voicePlayer.looping) {
                callAudioManager.tonePlaying = true;
            }
            callAudioManager.voicePlayer.setLooping(false);
            callAudioManager.voicePlayer.setPaused(false);
        }
        callAudioManager.handler.postDelayed(new CleanupTask(callAudioManager), 500L);
    }

    public PlayerResetTask(CallAudioManager callAudioManager) {
        this.controller = callAudioManager;
    }
}
