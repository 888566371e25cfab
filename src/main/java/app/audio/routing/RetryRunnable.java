/*
 * Replays a busy tone. Each run plays the tone and rearms the router's busy timer for 60 seconds.
 * After five retries it clears the timer reference instead.
 */
package app.audio.routing;

import com.milalia.eptt.jcommon.Debugger;

public final class RetryRunnable implements Runnable {
    public final AudioDeviceRouter router;

    public RetryRunnable(AudioDeviceRouter router) {
        this.router = router;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Debugger.i("ESCVoice", "count: " + router.retryCount);
        AudioDeviceRouter serviceManager = router;
        int i = serviceManager.retryCount;
        // Starting from 0, counts 0 through 4 each play a tone, so five tones play before the run
        // that stops.
        if (i < 5) {
            serviceManager.retryCount = i + 1;
            serviceManager.audioController.playBusyTone();
            serviceManager.scheduler.setTimer(serviceManager.busyTimeout, 60000L);
            return;
        }
        serviceManager.busyTimeout = null;
    }
}
