/*
 * Maps hardware button broadcasts to the PTT, emergency and other-event listeners inherited from
 * KeyEventReceiver. Each broadcast carries an integer "keycode" extra: 1 for press, 2 for hold and
 * 3 for release. The constructor reads the platform tunables once to decide which actions the
 * filter carries, so that choice is fixed per instance. onReceive runs three separate checks in
 * order, and each check is skipped when its listener is null or the action is null.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN59;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Utility class for *Pod products button events.
 */
public class TalkpodButtonReceiver extends KeyEventReceiver {

  private static final String TAG = "TBR";

  private static final String KEYCODE = "keycode";

  private static final String ACTION_PTT = "android.intent.action.PTT";
  private static final String ACTION_BUTTON1 = "android.intent.action.button1Key";
  private static final String ACTION_BUTTON2 = "android.intent.action.button2Key";

  /** Press. */
  private static final int PRESS = 1;
  /** Hold. */
  private static final int HOLD = 2;
  /** Release. */
  private static final int RELEASE = 3;

  private static final String ACTION_SOS_KEY_DOWN = "android.intent.action.SOS.down";
  private static final String ACTION_SOS_KEY_UP = "android.intent.action.SOS.up";
  private static final String ACTION_SOS_LONG = "android.intent.action.SOS.long";

  private final IntentFilter intentFilter;

  /**
   * Create intent filter pointing from platform to this broadcast receiver.
   */
  public TalkpodButtonReceiver() {

    PlatformTunables tunables = PlatformTunablesHelper.tunables();

    intentFilter = new IntentFilter();
    // The PTT action is registered only for N50 and N50A. On other models the PTT branch in
    // onReceive is not reached through this filter.
    if (tunables instanceof TalkpodN50 || tunables instanceof TalkpodN50A) {
      intentFilter.addAction(ACTION_PTT);
    }
    intentFilter.addAction(ACTION_BUTTON1);
    intentFilter.addAction(ACTION_BUTTON2);
    // N59 does not get the SOS down and up actions and keeps only ACTION_SOS_LONG. It is also the
    // only model for which hasEmergencyAction returns true.
    if (!(tunables instanceof TalkpodN59)) {
      intentFilter.addAction(ACTION_SOS_KEY_DOWN);
      intentFilter.addAction(ACTION_SOS_KEY_UP);
    }
    intentFilter.addAction(ACTION_SOS_LONG);
    // With system high priority, this receiver is ordered ahead of lower-priority receivers for
    // the same ordered broadcasts.
    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
  }

  @Override
  public boolean isManufacturerMatch() {
    PlatformTunables tunables = PlatformTunablesHelper.tunables();
    return tunables instanceof Talkpod;
  }

  @Override
  public boolean hasPttButton() {
    return true;
  }

  @Override
  public boolean hasEmergencyButton() {
    return true;
  }

  @Override
  public boolean hasEmergencyAction() {
    return PlatformTunablesHelper.tunables() instanceof TalkpodN59;
  }

  @Override
  public boolean hasOtherEvents() {
    return true;
  }

  @Override
  public boolean debounceEvents() {
    return false;
  }

  @Override
  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Debugger.i(TAG, "Broadcast received: " + action);
    Debugger.i(TAG, "emergency action listener: " + (emergencyActionListener != null));

    if (pttListener != null && action != null && action.equals(ACTION_PTT)) {
      // A missing extra defaults to PRESS, so a bare PTT broadcast calls onPttDown. HOLD (2) calls
      // neither method.
      int keycode = intent.getIntExtra(KEYCODE, PRESS);
      if (keycode == PRESS) {
        pttListener.onPttDown();
      } else if (keycode == RELEASE) {
        pttListener.onPttUp();
      }
    }

    if (otherEventListener != null && action != null && action.equals(ACTION_BUTTON1)) {
      // Button 1 codes map to other-event numbers out of order: press 1 gives 1, hold 2 gives 3,
      // and release 3 gives 2. A missing extra reads as -1, and nothing is sent.
      int keycode = intent.getIntExtra(KEYCODE, -1);
      switch (keycode) {
        case PRESS:
          otherEventListener.handleOtherEvent(1);
          break;
        case HOLD:
          otherEventListener.handleOtherEvent(3);
          break;
        case RELEASE:
          otherEventListener.handleOtherEvent(2);
          break;
        default:
          // NOP
      }
    }

    // This whole block requires an emergency listener, even for a button 2 press, which goes to
    // the other-event listener as event 4. Holding button 2 starts an emergency and releasing it
    // ends one.
    if (emergencyListener != null && action != null) {
      switch (action) {
        case ACTION_BUTTON2:
          int keycode = intent.getIntExtra(KEYCODE, -1);
          switch (keycode) {
            case PRESS:
              if (otherEventListener != null) {
                otherEventListener.handleOtherEvent(4);
              }
              break;
            case HOLD:
              emergencyListener.onEmergencyDown();
              break;
            case RELEASE:
              emergencyListener.onEmergencyUp();
              break;
            default:
              // NOP
          }
          break;
        case ACTION_SOS_LONG:
          emergencyListener.onEmergencyDown();
          break;
        // SOS up ends the emergency. SOS down is in the filter on non-N59 models but matches no
        // case here, so it is only logged.
        case ACTION_SOS_KEY_UP:
          emergencyListener.onEmergencyUp();
          break;
      }
    }
  }
}
