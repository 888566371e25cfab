package com.milalia.eptt.android.common.talkpod;

import android.content.IntentFilter;

/**
 * Status queries for Talkpod battery.
 */
public interface TalkpodBattery {

  /**
   * Filter of battery broadcasts the implementation listens for.
   */
  IntentFilter getIntentFilter();

  /**
   * Low battery listener.
   */
  interface TalkpodBatteryListener {

    /**
     * Called when Talkpod lower battery reaches percentage.
     *
     * @param percentage percentage of the battery
     */
    void lowBattery(final int percentage);
  }

  /**
   * Register to receive low battery notifications.
   *
   * @param listener listener for low battery notifications
   */
  void registerTalkpodBatteryListener(final TalkpodBatteryListener listener);

}
