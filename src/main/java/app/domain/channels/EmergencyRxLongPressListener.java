/*
 * Implements a touch handler on an emergency-receive control that turns a held touch into a timed
 * cancel request. It reads the cancel hold time from configuration and checks whether the channel
 * has an active call or a local emergency call. Down and move events ask the channel list use case
 * to launch its emergency timer once. Any other action cancels and clears the use case's
 * `emergencyRxButtonTimer`. The `timerRunning` flag keeps repeated move events from launching more
 * timers.
 */
package app.domain.channels;

import android.view.MotionEvent;
import android.view.View;

import app.audio.routing.CallItem;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

public final class EmergencyRxLongPressListener implements View.OnTouchListener {
   public final ESChatChannel channel;
   public final Configuration config;
   public final ChannelListUseCase channelListUseCase;
   /**
    * True between launching the timer and the next cancel. Move events arrive repeatedly while the
    * finger is held, and this flag stops each of them from starting another timer.
    */
   public boolean timerRunning;

   public EmergencyRxLongPressListener(ESChatChannel channel, Configuration config, ChannelListUseCase channels) {
      super();
      this.channel = channel;
      this.config = config;
      this.channelListUseCase = channels;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      Debugger.i("ERLPL", "EmergencyRxLongPressListener motion = " + (event != null ? event.getAction() : null));
      int holdTime;
      // When the configuration has no emergency call section or no cancel hold time, `holdTime`
      // stays 0. That makes the guard below fail, so the listener never starts a timer.
      if (this.config.emergencyCall != null && this.config.emergencyCall.holdTimeCancel != null) {
         holdTime = this.config.emergencyCall.holdTimeCancel.use;
      } else {
         holdTime = 0;
      }

      boolean receiving;
      // `receiving` is true only when the channel has a call item and that call reports a local
      // emergency. A channel without a call counts as not receiving.
      if (this.channel.call != null) {
         CallItem call = this.channel.call;
         receiving = call.isLocalEmergency();
      } else {
         receiving = false;
      }

      boolean handled;
      // Returns false, cancels any timer this listener started and resets timerRunning when
      // there is no view, no event, no positive hold time, or no active or receiving call.
      if (view != null && event != null && holdTime > 0 && (this.channel.isCallActive() || receiving)) {
         // Down and move keep the timer running; any other action cancels it
         switch (event.getAction()) {
            // The values 0 and 2 are `MotionEvent.ACTION_DOWN` and `ACTION_MOVE`. For example,
            // with a 3000 hold time, a down event launches the timer with 3000, later moves see
            // `timerRunning` already true and do nothing, and the up event (action 1) reaches the
            // default branch and cancels.
            case 0:
            case 2:
               if (!this.timerRunning) {
                  this.channelListUseCase.launchEmergencyTimer(holdTime, true, this.channel);
                  this.timerRunning = true;
                  LogUtil.logWithFlag(new StringBuilder("EmergencyRxLongPressListener START TIMER. Timer is Running = "), this.timerRunning, "ERLPL");
               }
               break;
            default:
               ChannelListUseCase channels = this.channelListUseCase;
               ChannelListUseCase.EmergencyRxButtonPressTimerTask timerTask = channels.emergencyRxButtonTimer;
               if (timerTask != null) {
                  channels.cancelTimer(timerTask);
               }

               // The use case's timer field is cleared even when it was already null, so a later
               // touch starts from no pending task.
               this.channelListUseCase.emergencyRxButtonTimer = null;
               this.timerRunning = false;
               LogUtil.logWithFlag(new StringBuilder("EmergencyRxLongPressListener CANCEL TIMER. Timer is Running = "), this.timerRunning, "ERLPL");
         }

         handled = true;
      } else {
         // Cancels only when this listener started a timer and the use case still holds one. The
         // flag is reset in either case, and the event is reported as not consumed.
         if (this.timerRunning && this.channelListUseCase.emergencyRxButtonTimer != null) {
            this.channelListUseCase.cancelTimer(this.channelListUseCase.emergencyRxButtonTimer);
            this.channelListUseCase.emergencyRxButtonTimer = null;
         }
         this.timerRunning = false;
         handled = false;
      }

      return handled;
   }
}
