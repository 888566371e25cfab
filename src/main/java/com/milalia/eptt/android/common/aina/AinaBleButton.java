/*
 * Decodes notification packets from an Aina Bluetooth LE button into PTT, emergency and
 * channel-change events, and declares that the device has both PTT and emergency buttons. Its
 * single notify characteristic id comes from AinaUuids. onData reads the first byte of each
 * packet, treating two different bits as PTT.
 */
package com.milalia.eptt.android.common.aina;

import app.audio.routing.ChannelSelector;
import app.base.BleButton;

import com.milalia.eptt.jcommon.Debugger;

import java.util.Set;
import java.util.UUID;

public class AinaBleButton extends BleButton {

  @Override
  public String getDeviceName()  {
    return "Aina";
  }

  @Override
  public boolean isBleButton() {
    return true;
  }

  @Override
  public boolean hasEmergencyButton() {
    return true;
  }

  @Override
  public boolean hasPttButton() {
    return true;
  }

  public static final UUID serviceUuid =
      UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
  public static final UUID notifyUuid =
      UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");

  /**
   * An AinaUuids instance, holding only notifyUuid.
   */
  public final Set<UUID> notifyUuids = new AinaUuids();

  /**
   * PTT is pressed when bit 0 or bit 2 is set and released only once both are clear: 0x05 presses,
   * 0x04 keeps it held, 0x00 releases. Only data[0] is read, so an empty array throws
   * ArrayIndexOutOfBoundsException. The else-if chain handles one event per packet.
   */
  @Override
  public void onData(byte[] data) {
    // PTT button (bit 0 or bit 2)
    if (! pressed && (((data[0] & 1) == 1) || ((data[0] & 4) == 4))) {
      onPttPressed();
    } else if (pressed && ((data[0] & 1) == 0) && ((data[0] & 4) == 0)) {
      onPttReleased();
    }
    // Emergency button (bit 1)
    else if (! locked && (data[0] & 2) == 2) {
      // locked changes only when a listener is set, so without one the press is neither recorded
      // nor reported.
      if (emergencyListener != null) {
        Debugger.i("GBLE", "Emergency Press");
        locked = true;
        emergencyListener.onEmergencyDown();
      }
    }
    else if (locked && (data[0] & 2) == 0) {
      if (emergencyListener != null) {
        Debugger.i("GBLE", "Emergency Release");
        locked = false;
        emergencyListener.onEmergencyUp();
      }
    }
    // bit 3: select next channel
    else if ((data[0] & 8) == 8) {
      if (channelKeyListener != null) {
        Debugger.i("GBLE", "Next Channel");
        channelKeyListener.selectNext();
      }
    }
    // bit 4: select previous channel
    else if ((data[0] & 16) == 16) {
      if (channelKeyListener != null) {
        Debugger.i("GBLE", "Prev Channel");
        channelKeyListener.selectPrevious();
      }
    }
  }

  @Override
  public Set<UUID> getDeviceIds() {
    return notifyUuids;
  }
  @Override
  public UUID getServiceId() {
    return serviceUuid;
  }
}
