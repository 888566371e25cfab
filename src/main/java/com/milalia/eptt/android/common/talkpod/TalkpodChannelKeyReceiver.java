/*
 * Turns channel-key broadcasts into previous or next selection calls on one registered
 * ChannelKeyListener, read from the same integer "keycode" extra the button receiver uses. The
 * filter holds a single action at system high priority. The capability methods return fixed values
 * for every platform that passes isManufacturerMatch.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.ChannelKeyReceiverBase;
import app.base.KeyDevice;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Channel key receiver for Talkpod.
 */
public class TalkpodChannelKeyReceiver extends ChannelKeyReceiverBase {

  private static final String TAG = "TCS";

  private static final String KEYCODE = "keycode";
  private static final String ACTION_CHANNEL_SELECT = "android.intent.action.channelKey";

  private KeyDevice.ChannelKeyListener channelKeyListener;

  private final IntentFilter intentFilter;

  /**
   * Create intent filter pointing from platform to this broadcast receiver.
   */
  public TalkpodChannelKeyReceiver() {
    // The receiver starts with no listener, so channel broadcasts that arrive before
    // registerChannelKeyListener are logged and then dropped.
    channelKeyListener = null;

    intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_CHANNEL_SELECT);
    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
  }

  @Override
  public boolean isManufacturerMatch() {
    PlatformTunables tunables = PlatformTunablesHelper.tunables();
    return tunables instanceof Talkpod;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isInfinite() {
    return true;
  }

  @Override
  public boolean isSequential() {
    return true;
  }

  @Override
  public IntentFilter getIntentFilter() {
    return intentFilter;
  }


  @Override
  public void onReceive(Context context, Intent intent) {

    Debugger.i(TAG, "Broadcast received: " + intent.getAction());

    String action = intent.getAction();
    if (action == null)
      return;

    if (action.equals(ACTION_CHANNEL_SELECT) && channelKeyListener != null) {
      int keycode = intent.getIntExtra(KEYCODE, -1);

      // Keycode 1 selects the previous channel and 2 the next. A missing extra reads as -1 and,
      // like any other value, does nothing.
      switch (keycode) {
        case 1:
          channelKeyListener.selectPrevious();
          break;
        case 2:
          channelKeyListener.selectNext();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void registerChannelKeyListener(final KeyDevice.ChannelKeyListener listener) {
    // This replaces any earlier listener, and passing null turns channel handling off.
    channelKeyListener = listener;
  }
}
