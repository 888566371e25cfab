/*
 * Reacts to the flip being closed. It disallows the earpiece and re-runs audio setup when a call
 * is active. If any calls are tracked, it then sends call updates and requests floor code 15 on
 * calls in mode 1 that are not mobile-originated and not in state 3.
 */
package app.audio.routing;

import app.audio.callroute.CallAudioManager;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.jcommon.Debugger;

public final class FlipClosedTask implements Runnable {
   public final CoreServiceManager session;

   public FlipClosedTask(CoreServiceManager session) {
      this.session = session;
   }

   @Override
   public final void run() {
      CallAudioManager controller = session.serviceBridge;
      controller.earpieceAllowed = false;

      if (controller.hasActiveCall())
         controller.setupAudio(true, false);

      ESChatCallManager chatManager = session.callManager;
      // The lock on calls is held across the whole scan, so size() and get(i) stay consistent with
      // other code that locks the same list.
      synchronized (chatManager.calls) {
         if (chatManager.calls.size() > 0) {
            Debugger.i("ESCCallMan", "flip closed. send notification to active calls");
            chatManager.sendCallUpdates();

            for (int i = 0; i < chatManager.calls.size(); i++) {
               CallItem call = chatManager.calls.get(i);
               if (call != null &&
                       call.getCallMode() == 1 &&
                       !call.isMobileOriginated() &&
                       call.getCallState() != 3) {
                  Debugger.i("ESCCallMan", "flip closed. reject alert call");
                  call.requestFloor(15);
               }
            }
         }
      }
   }
}
