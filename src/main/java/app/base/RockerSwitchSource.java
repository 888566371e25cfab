package app.base;

public interface RockerSwitchSource
{
  void registerRockerSwitchListener(RockerSwitchListener listener);

  interface RockerSwitchListener
  {
  }
}
