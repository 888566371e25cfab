/*
 * Turns Android interruption-filter changes into implicit DND updates on the owning
 * ServiceStateProvider, depending on the current ringer mode. Only the normal ringer mode is
 * translated into an update.
 */
package app.audio.routing;

import android.app.NotificationManager;
import android.media.AudioManager;

import com.milalia.eptt.jcommon.Debugger;

public final class ZenModeListener implements DndReceiver.DndListener {

    private static final String TAG = "SSSP";

    public final ServiceStateProvider owner;

    public ZenModeListener(final ServiceStateProvider owner) {
        this.owner = owner;
    }

    @Override
    public final void onInterruptionFilterChanged(final int newFilter) {
        final ServiceStateProvider owner = this.owner;
        final int ringerMode = owner.audioManager.getRingerMode();
        Debugger.i(TAG, "Zen mode change: filter=" + newFilter + ", rm=" + ringerMode);

        // In vibrate mode nothing happens; silent and other ringer modes match no case and also do
        // nothing.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_VIBRATE: {
                return;
            }
            case AudioManager.RINGER_MODE_NORMAL: {
                // The priority, none and alarms filters count as a silent ringer, so the
                // silent-mode DND option applies, and the all filter maps back to normal. Any
                // other filter value, e.g. INTERRUPTION_FILTER_UNKNOWN, changes nothing.
                switch (newFilter) {
                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                    case NotificationManager.INTERRUPTION_FILTER_ALARMS: {
                        owner.updateImplicitDnd(AudioManager.RINGER_MODE_SILENT);
                        return;
                    }
                    case NotificationManager.INTERRUPTION_FILTER_ALL: {
                        owner.updateImplicitDnd(AudioManager.RINGER_MODE_NORMAL);
                        return;
                    }
                }
                return;
            }
        }
    }
}
