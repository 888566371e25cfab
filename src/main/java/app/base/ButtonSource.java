/*
 * Declares a hardware button provider: implementers report which button kinds they have through
 * the has methods and deliver push-to-talk, emergency and coded other events to registered
 * listeners.
 */
package app.base;

public interface ButtonSource
{
  void registerEmergencyListener(EmergencyListener listener);

  void registerEmergencyActionListener(EmergencyActionListener listener);

  void registerOtherEventListener(OtherEventListener listener);

  void registerPttListener(PttListener listener);

  boolean hasPttButton();

  boolean hasEmergencyButton();

  boolean hasEmergencyAction();

  boolean hasOtherEvents();

  boolean debounceEvents();

  /**
   * Press and release arrive as separate calls, so a receiver must keep the pressed state between
   * them.
   */
  interface PttListener
  {
    void onPttDown();

    void onPttUp();
  }

  /**
   * Monitor Emergency button Actions
   */
  interface EmergencyListener
  {
    void onEmergencyDown();
    void onEmergencyUp();
  }

  /**
   * Monitor Emergency button Actions
   */
  interface EmergencyActionListener
  {
  }

  /**
   * Monitor other events
   */
  interface OtherEventListener
  {
    void handleOtherEvent(int code);
  }
}
