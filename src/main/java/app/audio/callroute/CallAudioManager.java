/*
 * Drives the audio for up to eight concurrent calls plus an emergency burst slot. Queued network
 * blobs are decoded through an Opus vocoder into a voice player, microphone PCM is encoded into
 * blobs for the call selected for transmit, and beeps and spoken channel numbers play on a second
 * player. Setup runs on two background threads: one builds the vocoder, players and recorder and
 * then releases initLock, so callers that need those objects must run waitForVoiceInit first; the
 * other loads the tone clips. Calls move through per-index state arrays (callActive, callPlaying,
 * callRecordState), and selectedTxCall and selectedRxCall decide which call may record or be
 * heard. Around this, the class picks input and output devices from a ranked preferred list,
 * requests and releases audio focus, toggles Bluetooth SCO, and restores or raises stream volume
 * through the nested CallVolumeController, with every delayed step posted on one Handler.
 */
package app.audio.callroute;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import app.base.StatefulDevice;

import app.core.api.VoiceBackend;

import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.android.common.EmergencyMode;
import com.milalia.eptt.android.common.audio.AudioRecorder;
import com.milalia.eptt.android.common.audio.ChannelWordMap;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoiceSender;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.opus.Opus;

import audio.codec.api.OpusCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Acts as the voice back end and as the listener for both players, the recorder, recorded-call
 * playback, headset state and audio focus, so events from those components land on the methods
 * below and update the shared public fields directly. Locking is limited to the recorder, the
 * recorder's vocoder, initLock, headsetListener, and this (for btScoCycling).
 */
public class CallAudioManager
        implements VoiceBackend,
        AudioPlayer.PlayerListener,
        AudioRecorder.RecorderCallback,
        RecordedCallPlayerInterface.Voice,
        StatefulDevice.StateListener,
        AudioManager.OnAudioFocusChangeListener {

    public interface AudioCallback {
    }

    public interface RouteListener {
    }

    private static final String TAG = "Audio";

    /**
     * Device-specific switches read throughout: audio mode changes, narrowband use, focus type,
     * Bluetooth usages and streams, volume handling and microphone source.
     */
    public final PlatformTunables tunables;

    /**
     * Observers registered per call index.
     */
    public final VoiceObserver[] observers;
    /**
     * Read by hasActiveCall to choose between the voice and tone players, the audio mode, the
     * stream type and the keep-playing rules; cleanupCall clears an entry.
     */
    public final boolean[] callActive;
    /**
     * False until the first blob of a talk spurt is queued; queueBlob uses the false state to play
     * the taken tone and size the jitter buffer once, and startPlayback resets it.
     */
    public final boolean[] callPlaying;

    /**
     * Entries are indexed by qualityIndex (0..7). nextVoiceSeq() and blobSeq() translate these
     * table values into the codes they return, and getFrameQualityIndex() only ever reads entry 4
     * or entry 7.
     */
    public static final int[] qualityTable = {10, 10, 10, 5, 2, 2, 2, 11};
    /**
     * Per-slot mode, with indices 0..7 for calls and 8 for the emergency burst; 1 marks recording
     * (set in startRecordInternal), 2 is set by startPlayback, and 0 is the cleared state; getMode
     * returns the raw value.
     */
    public final int[] callRecordState;
    /**
     * Null until the init thread creates it; the recorder and voicePlayer share this one instance.
     */
    public OpusCodec vocoder;
    /**
     * Plays decoded call audio and also the grant, deny and taken clips; unlike tonePlayer, it is
     * built with the vocoder.
     */
    public AudioPlayer voicePlayer;
    /**
     * A secondary player for tones and beeps.
     */
    public AudioPlayer tonePlayer;

    /**
     * Created on the init thread with the shared vocoder; its RecorderCallback events land on this
     * class.
     */
    public AudioRecorder recorder;

    /**
     * Call index that may record, or -1; startRecording and stopRecording reject other indices
     * with 3, and reset sets it back to -1.
     */
    public int selectedTxCall = -1;
    /**
     * Only blobs for this call index pass queueBlob; while it is 0 or more,
     * startRecordedVoicePlayback refuses to start.
     */
    public int selectedRxCall = -1;
    /**
     * Set by startRecordedVoicePlayback; while it is true, queueBlob drops live blobs and
     * playRecordedVoiceBlob accepts recorded ones.
     */
    public boolean recordedPlaybackActive = false;

    /**
     * Whether the earpiece may be used as an output device.
     */
    public boolean earpieceAllowed = true;

    /**
     * Whether this class has started SCO; compared with btScoState to spot a link reported as
     * disconnected while it should be running.
     */
    public boolean btScoRunning = false;
    /**
     * Last EXTRA_SCO_AUDIO_STATE value, seeded from the sticky broadcast returned at registration
     * and updated by headsetScoReceiver; -1 means not yet known.
     */
    public int btScoState = -1;
    /**
     * Test-and-set under synchronized(this), so only one SCO restart runs at a time; while it is
     * set, the stop path in setupBluetoothSco skips stopBluetoothSco.
     */
    public boolean btScoCycling = false; // Flag to indicate we're waiting for SCO to cycle

    /**
     * Chosen by selectInputDevice and handed to the recorder as its preferred device.
     */
    public AudioDeviceInfo inputDevice;
    /**
     * Chosen by selectOutputDevice; its type decides SCO handling, stream type, audio attributes
     * and whether the headset sound profile applies.
     */
    public AudioDeviceInfo outputDevice;

    /**
     * A list of preferred devices, if any.
     */
    public ArrayList<AudioDevice> preferredDevices;

    /**
     * May be null until assigned; getSoundProfile replaces a null value with a default
     * Configuration.
     */
    public Configuration config;

    /**
     * Monitor and flag for the init thread: ready flips once, under the lock, after the vocoder,
     * players and recorder exist.
     */
    public static final class PlayerReadyLock {
        public boolean ready = false;
    }

    public final PlayerReadyLock initLock = new PlayerReadyLock();

    /**
     * Selects the endless-alert player: true uses voicePlayer, false uses tonePlayer.
     */
    public boolean alertOnSecondaryPlayer;
    /**
     * Keeps endlessAlertTask rescheduling itself every 5 s; cleared by setEndlessAlert(false) or
     * cleanup.
     */
    public boolean endlessAlertActive;
    /**
     * Bound to the looper of the thread that builds this object; all delayed tasks, the players,
     * the recorder and the SDK 26+ focus listener use it.
     */
    public final Handler handler = new Handler();
    public final CallVolumeController callVolume = new CallVolumeController();
    public RouteListener listener;
    public final AudioManager audioManager;
    /**
     * Raw PCM clips filled in by the loader thread; each stays null until loaded, and every play
     * method checks its clip for null first.
     */
    public byte[] callStartTone = null;
    public byte[] floorDenyTone = null;
    public byte[] floorTakenTone = null;
    public byte[] spareTone3 = null;
    public byte[] spareTone4 = null;
    public byte[] floorGrantTone = null;
    public byte[] callLostTone = null;
    public byte[] busyBonkTone = null;
    public byte[] emergencyRingTone = null;
    public byte[] floorInterruptTone = null;
    public byte[] callStartToneAlt = null;
    public byte[] floorDenyToneAlt = null;
    public byte[] floorTakenToneAlt = null;
    public byte[] spareTone15 = null;
    public byte[] spareTone16 = null;
    public byte[] floorGrantToneAlt = null;
    public byte[] emergencyRingToneAlt = null;
    public byte[] floorInterruptToneAlt = null;
    /**
     * Ten spoken digit clips indexed 0..9 for playChannel, loaded for the current language by
     * loadChannelSounds.
     */
    public final byte[][] channelWordTones = new byte[10][];
    public byte[] channelTone = null;
    public byte[] languageSelectTone = null;
    /**
     * Language of the loaded channel clips; a non-forced loadChannelSounds request for the same
     * language is skipped.
     */
    public String languageCode = "en";

    /**
     * Index into qualityTable, read by nextVoiceSeq and getFrameQualityIndex.
     */
    public int qualityIndex = 0;
    /**
     * Frames per packet of the current codec setting, set when call audio starts.
     */
    public int numFrames;
    /**
     * Network speed type last reported by NetworkStateManager.
     */
    public int networkSpeedType;
    /**
     * True during a separate voice call; it blocks the busy tone and endless-alert sound, turns
     * Bluetooth always-on off, and keeps setupBluetoothSco from starting SCO.
     */
    public boolean voiceCallActive = false;

    /**
     * Set when a clip starts on tonePlayer; cleared in onPlayerStopped for that player.
     */
    public boolean tonePlaying = false;
    /**
     * Digit-reversal stack for playChannel; the loader thread creates it just before the channel
     * clips, so it exists by the time channelTone is non-null.
     */
    public Stack<Integer> toneQueue;
    /**
     * Last focus constant from AudioManager: positive for gains, negative for losses, and 0
     * (AUDIOFOCUS_NONE) after releaseAudioFocus.
     */
    public int audioFocusState = AudioManager.AUDIOFOCUS_NONE;
    /**
     * First byte of the last blob accepted by queueBlob; obtainFillBlob passes it to
     * vocoder.fillHole.
     */
    public int lastBlobByte;

    public final Context context;
    public final Vibrator vibrator;
    /**
     * Receives the new volume percentage from processCallVolume and also serves as the lock around
     * stream volume changes.
     */
    public final AudioEventListener headsetListener;
    /**
     * Reports wired headset state; it is either the class named in tunables or a
     * HeadsetPlugReceiver, and null if creation failed.
     */
    public StatefulDevice headsetReceiver = null;
    public MediaButtonHandler mediaButtonHandler = null;

    /**
     * Special handling flag that indicates we're playing an emergency mode.
     */
    public EmergencyMode emergencyMode = EmergencyMode.NONE;

    /**
     * Cleared whenever the recorder reports that it stopped.
     */
    public AudioDeviceInfo recordDevice = null;
    /**
     * When set, it receives the slot 8 audio and, in AMR emergency mode, takes over voice delivery
     * for the transmit call.
     */
    public EmergencyVoiceSender emergencyRecorder = null;
    public AudioCallback audioCallback = null;
    /**
     * Kept from the SDK 26+ request path so releaseAudioFocus can abandon that same request
     * object.
     */
    public AudioFocusRequest audioFocusRequest;
    /**
     * Set when a grant tone delays the recorder start; stopRecordInternal uses it to notify the
     * observer of a release during the tone.
     */
    public boolean waitingForRecorder;

    /**
     * Registers the receivers and starts both setup threads, then returns before audio is ready. A
     * non-null channelBeepFileNames is read up to index 19, so it needs at least 20 entries.
     */
    public CallAudioManager(final Context context, final String[] channelBeepFileNames, final AudioEventListener listener, final PlatformTunables tunables) {
        this.context = context;
        headsetListener = listener;
        this.tunables = tunables;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);

        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        final IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // SCO state updates are sticky broadcasts, so registerReceiver returns the latest one,
        // which gives btScoState its starting value.
        final Intent returnIntent = context.registerReceiver(headsetScoReceiver, btFilter);
        if (null != returnIntent) {
            btScoState = returnIntent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        }

        // When tunables names a class, it is built by reflection through a constructor taking a
        // Context; otherwise a HeadsetPlugReceiver listens for ACTION_HEADSET_PLUG. Any failure
        // leaves headsetReceiver null, which isTwoPinHeadset treats as no headset.
        if (null == headsetReceiver) {
            try {
                Debugger.i(TAG, "registerHeadsetReceiver");
                if (this.tunables.customHeadsetStateReceiver != null) {
                    headsetReceiver = (StatefulDevice) this.tunables.customHeadsetStateReceiver
                            .getConstructor(Context.class).newInstance(context);
                    headsetReceiver.setListener(this);
                } else {
                    final HeadsetPlugReceiver receiver = new HeadsetPlugReceiver(context);
                    context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                    headsetReceiver = receiver;
                    receiver.setListener(this);
                }
            } catch (final Exception e) {
                Debugger.e(TAG, "exception in registerHeadsetReceiver: " + e.toString());
                headsetReceiver = null;
            }
        }

        mediaButtonHandler = new MediaButtonHandler(this.context, handler);

        // Initialize core pieces, vocoder, players, etc.
        callRecordState = new int[9];
        observers = new VoiceObserver[8];
        callActive = new boolean[8];
        callPlaying = new boolean[8];
        for (int i = 0; i < 8; i++) {
            observers[i] = null;
            callActive[i] = false;
            callPlaying[i] = false;
        }
        callRecordState[8] = 0;

        // Loads the native library and builds the vocoder, players and recorder off the
        // constructing thread; other code waits through waitForVoiceInit or checks initLock.ready.
        new Thread("AudioInit") {
            public void run() {
                System.loadLibrary("jniopus");
                vocoder = new Opus();
                vocoder.init();
                vocoder.setDebugFilter(31);
                voicePlayer = new AudioPlayer("CAP", vocoder, tunables, handler);
                voicePlayer.listener = CallAudioManager.this;
                voicePlayer.setAudioAttributes(getAudioAttributes());

                tonePlayer = new AudioPlayer("NAP", null, tunables, handler);
                tonePlayer.listener = CallAudioManager.this;
                tonePlayer.setAudioAttributes(getAudioAttributes());

                recorder = new AudioRecorder(vocoder, handler);
                recorder.callback = CallAudioManager.this;
                recorder.audioSource = tunables.micSource;

                // Narrowband mode is applied to both directions and sets vocoder quality 11, the
                // value qualityTable holds at index 7.
                if (CallAudioManager.this.tunables.alwaysUseNarrowbandVocoder) {
                    voicePlayer.setNarrowband(true);
                    recorder.setNarrowband(true);
                    vocoder.setQuality(11);
                }

                if (CallAudioManager.this.tunables.audioModeAlwaysInCommunication) {
                    Debugger.i(TAG, "Change audio mode to communication: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                // Applies preferred devices that arrived before init finished; setPreferredDevices
                // handles lists that arrive later.
                if (preferredDevices != null) {
                    selectOutputDevice(true);
                    selectInputDevice(true);
                }
                Debugger.i(TAG, "ready");
                // ready is set and the waiters are woken under the same lock, so a thread in
                // waitForVoiceInit cannot miss the notification.
                synchronized (initLock) {
                    initLock.ready = true;
                    try {
                        initLock.notifyAll();
                    } catch (final Exception e) {
                        // IGNORED
                    }
                }
            }
        }.start();

        // Clip loading is not tied to initLock, so the tone fields may still be null after voice
        // init completes.
        new Thread() {
            public void run() {
                // Load the beep sound files and the channel sounds.
                String[] bns = channelBeepFileNames;
                if (bns == null) {
                    bns = AudioClipLoader.getBeepFileNames();
                }
                callStartTone = AudioClipLoader.loadBeep(bns[0]);
                floorDenyTone = AudioClipLoader.loadBeep(bns[1]);
                floorTakenTone = AudioClipLoader.loadBeep(bns[2]);
                spareTone3 = AudioClipLoader.loadBeep(bns[3]);
                spareTone4 = AudioClipLoader.loadBeep(bns[4]);
                floorGrantTone = AudioClipLoader.loadBeep(bns[5]);
                callLostTone = AudioClipLoader.loadBeep(bns[6]);
                busyBonkTone = AudioClipLoader.loadBeep(bns[8]);
                emergencyRingTone = AudioClipLoader.loadBeep(bns[10]);
                floorInterruptTone = AudioClipLoader.loadBeep(bns[11]);
                languageSelectTone = AudioClipLoader.loadBeep(bns[9]);
                callStartToneAlt = AudioClipLoader.loadBeep(bns[12]);
                floorDenyToneAlt = AudioClipLoader.loadBeep(bns[13]);
                floorTakenToneAlt = AudioClipLoader.loadBeep(bns[14]);
                spareTone15 = AudioClipLoader.loadBeep(bns[15]);
                spareTone16 = AudioClipLoader.loadBeep(bns[16]);
                floorGrantToneAlt = AudioClipLoader.loadBeep(bns[17]);
                emergencyRingToneAlt = AudioClipLoader.loadBeep(bns[18]);
                floorInterruptToneAlt = AudioClipLoader.loadBeep(bns[19]);
                // Created before the channel clips load, so playChannel, which requires
                // channelTone and every digit clip, never sees a null queue.
                toneQueue = new Stack<>();
                // null selects the device locale; force reloads the clips even though languageCode
                // starts as en.
                loadChannelSounds(null, true);
            }
        }.start();
    }

    @Override
    public void setObserver(final int index, final VoiceObserver observer) {
        Debugger.i(TAG, "registerObserver[" + index + "]: " + observer);
        observers[index] = observer;
    }

    @Override
    public int startRecordedVoicePlayback() {
        Debugger.i(TAG, "StartRecordedVoicePlayback");
        if (selectedRxCall >= 0) {
            Debugger.w(TAG, "Another call is currently selected. De-select it first");
            return 0;
        }
        // If a pending operation to stop playback is pending, preempt it
        handler.removeCallbacks(recordedPlaybackTask);

        recordedPlaybackActive = true;
        // Arms the one-shot volume setup, which CallVolumeController completes once the player
        // runs and the route is known.
        callVolume.initForSetup();
        setupAudio(true, false);
        voicePlayer.setKeepPlaying(shouldPlayerKeepPlaying());
        voicePlayer.setJitterFrames(4);
        startPlayer(voicePlayer);
        return 0;
    }

    @Override
    public int stopRecordedVoicePlayback() {
        Debugger.i(TAG, "StopRecordedVoicePlayback, voiceCallActive=" + voiceCallActive);

        if (recordedPlaybackActive) {
            // Stop the playback after a delay.
            handler.postDelayed(recordedPlaybackTask, 2000);
        }
        return 0;
    }

    @Override
    public int playRecordedVoiceBlob(final PcmSource blob) {
        if (!recordedPlaybackActive) {
            Debugger.i(TAG, "playRecordedVoiceBlob: another call is playing. drop.");
            return 0;
        }
        if (!vocoder.isBlobValid(blob.data, blob.length)) {
            Debugger.w(TAG, "recorded blob invalid, fill with silence");
            blob.length = vocoder.fillHole(blob.data, vocoder.getNumFrames());
        }
        // The flag is true for blobs shorter than 18 bytes; the player's return value is passed
        // through.
        return voicePlayer.addBlob(blob, blob.length < 18);
    }

    @Override
    public void cleanupCall(final int index) {
        Debugger.i(TAG, "cleanup[" + index + "], inCall=" + callActive[index] + ", voiceCallActive=" + voiceCallActive + ", selectedCallTx=" + selectedTxCall);
        if (callActive[index]) {
            callActive[index] = false;

            if (index == selectedTxCall) {
                waitingForRecorder = false;
            }

            if (!hasActiveCall() && !shouldPlayerKeepPlaying()) {
                voicePlayer.stop(true);
                voicePlayer.setKeepPlaying(false);
            }

            // Voice delivery from the emergency sender stops on any cleanup, but a burst still
            // recording keeps the recorder running and skips the delayed cleanup.
            if (null != emergencyRecorder) {
                emergencyRecorder.stopVoiceDelivery();
                if (emergencyRecorder.isRecording()) {
                    Debugger.w(TAG,
                            "Skip reset of cleanup since we are recording " +
                                    "emergency burst");
                    return;
                }
            }

            if (null != recorder) {
                // The shared recorder stops only when this is the transmit call or no call is
                // selected, so ending a listen-only call leaves another call's recording running.
                if (selectedTxCall == index || selectedTxCall < 0) {
                    synchronized (recorder) {
                        recorder.stop();
                    }
                }
            }
            handler.postDelayed(new CleanupTask(this), 500);
        }
    }

    /**
     * Forgets the calls of the last session before the core starts again: no call records or is
     * selected for transmit, and emergency mode ends.
     */
    public void reset() {
        Debugger.i(TAG, "reset");
        // Includes slot 8, so any emergency burst state is forgotten too; callActive and observers
        // are left as they are.
        for (int i = 0; i < callRecordState.length; i++) {
            callRecordState[i] = 0;
        }
        selectedTxCall = -1;
        waitingForRecorder = false;
        emergencyMode = EmergencyMode.NONE;
    }

    /**
     * Stops both players, releases the recorder, restores stream volume through callVolume.cleanup
     * and unregisters the SCO receiver. Clearing endlessAlertActive makes a pending
     * endlessAlertTask end at its next run without reposting.
     */
    public void cleanup() {
        endlessAlertActive = false;
        if (null != tonePlayer) {
            tonePlayer.setKeepPlaying(false);
            tonePlayer.stop(true);
        }
        if (null != voicePlayer) {
            voicePlayer.setKeepPlaying(false);
            voicePlayer.stop(true);
        }
        if (null != recorder) {
            recorder.release();
        }

        callVolume.cleanup();
        // Unregister the SCO state receiver
        try {
            context.unregisterReceiver(headsetScoReceiver);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public int startPlayback(final int index) {
        Debugger.i(TAG, "StartVoicePlayback[" + index + "]");
        callRecordState[index] = 2;
        callPlaying[index] = false;
        return 0;
    }

    @Override
    public int stopPlayback(final int index) {
        // Clears the call's mode; the voice player is left as it is.
        Debugger.i(TAG, "StopVoicePlayback[" + index + "]");
        callRecordState[index] = 0;
        return 0;
    }

    /**
     * Chooses who gets encoded audio: the emergency sender while slot 8 records, otherwise the
     * transmit call's observer, otherwise null. A transmit index outside 0..7 also yields null.
     */
    public final VoiceObserver getRecordTarget() {
        // If emergency burst is being recorded, select emergency observer
        if (callRecordState[8] == 1 &&
                null != emergencyRecorder) {
            return emergencyRecorder;
            // Otherwise, if a call is still selected for recording, give them audio
        } else if (selectedTxCall >= 0 && selectedTxCall < observers.length) {
            return observers[selectedTxCall];
        }

        // Nothing. Drop audio.
        Debugger.w(TAG, "No call set to record. Drop audio.");
        return null;
    }

    @Override
    public void releaseBlob(PcmSource blob) {
    }

    /**
     * If the transmit call is no longer recording but the emergency slot still is, as after the
     * takeover in startRecordInternal, nobody is told of the stop. Instead an EmergencyRestartTask
     * runs after 50 ms.
     */
    public void onRecorderStopped() {
        Debugger.i(TAG, "recorderStopped");
        recordDevice = null;

        // Tell the record target that recording has stopped, unless an emergency burst has to restart
        if (selectedTxCall >= 0 &&
                callRecordState[selectedTxCall] == 0 &&
                callRecordState[8] == 1 &&
                emergencyRecorder != null) {
            handler.postDelayed(new EmergencyRestartTask(this), 50);
            return;
        }

        final VoiceObserver obs = getRecordTarget();
        if (null != obs) {
            // Finishing the emergency burst clears slot 8 before its observer is told.
            if (obs == emergencyRecorder) {
                callRecordState[8] = 0;
            }
            obs.onRecordStopped();
        }
    }

    public void onPlayerStarted(final AudioPlayer player) {
        // Feeds CallVolumeController, which waits for a started player before it adjusts volume.
        Debugger.i(TAG, "player started, stream=" + player.getStreamType());
        callVolume.onPlayerReady();
    }

    /**
     * When the tone player stops and the voice player is idle, the same 500 ms CleanupTask as call
     * teardown runs. Every stop re-evaluates SCO, because player activity is one of its
     * conditions.
     */
    public void onPlayerStopped(final AudioPlayer player) {
        Debugger.i(TAG, "player stopped");
        if (player == tonePlayer) {
            tonePlaying = false;
            if (!voicePlayer.running) {
                handler.postDelayed(new CleanupTask(this), 500);
            }
        }
        setupBluetoothSco();
    }

    /**
     * Blocks the caller until the init thread sets ready. Interrupts are swallowed and the wait
     * resumes, so the method never returns before init is done.
     */
    public void waitForVoiceInit() {
        synchronized (initLock) {
            while (!initLock.ready) {
                Debugger.i(TAG, "wait for voice to init");
                try {
                    initLock.wait();
                } catch (final InterruptedException e) {
                    // IGNORED
                }
                Debugger.i(TAG, "voice finished init=" + initLock);
            }
        }
    }

    /**
     * Speaks a channel number: the channel word, then each decimal digit, all queued on the tone
     * player. Nothing plays unless the profile enables channel sounds and channelTone and all ten
     * digit clips are loaded; negative numbers are ignored.
     */
    public void playChannel(final int channelNumber) {
        final Configuration.SoundProfile profile = getSoundProfile();
        if ((tonePlayer != null) && profile.playChannelSounds.use) {
            boolean loaded = channelTone != null;
            for (final byte[] t : channelWordTones) {
                if (t == null) {
                    loaded = false;
                    break;
                }
            }
            if (loaded) {
                if (channelNumber >= 0) {
                    Debugger.i(TAG, "playing channel=" + channelNumber);
                    tonePlaying = true;
                    final boolean inCall = hasActiveCall();
                    if (!inCall) {
                        callVolume.initForSetup();
                    }
                    setupAudio(inCall, true);
                    startPlayer(tonePlayer);
                    tonePlayer.playPcm(channelTone, profile.toneGain.use, false);
                    // Digits come out least significant first, so they go on a stack and are
                    // popped in reading order: 305 pushes 5, 0, 3 and plays 3, 0, 5. Zero never
                    // enters the loop, hence the explicit push.
                    int pcn = channelNumber;
                    if (pcn == 0) {
                        toneQueue.push(0);
                    }
                    while (pcn > 0) {
                        final int digit = pcn / 10;
                        final int word = pcn - (10 * digit);
                        toneQueue.push(word);
                        pcn = digit;
                    }
                    while (!toneQueue.empty()) {
                        final int word = toneQueue.pop();
                        tonePlayer.playPcm(channelWordTones[word], profile.toneGain.use, false);
                    }
                }
            }
        }
    }

    /**
     * Skipped during a voice call or before the clip loads. As in the other tone methods, volume
     * setup is re-armed outside a call before setupAudio runs.
     */
    public void playBusyTone() {
        final Configuration.SoundProfile profile = getSoundProfile();
        if ((tonePlayer != null) && (busyBonkTone != null) && profile.playBusyBonk.use && !voiceCallActive) {
            Debugger.i(TAG, "playing busyBonk");
            tonePlaying = true;
            final boolean inCall = hasActiveCall();
            if (!inCall) {
                callVolume.initForSetup();
            }
            // reset=true forces device reselection and, with changeInCallAudioMode, sets the mode
            // to suit inCall.
            setupAudio(inCall, true);
            startPlayer(tonePlayer);
            tonePlayer.playPcm(busyBonkTone, profile.toneGain.use, false);
        }
    }

    /**
     * Unlike the other tones, this plays on the voice player, does not call setupAudio, and
     * honours useAltTones.
     */
    public void playDenyTone() {
        final Configuration.SoundProfile profile = getSoundProfile();
        if (null != voicePlayer && profile.playDenyTone.use) {
            byte[] toneBytes = voicePlayer.useAltTones ? floorDenyToneAlt : floorDenyTone;
            if (toneBytes != null) {
                Debugger.i(TAG, "playing floorDeny");
                startPlayer(voicePlayer);
                voicePlayer.playPcm(toneBytes, profile.toneGain.use, false);
            }
        }
    }

    public void playLanguageSelectMode() {
        final Configuration.SoundProfile profile = getSoundProfile();
        // Plays whenever the clip and tone player exist; no profile switch gates it.
        if ((tonePlayer != null) && (languageSelectTone != null)) {
            Debugger.i(TAG, "playing languageSelectMode");
            tonePlaying = true;
            final boolean inCall = hasActiveCall();
            if (!inCall) {
                callVolume.initForSetup();
            }
            setupAudio(inCall, true);
            startPlayer(tonePlayer);
            tonePlayer.playPcm(languageSelectTone, profile.toneGain.use, false);
        }
    }

    public void playLanguageSelectedTone(final String name) {
        // Loads the clip for the named language on every call, on the caller's thread, instead of
        // using a cached field.
        final byte[] langSelectedTone =
                AudioClipLoader.loadChannelBeep("language_selected.pcm", name);
        final Configuration.SoundProfile profile = getSoundProfile();
        if ((tonePlayer != null) && (langSelectedTone != null)) {
            tonePlaying = true;
            final boolean inCall = hasActiveCall();
            if (!inCall) {
                callVolume.initForSetup();
            }
            setupAudio(inCall, true);
            startPlayer(tonePlayer);
            tonePlayer.playPcm(langSelectedTone, profile.toneGain.use, false);
        }
    }

    /**
     * Loads the channel word and the ten digit clips for a language, using the device locale when
     * code is null. A matching languageCode skips the work unless force is set. Because
     * playChannel checks every clip for null, a clip that fails to load silences channel playback
     * instead of leaving a gap.
     */
    public void loadChannelSounds(final String code, final boolean force) {
        String lang = code;
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }

        if (!force && languageCode != null && languageCode.equals(lang)) {
            Debugger.i(TAG, "loadChannelSounds: curr: " + languageCode + " = req: " + lang + ", so skip loading.");
            return;
        }
        channelTone = AudioClipLoader.loadChannelBeep("word_channel.pcm", lang);

        // Supplies the clip name for each digit index 0..9.
        final HashMap<Integer, String> wordMap = new ChannelWordMap();

        for (int i = 0; i < channelWordTones.length; i++) {
            channelWordTones[i] = AudioClipLoader.loadChannelBeep(wordMap.get(i),
                    lang);
        }
        languageCode = lang;
    }

    @Override
    public boolean isPlaybackActive() {
        if (selectedTxCall >= 0 && recorder.isRecording()) {
            return true;
        }
        return false;
    }

    @Override
    public int getMode(final int index) {
        return callRecordState[index];
    }

    @Override
    public int startRecording(final int index) {
        Debugger.i(TAG, "StartVoiceRecord[" + index + "]: selectedCallTx=" + selectedTxCall);
        if (index != selectedTxCall) {
            Debugger.e(TAG, "StartVoiceRecord[" + index + "]: Cannot record on non-selected call: " + selectedTxCall);
            return 3;
        }

        if ((emergencyMode == EmergencyMode.AMR) && (null != emergencyRecorder)) {
            callRecordState[index] = 1;
            emergencyRecorder.setObserver(observers[index]);
            emergencyRecorder.startVoiceDelivery();
            return 0;
        }

        return startRecordInternal(index);
    }

    @Override
    public int stopRecording(final int index) {
        Debugger.i(TAG, "StopVoiceRecord[" + index + "]: selectedCallTx=" + selectedTxCall);
        if (index != selectedTxCall) {
            Debugger.e(TAG, "StopVoiceRecord[" + index + "]: Cannot record on non-selected call: " + selectedTxCall);
            return 3;
        }

        if ((emergencyMode == EmergencyMode.AMR) &&
                (null != emergencyRecorder)) {
            emergencyRecorder.stopVoiceDelivery();
            return 0;
        }

        return stopRecordInternal(index);
    }

    /**
     * Starts the local recorder for the transmit call or for emergency slot 8; other indices
     * return 3, and a slot already marked recording returns 0 at once. For a normal call, grant
     * feedback (vibration, grant tone) comes first, and when a tone plays the recorder start is
     * deferred.
     */
    public final int startRecordInternal(final int index) {
        if (index != selectedTxCall && index != 8) {
            Debugger.e(TAG, "startVoiceRecordInternal[" + index + "]: Cannot record on non-selected call: " + selectedTxCall);
            return 3;
        }
        if (callRecordState[index] == 1) {
            Debugger.e(TAG, "startVoiceRecordInternal[" + index + "]: Recorder already going");
            return 0;
        }
        // Marked under the same lock that guards recorder.stop.
        synchronized (recorder) {
            callRecordState[index] = 1;
        }

        if (index == 8) {
            // Emergency takeover: the transmit call's recording stops and its observer gets
            // onRecordError. The method returns without starting the recorder, and when the
            // recorder then reports its stop, onRecorderStopped sees slot 8 still at 1 and
            // schedules the emergency restart.
            if (index != selectedTxCall && selectedTxCall >= 0 && callRecordState[selectedTxCall] == 1) {
                Debugger.e(TAG, "Emergency record starting but another call is recording! Just switch it?!");
                synchronized (recorder) {
                    recorder.stop();
                }
                callRecordState[selectedTxCall] = 0;
                observers[selectedTxCall].onRecordError(2, "Emergency taking over");
                return 0;
            }
        } else {
            final Configuration.SoundProfile profile = getSoundProfile();
            if (profile.vibrateOnGrant.use) {
                // A 100 ms vibration when the profile asks for it on grant.
                vibrator.vibrate(100);
            }

            boolean playingFeedback = false;

            if ((null != voicePlayer) && profile.playGrantTone.use) {
                byte[] toneBytes = voicePlayer.useAltTones ? floorGrantToneAlt : floorGrantTone;
                if (toneBytes != null) {
                    playingFeedback = true;
                    Debugger.i(TAG, "playing floorGrant");
                    startPlayer(voicePlayer);
                    voicePlayer.playPcm(toneBytes, profile.toneGain.use, false);
                }
            }
            // The recorder does not start while the grant tone plays; waitingForRecorder records
            // that a start is still owed.
            if (playingFeedback) {
                Debugger.i(TAG, "Waiting to start recorder");
                waitingForRecorder = true;
                return 0;
            }
        }

        if (null == recorder) {
            return 2;
        }

        Debugger.i(TAG, "startRecorder using device " + (inputDevice != null ? inputDevice.getProductName() : "(null)") + "(" + AudioDevice.typeStr(inputDevice != null ? inputDevice.getType() : -1) + ")");
        recorder.prepare(true);
        recorder.start();
        return 0;
    }

    /**
     * Quits the emergency sender, then stops slot 8. stopRecordInternal does not clear slot 8;
     * onRecorderStopped clears it when it reports the stop to the emergency sender.
     */
    public int stopEmergencyRecord() {
        Debugger.i(TAG, "StopVoiceRecordEmergency: emergencyMode=" + emergencyMode);
        if (null != emergencyRecorder) {
            emergencyRecorder.quit();
        }
        return stopRecordInternal(8);
    }

    /**
     * Stops local recording for the transmit call or slot 8. After the index check (3 for others)
     * it always returns 0, and it does nothing unless the slot is marked recording.
     */
    public final int stopRecordInternal(final int index) {
        if (index != selectedTxCall && index != 8) {
            Debugger.e(TAG, "stopVoiceRecordInternal[" + index + "]: Cannot stop record on non-selected call: " + selectedTxCall);
            return 3;
        }

        // If we're busy playing the feedback tone for grant but somebody hit
        // release, ensure we remove the marker to start the recorder
        if (null != recorder && callRecordState[index] == 1) {
            synchronized (recorder) {
                recorder.stop();
            }
            if (index != 8) {
                callRecordState[index] = 0;
            }
            // and tell core that we interrupted the grant tone by
            // simulating a stopped call.
            if (waitingForRecorder && index != 8) {
                Debugger.w(TAG, "Stop record[" + index +
                        "] while waiting to start. Tell core");
                callRecordState[index] = 0;
                waitingForRecorder = false;
                observers[index].onRecordStopped();
            }
        }
        return 0;
    }

    @Override
    public int stampBlob(PcmSource blob, boolean silenceCheck) {
        if ((!silenceCheck && blob != null) || (silenceCheck && vocoder.isBlobValid(blob.data, blob.length))) {
            return vocoder.getFrameCount(blob.data, blob.length);
        }
        return 0;
    }

    @Override
    public int getFramesPerPacket() {
        return vocoder.getNumFramesForQuality(getFrameQualityIndex());
    }

    @Override
    public PcmSource obtainFillBlob(int selectedCall, int fillBytes) {
        Debugger.i(TAG, "fillHole: " + lastBlobByte);
        PcmSource blob = obtainBlob();
        blob.length = vocoder.fillHole(blob.data, lastBlobByte);
        return blob;
    }

    @Override
    public int queueBlob(final int index, final PcmSource blob) {
        if (index != selectedRxCall || recordedPlaybackActive) {
            Debugger.i(TAG, "playVoiceBlob[" + index + "]: " +
                    "another call is playing, drop. " +
                    "selectedCallRx=" + selectedRxCall +
                    ", recordedCallPlayback=" + recordedPlaybackActive);
            return 0;
        }

        if (null != voicePlayer) {
            // Saved so obtainFillBlob can pass it to fillHole.
            lastBlobByte = blob.data[0];

            if (!callPlaying[index]) {
                // First blob of this call: play the taken tone and set the jitter buffer
                final Configuration.SoundProfile profile = getSoundProfile();
                if ((null != voicePlayer) && profile.playTakenTone.use) {
                    final byte[] toneBytes =
                            voicePlayer.useAltTones ? floorTakenToneAlt : floorTakenTone;
                    if (toneBytes != null) {
                        Debugger.i(TAG, "playing floorTaken");
                        startPlayer(voicePlayer);
                        voicePlayer.playPcm(toneBytes,
                                profile.toneGain.use, false);
                    }
                }

                callPlaying[index] = true;
                // Jitter depth is 16 frames without QoS info. With it, the depth is the buffer
                // duration at 20 ms per frame, clamped to 2..32: 100 ms gives 5, 30 ms gives 1 and
                // so 2, and 1000 ms gives 50 and so 32.
                int jbf = 16;
                if (config.qosInfo != null) {
                    jbf = 2;
                    final int frames = config.qosInfo.jitterBufferDuration / 20;
                    if (frames >= jbf) {
                        jbf = (frames > 32) ? 32 : frames;
                    }
                    Debugger.i(TAG, "Set jitter frames to " + jbf);
                }
                voicePlayer.setJitterFrames(jbf);
            }

            startPlayer(voicePlayer);
            return voicePlayer.addBlob(blob, blob.length < 18);
        }
        return 2;
    }

    public final int getFrameQualityIndex() {
        // Only qualityIndex 7 reads entry 7 (value 11); indices 0..6 all read entry 4 (value 2).
        if (qualityIndex == 7) {
            return qualityTable[7];
        }
        return qualityTable[4];
    }

    @Override
    public int nextVoiceSeq() {
        switch (qualityTable[qualityIndex]) {
            case 2:
                return 6;
            case 5:
                return 4;
            case 11:
                return 11;
        }
        return 3;
    }

    @Override
    public int blobSeq(PcmSource blob) {
        switch (vocoder.getQualityForBlob(blob.data, blob.length)) {
            case 2:
                return 6;
            case 5:
                return 4;
            case 10:
                return 3;
            case 11:
                return 11;
        }
        return 0;
    }

    public void setVoiceCallActive() {
        // Re-evaluates Bluetooth always-on, which now takes its else branch and stops the voice
        // player unless another keep-playing rule holds.
        Debugger.i(TAG, "setVoiceCallActive");
        voiceCallActive = true;
        startBluetoothAlwaysOnIfNeeded(false);
    }

    public void onVoiceCallEnded() {
        // Clears the flag and re-applies Bluetooth always-on with a forced output reselection.
        // With a call still active, audio is set up again and a VoiceCallEndTask is posted after 5
        // s. callStartTone also plays at gain 0 when doVoiceCallEndSilence is set.
        Debugger.i(TAG, "voiceCallEnded");
        voiceCallActive = false;
        startBluetoothAlwaysOnIfNeeded(true);
        if ((null != tonePlayer) && (callStartTone != null)) {
            Debugger.i(TAG, "voiceCallEnded: playing voice call ended beep: " + hasActiveCall());
            if (hasActiveCall()) {
                setupAudio(true, true);
                handler.postDelayed(new VoiceCallEndTask(this), 5000);
                if (tunables.doVoiceCallEndSilence) {
                    startPlayer(tonePlayer);
                    tonePlayer.playPcm(callStartTone, 0, false);
                }
            }
        }
    }

    public void setEmergencyMode(EmergencyMode mode) {
        // The mode changes which sound profile getSoundProfile returns and, for AMR, how
        // startRecording and stopRecording behave.
        Debugger.i(TAG, "setEmergencyMode: " + mode);
        emergencyMode = mode;
    }

    @Override
    public void onAudioFocusChange(final int eventVal) {
        Debugger.i(TAG, "onAudioFocusChange: " + audioFocusState + " -> " + eventVal);

        switch (eventVal) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                if (audioFocusState != eventVal) {
                    audioFocusState = eventVal;
                    setupAudioForFocusGain();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (audioFocusState != eventVal) {
                    audioFocusState = eventVal;
                    Debugger.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS: "
                            + hasActiveCall());

                    mediaButtonHandler.unregisterMediaButton();
                    int cf = releaseAudioFocus(true);
                    Debugger.i(TAG, "onAudioFocusChange: releaseAudioFocus result: " + cf);

                    // Reset the recorder if there is an active call that is not recording
                    if (hasActiveCall() && (selectedTxCall < 0 || callRecordState[selectedTxCall] != 1)) {
                        recorder.stop();
                        recorder.prepare(true);
                    }

                }
                break;
            default:
                Debugger.w(TAG, "onAudioFocusChange: IGNORED " + eventVal);
                audioFocusState = eventVal;
        }
    }

    /**
     * Start and stop are idempotent; enabling again while active keeps the first player choice.
     */
    public final void setEndlessAlert(boolean enable, boolean onVoicePlayer) {
        if (enable) {
            if (!endlessAlertActive) {
                Debugger.i(TAG, "start endless alert task");
                endlessAlertActive = true;
                alertOnSecondaryPlayer = onVoicePlayer;
                handler.post(endlessAlertTask);
            }
        } else if (endlessAlertActive) {
            Debugger.i(TAG, "stop endless alert task");
            handler.removeCallbacks(endlessAlertTask);
            endlessAlertActive = false;
            alertOnSecondaryPlayer = false;
        }
    }

    /**
     * Requests focus unless it already holds the wanted kind: GAIN for a two-pin headset or
     * acquireAudioFocusOnForeground, otherwise GAIN_TRANSIENT_EXCLUSIVE. A request is made only
     * when no gain is held and either force is set or a two-pin headset is present. Returns true
     * only when granted, after running setupAudioForFocusGain.
     */
    public final boolean requestAudioFocus(boolean force) {
        boolean twoPin = isTwoPinHeadset();
        Debugger.i(TAG, "requestAudioFocus force=" + force + ", is2PHeadset=" + twoPin
                + ", currentAudioFocus=" + audioFocusState);
        int focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        int wantedFocus = !twoPin && !tunables.acquireAudioFocusOnForeground
                ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE : AudioManager.AUDIOFOCUS_GAIN;
        int currentFocus = audioFocusState;
        // Example: holding GAIN_TRANSIENT while GAIN is wanted passes this check, but the held
        // gain also blocks the request below, so the result is false.
        if (currentFocus == wantedFocus) {
            Debugger.i(TAG, "requestAudioFocus focus is already=" + audioFocusState + ", leave as is.");
            return false;
        }
        if (currentFocus != AudioManager.AUDIOFOCUS_GAIN && currentFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                && currentFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE && (force || twoPin)) {
            try {
                if (twoPin || tunables.acquireAudioFocusOnForeground) {
                    focusType = AudioManager.AUDIOFOCUS_GAIN;
                }
                int result;
                // On SDK 26+, an AudioFocusRequest delivered on handler is built and kept for
                // releaseAudioFocus; older versions use the stream of the voice player during a
                // call and the tone player otherwise.
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioFocusRequest request = audioFocusRequest = new AudioFocusRequest.Builder(focusType)
                            .setAudioAttributes(getAudioAttributes())
                            .setOnAudioFocusChangeListener(this, handler)
                            .build();
                    result = audioManager.requestAudioFocus(request);
                } else {
                    result = audioManager.requestAudioFocus(this,
                            (hasActiveCall() ? voicePlayer : tonePlayer).getStreamType(), focusType);
                }
                Debugger.i(TAG, "requestAudioFocus result: " + result + ", focusRequest=" + audioFocusRequest);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusState = focusType;
                    setupAudioForFocusGain();
                    return true;
                }
            } catch (Exception e) {
                Debugger.e(TAG, "Fail requestAudioFocus: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Opens the audio path for a call: the audio mode and devices are set up and audio focus is
     * asked for. Returns false when focus is neither granted nor already held.
     */
    public boolean openAudioPath(boolean force) {
        setupAudio(true, true);
        // Focus that is already held counts as success, since requestAudioFocus returns false when
        // nothing needed to change.
        return requestAudioFocus(force) || audioFocusState != AudioManager.AUDIOFOCUS_NONE;
    }

    /** Closes the audio path again: focus is released and the cleanup task restores the mode. */
    public void closeAudioPath() {
        releaseAudioFocus(true);
        handler.post(new CleanupTask(this));
    }

    /**
     * Abandons focus when a gain is held (a positive state) or when forced, and returns the
     * AudioManager result; the result is 0 when skipped or on an exception.
     */
    public final int releaseAudioFocus(boolean force) {
        Debugger.i(TAG, "releaseAudioFocus, currentAudioFocus=" + audioFocusState + ", force=" + force
                + ", focusRequest=" + audioFocusRequest);
        int result = 0;
        if (audioFocusState > 0 || force) {
            try {
                // Cleared before the call, so the state reads NONE even if abandoning throws.
                audioFocusState = 0;
                // An SDK 26+ request has to be abandoned with the same object; the listener-based
                // call is the fallback when none is stored.
                if (Build.VERSION.SDK_INT >= 26 && audioFocusRequest != null) {
                    result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                    return result;
                }
                result = audioManager.abandonAudioFocus(this);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Restores audio once focus arrives. For headset types 0 and 1 the media button is registered
     * and activated, and outside a call the floor-taken clip plays at gain 0. In a call, devices
     * are reselected, the voice player resumes if it should keep playing, and the recorder
     * restarts when the transmit call is marked recording but the recorder is neither starting nor
     * recording.
     */
    public final void setupAudioForFocusGain() {
        final boolean inCall = hasActiveCall();
        Debugger.i(TAG, "setupAudioForFocusGain, inCall=" + inCall + ", recorderState="
                + (recorder != null ? (Object) recorder.state : "null"));
        boolean useMediaButton = false;
        if (config != null && config.headsetSoundProfile != null && config.headsetSoundProfile.headsetType != null) {
            int headsetType = config.headsetSoundProfile.headsetType.use;
            useMediaButton = headsetType == 1 || headsetType == 0;
        }
        if (useMediaButton) {
            mediaButtonHandler.registerMediaButton();
            if (!inCall && tonePlayer != null && floorTakenTone != null) {
                Debugger.i(TAG, "playing silent");
                startPlayer(tonePlayer);
                tonePlayer.playPcm(floorTakenTone, 0, false);
            }
            mediaButtonHandler.setActive(true);
        }
        if (inCall) {
            setupAudio(true, true);
            if (voicePlayer != null) {
                boolean keepPlaying = shouldPlayerKeepPlaying();
                voicePlayer.setKeepPlaying(keepPlaying);
                if (keepPlaying) {
                    startPlayer(voicePlayer);
                }
            }
            if (recorder != null) {
                boolean recording = recorder.active
                        && (recorder.state == AudioRecorder.State.STARTING
                        || recorder.state == AudioRecorder.State.RECORDING);
                if (!recording && selectedTxCall >= 0 && callRecordState[selectedTxCall] == 1) {
                    Debugger.i(TAG, "startRecorder using device " + (inputDevice != null ? inputDevice.getProductName() : "(null)") + "(" + AudioDevice.typeStr(inputDevice != null ? inputDevice.getType() : -1) + ")");
                    if (selectedTxCall < 0 || callRecordState[selectedTxCall] != 1) {
                        recorder.prepare(false);
                    }
                    recorder.start();
                }
            }
        }
    }

    /**
     * Sets the current stream to the saved in-call percentage for headset or normal output,
     * falling back to the current percentage. Skipped when tunables grant absolute volume control
     * or no headsetListener exists.
     */
    public static void restoreStreamVolume(final CallAudioManager m) {
        if (!m.tunables.hasAbsoluteVolumeControl &&
                m.audioManager != null && m.headsetListener != null) {
            synchronized (m.headsetListener) {
                int stream = m.getStreamType();
                int vol = m.audioManager.getStreamVolume(stream);
                int max = m.audioManager.getStreamMaxVolume(stream);
                // The percentage is rounded up when integer division lost a step: volume 7 of 15
                // gives 46, which maps back to 6, so 47 is used (47*15/100 = 7).
                int curVolPct = vol * 100 / max;
                // Round the percentage up so it maps back to the current volume.
                if (curVolPct * max / 100 != vol) {
                    curVolPct++;
                }
                boolean isHeadset = m.isHeadsetDevice();
                int headsetVolume = m.context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).getInt(
                        isHeadset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume",
                        curVolPct);
                Debugger.i(TAG,
                        "restoreCurrentVolume(), stream=" + stream +
                                ", isHeadset=" + isHeadset + ", volume=" + curVolPct +
                                "->" + headsetVolume);
                // Example: a stored 40 percent with max 15 gives 6.
                int curVol = headsetVolume * max / 100;
                if (stream == AudioManager.STREAM_VOICE_CALL && curVol == 0) {
                    Debugger.i(TAG, "Raise volume from 0 to 1 because we cannot set " +
                            "a volume of 0 on STREAM_VOICE_CALL");
                    curVol = 1;
                }
                m.audioManager.setStreamVolume(stream, curVol, 0);

                // Read back so a device that ignores the request shows up in the log.
                int set = m.audioManager.getStreamVolume(stream);
                if (set != curVol) {
                    Debugger.w(TAG, "Unable to restoreCurrentVolume " + set + " != " + curVol);
                }
            }
        }
    }

    public boolean hasActiveCall() {
        // True when any of the eight calls is active.
        boolean result = false;
        for (boolean b : callActive) {
            if (b) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Lists devices for the requested directions; output lists lose the built-in earpiece when
     * earpieceAllowed is false.
     */
    public AudioDeviceInfo[] getAvailableDevices(boolean allowInput, boolean allowOutput) {
        int type = 0;
        if (allowInput) {
            type |= AudioManager.GET_DEVICES_INPUTS;
        }
        if (allowOutput) {
            type |= AudioManager.GET_DEVICES_OUTPUTS;
        }
        AudioDeviceInfo[] devices = audioManager.getDevices(type);
        if (allowOutput && !earpieceAllowed) {
            Debugger.i(TAG, "Remove earpiece from available devices");
            ArrayList<AudioDeviceInfo> trimmed = new ArrayList<>(devices.length);
            for (AudioDeviceInfo dev : devices) {
                if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    continue;
                }
                trimmed.add(dev);
            }
            devices = trimmed.toArray(new AudioDeviceInfo[0]);
        }
        return devices;
    }

    /**
     * Starts a player only if it is not running, on the current outputDevice and with fresh audio
     * attributes, since those depend on whether output is Bluetooth.
     */
    public final void startPlayer(AudioPlayer player) {
        if (!player.running) {
            int type = outputDevice != null ? outputDevice.getType() : 0;
            Debugger.i(TAG,
                    "startPlayerIfNeededAndAble " + player.name + " using device " + (outputDevice != null ? outputDevice.getProductName() : "(null)") +
                            "(" + AudioDevice.typeStr(type) + ")");

            // The player isn't running and we're able to start it
            player.setAudioAttributes(getAudioAttributes());
            player.start(outputDevice);

            // SCO is re-evaluated right after start, because a running player is one of its
            // conditions.
            setupBluetoothSco();

            // Inject silence in the voice player if connected to Bluetooth device and configuration is set
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                if (tunables.prependBluetoothWarmupSilenceFrames > 0) {
                    Debugger.i(TAG, "Inject pre-silence for Bluetooth warmup, frames=" + tunables.prependBluetoothWarmupSilenceFrames);
                    voicePlayer.prependWarmupSilence(tunables.prependBluetoothWarmupSilenceFrames);
                }
            }

            // Boost comes from the sound profile in force when the player starts.
            player.volumeBoost = getPlayerVolumeBoost();
        }
    }

    /**
     * SCO should run when a call is active or a player runs or should keep running, no voice call
     * is active, and output is Bluetooth. In that case, SCO that is believed running but reported
     * disconnected is cycled once, guarded by btScoCycling; otherwise SCO is started. Outside that
     * case, a running SCO is stopped unless a cycle is in progress.
     */
    public final void setupBluetoothSco() {

        int outputType = outputDevice != null ? outputDevice.getType() : 0;
        // A player that does not exist yet, before init finishes, counts as not running.
        final boolean playerActive = shouldPlayerKeepPlaying() || ((voicePlayer != null && voicePlayer.running) || (tonePlayer != null && tonePlayer.running));
        final boolean isActiveCall = hasActiveCall();

        Debugger.i(TAG, "setupBtSco type=" + AudioDevice.typeStr(outputType) + ", btScoRunning=" + btScoRunning + ", btScoState=" + btScoState + ", btScoCycle=" + btScoCycling + ", voiceCallActive=" + voiceCallActive + ", isPlayerRunning=" + playerActive + ", inCall=" + isActiveCall);
        if ((isActiveCall || playerActive) && !voiceCallActive &&
                (outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {

            //If we're supposed to be running but the bluetooth says we're off, cycle it.
            if (btScoRunning && btScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                boolean force = false;
                synchronized (this) {
                    if (!btScoCycling) {
                        // Test-and-set under this lock, so only one caller cycles SCO.
                        btScoCycling = force = true;
                    }
                }
                if (force) {
                    Debugger.w(TAG, "We think BT SCO is running but it isn't. Cycle it.");
                    audioManager.stopBluetoothSco();
                    if (btScoRunning) {
                        // The follow-up BluetoothScoTask is posted 1 s after the stop.
                        handler.postDelayed(new BluetoothScoTask(this), 1000);
                    }
                }
            } else if (!btScoRunning) {
                Debugger.i(TAG, "Start Bluetooth SCO");
                btScoRunning = true;
                synchronized (this) {
                    btScoCycling = true;
                }
                audioManager.startBluetoothSco();
                // A ResetFlagTask is posted 3 s after the start request.
                handler.postDelayed(new ResetFlagTask(this), 3000);
            }
        } else if (btScoRunning) {
            Debugger.i(TAG, "Stop Bluetooth SCO");
            btScoRunning = false;
            boolean force;
            synchronized (this) {
                // While a cycle is in progress, stopBluetoothSco is skipped and only btScoRunning
                // is dropped.
                force = !btScoCycling;
            }
            if (force) {
                audioManager.stopBluetoothSco();
            }
        }
    }

    /**
     * Returns the SCO stream for Bluetooth output; otherwise the voice player's stream during a
     * call and the tone player's stream outside one.
     */
    public int getStreamType() {
        // Bluetooth output uses the Bluetooth SCO stream
        if (outputDevice != null &&
                (outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            return AudioManager.STREAM_BLUETOOTH_SCO;
        }

        final AudioPlayer player = hasActiveCall() ? voicePlayer : tonePlayer;
        return player.getStreamType();
    }

    /**
     * Clamps the profile's boost to 0..120: 150 gives 120 and -5 gives 0.
     */
    public final int getPlayerVolumeBoost() {
        Configuration.SoundProfile profile = getSoundProfile();

        int boost = profile.volumeBoost.use;
        if (boost < 0) {
            boost = 0;
        } else if (boost > 120) {
            boost = 120;
        }
        Debugger.i(TAG, "Got VolumeBoost=" + boost);
        return boost;
    }

    /**
     * Precedence: emergency initiator, then emergency receiver, then headset output (wired, USB or
     * Bluetooth), then default.
     */
    public final Configuration.SoundProfile getSoundProfile() {
        // No config: fall back to a default one.
        if (null == config) {
            Debugger.e(TAG, "no config. create default one");
            // Later calls see the replaced config, since it is stored in the field.
            config = new Configuration();
        }

        if (emergencyMode == EmergencyMode.INITIATOR) {
            return config.emergencyInitiatorSoundProfile;
        }

        if (emergencyMode == EmergencyMode.RECEIVER) {
            return config.emergencyReceiverSoundProfile;
        }

        if (isHeadsetDevice()) {
            return config.headsetSoundProfile;
        }

        return config.defaultSoundProfile;
    }

    /**
     * Attributes follow the output. SDK 26+ uses a usage with speech content, older versions a
     * legacy stream type, and each is swapped for its Bluetooth variant when output is A2DP or
     * SCO.
     */
    public final AudioAttributes getAudioAttributes() {
        if (Build.VERSION.SDK_INT >= 26) {
            int usage = tunables.audioUsage;

            if (outputDevice != null &&
                    (outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                Debugger.i(TAG, "use bluetooth usage");
                usage = tunables.audioUsageBluetooth;
            }

            return new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        } else {
            int stream = tunables.audioStream;

            if (outputDevice != null &&
                    (outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || outputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                Debugger.i(TAG, "use bluetooth stream");
                stream = tunables.audioStreamBluetooth;
            }

            return new AudioAttributes.Builder()
                    .setLegacyStreamType(stream)
                    .build();
        }
    }

    @SuppressLint("InlinedApi")
    public final boolean isHeadsetDevice() {
        int type = outputDevice != null ? outputDevice.getType() : 0;
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    /**
     * Returns whether we should treat the wired audio peripheral as a 2-pin device
     * rather than a 3-pin device.
     * @return true if 2-pin. Otherwise, it's 3-pin.
     */
    public final boolean isTwoPinHeadset() {
        // Requires a headset receiver in state 1 and ignoreWiredHeadset off; then headsetType 1
        // means two-pin. Example: headsetType 0, or a missing profile, gives three-pin.
        boolean two_pin = false;
        if (headsetReceiver != null && !tunables.ignoreWiredHeadset && headsetReceiver.getState() == 1) {
            // If present, we need to check configuration. If not present, treat as if it is a three-pin device.
            if (config != null && config.headsetSoundProfile != null && config.headsetSoundProfile.headsetType != null) {
                two_pin = config.headsetSoundProfile.headsetType.use == 1;
            }
        }
        return two_pin;
    }

    public void onStateChanged(int state, boolean changed) {
        // On any headset state change, a two-pin headset triggers an unforced focus request, which
        // still proceeds because two-pin alone permits it.
        Debugger.i(TAG, "headsetState: " + state + ", " + changed);
        if (isTwoPinHeadset()) {
            requestAudioFocus(false);
        }
    }

    public void setPreferredDevices(ArrayList<AudioDevice> devices) {
        // Before init finishes, only the list is stored and the init thread applies it. After
        // init, reselection is forced only when a call is active; otherwise current devices are
        // kept while still listed.
        Debugger.i(TAG, "Set " + devices.size() + " preferred devices");
        this.preferredDevices = devices;
        if (initLock.ready) {
            final boolean isActiveCall = hasActiveCall();
            selectOutputDevice(isActiveCall);
            selectInputDevice(isActiveCall);
            startBluetoothAlwaysOnIfNeeded(false);
        }
    }

    /**
     * With bluetoothAlwaysOn and no voice call, the voice player starts in keep-playing mode
     * whenever output is Bluetooth, and force reselects the output first. Otherwise, the voice
     * player stops unless another keep-playing rule holds. SCO is re-evaluated either way.
     */
    public final void startBluetoothAlwaysOnIfNeeded(boolean force) {
        if (config != null && config.bluetoothAlwaysOn.use && !voiceCallActive) {
            Debugger.i(TAG, "startBluetoothAlwaysOnIfNeeded, setting=yes");
            if (force) {
                selectOutputDevice(true);
            }
            int outputType = outputDevice != null ? outputDevice.getType() : AudioDeviceInfo.TYPE_UNKNOWN;
            if (((outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) || (outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
                    && voicePlayer != null) {
                Debugger.i(TAG, "Starting Bluetooth Always On");
                voicePlayer.setKeepPlaying(true);
                voicePlayer.setAudioAttributes(getAudioAttributes());
                // Calls start directly instead of startPlayer, so it runs even when the player is
                // already running and adds no warmup silence.
                voicePlayer.start(outputDevice);
                voicePlayer.volumeBoost = getPlayerVolumeBoost();
            }
        } else {
            final boolean playerActive = shouldPlayerKeepPlaying();
            Debugger.i(TAG, "startBluetoothAlwaysOnIfNeeded, setting="
                    + (config != null && config.bluetoothAlwaysOn.use) + ", voiceCallActive="
                    + voiceCallActive + ", keepPlaying=" + playerActive);
            if (!playerActive && voicePlayer != null) {
                voicePlayer.stop(true);
                voicePlayer.setKeepPlaying(false);
            }
        }
        setupBluetoothSco();
    }

    /**
     * Two rules: a call or recorded playback together with playerAlwaysRunning; or
     * bluetoothAlwaysOn with Bluetooth output and no voice call.
     */
    public final boolean shouldPlayerKeepPlaying() {
        int outputType = outputDevice != null ? outputDevice.getType() : 0;

        Debugger.i(TAG, "shouldPlayerBeContinuouslyPlaying inCall=" + hasActiveCall() +
                ", rcp=" + recordedPlaybackActive + ", bao=" + (config != null && config.bluetoothAlwaysOn.use) +
                ", vca=" + voiceCallActive + ", type=" + outputType);

        return ((hasActiveCall() || recordedPlaybackActive) && tunables.playerAlwaysRunning) ||
                (config != null && config.bluetoothAlwaysOn.use && !voiceCallActive &&
                    (outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                );
    }

    /**
     * Tracks SCO state and reruns setupBluetoothSco, which is how a dropped link is noticed and
     * cycled.
     */
    public final BroadcastReceiver headsetScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null != intent && null != intent.getAction() && intent.getAction().equals(
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                btScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Debugger.i(TAG, "Bluetooth SCO State=" + btScoState);
                setupBluetoothSco();
            }
        }
    };

    /**
     * Repeats every 5 s while endlessAlertActive. Sound plays only in normal ringer mode without a
     * voice call; vibration runs in vibrate mode, or in normal mode when the profile asks. Silent
     * mode does neither but still reschedules.
     */
    public final Runnable endlessAlertTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i(TAG, "playEndlessAlert, enabled=" + endlessAlertActive);
            if (endlessAlertActive) {
                int ringerMode = audioManager.getRingerMode();
                boolean play = false;
                boolean vibrate = false;
                final Configuration.SoundProfile profile = getSoundProfile();
                final AudioPlayer playerToUse = alertOnSecondaryPlayer ? voicePlayer : tonePlayer;

                // Only play the beep if there is no voice call active and the ringer mode is ringing
                // Only vibrate the tone if ringer mode is ringing (and set to) or if in vibrate mode
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL && !voiceCallActive) {
                    play = true;
                }
                if ((ringerMode == AudioManager.RINGER_MODE_NORMAL && profile.vibrateOnIncomingCall.use)
                        || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    vibrate = true;
                }

                Debugger.i(TAG, "playEndlessAlert: rm=" + ringerMode + ", play="
                        + play + ", vib=" + vibrate);

                if (vibrate) {
                    vibrator.vibrate(2000);
                }

                if (playerToUse != null && callStartTone != null && play) {
                    Debugger.i(TAG, "playing endlessAlert");
                    boolean inCall = hasActiveCall();
                    if (!inCall) {
                        callVolume.initForSetup();
                    }
                    // The mode is set up for a call when a call is active or when the alert uses
                    // the voice player.
                    setupAudio(inCall || alertOnSecondaryPlayer, true);
                    startPlayer(playerToUse);
                    playerToUse.playPcm(callStartTone, profile.ringGain.use, false);
                }
                handler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * A single shared instance, so startRecordedVoicePlayback can cancel what
     * stopRecordedVoicePlayback posted.
     */
    public final Runnable recordedPlaybackTask = new PlayerResetTask(this);

    /**
     * Picks the input with the lowest preferred-list rank; a device matching no entry is never
     * picked. Without force, the current device is kept while still listed. The choice goes to the
     * recorder as its preferred device.
     */
    public final void selectInputDevice(boolean force) {
        AudioDeviceInfo[] devices = getAvailableDevices(true, false);
        AudioDeviceInfo newDevice = null;
        int newDeviceIndex = Integer.MAX_VALUE;
        boolean currentAvailable = false;
        for (final AudioDeviceInfo availDev : devices) {
            // Reference comparison: only the same AudioDeviceInfo object counts as still
            // available.
            if (availDev == inputDevice) {
                currentAvailable = true;
            }
            // With ignoreWiredHeadset set, any wired headset takes priority.
            int type = availDev.getType();
            // A wired headset found later overwrites an earlier pick, while a preferred device of
            // rank 0 found after it cannot replace it, because the comparison below is strict.
            if (tunables.ignoreWiredHeadset && (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type ==AudioDeviceInfo.TYPE_USB_HEADSET)) {
                Debugger.i(TAG, "ignoreWiredHeadset=true and force pick to " + availDev.getProductName() +
                        "(" + AudioDevice.typeStr(availDev.getType()) + ":" + availDev.getId() + ")");
                newDevice = availDev;
                newDeviceIndex = 0;
            } else {
                int index = pickPreferredDevice(availDev, false);
                if (index < newDeviceIndex) {
                    Debugger.i(TAG, "Better pick " + availDev.getProductName() +
                            "(" + AudioDevice.typeStr(availDev.getType()) + ":" + availDev.getId() + ")");
                    newDevice = availDev;
                    newDeviceIndex = index;
                }
            }
        }
        if (!force && currentAvailable) {
            Debugger.i(TAG, "Current device still available. Let it ride.");
        } else if (newDevice != null) {
            inputDevice = newDevice;
            Debugger.i(TAG, "Using Input Device"
                    + ", type=" + AudioDevice.typeStr(inputDevice.getType())
                    + ", name=" + inputDevice.getProductName()
                    + ", id=" + inputDevice.getId()
                    + ", address=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? "N/A" : inputDevice.getAddress()));
            recorder.setPreferredDevice(inputDevice);
        }
    }

    /**
     * Select the best audio output device based on the list of preferred devices.
     *
     * @param setAsCommunicationDevice true to switch even if the current device is still available
     */
    public final void selectOutputDevice(boolean setAsCommunicationDevice) {
        AudioDeviceInfo[] devices = getAvailableDevices(false, true);
        AudioDeviceInfo newDevice = null;
        int newDeviceIndex = Integer.MAX_VALUE;
        boolean currentAvailable = false;
        for (final AudioDeviceInfo availDev : devices) {
            if (availDev == outputDevice) {
                currentAvailable = true;
            }
            int index = pickPreferredDevice(availDev, true);
            // The best rank starts at Integer.MAX_VALUE and comparisons are strict, so an unlisted
            // device is never picked, and outputDevice stays unchanged when none match.
            if (index < newDeviceIndex) {
                Debugger.i(TAG, "Better pick " + availDev.getProductName() +
                        "(" + AudioDevice.typeStr(availDev.getType()) + ":" + availDev.getId() + ")");
                newDevice = availDev;
                newDeviceIndex = index;
            }
        }
        // Without the flag the current output stays while still listed; otherwise the best-ranked
        // device replaces it, and both players and SCO are updated.
        if (!setAsCommunicationDevice && currentAvailable) {
            Debugger.i(TAG, "Current device still available. Let it ride.");
        } else if (newDevice != null) {
            outputDevice = newDevice;
            Debugger.i(TAG, "Using Output Device"
                    + ", type=" + AudioDevice.typeStr(outputDevice.getType())
                    + ", name=" + outputDevice.getProductName()
                    + ", id=" + outputDevice.getId()
                    + ", address=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? "N/A" : outputDevice.getAddress()));

            voicePlayer.setOutputDevice(outputDevice);
            tonePlayer.setOutputDevice(outputDevice);
            setupBluetoothSco();
        }
    }

    /**
     * Rank is the position in preferredDevices of the first entry with the same product name that
     * supports this direction with the same device type; no match returns Integer.MAX_VALUE.
     * Example: a headset matching the third entry ranks 2.
     */
    public final int pickPreferredDevice(AudioDeviceInfo availDev, boolean output) {
        int aType = availDev.getType();
        int aId = availDev.getId();
        String aName = availDev.getProductName().toString();
        Debugger.i(TAG, "Pick preferred device for " + (output ? "output" : "input")
                + " with " + aName + "(" + AudioDevice.typeStr(aType) + ":" + aId + ")");
        int rank = 0;
        for (final AudioDevice preferredDev : preferredDevices) {
            if (preferredDev.name.equals(aName)) {
                if ((output && preferredDev.hasOutput && preferredDev.outputType == aType) ||
                        (!output && preferredDev.hasInput && preferredDev.inputType == aType)) {
                    return rank;
                }
            }
            rank++;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public PcmSource obtainBlob() {
        PcmSource blob = new PcmSource();
        blob.data = new byte[255];
        return blob;
    }

    @Override
    public PcmSource encodeBlob(short[] pcmData) {
        PcmSource pcmBlob = null;

        int numFrames;
        byte[] result;
        synchronized (recorder.vocoder) {
            if (!recorder.vocoderReady) {
                Debugger.e("Recorder", "Vocoder not initialized in encodePcmData");
                return null;
            }
            numFrames = recorder.vocoder.getNumFrames();
            result = recorder.vocoder.encode(numFrames, pcmData);
        }
        Debugger.i("Recorder", "encode " + recorder.vocoder.getNumFrames() +
                " frames, " + pcmData.length + " pcmLen, " +
                recorder.vocoder.getPcmLen() + " pcmInLen, " +
                result.length + " bytes");
        pcmBlob = obtainBlob();
        try {
            System.arraycopy(result, 0, pcmBlob.data, 0, result.length);
            pcmBlob.length = result.length;
            pcmBlob.stamp = numFrames;
        } catch (IndexOutOfBoundsException e) {
            Debugger.e("Recorder", "DROPPING ENCODED BYTES: " +
                    recorder.vocoder.getPcmLen() + ", " +
                    recorder.vocoder.getNumFrames() + ", " + result.length, e);
            pcmBlob = null;
        }
        return pcmBlob;
    }

    /**
     * With reset and changeInCallAudioMode, the mode becomes communication for a call and normal
     * otherwise. Failing that, audioModeAlwaysInCommunication puts communication mode back if it
     * changed. Devices are then reselected, with force when reset is true.
     */
    public final void setupAudio(boolean inCall, boolean reset) {
        Debugger.i(TAG, "setupAudio: forCall=" + inCall + ", initial=" + reset);

        if (reset && tunables.changeInCallAudioMode) {
            if (inCall) {
                Debugger.i(TAG,
                        "Change audio mode to communication: " +
                                audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                Debugger.i(TAG, "Change audio mode to normal: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else if (tunables.audioModeAlwaysInCommunication &&
                audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            Debugger.i(TAG,
                    "Change audio mode to communication: " +
                            audioManager.getMode());
            audioManager.setMode(
                    AudioManager.MODE_IN_COMMUNICATION);
        }

        selectOutputDevice(reset);
        selectInputDevice(reset);
    }

    /**
     * Runs the one-shot volume adjustment for each setup. initForSetup arms it; processCallVolume
     * acts only once a player has started and a route is known, then restores the saved volume and
     * raises it to the profile minimum.
     */
    public final class CallVolumeController {

        public final CallAudioManager manager = CallAudioManager.this;
        public boolean needsSetup = false;
        public boolean playerReady = false;
        public AudioDeviceInfo audioRoute = null;

        public void initForSetup() {
            // Absolute volume control leaves the adjustment disarmed.
            needsSetup = !tunables.hasAbsoluteVolumeControl;
            Debugger.i("CallVolume", "initForSetup=" + needsSetup);
            playerReady = false;
            audioRoute = null;
        }

        public void onPlayerReady() {
            playerReady = true;
            // Before Android N the route is read from the player at once; later versions post a
            // CallVolumeRouteTask after 300 ms instead.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && (audioRoute == null)) {
                Debugger.i("CallVolume", "OS6 audio route check");
                final AudioPlayer player = hasActiveCall() ? voicePlayer : tonePlayer;
                audioRoute = player.getRoutedDevice();
            } else {
                handler.postDelayed(new CallVolumeRouteTask(this), 300);
            }
            processCallVolume();
        }

        public void onRouteChanged(AudioDeviceInfo route) {
            // Outside setup, a change of route type restores the saved volume for the new kind of
            // output; a null previous route counts as a change.
            boolean routeTypeChanged = (audioRoute == null) || (audioRoute.getType() != route.getType());
            audioRoute = route;
            if (!needsSetup) {
                if (routeTypeChanged) {
                    restoreStreamVolume(CallAudioManager.this);
                }
            }
            processCallVolume();
        }

        void cleanup() {
            Debugger.i("CallVolume", "cleanup");
            needsSetup = false;
            restoreStreamVolume(CallAudioManager.this);
        }

        public final void processCallVolume() {
            Debugger.i("CallVolume", "process, needsSetup=" + needsSetup +
                    ", playerReady=" + playerReady + ", audioRouteSet=" +
                    (audioRoute == null ? "null" : AudioDevice.typeStr(audioRoute.getType())));
            if (needsSetup && playerReady && (audioRoute != null)) {
                // Cleared first, so the adjustment runs once per initForSetup.
                needsSetup = false;
                restoreStreamVolume(CallAudioManager.this);

                //If the OEM has allowed absolute volume control, don't do processing for minimum volume.
                if (!tunables.hasAbsoluteVolumeControl && audioManager != null && headsetListener != null) {
                    synchronized (headsetListener) {
                        int stream = getStreamType();
                        Configuration.SoundProfile profile = getSoundProfile();
                        int cur = audioManager.getStreamVolume(stream);
                        int max = audioManager.getStreamMaxVolume(stream);
                        // The minimum is a profile percentage of max: max 15 with callVolume 40
                        // gives 6, so a current volume of 4 is raised to 6, and the listener
                        // receives 6*100/15 = 40.
                        int min = max * profile.callVolume.use / 100;
                        boolean isHeadset = isHeadsetDevice();
                        Debugger.i(TAG, "minVolumeCheck, isHeadset=" + isHeadset +
                                ", = min:" + min + ", cur:" + cur + ", max:" + max);
                        if (cur < min) {
                            Debugger.i(TAG, "set stream(" + stream + ") volume (min) to " +
                                    min + "/" + max);
                            audioManager.setStreamVolume(stream, min, 0);
                            headsetListener.onVolumeChanged(isHeadset, min * 100 / max);
                            int set = audioManager.getStreamVolume(stream);
                            if (set != min) {
                                Debugger.w(TAG, "Unable to set minVolume " + set + " != " + min);
                            }
                        }
                    }
                }
            }
        }

    }

}
