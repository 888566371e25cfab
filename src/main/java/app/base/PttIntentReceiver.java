/*
 * Turns four local broadcast actions into button events: push-to-talk down and up go to the ptt
 * listener and SOS down and up go to the emergency listener, both inherited from KeyEventReceiver.
 * The constructor builds the filter, and getIntentFilter hands it to whoever registers the
 * receiver. The class reports a push-to-talk and an emergency button, but no emergency action, no
 * other events and no debouncing.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

public class PttIntentReceiver extends KeyEventReceiver
{
  public final IntentFilter intentFilter;

  public PttIntentReceiver()
  {
    // The filter holds exactly these four actions, so a receiver registered with it sees no other
    // broadcasts.
    intentFilter = new IntentFilter();

    intentFilter.addAction("com.milalia.eptt.android.local.PTT.down");
    intentFilter.addAction("com.milalia.eptt.android.local.PTT.up");
    intentFilter.addAction("com.milalia.eptt.android.local.SOS.down");
    intentFilter.addAction("com.milalia.eptt.android.local.SOS.up");
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Debugger.i("IBR", LogUtil.newMessage("Broadcast recieved: ").append(intent.getAction()).toString());
    Debugger.i("IBR", intentToString(intent));
    String action = intent.getAction();
    // A broadcast with no action is ignored.
    if (action != null)
    {
      // Matching ignores case, and an event whose listener is null is dropped; its branch then
      // falls through without matching any later check.
      if (action.equalsIgnoreCase("com.milalia.eptt.android.local.PTT.down"))
      {
        if (pttListener != null)
        {
          pttListener.onPttDown();
          return;
        }
      }
      if (action.equalsIgnoreCase("com.milalia.eptt.android.local.PTT.up"))
      {
        if (pttListener != null)
        {
          pttListener.onPttUp();
          return;
        }
      }

      if (action.equalsIgnoreCase("com.milalia.eptt.android.local.SOS.down"))
      {
        if (emergencyListener != null)
        {
          emergencyListener.onEmergencyDown();
          return;
        }
      }
      if (action.equalsIgnoreCase("com.milalia.eptt.android.local.SOS.up"))
      {
        if (emergencyListener != null)
        {
          emergencyListener.onEmergencyUp();
          return;
        }
      }
    }
  }

  /**
   * Reports a match unconditionally, without checking the device maker.
   */
  @Override
  public boolean isManufacturerMatch()
  {
    return true;
  }

  @Override
  public boolean hasPttButton()
  {
    return true;
  }

  @Override
  public boolean hasEmergencyButton()
  {
    return true;
  }

  @Override
  public boolean hasEmergencyAction()
  {
    // False matches onReceive, which forwards no emergency action events.
    return false;
  }

  @Override
  public boolean hasOtherEvents()
  {
    return false;
  }

  @Override
  public boolean debounceEvents()
  {
    // Events are passed on as they arrive, with no debounce requested.
    return false;
  }

  @Override
  public IntentFilter getIntentFilter()
  {
    return intentFilter;
  }
}
