package app.audio.routing;

import com.milalia.eptt.android.common.AudioDevice;

/**
 * Interface for classes that wish to be notified about changes in the audio
 * devices available.
 *
 */
public interface AudioDeviceListener {

	/**
	 * Receives the full set of devices available after each change.
	 */
	void onAudioDevicesChanged(AudioDevice devices[]);
}
