package com.milalia.eptt.jcommon;

import app.call.event.AlarmTimers;
import app.core.api.LocationClientOptions;
import app.core.api.VoiceBackend;
import app.core.api.VoiceBackend.VoiceObserver;
import app.core.api.VoiceBackend.PcmSource;

import java.util.Vector;

public class EmergencyVoiceSender implements VoiceBackend.VoiceObserver {
    private final VoiceBackend codec;
    private final LocationClientOptions timer;
    private VoiceObserver observer;
    private VoiceListener listener;

    // send queues
    private final Vector<PcmSource> pendingBlobs = new Vector<PcmSource>();
    private final Vector<PcmSource> sentBlobs = new Vector<PcmSource>();

    // state
    private boolean sending = false;
    private boolean recording = false;

    /* timer value of last burst */
    private long lastBurstTime = 0;

    /* bumped on each start so that a burst timer from an earlier run is ignored */
    private volatile int burstGeneration = 0;

    /* Constructs a new voice delivery object. The codec will be used to de-reference
    any packets that are resident in the internal packet queue.
    */
    public EmergencyVoiceSender(VoiceBackend codec, LocationClientOptions timer) {
        Debugger.i("EV", "EmergencyVoice: " + codec);
        this.codec = codec;
        this.timer = timer;
    }

    /* Burst timer callback: sends the next burst of queued blobs. */
    public static void onBurstTimer(
            EmergencyVoiceSender sender
    ) {
        sender.sendNextBurst();
    }

    private void sendNextBurst() {
        long tx = System.currentTimeMillis() - lastBurstTime;
        // Packet duration in milliseconds, assuming 20 ms per frame; 3 frames per packet gives 60.
        int pktSize = codec.getFramesPerPacket() * 20;

        // Ceiling of 1000 / pktSize, so one burst covers at least a second of audio; a 60 ms
        // packet gives 16 + 1 = 17 blobs.
        int blobsPerSec = 1000 / pktSize + ((1000 % pktSize) > 0 ? 1 : 0);
        Debugger.i("EV", "sendNextBurst: " + blobsPerSec + " blobs per burst");

        int sentBlobCount = 0;

        // The sending flag is checked per blob so that stopVoiceDelivery can cut a burst short.
        while (sending && pendingBlobs.size() > 0 && sentBlobCount < blobsPerSec) {
            PcmSource packet;
            synchronized (pendingBlobs) {
                packet = pendingBlobs.elementAt(0);
                pendingBlobs.removeElementAt(0);
            }

            // Sent originals are kept until delivery finishes, so they can be put back in the
            // queue if delivery is stopped.
            sentBlobs.add(packet);

            // hand a copy to the observer, keep the original for re-sending
            PcmSource blob = codec.obtainBlob();
            blob.serial = packet.serial;
            blob.length = packet.length;
            blob.pad = packet.pad;
            blob.stamp = packet.stamp;
            // Data and padding are copied together; a packet with no data and no padding skips the
            // copy.
            int copyLength = packet.length + packet.pad;
            if (copyLength > 0)
                System.arraycopy(packet.data, 0, blob.data, 0, copyLength);

            observer.onPacket(blob);
            sentBlobCount++;
        }
        if (sentBlobCount > 0)
            observer.flush();

        // everything sent and recording finished: release the sent blobs
        if (pendingBlobs.isEmpty() && !recording) {
            Debugger.i("EV", "done sending blobs. dump them.");
            while (!sentBlobs.isEmpty()) {
                PcmSource b = sentBlobs.elementAt(0);
                sentBlobs.removeElementAt(0);
                codec.releaseBlob(b);
            }

            if (listener != null)
                listener.voiceDeliveryComplete();

            observer.onRecordStopped();
        }
        else if (!sending) {
            /* delivery has been stopped */
            synchronized (pendingBlobs) {
                int requeueCnt = 0;
                while (!pendingBlobs.isEmpty()) {
                    PcmSource b = pendingBlobs.elementAt(0);
                    pendingBlobs.removeElementAt(0);

                    sentBlobs.add(b);
                    requeueCnt++;
                }
                Debugger.i("EV", "did not finish sending blobs. re-queue " +
                        requeueCnt + " blobs");
                while (!sentBlobs.isEmpty()) {
                    PcmSource b = sentBlobs.elementAt(0);
                    sentBlobs.removeElementAt(0);
                    pendingBlobs.add(b);
                }
            }
        } else {
            // The next burst comes a little under a second later; if this burst came more than a
            // second after the last one, the excess is taken off. A gap of 1200 ms gives 950 - 200
            // = 750 ms.
            long sleepTime = 950;
            if (tx > 1000)
                sleepTime -= tx - 1000;
            Debugger.i("EV", "schedule burst timer for " + sleepTime);
            final int generation = burstGeneration;
            ((AlarmTimers) timer).setTimer(new LocationClientOptions.BusyTimeout() {
                @Override
                public void expired() {
                    if (generation == burstGeneration)
                        EmergencyVoiceSender.onBurstTimer(EmergencyVoiceSender.this);
                }
            }, sleepTime);

            // The burst time is recorded after scheduling, so the next tx measures the real gap
            // between bursts.
            lastBurstTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onPacket(PcmSource p) {
        // Packets from the recorder go onto the same queue as encoded PCM data.
        synchronized (pendingBlobs) {
            pendingBlobs.add(p);
        }
    }

    /* recording has finished */
    @Override
    public void onRecordStopped() {
        if (listener != null)
            listener.voiceRecordComplete();
    }

    /* Returns true while recording is in progress. */
    public boolean isRecording() {
        return recording;
    }

    public boolean hasPendingBlobs() {
        return !pendingBlobs.isEmpty();
    }

    /* Releases all sent and pending blobs back to the codec and stops delivery. */
    public void quit() {
        Debugger.i("EV", "quit: " + sending);

        // dereference and free packets
        synchronized (sentBlobs) {
            while (!sentBlobs.isEmpty()) {
                PcmSource b = sentBlobs.elementAt(0);
                sentBlobs.removeElementAt(0);
                codec.releaseBlob(b);
            }
        }
        synchronized (pendingBlobs) {
            while (!pendingBlobs.isEmpty()) {
                PcmSource b = pendingBlobs.elementAt(0);
                pendingBlobs.removeElementAt(0);
                codec.releaseBlob(b);
            }
        }

        sending = false;
    }

    /* Marks recording as started. */
    public void startRecord() {
        Debugger.i("EV", "startRecord: " + recording);

        recording = true;
    }

    /* Starts uploading buffered samples; further bursts are scheduled by the burst timer. */
    public int startVoiceDelivery() {
        Debugger.i("EV", "startVoiceDelivery");

        int result = 0;

        // A second start while sending is logged and ignored, and the result is still 0.
        if (!sending) {
            sending = true;
            burstGeneration++;

            // send the first burst right away
            lastBurstTime = System.currentTimeMillis();
            // The first burst is sent at once, on the caller's thread.
            sendNextBurst();
        } else
            Debugger.e("EV", "already running");

        return result;
    }

    /* Marks recording as stopped. */
    public void stopRecord() {
        Debugger.i("EV", "stopRecord: " + recording);

        recording = false;
    }

    /* Stops uploading voice blobs from the internal cache. Note that any
    elements in this queue are not de-referenced by any call to this method.
    */
    public int stopVoiceDelivery() {
        Debugger.i("EV", "stopVoiceDelivery");
        int result = 0;

        // Only the flag is cleared; the next burst-timer run sees it and moves every blob back
        // into pendingBlobs.
        sending = false;

        return result;
    }

    public void setObserver(VoiceObserver vo) {
        Debugger.i("EV", "registerObserver: " + vo);
        observer = vo;
    }

    public interface VoiceListener {
        void voiceDeliveryComplete();

        void voiceRecordComplete();

        void voiceRecordError(int errorcode);
    }

    public void setListener(VoiceListener back) {
        Debugger.i("EV", "registerListener: " + back);
        listener = back;
    }

    @Override
    public void onPcmData(short[] data) {
        // Encoding failure gives null, and the PCM data is then dropped.
        PcmSource packet = codec.encodeBlob(data);

        if (packet != null) {
            packet.stamp = codec.stampBlob(packet, false);

            // Enqueue recorded audio blob
            synchronized (pendingBlobs) {
                pendingBlobs.add(packet);
            }
        } else
            Debugger.w("EV", "Failed to encode PCM data");
    }

    @Override
    public void onRecordError(int errorcode, String errorstr) {
        Debugger.e("EV", "recorder error " + errorcode);

        if (listener != null)
            listener.voiceRecordError(errorcode);
    }

    @Override
    public void flush() {
    }
}
