/*
 * Holds a target and a wake lock so that, when run, the wake lock can be passed to the c method of
 * the target's outer object.
 */
package app.audio.routing;

import android.os.PowerManager;

public final class WakeLockReleaser implements Runnable {
    public final ReleaseTarget target;
    public final PowerManager.WakeLock wakeLock;

    public WakeLockReleaser(ReleaseTarget releaseTarget, PowerManager.WakeLock wakeLock) {
        this.target = releaseTarget;
        this.wakeLock = wakeLock;
    }

    @Override
    public final void run() {
        this.target.outer.c(this.wakeLock);
    }
}
