/*
 * Forwards power key broadcasts to one PowerKeyListener as a boolean: the ON action passes true,
 * the OFF action passes false, and any other action is ignored. The filter holds both actions at
 * system high priority. registerPowerKeyListener needs to be called before broadcasts arrive,
 * because onReceive calls the stored listener directly.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.PowerKeySource;

public class TalkpodPowerKeyReceiver extends BroadcastReceiver
    implements PowerKeySource {

  private static final String TAG = "TPKR";

  //
  // Broadcasts
  //
  private static final String ACTION_POWER_ON = "com.xwh.action.POWERKEY_ON";
  private static final String ACTION_POWER_OFF = "com.xwh.action.POWERKEY_OFF";


  private PowerKeyListener listener = null;
  private final IntentFilter intentFilter = new IntentFilter();


  /**
   * Creates a Talkpod PowerKey receiver.
   */
  public TalkpodPowerKeyReceiver() {

    intentFilter.addAction(ACTION_POWER_OFF);
    intentFilter.addAction(ACTION_POWER_ON);
    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
  }

  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    String action = intent.getAction();

    // A broadcast with a null action returns here, before either equals check.
    if (action == null) {
      return;
    }

    if (ACTION_POWER_ON.equals(action)) {
      listener.onPowerKey(true);
    } else if (ACTION_POWER_OFF.equals(action)) {
      listener.onPowerKey(false);
    }
  }

  @Override
  public void registerPowerKeyListener(final PowerKeyListener listener) {
    this.listener = listener;
  }
}
