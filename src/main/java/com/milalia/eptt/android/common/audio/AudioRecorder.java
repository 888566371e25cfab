/*
 * Captures audio for a burst on its own thread. prepare builds the AudioRecord, and start launches
 * readLoop. stop clears active and waits on this object's monitor until readLoop marks the
 * recorder STOPPED and calls notifyAll. prepare and start do nothing unless the state is STOPPED,
 * and the encoder is set up and torn down only under the vocoder's lock.
 */
package com.milalia.eptt.android.common.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import app.core.api.VoiceBackend.VoiceObserver;

import audio.codec.api.OpusCodec;

import com.milalia.eptt.jcommon.Debugger;

/**
 * The AudioRecord recorder behind CallAudioManager: reads 16-bit mono PCM at 16 kHz or,
 * narrowband, 8 kHz, one packet (vocoder.getPcmLen() samples) at a time, and hands each packet
 * to the record target the callback names; the target encodes it. A reader thread runs from
 * start until stop; the stop is reported through the handler.
 */
public class AudioRecorder {
    /**
     * getRecordTarget is called from the reader thread for every packet; onRecorderStopped arrives
     * through handler.
     */
    public interface RecorderCallback {
        /** The observer that gets the recorded PCM, or null to drop it. */
        VoiceObserver getRecordTarget();

        void onRecorderStopped();
    }

    public enum State {
        STOPPED,
        STARTING,
        RECORDING
    }

    public final OpusCodec vocoder;
    public final Handler handler;
    public RecorderCallback callback = null;
    /** MediaRecorder.AudioSource used for the AudioRecord. */
    public int audioSource = MediaRecorder.AudioSource.DEFAULT;
    /** The encoder of vocoder has been set up; encoding waits for it. */
    public volatile boolean vocoderReady = false;
    /**
     * Cleared by stop or by a read error. readLoop checks it before every read, so recording ends
     * within one read call.
     */
    public volatile boolean active = false;
    public volatile State state = State.STOPPED;
    /** Set while an emergency burst is recorded; it is logged when recording starts. */
    public volatile boolean emergencyMode = false;

    private AudioRecord audioRecord = null;
    private AudioDeviceInfo preferredDevice = null;
    /**
     * Read only by prepare, so setNarrowband affects the next record, not one already built.
     */
    private int sampleRate = 16000;
    /**
     * Non-null while a reader thread runs. readLoop clears it on exit, and that is what stop waits
     * for.
     */
    private Thread thread = null;

    public AudioRecorder(OpusCodec vocoder, Handler handler) {
        this.vocoder = vocoder;
        this.handler = handler;
        // Uses the same vocoder lock as prepare and release, so setup never overlaps a cleanup.
        synchronized (vocoder) {
            vocoder.initEncoder();
            vocoderReady = true;
        }
    }

    public synchronized void setNarrowband(boolean narrowband) {
        sampleRate = narrowband ? 8000 : 16000;
    }

    public synchronized void setPreferredDevice(AudioDeviceInfo device) {
        preferredDevice = device;
        if (audioRecord != null) {
            audioRecord.setPreferredDevice(device);
        }
    }

    /**
     * Creates the AudioRecord for the current source, rate and input device; resetEncoder also
     * starts the encoder afresh, so a new burst does not continue the last one's codec state.
     */
    public synchronized void prepare(boolean resetEncoder) {
        // While the recorder is running, prepare does nothing, not even the encoder reset.
        if (state != State.STOPPED) {
            return;
        }
        if (resetEncoder) {
            synchronized (vocoder) {
                vocoderReady = false;
                vocoder.cleanupEncoder();
                vocoder.initEncoder();
                vocoderReady = true;
            }
        }
        releaseRecord();
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Leaves room for two packets of 16-bit samples: a 320-sample packet asks for 320 x 2 x 2
        // = 1280 bytes, or the platform minimum if that is larger.
        int size = Math.max(minSize, vocoder.getPcmLen() * 2 * 2);
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (preferredDevice != null) {
                audioRecord.setPreferredDevice(preferredDevice);
            }
        } catch (Exception e) {
            Debugger.e("Recorder", "prepare: cannot create AudioRecord", e);
            // With audioRecord left null, start still runs, and readLoop then reports the failure
            // to the record target.
            audioRecord = null;
        }
    }

    /** Starts the reader thread; the record is prepared first when prepare has not been called. */
    public synchronized void start() {
        if (state != State.STOPPED) {
            return;
        }
        if (audioRecord == null) {
            prepare(false);
        }
        // Set before the thread starts, so isRecording is true at once and a second start returns
        // early.
        active = true;
        state = State.STARTING;
        thread = new Thread(this::readLoop, "AudioRecorder");
        thread.start();
    }

    /**
     * Ends recording and waits up to a second for the reader thread, which reports the stop
     * through the callback.
     */
    public synchronized void stop() {
        active = false;
        // wait releases this monitor, which readLoop needs for its final block. Waiting ends when
        // thread is cleared, when the second runs out or on interrupt. Called on the reader thread
        // itself, stop only clears active.
        long end = System.currentTimeMillis() + 1000;
        while (thread != null && thread != Thread.currentThread() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void setEmergencyMode(boolean emergencyMode) {
        this.emergencyMode = emergencyMode;
    }

    /** Stops recording if it runs, then starts it again on a freshly prepared record. */
    public synchronized void restart() {
        stop();
        prepare(true);
        start();
    }

    public boolean isRecording() {
        // False as soon as active is cleared, even while the thread finishes its last read.
        return active && (state == State.STARTING || state == State.RECORDING);
    }

    public synchronized void release() {
        stop();
        releaseRecord();
        synchronized (vocoder) {
            // vocoderReady keeps a second release from cleaning up the encoder again.
            if (vocoderReady) {
                vocoderReady = false;
                vocoder.cleanupEncoder();
            }
        }
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void readLoop() {
        AudioRecord record;
        synchronized (this) {
            // The record is taken under the monitor and then used without it, so stop and the
            // setters are not blocked during reads.
            record = audioRecord;
        }
        String error = null;
        try {
            if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
                error = "AudioRecord not initialized";
            } else {
                record.startRecording();
                state = State.RECORDING;
                Debugger.i("Recorder", "recording at " + sampleRate + " Hz from " + audioSource
                        + (emergencyMode ? ", emergency" : ""));
                while (active) {
                    // A new array is made per packet, so a target that keeps one never sees it
                    // overwritten.
                    short[] pcm = new short[vocoder.getPcmLen()];
                    int read = 0;
                    while (active && read < pcm.length) {
                        // read may return fewer samples than asked, so this loops until the packet
                        // is full; a negative count is an error code.
                        int n = record.read(pcm, read, pcm.length - read);
                        if (n < 0) {
                            error = "AudioRecord read failed: " + n;
                            active = false;
                            break;
                        }
                        read += n;
                    }
                    // A packet cut short because active was cleared is dropped, not sent.
                    if (read < pcm.length) {
                        break;
                    }
                    RecorderCallback cb = callback;
                    VoiceObserver target = cb != null ? cb.getRecordTarget() : null;
                    if (target != null) {
                        // Each recorded frame goes out as soon as it is encoded.
                        target.onPcmData(pcm);
                        target.flush();
                    }
                }
                record.stop();
            }
        } catch (Exception e) {
            error = "AudioRecord failed: " + e;
        }
        if (error != null) {
            Debugger.e("Recorder", error);
            RecorderCallback cb = callback;
            VoiceObserver target = cb != null ? cb.getRecordTarget() : null;
            if (target != null) {
                target.onRecordError(1, error);
            }
        }
        synchronized (this) {
            // Runs on every exit path, and notifyAll wakes a waiting stop.
            active = false;
            state = State.STOPPED;
            thread = null;
            notifyAll();
        }
        final RecorderCallback cb = callback;
        if (cb != null) {
            // Posted so that onRecorderStopped runs on the handler's thread after the state is
            // already STOPPED, when start can succeed again.
            handler.post(cb::onRecorderStopped);
        }
    }
}
