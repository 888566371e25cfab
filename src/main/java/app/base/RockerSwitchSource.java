/*
 * Lets a listener be registered for rocker switch position changes, reported as position codes.
 */
package app.base;

public interface RockerSwitchSource
{
  void registerRockerSwitchListener(RockerSwitchListener listener);

  interface RockerSwitchListener
  {
    /** 1 for the earpiece side, 2 for the speaker side. */
    void onRockerSwitchChanged(int position);
  }
}
