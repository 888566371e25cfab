package app.audio.callroute;

/**
 * Told the stream volume, in percent of the maximum, whenever the audio layer sets it.
 */
public interface AudioEventListener {
    void onVolumeChanged(boolean isInCall, int volume);
}
