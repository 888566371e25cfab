/*
 * Declares the contract for playing back the recorded talk bursts of a call history entry. A
 * player looks up bursts for an entry, plays one at a time with skip, pause, resume and stop, and
 * reports start, progress, completion, pause and errors to the one listener set on it. Voice
 * extends the voice backend with calls that start, feed and stop recorded playback.
 */
package com.milalia.eptt.jcommon.recording;

import app.core.api.VoiceBackend;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

public interface RecordedCallPlayerInterface {
	
	public static interface Listener {
		/**
		 * Reasons passed to playbackError, along with the affected burst and a message.
		 */
		public static enum Error {
			INTERRUPTED,
			FILE_CORRUPTED,
			PLAYBACK_FAILURE,
			PLAYER_STARTUP_FAILURE,
			GENERAL,
		}
		
		public void playbackStarted(RecordedTalkBurst tb, int current, int max);
		
		public void playbackProgress(RecordedTalkBurst tb, int current, int max);
		
		public void playbackComplete(RecordedTalkBurst tb);
		
		public void playbackPaused(RecordedTalkBurst tb);
		
		public void playbackError(RecordedTalkBurst tb, Error error, String message);

	}
	
	public static interface Voice extends VoiceBackend {
		/**
		 * Playback control methods added on top of the ordinary voice backend.
		 */
		public boolean isPlaybackActive();

		public int startRecordedVoicePlayback();

		public int playRecordedVoiceBlob(PcmSource pcm);

		public int stopRecordedVoicePlayback();
	}
	
	public static final int MIN_BURST_LEN = 5;
	public static final int SKIP_TIME = 500;

	public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry ce);

	public boolean hasRecordedTalkBursts(CallHistEntry ce);

	public boolean hasAnyRecordedTalkBursts(CallHistEntry ce);

	public void setListener(Listener listener);
	
	public boolean play(RecordedTalkBurst tb);
	
	public boolean skipForward();
	
	public boolean skipReverse();

	public void stop();
	
	public void pause();
	
	public boolean resume();

}
