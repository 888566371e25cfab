/*
 * Source of power key state changes, delivered to a registered PowerKeyListener.
 */
package app.base;

public interface PowerKeySource
{
  void registerPowerKeyListener(PowerKeyListener listener);

  /**
   * Monitor Power Key actions
   */
  interface PowerKeyListener
  {
    /** true for power key on, false for off. */
    void onPowerKey(boolean on);
  }
}
