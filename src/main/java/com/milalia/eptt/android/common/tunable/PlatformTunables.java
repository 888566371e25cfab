/*
 * Holds the per-device settings the app reads for audio routing, beep and silence padding, input
 * hardware and storage options, with field initializers giving the defaults. Device-specific
 * variants are created by PlatformTunablesRegistry, and PlatformTunablesHelper caches the chosen
 * instance for the rest of the app. Instances can be converted to and from JSON with Gson, so a
 * stored or received configuration can replace the detected one.
 */
package com.milalia.eptt.android.common.tunable;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.google.gson.Gson;

/**
 * Centralizes platform specific configurations.
 *
 */
public class PlatformTunables {
	/**
	 * Gson skips static fields, so this constant never appears in the JSON.
	 */
	public static final String TAG = "PT";

	public int minPlayoutBufferBeep = 4;
	public int underflowFrameCount = 2;
	public int audioStream = AudioManager.STREAM_VOICE_CALL;
	public int audioStreamBluetooth = AudioManager.STREAM_VOICE_CALL;
	public int audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
	public int audioUsageBluetooth = AudioAttributes.USAGE_VOICE_COMMUNICATION;

	public boolean acquireAudioFocusOnForeground = false;
	public int postBeepSilenceFrames = 0;
	public boolean doVoiceCallEndSilence = true;
	public boolean changeInCallAudioMode = false;
	public int silenceFramesBetweenBeepAndRecord = 4;
	public int micSource = MediaRecorder.AudioSource.DEFAULT;
	public boolean ignoreWiredHeadset = false;
	public boolean hasEarpiece = true;
	public boolean hasAbsoluteVolumeControl = false;
	public int recentsMax = 100;
	public Class<?> customHeadsetStateReceiver = null;
	public boolean hasSmallScreenWithKeypad = false;
	public boolean hasTouchScreen = true;
	public boolean isPurposeBuiltPttDevice = false;
	public boolean hasDedicatedEmergencyButton = false;
	public boolean hasRockerSwitch = false;
	public boolean hasMutliMicSource = false;
	public boolean hasNoWayToStartApp = false;
	public boolean isHeadless = false;
	public boolean hasLed = false;
	public boolean useEncryptedDb = true;
	public boolean hasFlip = false;
	public boolean audioModeAlwaysInCommunication = false;
	public boolean playerAlwaysRunning = true;
	public int playerMaxNumSilentFrames = 25;
	public boolean alwaysUseNarrowbandVocoder = false;
	public boolean disableLocalEncryption = false;
	public boolean allowAudioPathConfiguration = true;
	public int prependBluetoothWarmupSilenceFrames = 24;
	public int prependRingtoneSilenceFrames = 0;
	public boolean stopPlayerAtRecordStart = false;

	/**
	 * Every built-in registration in PlatformTunablesRegistry passes this -1 as its version, the
	 * same value the two-argument register uses.
	 */
	public static long getVersion() {
		return -1;
	}

	/**
	 * Static, so a same-named static method in a subclass hides this one rather than overriding
	 * it.
	 */
	public static String[] getSignature() {
		return null;
	}


	// Use GSON to serialize to and from JSON

	public static PlatformTunables fromJson(String json) {
		Gson gson = new Gson();
		// Gson builds the object with the no-argument constructor, so fields missing from the JSON
		// keep the initializer defaults above.
		return gson.fromJson(json, PlatformTunables.class);
	}

	public String toJson() {
		Gson gson = new Gson();
		// Passing PlatformTunables.class makes Gson write the object through this declared type's
		// field set.
		return gson.toJson(this, PlatformTunables.class);
	}
}
