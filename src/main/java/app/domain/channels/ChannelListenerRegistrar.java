/*
 * Attaches three channel-mode observers to a listener use case and detaches them again, tracked by
 * a single `registered` flag. Registration adds the PTT-press policy as a core listener, the
 * call-manager observer as a call-manager listener, and the selector observer as a
 * channel-selector listener. It then logs whether each one now reports as registered. Both methods
 * are guarded by the flag, so repeated register or unregister calls do nothing until the opposite
 * call has run.
 */
package app.domain.channels;

import app.call.ListenerUseCase;
import app.ptt.observers.PttCallPolicy;

import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;
import com.milalia.eptt.jcommon.Debugger;

public final class ChannelListenerRegistrar {
   /**
    * Set only after all three add or remove calls have run; it is what makes a second
    * `registerListeners` or `unregisterListeners` call a no-op.
    */
   public boolean registered;
   public final ListenerUseCase listener;
   public final ChannelCallManagerObserver callManagerObserver;
   public final PttCallPolicy pttPressObserver;
   public final UiChannelSelectorObserver selectorObserver;

   public ChannelListenerRegistrar(
      ListenerUseCase listener,
      ChannelCallManagerObserver callManagerObserver,
      PttCallPolicy pttPressObserver,
      UiChannelSelectorObserver selectorObserver
   ) {
      super();
      this.listener = listener;
      this.callManagerObserver = callManagerObserver;
      this.pttPressObserver = pttPressObserver;
      this.selectorObserver = selectorObserver;
   }

   /**
    * If the flag is already true, nothing is added, so an observer is not attached twice by this
    * class.
    */
   public final void registerListeners() {
      if (!this.registered) {
         this.listener.addCoreListener(this.pttPressObserver);
         this.listener.addCallManagerListener(this.callManagerObserver);
         this.listener.addChannelSelectorListener(this.selectorObserver);
         // Each observer is checked through `isRegistered` after the adds. The log therefore shows
         // the listener use case's view rather than this class's flag.
         Debugger.i("CHLCUC", "registerListeners channelModeBackgroundPttPress=" + this.listener.isRegistered(this.pttPressObserver) + ",channelCallManagerObserver=" + this.listener.isRegistered(this.callManagerObserver) + ",channelSelectorObserverChannelMode=" + this.listener.isRegistered(this.selectorObserver));
         this.registered = true;
      }
   }

   /**
    * Removes exactly the three observers that `registerListeners` added, in the same order. It is
    * skipped entirely when nothing was registered.
    */
   public final void unregisterListeners() {
      if (this.registered) {
         this.listener.removeCoreListener(this.pttPressObserver);
         this.listener.removeCallManagerListener(this.callManagerObserver);
         this.listener.removeChannelSelectorListener(this.selectorObserver);
         Debugger.i("CHLCUC", "unregisterListeners channelModeBackgroundPttPress=" + this.listener.isRegistered(this.pttPressObserver) + ",channelCallManagerObserver=" + this.listener.isRegistered(this.callManagerObserver) + ",channelSelectorObserverChannelMode=" + this.listener.isRegistered(this.selectorObserver));
         this.registered = false;
      }
   }
}
