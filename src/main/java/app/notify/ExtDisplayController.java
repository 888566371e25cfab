/*
 * Drives an external display through a PTT manager object loaded by reflection, showing call
 * status and new-message notices on it. If the manager cannot be built, pttManager stays null and
 * every display call returns without effect. updateCall sets the shared inCall, emergency and
 * initiator flags. shouldWakeUpDisplay reads those flags to decide whether display calls may pass
 * while a call is active. Call status uses notification type 1, which EndCallNotifier removes.
 * Message notices use type 2: they wake the display, post the notice and schedule its removal on
 * the handler.
 */
package app.notify;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.britetia.csmlib.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.O)
public class ExtDisplayController implements NotificationCallback {
  public Context context;
  public Class pttManagerClass = null;
  public Constructor<?> pttManagerCtor = null;
  public Object pttManager = null;

  public boolean inCall = false;
  public boolean emergency = false;
  public boolean initiator = false;
  public Configuration config;
  public String title;

  /**
   * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
   * this controller, and delayed removals run there.
   */
  public Handler handler;

  /**
   * The PTT manager is loaded by reflection; when absent the fields stay null and later reflective
   * calls are skipped.
   */
  public ExtDisplayController(ESChatService service) {
    this.context = service;
    handler = new Handler();

    config = service.getConfiguration();

    try {
      pttManagerClass = Class.forName("com.sonim.pttapi.PTTManager");
      pttManagerCtor = pttManagerClass.getConstructor(Context.class);
      pttManager = pttManagerCtor.newInstance(service);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
        | InvocationTargetException | InstantiationException e) {
      // A failure at any step is only printed; pttManager stays null, so showNotification,
      // cancelNotification and wakeUpDisplay all do nothing.
      e.printStackTrace();
    }
  }

  public final void showNotification(int type, Bundle bundle) {
    // Outside a call the message is always forwarded. During a call it is forwarded only if
    // shouldWakeUpDisplay allows it. updateCall therefore sets inCall before posting.
    if (pttManager != null && (!inCall || shouldWakeUpDisplay())) {
      try {
        Method m = pttManagerClass.getDeclaredMethod("showExtDispMessage", int.class, Bundle.class);
        m.setAccessible(true);
        m.invoke(pttManager, type, bundle);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Static and given the controller explicitly so EndCallNotifier and the delayed runnable can
   * remove a message by type; reflective errors are printed and swallowed.
   */
  public static void cancelNotification(ExtDisplayController ctrl, int type) {
    if (ctrl.pttManager == null) {
      return;
    }
    try {
      Debugger.i("SFS", "cancelNotification id=" + type);
      Method m = ctrl.pttManagerClass.getDeclaredMethod("removeExtDispMessage", int.class);
      m.setAccessible(true);
      m.invoke(ctrl.pttManager, type);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  public final void wakeUpDisplay(boolean wakeUp) {
    if (pttManager != null && (!inCall || shouldWakeUpDisplay())) {
      try {
        Debugger.i("SFS", "doWakeUpDisplay on=" + wakeUp);
        Method m = pttManagerClass.getDeclaredMethod("keepExtDisplayOn", boolean.class);
        m.setAccessible(true);
        m.invoke(pttManager, wakeUp);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void showNewMessage(CharSequence msg) {
    Debugger.i("SFS", "New message: incall=" + inCall + ", msg=" + msg);

    if (!inCall) {
      Bundle data = new Bundle();
      data.putString("title", context.getString(R.string.app_name));
      data.putString("sender", msg.toString());

      wakeUpDisplay(true);
      // The display is held on only around this post: true just before, false right after.
      showNotification(2, data);
      wakeUpDisplay(false);

      // Each message schedules its own removal after 10000 ms, whatever messages arrive later.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Debugger.i("SFS", "Cancel new message notification");
          cancelNotification(ExtDisplayController.this, 2);
        }
      }, 10000L);
    }
  }

  /**
   * An emergency call checks the wake lock of the initiator or receiver sound profile, picked by
   * the initiator flag. Any other call needs both the headset wake lock and
   * foreground-on-incoming-call options on. A null config or profile gives false.
   */
  public final boolean shouldWakeUpDisplay() {
    boolean userCallActivity;
    if (emergency) {
      Configuration.SoundProfile sp = config != null ? (initiator ?
          config.emergencyInitiatorSoundProfile : config.emergencyReceiverSoundProfile)
          : null;

      userCallActivity = sp != null && sp.wakeLock.use;
    } else {
      userCallActivity = config != null && config.headsetSoundProfile.wakeLock.use
          && config.foregroundAppOnIncomingCall.use;
    }
    Debugger.i("SFS", "shouldWakeUpDisplay: " + userCallActivity);
    return userCallActivity;
  }

  @Override
  public void updateCall(int callState, String currentUserName, boolean emergencyCall, boolean isInitiator) {
    Debugger.i("SFS", "Update PTT call");
    // Setting inCall here switches the gate in showNotification and wakeUpDisplay for every later
    // call, including the type 1 post below.
    inCall = true;
    emergency = emergencyCall;
    initiator = isInitiator;

    wakeUpDisplay(shouldWakeUpDisplay());

    Bundle data = new Bundle();
    switch (callState) {
      // State 3 shows the user name when one is given and falls back to the title field otherwise;
      // any state other than 2 and 3 shows the idle text.
      case 3:
        if (currentUserName != null) {
          data.putString("title", currentUserName);
          data.putString("type", context.getString(com.bluebirdcorp.eptt.android.R.string.channel_tx));
        } else {
          data.putString("title", title);
          data.putString("type", context.getString(com.bluebirdcorp.eptt.android.R.string.channel_rx_receiving));
        }
        break;
      case 2:
        data.putString("title", title);
        data.putString("type", context.getString(com.bluebirdcorp.eptt.android.R.string.transmitting));
        break;
      default:
        data.putString("title", title);
        data.putString("type", context.getString(com.bluebirdcorp.eptt.android.R.string.call_idle));
    }
    showNotification(1, data);
  }
}
