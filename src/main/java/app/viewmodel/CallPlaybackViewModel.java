package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.routing.CallRecorder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.base.TimedCallEntry;
import app.call.TalkBurstRecorder;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes recorded talk bursts for one call history entry and controls their playback. It
 * registers itself as the recorder's callback, so the last view model created receives the
 * callbacks.
 */
public final class CallPlaybackViewModel extends ViewModel implements TalkBurstRecorder.TalkBurstCallback {

   public final MutableLiveData<List<RecordedTalkBurst>> talkBurstsLD;
   public final TalkBurstRecorder callPlaybackUseCase;
   public final MutableLiveData<TimedCallEntry> historyLD;

   public CallPlaybackViewModel(TalkBurstRecorder callPlaybackUseCase) {
      this.talkBurstsLD = new MutableLiveData<>();
      this.historyLD = new MutableLiveData<>();
      this.callPlaybackUseCase = callPlaybackUseCase;
      Debugger.i("CPBVM","init CPVM");
      // Assigned last, after both LiveData fields exist, so a callback arriving now finds them
      // ready.
      callPlaybackUseCase.talkBurstCallback = this;
   }

   /** Pause playback */
   public void pause() {
      // The timer can be absent; every playback action then does nothing or reports false.
      final CallRecorder timer = callPlaybackUseCase.getTimer();
      if (timer != null) {
         timer.player.pause();
      }
   }

   /**
    * Play recording
    * @param recordedTalkBurst TalkBurst recording to play
    * @return True if recording played
    */
   @Override
   public boolean play(RecordedTalkBurst recordedTalkBurst) {
      final CallRecorder timer = callPlaybackUseCase.getTimer();
      return timer != null ? timer.player.play(recordedTalkBurst) : false;
   }

   /** Returns true if has recordings
    * @param call Call History entry
    * @return true if has recordings
    * */
   public boolean hasRecordings(CallHistEntry call) {
      if (call != null) {
         final CallRecorder timer = callPlaybackUseCase.getTimer();
         final boolean hasBursts = timer != null ? timer.player.hasRecordedTalkBursts(call) : false;
         return hasBursts;
      }
      return false;
   }





   /**
    * Mark error for a playback talkburst when no talk bursts are loaded or when firstSegment is set
    * @param talkBurstToMark Talkburst to mark
    * @param firstSegment True to mark the talkburst regardless of the loaded talk bursts
    */
   public void markErrorBurst(RecordedTalkBurst talkBurstToMark, boolean firstSegment) {
      // Read before the null check only for convenience; a null burst is ignored either way.
      final List<RecordedTalkBurst> recordedTalkBursts = talkBurstsLD.getValue();

      if (talkBurstToMark == null) {
         return;
      }

      // An unset or empty list counts the same as no loaded bursts.
      if (recordedTalkBursts == null || recordedTalkBursts.isEmpty() || firstSegment) {
         talkBurstToMark.error = true;
      }
   }


   /**
    * Start the talk burst timer, replacing the previous one; it is scheduled one second ahead
    * @param recordedTalkBurst Should not be null
    */
   public void startPlaybackTimer(RecordedTalkBurst recordedTalkBurst) {
      // Cancelled first so that only one playback timer runs at a time.
      callPlaybackUseCase.cancelTimer();
      final TalkBurstRecorder.ExpiringTalkBurst playbackTimer = callPlaybackUseCase.new ExpiringTalkBurst(recordedTalkBurst);
      // Stored even when it cannot be posted, so a later cancel still finds it.
      callPlaybackUseCase.expiringTalkBurst = playbackTimer;
      // The timer is scheduled only while the service is bound and its core manager exists;
      // otherwise it is created but never runs.
      if (ESChatServiceConnection.bound) {
         final ServiceBinder binder = ESChatServiceConnection.service;
         if (binder != null) {
            final CoreServiceManager coreServiceManager = binder.service.core;
            if (coreServiceManager != null) {
               // Delay is 1000 ms, so the first tick comes one second after the call.
               callPlaybackUseCase.scheduleTalkBurst();
            }
         }
      }
   }

   /** Load recordings
    * @param callHistEntry Call History entry
    */
   public void loadRecordings(CallHistEntry callHistEntry) {
      if (callHistEntry != null) {
         final CallRecorder timer = callPlaybackUseCase.getTimer();
         final Iterable<RecordedTalkBurst> allTalkBursts = timer != null ?
               timer.player.getRecordedTalkBursts(callHistEntry) : null;
         List<RecordedTalkBurst> recordedTalkBursts = null;
         if (allTalkBursts != null) {
            recordedTalkBursts = new ArrayList<>();
            //Zero frame TBs are skipped
            for (RecordedTalkBurst recordedTalkBurst : allTalkBursts) {
               if (recordedTalkBurst.totalFrames > 0) {
                  recordedTalkBursts.add(recordedTalkBurst);
               }
            }
         }

               // Nothing is posted when no timer or burst source is available, so observers keep
               // the earlier list. An empty list is still posted when every burst had zero frames.
               if (recordedTalkBursts != null) {
               // postValue allows this to be called off the main thread; the value is delivered
               // later.
               talkBurstsLD.postValue(recordedTalkBursts);
               }
      }
   }

}
