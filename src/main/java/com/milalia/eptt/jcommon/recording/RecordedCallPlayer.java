/*
 * Finds a call's recorded talk-burst files in a directory by UUID prefix, turns their names into a
 * time-ordered list of RecordedTalkBurst entries annotated with participant details, and plays one
 * burst at a time on a background PlaybackThread. The thread reads blobs from a FrameInputStream,
 * which gets blobs from the voice backend and decrypts them through the VoicePrivacyManager via
 * PlaybackBridge. It then hands each blob to the voice backend and reports start, progress, pause,
 * error and completion to the listener. Control calls such as pause, resume, stop and skip work
 * through the shared paused and stopRequested flags and through waits and notifies on this
 * object's monitor.
 */
package com.milalia.eptt.jcommon.recording;

import app.core.api.AppLog;
import app.core.api.VoiceBackend;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.FrameInputStream;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Plays at most one burst at a time: play refuses to start while playerThread is set, and the
 * thread clears it when it exits. setListener must be called before play, because the playback
 * thread calls listener methods on every path without a null check.
 */
public class RecordedCallPlayer implements RecordedCallPlayerInterface {

    public File                         recordingDir;
    /**
     * Set by stop and by the exiting thread; the playback loop checks it under this object's lock,
     * and once set it makes resume return false until play clears it.
     */
    public boolean                      stopRequested = false;
    private RecordedCallPlayerInterface.Voice          voice;
    private VoicePrivacyManager         keySink;
    private RecordedCallPlayerInterface.Listener       listener = null;
    /**
     * Non-null only from play until the end of that thread's finally block.
     */
    private PlaybackThread              playerThread = null;
    /**
     * Replaced by each run; the skip methods act on whichever stream the latest run opened.
     */
    private FrameInputStream            reader = null;
    private boolean                     paused = false;

    public RecordedCallPlayer(File recordingDir, RecordedCallPlayerInterface.Voice voice, VoicePrivacyManager keySink) {
        this.recordingDir = recordingDir;
        this.voice    = voice;
        this.keySink  = keySink;
    }

    @Override
    public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry entry) {
        String uuid = entry.voiceRecorderUuid != null ? entry.voiceRecorderUuid.toString() : null;
        File files[] = listBurstFiles(entry);
        if (files == null || files.length == 0) {
            AppLog.debug1(2, "RCP: No files match uuid=", uuid);
            return null;
        }
        List<RecordedTalkBurst> talkBurstList = new ArrayList<>(files.length);
        for (File file : files) {
            // The name is split on dashes and must yield exactly nine fields; fields 0 to 4 are
            // not read, 5 is the timestamp in seconds, 6 the user id, 7 the global sequence start,
            // and 8 the frame count followed by one dotted extension.
            String name[] = file.getName().split("-");
            if (name.length == 9) {
                RecordedTalkBurst talkBurst = new RecordedTalkBurst();
                talkBurst.uuid = uuid;
                talkBurst.ts = Long.parseLong(name[5]);
                talkBurst.timestamp = new Date(talkBurst.ts * 1000);
                talkBurst.userId = Integer.parseInt(name[6]);
                talkBurst.globalSequenceStart = Integer.parseInt(name[7]);
                String frames[] = name[8].split("\\.");
                if (frames.length == 2) {
                    talkBurst.totalFrames = Integer.parseInt(frames[0]);
                } else {
                    AppLog.debug3(2, "RCP: Could not get total frames from ", name[8], ", uuid=", uuid);
                }
                // Bursts with fewer than 5 frames are logged and left out; hasRecordedTalkBursts
                // applies the same cut-off.
                if (talkBurst.totalFrames < 5) {
                    AppLog.debug7(2, "RCP: Skip talk burst to call uuid=", uuid, ", uid=", talkBurst.userId, ", f=", talkBurst.totalFrames, ", uuid=", uuid);
                } else {
                    talkBurst.key = entry.voiceRecorderKey;
                    talkBurst.nonce = entry.voiceRecorderNonce;
                    AppLog.debug3(8, "RCP: Add talk burst to call uuid=", uuid, ", uid=", talkBurst.userId);
                    talkBurstList.add(talkBurst);
                }
            }
        }
        // Orders bursts by their timestamp, because the order from listFiles is not guaranteed.
        Collections.sort(talkBurstList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                RecordedTalkBurst t1 = (RecordedTalkBurst) o1;
                RecordedTalkBurst t2 = (RecordedTalkBurst) o2;
                return t1.timestamp.compareTo(t2.timestamp);
            }
        });
        // A running sum gives each burst its offset within the whole call, for example bursts of
        // 120 and 80 frames get callFrameStart 0 and 120.
        int totalFrames = 0;
        for (int c = 0; c < talkBurstList.size(); c ++) {
            RecordedTalkBurst talkBurst = talkBurstList.get(c);
            talkBurst.index = c;
            talkBurst.callFrameStart = totalFrames;
            totalFrames += talkBurst.totalFrames;
            //
            // annotate.
            //
            CallHistEntry.Participant p = null;
            // The originator is checked first, then the participants in order, and the first
            // matching user id wins.
            if (entry.originator != null && entry.originator.userId == talkBurst.userId) {
                p = entry.originator;
            } else if (entry.participants != null) {
                for (CallHistEntry.Participant p2 : entry.participants) {
                    if (p2.userId == talkBurst.userId) {
                        p = p2;
                        break;
                    }
                }
            }
            if (p != null) {
                talkBurst.username  = p.username;
                talkBurst.firstName = p.firstName;
                talkBurst.lastName  = p.lastName;
                if (entry.originator != null &&  entry.originator.userId == talkBurst.userId) {
                    talkBurst.isOriginator = true;
                }

            } else {
                AppLog.debug3(2, "RCP: No detail for userId=", talkBurst.userId, ", uuid=", uuid);
            }
        }
        return talkBurstList;
    }

    @Override
    public boolean hasAnyRecordedTalkBursts(CallHistEntry entry) {
        File files[] = listBurstFiles(entry);
        if (files == null || files.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasRecordedTalkBursts(CallHistEntry entry) {
        String uuid = entry.voiceRecorderUuid != null ? entry.voiceRecorderUuid.toString() : null;
        File files[] = listBurstFiles(entry);
        if (files == null || files.length == 0) {
            AppLog.debug1(2, "RCP: has: No files match uuid=", uuid);
            return false;
        }
        for (File file : files) {
            String name[] = file.getName().split("-");
            if (name.length == 9) {
                String frames[] = name[8].split("\\.");
                if (frames.length == 2) {
                    if (Integer.parseInt(frames[0]) < 5) {
                        AppLog.debug7(2, "RCP: has: Skip talk burst to call uuid=", uuid, ", uid=", Integer.parseInt(name[6]), ", f=", Integer.parseInt(frames[0]), ", uuid=", uuid);
                    } else {
                        return true;
                    }
                } else {
                    AppLog.debug3(2, "RCP: has: Could not get total frames from ", name[8], ", uuid=", uuid);
                }
            }
        }
        return false;
    }

    @Override
    public void pause() {
        voice.stopRecordedVoicePlayback();
        this.paused = true;
    }

    @Override
    public boolean play(RecordedTalkBurst talkBurst) {
        AppLog.debug1(8, "RCP: playTalkBurst: ", talkBurst.index + ", " + playerThread);
        if (playerThread != null) {
            return false;
        }
        stopRequested = false;
        this.paused = false;
        playerThread = new PlaybackThread();
        playerThread.setBurst(talkBurst);
        playerThread.start();
        return true;
    }

    @Override
    public boolean resume() {
        synchronized (this) {
            boolean resumed = false;
            // After stop, stopRequested blocks resuming; the notifyAll wakes the thread parked in
            // the pausing wait so it can go on reading.
            if (paused && !stopRequested) {
                AppLog.debug0(8, "RCP: start voice playback");
                voice.startRecordedVoicePlayback();
                paused = false;
                try {
                    notifyAll();
                    resumed = true;
                } catch (IllegalMonitorStateException e) {
                    // safe to ignore.
                }
            }
            return resumed;
        }
    }

    @Override
    public void setListener(RecordedCallPlayerInterface.Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean skipForward() {
        boolean skipped = false;
        try {
            if (paused) {
                resume();
            }
            reader.skipForward(500);
            skipped = true;
        } catch (Exception e) {
            // safe to ignore.
        }
        return skipped;
    }

    @Override
    public boolean skipReverse() {
        boolean skipped = false;
        try {
            if (paused) {
                resume();
            }
            reader.skipReverse(500);
            skipped = true;
        } catch (Exception e) {
            // safe to ignore.
        }
        return skipped;
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Also sets paused, so a later resume is refused by stopRequested, not by a missing
            // pause.
            boolean resuming = false;
            stopRequested = true;
            // notifyAll() is needed only if the thread may be parked in the untimed wait(), which
            // happens only while paused; the pacing wait(ms) ends by itself. While it is running,
            // it will see stopRequested at its next check.
            if (paused) {
                resuming = true;
            }
            this.paused = true;
            if (resuming) {
                try {
                    notifyAll();
                } catch (IllegalMonitorStateException e) {
                    // safe to ignore.
                }
            }
        }
    }

    /**
     * Runs one burst from file open to close, and in its finally block always resets the player so
     * that play can be called again.
     */
    public final class PlaybackThread extends Thread {

        private RecordedTalkBurst   burst = null;

        private PlaybackThread() {
        }

        public void setBurst(RecordedTalkBurst burst) {
            this.burst = burst;
        }

        @Override
        public void run() {
            // stays true unless an error was reported to the listener
            boolean completed = true;
            long lastPositionChange = 0;
            AppLog.debug0(8, "RCP: player start");
            try {
                File file = new File(recordingDir, burst.getFilename());
                reader = new FrameInputStream(file, new PlaybackBridge(voice, keySink));
                AppLog.debug1(8, "RCP: set keys for burst playback, gss=", burst.globalSequenceStart);
                // The burst's key, nonce and sequence start are handed to keySink before playback
                // starts, so the blobs that fillBlob decrypts use this burst's key.
                keySink.setRecordedCallKey(burst.key, burst.nonce, burst.globalSequenceStart);
                int startResult = voice.startRecordedVoicePlayback();
                if (startResult == 0) {
                    listener.playbackStarted(burst, burst.index, burst.totalFrames);
                    lastPositionChange = System.currentTimeMillis();
                    // The outer check ends the loop at end of data; the inner check under the
                    // reader's lock repeats it before taking a blob.
                    while (reader.isDataAvailable()) {
                        // check to see if we should stop
                        synchronized (RecordedCallPlayer.this) {
                            if (stopRequested) {
                                AppLog.debug0(8, "RCP: stopping");
                                break;
                            }
                            if (paused) {
                                AppLog.debug0(8, "RCP: pausing");
                                lastPositionChange = 0;
                                listener.playbackPaused(burst);
                                try {
                                    // Parks until resume or stop calls notifyAll; continue then
                                    // starts over with the stop check. An interrupt instead falls
                                    // through and plays the next blob.
                                    RecordedCallPlayer.this.wait();
                                    continue;
                                } catch (InterruptedException e) {
                                    AppLog.debug0(8, "RCP: exception thread");
                                }
                            }
                            AppLog.debug0(8, "RCP: waking up");
                            // get the next blob
                            VoiceBackend.PcmSource blob;
                            synchronized (reader) {
                                if (!reader.isDataAvailable()) {
                                    break;
                                }
                                blob = reader.getNextBlob();
                            }
                            if (blob != null) {
                                int frames = voice.stampBlob(blob, false);
                                int position = reader.getPosition();
                                AppLog.debug1(8, "RCP: play frames=", frames);
                                // play it
                                voice.playRecordedVoiceBlob(blob);
                                long now = System.currentTimeMillis();
                                // Progress is reported at most once a second. lastPositionChange
                                // is set to 0 on pause, so the first blob after a resume reports
                                // at once.
                                if (lastPositionChange + 1000 < now) {
                                    listener.playbackProgress(burst, position, burst.callFrameStart + position);
                                    lastPositionChange = now;
                                }
                                // Paces reading by the blob's frame count, for example 3 frames
                                // wait 57 ms. wait releases the lock, so stop can get in during
                                // the pause, and when ms is 0 no wait is made.
                                int ms = frames * 19;
                                try {
                                    AppLog.debug1(8, "RCP: sleep ", ms);
                                    if (ms > 0) {
                                        RecordedCallPlayer.this.wait(ms);
                                    }
                                } catch (Exception e) {
                                    // safe to ignore.
                                }
                            } else {
                                AppLog.debug0(1, "RCP: PLAYBACK_FAILURE");
                                completed = false;
                                listener.playbackError(burst, RecordedCallPlayerInterface.Listener.Error.PLAYBACK_FAILURE, "Failed to get next available voice blob");
                                break;
                            }
                        }
                    }
                } else {
                    AppLog.debug1(1, "RCP: PLAYER_STARTUP_FAILURE: ", startResult);
                    completed = false;
                    listener.playbackError(burst, RecordedCallPlayerInterface.Listener.Error.PLAYER_STARTUP_FAILURE,"Failed to start player");
                }
            } catch (Exception e) {
                AppLog.debug1(1, "RCP: GENERAL: ", e);
                AppLog.exception(e);
                completed = false;
                listener.playbackError(burst, RecordedCallPlayerInterface.Listener.Error.GENERAL, "Playback exception");
            } finally {
                voice.stopRecordedVoicePlayback();
                if (reader != null) {
                    reader.close();
                }
                if (completed) {
                    listener.playbackComplete(burst);
                }
                // Both flags are set so that later resume or skip calls cannot restart the
                // backend, and clearing playerThread lets the next play begin.
                paused = true;
                stopRequested = true;
                playerThread = null;
            }
            AppLog.debug0(8, "RCP: player exit");
        }
    }

    /**
     * Connects FrameInputStream to the voice backend: blobs come from obtainBlob, their size from
     * stampBlob, and their contents are decrypted by keySink. fillBlob always reports success.
     */
    public final class PlaybackBridge implements FrameInputStream.BlobHandler {

        private RecordedCallPlayerInterface.Voice   voice;
        private VoicePrivacyManager keySink;

        public PlaybackBridge(RecordedCallPlayerInterface.Voice voice, VoicePrivacyManager keySink) {
            this.keySink  = keySink;
            this.voice    = voice;
        }

        @Override
        public VoiceBackend.PcmSource newBlob() {
            return voice.obtainBlob();
        }

        @Override
        public int measureBlob(VoiceBackend.PcmSource blob) {
            return voice.stampBlob(blob, false);
        }

        @Override
        public boolean fillBlob(int frames, VoiceBackend.PcmSource blob) {
            keySink.decryptRecordedVoiceBlob(frames, blob);
            return true;
        }
    }

    /**
     * Returns null when the entry has no recorder UUID. File.listFiles also returns null if the
     * directory cannot be listed, which the callers handle the same way as no matches.
     */
    private File [] listBurstFiles(CallHistEntry entry) {
        String uuid = entry.voiceRecorderUuid != null ? entry.voiceRecorderUuid.toString() : null;
        if (uuid != null) {
            final String prefix = uuid;
            return recordingDir.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                        return name.startsWith(prefix);
                        }
                    });
        }
        return null;
    }
}
