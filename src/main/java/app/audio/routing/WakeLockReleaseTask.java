/*
 * A Runnable that the channel select timer posts with a 1000 ms delay. It releases one captured
 * announce wake lock through the controller's releaseWakeLock, which ignores locks that are no
 * longer held.
 */
package app.audio.routing;

import android.os.PowerManager;

public final class WakeLockReleaseTask implements Runnable {
    public final ChannelSelector.ChannelSelectController owner;
    public final PowerManager.WakeLock wakeLock;

    public WakeLockReleaseTask(ChannelSelector.ChannelSelectController owner, PowerManager.WakeLock wakeLock) {
        this.owner = owner;
        this.wakeLock = wakeLock;
    }

    @Override
    public final void run() {
        this.owner.releaseWakeLock(this.wakeLock);
    }
}
