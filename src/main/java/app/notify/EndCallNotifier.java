/*
 * Runnable that removes the type 1 call notification from the owner's external display, but only
 * if no call is active when it runs.
 */
package app.notify;

import com.milalia.eptt.jcommon.Debugger;

public class EndCallNotifier implements Runnable {
  public final ExtDisplayController owner;

  public EndCallNotifier(ExtDisplayController owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    Debugger.i("SFS", "Cancel End PTT call notification, incall=" + owner.inCall);

    if (!owner.inCall) {
      ExtDisplayController.cancelNotification(owner, 1);
    }
  }
}
