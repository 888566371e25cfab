/*
 * LED presets, each an array of ARGB color, on milliseconds and off milliseconds, in the order
 * LedNotifier passes them to setLights.
 */
package app.notify;

import android.graphics.Color;

public class LedColors {
  public int[] noLedState = {0, 0, 0};
  /**
   * Same array object as noLedState, so a change to one is seen through the other.
   */
  public int[] noLed = noLedState;
  public int[] redLed = {Color.RED, 1, 0};
  public int[] greenBlinkLed = new int[]{Color.GREEN, 125, 125};
  public int[] redBlinkLed = new int[]{Color.RED, 125, 125};
  public int[] redBlinkSlowLed = new int[]{Color.RED, 125, 125};
  public int[] greenFastLed = new int[]{Color.GREEN, 250, 250};
  public int[] greenSingleLed = new int[]{Color.GREEN, 1, 0};
  public int[] registeringLed = new int[]{Color.GREEN, 250, 250};
  /**
   * Uses 750 ms on and 250 ms off, unlike the 250/250 pattern of registering and provisioning.
   */
  public int[] configLed = new int[]{Color.GREEN, 750, 250};
  public int[] stoppedLed = new int[]{Color.RED, 1, 0};
  public int[] provisionLed = new int[]{Color.GREEN, 250, 250};
  public int[] deregisterLed = new int[]{Color.RED, 1, 0};
  public int[] redFastLed = new int[] {Color.RED, 250, 250};
}
