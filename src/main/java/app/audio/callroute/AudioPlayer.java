/*
 * Turns queued audio into a steady stream of 20 ms PCM frames for one AudioTrack. Producers add
 * frames to one queue under this object's monitor and call notifyAll: addBlob for decoded voice,
 * playPcm for tones and prependWarmupSilence for silence. The writer thread that start creates
 * waits on the same monitor, takes frames in order, applies volumeBoost and writes them to the
 * track. The thread field records which writer owns the player, so after stop(true) and a new
 * start the old writer leaves without touching the new one's state.
 */
package app.audio.callroute;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import app.core.api.VoiceBackend.PcmSource;

import audio.codec.api.OpusCodec;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;

/**
 * The AudioTrack player behind CallAudioManager: plays decoded voice blobs through a jitter buffer
 * and 16-bit big-endian PCM tones (AudioClipLoader.readPcmSamples), 20 ms a frame, at 16 kHz or,
 * narrowband, 8 kHz. A writer thread runs from start until the queue is empty and the player is
 * neither kept playing nor looping; listener callbacks are posted to the handler.
 */
public class AudioPlayer {
    /**
     * Both callbacks run on the handler's thread. The writer posts them after the track starts
     * playing and after it is stopped and released.
     */
    public interface PlayerListener {
        void onPlayerStarted(AudioPlayer player);

        void onPlayerStopped(AudioPlayer player);
    }

    /** Gives the routing listener of the track access to its player. */
    public static final class PlayerRouteHolder {
        public final AudioPlayer player;

        public PlayerRouteHolder(AudioPlayer player) {
            this.player = player;
        }
    }

    public final String name;
    public final OpusCodec vocoder;
    public final PlatformTunables tunables;
    public final Handler handler;
    /**
     * The writer reads this just after the track starts, so it must be set before start for
     * onPlayerStarted to be heard.
     */
    public PlayerListener listener = null;
    /** Narrowband output; the "-nb" tone set is used then. */
    public boolean useAltTones = false;
    /** Extra gain in percent (0..120) applied to everything played. */
    public int volumeBoost = 0;
    public volatile boolean running = false;
    /**
     * True only while the writer is taking real queued frames; silence written for keepPlaying,
     * and pauses, leave it false.
     */
    public volatile boolean playing = false;
    public volatile boolean looping = false;
    public volatile boolean started = false;
    /** The device the track is routed to while it runs, null when stopped. */
    public AudioDeviceInfo route = null;
    public AudioTrack audioTrack = null;

    /**
     * Every frame holds frameSamples() samples. The writer takes from the front, producers add at
     * the back, and warm-up silence goes in at the front.
     */
    private final LinkedList<short[]> queue = new LinkedList<>();
    private AudioAttributes attributes = null;
    private AudioDeviceInfo outputDevice = null;
    private int sampleRate = 16000;
    /**
     * When set, the writer writes silence instead of exiting on an empty queue or idling while
     * frames are still buffering.
     */
    private boolean keepPlaying = false;
    private boolean paused = false;
    /**
     * With 0 there is no jitter wait: the first queued frame ends buffering.
     */
    private int jitterFrames = 0;
    /**
     * While this is true the writer takes no frame. It is set again whenever the queue runs empty.
     */
    private boolean buffering = true;
    /**
     * The samples last queued by playPcm with loop; they are queued again at loopGain each time
     * the queue empties while looping.
     */
    private short[] loopClip = null;
    private int loopGain = 100;
    private Thread thread = null;

    public AudioPlayer(String name, OpusCodec vocoder, PlatformTunables tunables, Handler handler) {
        this.name = name;
        this.vocoder = vocoder;
        this.tunables = tunables;
        this.handler = handler;
        // Without a vocoder, addBlob always returns 1.
        if (vocoder != null) {
            vocoder.initDecoder();
        }
    }

    public synchronized void setAudioAttributes(AudioAttributes attributes) {
        this.attributes = attributes;
    }

    public synchronized void setNarrowband(boolean narrowband) {
        // The frame size follows at once: 320 samples at 16000 Hz, 160 at 8000 Hz. Frames already
        // queued keep their size.
        sampleRate = narrowband ? 8000 : 16000;
        useAltTones = narrowband;
    }

    public synchronized void setKeepPlaying(boolean keepPlaying) {
        this.keepPlaying = keepPlaying;
        // notifyAll wakes the writer from waitQuietly, so it reads the new flag without waiting
        // out its timeout.
        notifyAll();
    }

    /** Voice starts only once this many frames are queued, or after as many frame times. */
    public synchronized void setJitterFrames(int frames) {
        jitterFrames = frames;
    }

    public synchronized void setLooping(boolean looping) {
        this.looping = looping;
        if (!looping) {
            // Clip frames already queued still play; only the requeueing stops.
            loopClip = null;
        }
        notifyAll();
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        notifyAll();
    }

    public synchronized void setOutputDevice(AudioDeviceInfo device) {
        outputDevice = device;
        if (audioTrack != null) {
            // A running track is moved at once; otherwise the device is used when the next track
            // is built.
            audioTrack.setPreferredDevice(device);
        }
    }

    public AudioDeviceInfo getRoutedDevice() {
        // Reading the field once means the null check and the call use the same track, even if the
        // writer clears the field in between.
        AudioTrack track = audioTrack;
        return track != null ? track.getRoutedDevice() : null;
    }

    public int getStreamType() {
        AudioAttributes a = attributes;
        return a != null ? a.getVolumeControlStream() : AudioManager.STREAM_VOICE_CALL;
    }

    /** Starts the writer thread on the given output device (null for the default route). */
    public synchronized void start(AudioDeviceInfo device) {
        // A second start while running is ignored, so there is one writer per run; its device
        // argument is dropped.
        if (running) {
            return;
        }
        outputDevice = device;
        running = true;
        buffering = true;
        thread = new Thread(this::writeLoop, "AudioPlayer-" + name);
        thread.start();
    }

    /** Stops playback; with flush the queued audio is dropped, else the thread plays it out first. */
    public synchronized void stop(boolean flush) {
        // Clearing running makes the writer break on its next pass, even with frames still queued.
        if (flush) {
            queue.clear();
            loopClip = null;
            looping = false;
            running = false;
        }
        keepPlaying = false;
        notifyAll();
    }

    public synchronized void prependWarmupSilence(int frames) {
        for (int i = 0; i < frames; i++) {
            // The frames are all zeros, so the reversed order that addFirst gives does not matter.
            // They count toward queue.size(), and so toward the jitter threshold.
            queue.addFirst(new short[frameSamples()]);
        }
        notifyAll();
    }

    /**
     * Decodes a voice blob and queues its frames. A silent blob (a fill or comfort blob) is played
     * but does not count towards the jitter buffer. Returns 0 when queued, 1 when it could not be
     * decoded.
     */
    public int addBlob(PcmSource blob, boolean silent) {
        if (vocoder == null || blob == null || blob.data == null) {
            return 1;
        }
        // Decoding runs before the lock is taken, so the writer is not held up by it.
        byte[] encoded = new byte[blob.length];
        System.arraycopy(blob.data, 0, encoded, 0, blob.length);
        short[] pcm = vocoder.decode(encoded);
        if (pcm == null) {
            Debugger.w(name, "addBlob: could not decode blob of " + blob.length);
            return 1;
        }
        synchronized (this) {
            queueFrames(pcm, 100);
            // Example: with jitterFrames 3 at 16 kHz, a blob that decodes to 960 samples queues
            // three frames and ends buffering at once. A silent blob never ends buffering here,
            // but the writer's timeout still can.
            if (buffering && !silent && queue.size() >= jitterFrames) {
                buffering = false;
            }
            notifyAll();
        }
        return 0;
    }

    /** Queues 16-bit big-endian PCM at gain percent (0 plays silence); loop repeats it until stopped. */
    public synchronized void playPcm(byte[] pcm, int gain, boolean loop) {
        if (pcm == null) {
            return;
        }
        // An odd final byte is ignored. Example: bytes 0x01, 0x02 give (1 << 8) | 2 = 258.
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (((pcm[2 * i] & 0xff) << 8) | (pcm[2 * i + 1] & 0xff));
        }
        queueFrames(samples, gain);
        if (loop) {
            looping = true;
            loopClip = samples;
            loopGain = gain;
        }
        // Tones skip the jitter wait. Because buffering covers the whole queue, this also releases
        // any voice frames already queued.
        buffering = false;
        notifyAll();
    }

    private int frameSamples() {
        return sampleRate / 50;
    }

    private void queueFrames(short[] samples, int gainPercent) {
        int n = frameSamples();
        // The last frame is padded with zeros: 500 samples at 16 kHz give a frame of 320 samples
        // and a frame of 180 samples plus 140 zeros.
        for (int off = 0; off < samples.length; off += n) {
            short[] frame = new short[n];
            int len = Math.min(n, samples.length - off);
            for (int i = 0; i < len; i++) {
                // The product is taken in int and then clamped: 30000 at gain 150 gives 45000,
                // which is stored as 32767.
                int v = samples[off + i] * gainPercent / 100;
                frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
            queue.add(frame);
        }
    }

    private AudioTrack createTrack() {
        int rate = sampleRate;
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
        int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(minSize, rate / 50 * 2 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM);
        if (attributes != null) {
            builder.setAudioAttributes(attributes);
        }
        AudioTrack track = builder.build();
        track.setPreferredDevice(outputDevice);
        track.addOnRoutingChangedListener(new AudioRoutingListener(new PlayerRouteHolder(this)), handler);
        return track;
    }

    private void writeLoop() {
        AudioTrack track;
        // Building the track, starting it and taking the route snapshot all happen under the lock,
        // so the device and attributes cannot change partway through.
        synchronized (this) {
            try {
                track = createTrack();
            } catch (RuntimeException e) {
                Debugger.e(name, "could not create AudioTrack: ", e);
                // Only a writer that still owns the player resets it, so a failed track cannot
                // undo a newer start.
                if (thread == Thread.currentThread()) {
                    thread = null;
                    running = false;
                }
                return;
            }
            audioTrack = track;
            track.play();
            started = true;
            // Until the platform reports a routed device, the requested one stands in.
            route = track.getRoutedDevice() != null ? track.getRoutedDevice() : outputDevice;
        }
        if (listener != null) {
            handler.post(() -> listener.onPlayerStarted(this));
        }
        // The time buffering began on a non-empty queue, or 0 while no wait is running.
        long waitStart = 0L;
        while (true) {
            short[] frame = null;
            synchronized (this) {
                // A stop(true) followed by a new start hands the player to a new thread.
                if (!running || thread != Thread.currentThread()) {
                    break;
                }
                if (paused) {
                    playing = false;
                    // While paused, nothing is written, and the writer polls every 20 ms unless
                    // setPaused wakes it sooner.
                    waitQuietly(20L);
                    continue;
                }
                if (queue.isEmpty() && looping && loopClip != null) {
                    // Refilling before the empty checks keeps a looping clip from ending the
                    // writer or sending it back to buffering.
                    queueFrames(loopClip, loopGain);
                }
                if (buffering && !queue.isEmpty()) {
                    // The jitter buffer waits at most jitterFrames frame times for enough frames.
                    long now = System.currentTimeMillis();
                    if (waitStart == 0L) {
                        waitStart = now;
                    }
                    // Example: with jitterFrames 5, voice starts once five frames are queued or
                    // after 100 ms, whichever comes first.
                    if (queue.size() >= jitterFrames || now - waitStart >= 20L * jitterFrames) {
                        buffering = false;
                    }
                }
                if (!buffering && !queue.isEmpty()) {
                    frame = queue.removeFirst();
                    waitStart = 0L;
                } else if (queue.isEmpty()) {
                    buffering = true;
                    waitStart = 0L;
                    if (!keepPlaying) {
                        break;
                    }
                }
                playing = frame != null;
                // This is reached only when frames are queued but still buffering. The writer
                // waits 5 ms, or until a producer notifies, and then checks again.
                if (frame == null && !keepPlaying) {
                    waitQuietly(5L);
                    continue;
                }
            }
            if (frame == null) {
                // Kept playing: silence keeps the track and its route open.
                frame = new short[frameSamples()];
            }
            // The frame now belongs to the writer alone. A boost of 20 turns 10000 into 12000,
            // clamped as in queueFrames.
            if (volumeBoost > 0) {
                for (int i = 0; i < frame.length; i++) {
                    int v = frame[i] * (100 + volumeBoost) / 100;
                    frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                }
            }
            // The write runs outside the lock and, in stream mode, blocks until the track takes
            // the frame. This paces the loop at real time while producers keep queueing.
            track.write(frame, 0, frame.length);
        }
        synchronized (this) {
            if (thread == Thread.currentThread()) {
                thread = null;
                running = false;
                playing = false;
                started = false;
                route = null;
            }
            // The field is cleared only if no newer track has replaced it.
            if (audioTrack == track) {
                audioTrack = null;
            }
        }
        try {
            // An IllegalStateException from stop is logged, so release still runs.
            track.stop();
        } catch (IllegalStateException e) {
            Debugger.w(name, "stop: " + e);
        }
        track.release();
        if (listener != null) {
            handler.post(() -> listener.onPlayerStopped(this));
        }
    }

    private void waitQuietly(long millis) {
        try {
            // wait needs this object's monitor, which every caller holds. The interrupt flag is
            // set again rather than lost.
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
