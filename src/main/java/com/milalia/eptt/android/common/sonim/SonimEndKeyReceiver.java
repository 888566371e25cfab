/*
 * Turns the end-key broadcast into a call on the single registered EndKeyListener. The owner
 * registers this receiver with the filter from getIntentFilter. The static isManufacturerMatch
 * decides, from the platform tunables, whether the receiver should be used at all.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP3;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;
import com.milalia.eptt.jcommon.Debugger;

public class SonimEndKeyReceiver extends BroadcastReceiver {

  private final static String TAG = "SER";

  private static final String INTENT_ACTION_END_KEY = "com.kodiak.intent.action.END_KEY";
  private final IntentFilter intentFilter = new IntentFilter();
  private EndKeyListener listener;


  /**
   * @return true if this class should be used as broadcast receiver
   */
  public static boolean isManufacturerMatch() {
    PlatformTunables tunables = PlatformTunablesHelper.tunables();
    // This is true only when the tunables object is an instance of SonimXP3 or SonimXP5S, or of a
    // subclass of either; any other platform gives false.
    return tunables instanceof SonimXP3 || tunables instanceof SonimXP5S;
  }

  /**
   * Creates a special end key receiver for Sonim.
   */
  public SonimEndKeyReceiver() {
    intentFilter.addAction(INTENT_ACTION_END_KEY);
  }

  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Debugger.i(TAG, "Broadcast received: " + intent.getAction());

    String action = intent.getAction();
    // A broadcast with no action is dropped here, before equalsIgnoreCase would be called on a
    // null string.
    if (action == null)
      return;

    // The action is matched regardless of case. With no listener registered, the press is only
    // logged.
    if (action.equalsIgnoreCase(INTENT_ACTION_END_KEY)) {
      if (listener != null) {
        listener.sonimEndKeyPress();
      }
    }
  }

  /**
   * A listener for Sonim to subscribe to end-key press events.
   */
  public interface EndKeyListener {
    void sonimEndKeyPress();
  }

  /**
   * Register a listener for end-key presses.
   */
  public void registerListener(final EndKeyListener endKeyListener) {
    // Only one listener is kept, so a later call replaces the earlier one, and passing null stops
    // delivery.
    listener = endKeyListener;
  }
}
