package app.base;

public interface PowerKeySource
{
  void registerPowerKeyListener(PowerKeyListener listener);

  /**
   * Monitor Power Key actions
   */
  interface PowerKeyListener
  {
  }
}
