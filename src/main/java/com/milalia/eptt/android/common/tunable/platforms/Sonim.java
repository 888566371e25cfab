package com.milalia.eptt.android.common.tunable.platforms;

import android.media.MediaRecorder;

import com.milalia.eptt.android.common.tunable.PlatformTunables;

/**
 * Abstract class to cover devices in the Sonim Product lines
 */
public abstract class Sonim extends PlatformTunables {

    /**
     * Whether the device has an end / power hardware key.
     */
    public boolean hasEndKey = false;
    /**
     * Subclasses set these to true for Sonim models that have the hardware or API.
     */
    public boolean hasSecureFileApi = false;

    public Sonim() {
        // Beeps start without a minimum playout buffer, and ringtones get four silence frames
        // prepended.
        minPlayoutBufferBeep = 0;
        prependRingtoneSilenceFrames = 4;
        micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        // Every Sonim model defaults to purpose-built PTT; subclasses may clear it.
        isPurposeBuiltPttDevice = true;
    }
}
