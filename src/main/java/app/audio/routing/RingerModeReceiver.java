/*
 * Broadcast receiver that passes the current ringer mode to its listener whenever the ringer mode
 * changes; with no listener set, such broadcasts are ignored.
 */
package app.audio.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class RingerModeReceiver extends BroadcastReceiver {

    public RingerModeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = null;
        if (intent != null)
            action = intent.getAction();

        if ((action != null) && action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) &&
                (listener != null)) {

            // The mode is read from AudioManager when the broadcast is delivered, not from the
            // intent.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            listener.ringerModeChange(am.getRingerMode());
        }
    }

    public interface RingerModeListener {
        void ringerModeChange(int ringerMode);
    }
}
