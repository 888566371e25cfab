/*
 * Keeps talk-burst recordings in one private app directory named from the recording code, shared
 * by a VoiceBurstRecorder and a RecordedCallPlayer. Construction creates both and runs an expiry
 * purge, which reschedules itself hourly on the handler while the player exists and retention is
 * non-negative. stopRecording cancels that schedule, deletes every file in the directory and drops
 * both objects.
 */
package app.audio.routing;

import android.content.Context;
import android.os.Handler;

import app.audio.callroute.CallAudioManager;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Manages the stored talk-burst recordings of calls and their playback.
 */
public class CallRecorder implements RecordedCallPlayerInterface {
    public Context context;
    public RecentCallCache callHistory;

    public VoiceBurstRecorder recorder;
    public RecordedCallPlayer player;
    /**
     * Created on the constructing thread, so that thread needs a Looper; the hourly purge runs
     * there.
     */
    public Handler handler = new Handler();
    public String recordingCode;
    /**
     * Hours to keep recordings; a negative value turns off purging and its hourly reschedule.
     */
    public int retentionHours;

    public CallRecorder(
            Context context,
            CallAudioManager callAudio,
            VoicePrivacyManager privacyManager,
            RecentCallCache callHistory,
            String recordingCode,
            int retentionHours) {
        Debugger.s("ESCCPM", "initRecording: code=" + recordingCode);
        this.context = context;
        this.callHistory = callHistory;
        this.recordingCode = recordingCode;
        this.retentionHours = retentionHours;

        File targetDir = getRecordingDir();  // common target dir for both recorder and player
        recorder = new VoiceBurstRecorder(targetDir);
        recorder.setStorageHours(retentionHours);
        player = new RecordedCallPlayer(targetDir, callAudio, privacyManager);

        // cleanupTask is already set here, because field initializers run before the constructor
        // body wherever the field is declared.
        purgeExpiredRecordings();
    }

    public final File getRecordingDir() {
        // The same code always maps to the same directory, so recorder, player and cleanup see the
        // same files.
        File dir = context.getDir(recordingCode + "-recording", Context.MODE_PRIVATE);
        return dir;
    }

    public void stopRecording() {
        Debugger.w("ESCCPM", "quitRecording: " + recordingCode);
        // Cancels the pending hourly purge so it cannot run after the files are gone.
        handler.removeCallbacks(cleanupTask);

        if (recordingCode != null) {
            File dir = getRecordingDir();
            File[] recordings = (dir != null) ? dir.listFiles() : null;
            Debugger.w("ESCCPM", "deleteAllTalkBursts: " + (recordings != null ? recordings.length : null));
            if (recordings != null) {
                for (File f : recordings) {
                    try {
                        f.delete();
                    } catch (SecurityException se) {
                        Debugger.w("ESCCPM", "Fail deleteAllTalkBursts: " + f.getName() + ", " + se);
                    }
                }
            }
        }

        // With player null, later purges do nothing and stop rescheduling.
        recorder = null;
        player = null;
    }

    public Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            purgeExpiredRecordings();
        }
    };

    public final void purgeExpiredRecordings() {
        // Drops any queued run first, so each call leaves at most one pending purge.
        handler.removeCallbacks(cleanupTask);

        if (player != null && retentionHours >= 0) {
            // Remove all recordings older than specified age
            CallHistEntry[] entries = callHistory.getRecentCalls();

            // Example: retentionHours 24 gives now minus 86,400,000 ms; the long cast keeps large
            // hour counts from overflowing int.
            long expiry = System.currentTimeMillis() - ((long) (retentionHours) * 3600_000L);

            if (entries != null) {
                for (CallHistEntry call : entries) {
                    // History timestamps are in seconds, so they are scaled to milliseconds before
                    // comparing.
                    if (call != null && ((long) call.timestamp) * 1000L < expiry) {
                        final UUID uuid = call.voiceRecorderUuid;
                        final String uuidStr = uuid != null ? uuid.toString() : null;
                        File dir = getRecordingDir();
                        // A call's files are found by its UUID string as filename prefix; entries
                        // without a UUID are skipped.
                        File[] recordings = (dir != null && uuidStr != null) ? dir.listFiles(new PrefixFilter(uuidStr)) : null;
                        if (recordings != null) {
                            Debugger.i("ESCCPM", "deleteTalkBurstsForCall: count=" + recordings.length + ", " + call);
                            for (int i = 0, mx = recordings.length; i < mx; i++) {
                                final File f = recordings[i];
                                try {
                                    f.delete();
                                } catch (SecurityException se) {
                                    Debugger.w("ESCCPM", "Fail deleteTalkBurstsForCall: " + f.getName() + ", " + se);
                                }
                            }
                        }
                    }
                }
            }

            // Runs the recorder's own storage check after the history-based deletions.
            recorder.checkStorage(true);

            // 3,600,000 ms is one hour; the task calls back into this method, forming the loop.
            handler.postDelayed(cleanupTask, 3600_000); // re-check every hour
        }
    }

    @Override
    public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry entry) {
        // This and the playback methods below forward directly to the player.
        return player.getRecordedTalkBursts(entry);
    }

    @Override
    public boolean hasAnyRecordedTalkBursts(CallHistEntry entry) {
        return player.hasAnyRecordedTalkBursts(entry);
    }

    @Override
    public boolean hasRecordedTalkBursts(CallHistEntry entry) {
        return player.hasRecordedTalkBursts(entry);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean play(RecordedTalkBurst burst) {
        return player.play(burst);
    }

    @Override
    public boolean resume() {
        return player.resume();
    }

    @Override
    public void setListener(Listener listener) {
        player.setListener(listener);
    }

    @Override
    public boolean skipForward() {
        return player.skipForward();
    }

    @Override
    public boolean skipReverse() {
        return player.skipReverse();
    }

    @Override
    public void stop() {
        player.stop();
    }
}
