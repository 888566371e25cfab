/*
 * Callback for two parameterless press events, A and B.
 */
package app.base;

public interface PressListener
{
  void onPressA();

  void onPressB();
}
