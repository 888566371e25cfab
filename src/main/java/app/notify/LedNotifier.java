/*
 * Turns service session states into LED colors by setting lights on a notification builder and
 * reposting it as the service's foreground notification. onSessionState picks a preset from
 * LedColors. The choice depends on the state, whether calls are active and the previous state, and
 * the new state is recorded at the end. Timed follow-ups are scheduled on the session controller
 * and tracked in pendingCallbacks, so each new state first cancels what the last one scheduled.
 * Each constructor sets one builder, and notifyLed prefers notificationBuilder over ledCompat.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import app.audio.routing.BaseStateOperation;
import app.audio.routing.RequestStore;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Sends notifications to the LED indicating the state of the service
 */
public class LedNotifier {
  public ESChatService service;
  public RequestStore timer;
  public LedColors ledColors;
  public NotificationManagerCompat notifierHelper;

  /**
   * Timers scheduled through timer, kept so clearTimers can cancel them; entries are added even
   * when timer is null.
   */
  public List<BaseStateOperation> pendingCallbacks;


  /**
   * -1 on non-Talkpod platforms; it is the id cancelled when notifyLed has no builder.
   */
  public final int talkpodMarker = Talkpod.class.isInstance(PlatformTunablesHelper.tunables()) ? 19790529 : -1;

  /**
   * The state from the previous onSessionState call, read by cases 10, 11 and 13 and replayed by
   * idleTimeout; -1 before the first state.
   */
  public int lastSessionState = -1;

  /**
   * Optional {@link Notification.Builder} to associate LED with
   */
  public Notification.Builder notificationBuilder = null;

  /**
   * Optional {@link NotificationCompat.Builder} for formatting notification
   */
  public NotificationCompat.Builder ledCompat = null;

  public BaseStateOperation offTimeout = new BaseStateOperation(){
    @Override
    public void expired() {
      notifyLed(ledColors.noLedState, "Off");
    }
  };

  public BaseStateOperation idleTimeout = new BaseStateOperation() {
    @Override
    public void expired() {
      // Replays the last state only when no call is active, so the LED is left as it is while
      // calls exist.
      ESChatCallManager cmgr = service.core != null ? service.core.callManager : null;
      if (cmgr == null || !cmgr.hasCalls()) {
        onSessionState(lastSessionState);
      }
    }
  };

  public LedNotifier(ESChatService service, LedColors ledColors, Notification.Builder notificationBuilder) {
    this.service = service;
    this.ledColors = ledColors;
    init(service);

    this.notificationBuilder = notificationBuilder;
  }

  public LedNotifier(ESChatService service, LedColors ledColors, NotificationCompat.Builder ledCompat) {
    this.service = service;
    this.ledColors = ledColors;
    init(service);

    this.ledCompat = ledCompat;
  }

  public final void init(ESChatService service) {
    this.notifierHelper = NotificationManagerCompat.from(service);
    // Null when the service core does not exist yet; scheduling in onSessionState is then skipped.
    this.timer = service.core != null ? service.core.sessionController : null;
    this.pendingCallbacks = new ArrayList<>();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotifyUtils.createNotificationChannel(service, "led", "LED", "PTT Session state LEDs", NotificationManager.IMPORTANCE_LOW, false);
    }
  }

  /**
   * Synchronized like onSessionState, so a state change cannot interleave with cancelling the
   * previous state's timers.
   */
  public final synchronized void clearTimers() {
    if (timer != null) {
      for (BaseStateOperation t: pendingCallbacks) {
        timer.store.cancelTimer(t);
      }
    }
    pendingCallbacks.clear();
  }

  public final void notifyLed(int[] colors, String reason) {
    String colorString = "";
    int onMs = 0;
    int offMs = 0;

    // A null array changes nothing; otherwise indexes 0, 1 and 2 are read as color, on ms and off
    // ms.
    if (colors != null) {
      if (notificationBuilder != null) {
        Debugger.i("LED", "attachLed=" + reason + ", " + Integer.toHexString(colors[0]) + ", " +
            colors[1] + ", " + colors[2]);

        // A NullPointerException from setLights is only logged; the notification is still built
        // and posted.
        try {
          notificationBuilder.setLights(colors[0], colors[1], colors[2]);
        } catch (NullPointerException e) {
          Debugger.e("LED", "Unable to attach LED");
          e.printStackTrace();
        }

        service.startForegroundNotification(notificationBuilder.build());
      } else if (ledCompat != null) {
        Debugger.i("LED", "attachLedCompat=" + reason + ", " + Integer.toHexString(colors[0]) + ", " +
            colors[1] + ", " + colors[2]);

        try {
          ledCompat.setLights(colors[0], colors[1], colors[2]);
        } catch (NullPointerException e) {
          Debugger.e("LED", "Unable to attach LED");
          e.printStackTrace();
        }

        service.startForegroundNotification(ledCompat.build());
      } else {
        colorString = colorName(colors[0]);
        onMs = colors[1];
        offMs = colors[2];
        if (reason != null && !reason.isEmpty()) {
          Debugger.i("LED", "notifyLed: " + colorString + " on: " + onMs + " off: " + offMs + " reason: " + reason);
        }
        notifierHelper.cancel(null, talkpodMarker);
        // Without a builder the LED notification cannot be posted
        throw new NullPointerException();
      }
    }
  }

  public final String colorName(int color) {
    if (color == Color.GREEN) {
      return "Green";
    } else if (color == Color.RED) {
      return "Red";
    } else if (color == Color.BLUE) {
      return "Blue";
    }
    // Unnamed colors print as lowercase hex, for example Color.CYAN gives "0xff00ffff".
    return "0x" + Integer.toHexString(color);
  }

  public synchronized void onSessionState(int sessionState) {
    // Cancelling first stops a pending offTimeout from an earlier deregistering state from turning
    // the LED off after this one.
    clearTimers();
    ESChatCallManager cmgr = service.core != null ? service.core.callManager : null;

    switch (sessionState) {
      // With calls active, state 1 leaves the LED alone; otherwise it falls through to the stopped
      // color of state 0.
      case 1:
        if (cmgr != null && cmgr.hasCalls()) {
          break;
        }
        // fall through
      case 0:
        notifyLed(ledColors.stoppedLed, "Session state stopped");
        break;
      case 4:
        if (cmgr == null || !cmgr.hasCalls()) {
            notifyLed(ledColors.greenSingleLed, "SessionIdle");
        }
        break;
      case 7:
      case 8:
      case 9:
        if (cmgr == null || !cmgr.hasCalls()) {
          notifyLed(ledColors.configLed, "Session state config or list update");
        }
        break;
      case 10:
        // Compares against the previous state, because lastSessionState is only updated at the end
        // of this method.
        if (lastSessionState == 0) {
          notifyLed(ledColors.provisionLed, "Session state provision");
        }
        break;
      case 11:
      case 13:
        if (cmgr == null || !cmgr.hasCalls()) {
          if (lastSessionState != 1) {
            notifyLed(ledColors.stoppedLed, "Session state = NetworkOffline");
          }
        }
        break;
      // Shows the deregistering color, then turns the LED off after 1000 ms unless a new state
      // clears the timer first.
      case 14:
        notifyLed(ledColors.deregisterLed, "Session state deregistering");
        if (timer != null) {
          timer.storeWithTimeout(offTimeout, 1000L);
        }
        pendingCallbacks.add(offTimeout);
        break;
      case 2:
        if (cmgr == null || !cmgr.hasCalls()) {
            notifyLed(ledColors.registeringLed, "Session state registering");
        }
        break;
      // Unlisted states repost the current builder without changing its lights.
      default:
        if (notificationBuilder != null) {
          service.startForegroundNotification(notificationBuilder.build());
        } else if (ledCompat != null) {
          service.startForegroundNotification(ledCompat.build());
        }
    }
    lastSessionState = sessionState;
  }
}
