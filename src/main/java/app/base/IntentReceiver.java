/*
 * Base for broadcast receivers that supply their own intent filter for registration and hold one
 * optional power key listener, replaced on each setListener call.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class IntentReceiver extends BroadcastReceiver
{
  public abstract IntentFilter getIntentFilter();

  public interface PowerKeyEventListener
  {
    void onPress();
    void onRelease();
    void onLongPress();
  }

  public PowerKeyEventListener listener = null;

  public void setListener(PowerKeyEventListener l)
  {
    listener = l;
  }
}
