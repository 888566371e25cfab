/*
 * Turns notification packets from an ESChat Bluetooth LE button into PTT, emergency and
 * channel-change events. getServiceId and getDeviceIds give the GATT service and the two notify
 * characteristic ids, and onData decodes the first byte of each packet. Press and release are
 * edge-triggered through the pressed and locked flags, while channel keys fire on every packet
 * that sets their bit.
 */
package com.milalia.eptt.android.common;

import app.audio.routing.ChannelSelector;
import app.base.BleButton;

import com.milalia.eptt.jcommon.Debugger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ESChatBleButton extends BleButton {

  @Override
  public String getDeviceName()  {
    return "ESChat";
  }

  public static final UUID serviceUuid =
      UUID.fromString("be26bb70-06fb-4b1a-a4e6-2c3d3d27ea84");
  public static final UUID notifyUuidA =
      UUID.fromString("aae1eb4b-b346-4d81-9758-f8ec777188eb");
  public static final UUID notifyUuidB =
      UUID.fromString("aae1eb4b-b346-4d81-9758-f8ec777188ec");

  /**
   * Double-brace initialisation makes an anonymous HashSet subclass; the annotation silences the
   * missing serialVersionUID warning that its Serializable parent brings.
   */
  @SuppressWarnings("serial")
  public final Set<UUID> notifyUuids = new HashSet<UUID>() {{
    add(notifyUuidA);
    add(notifyUuidB);
  }};

  /**
   * Only data[0] is read, so an empty array throws ArrayIndexOutOfBoundsException. The else-if
   * chain handles one event per packet in the order PTT, emergency, next, previous: with pressed
   * false, 0x41 starts PTT and the next-channel bit in the same packet is ignored.
   */
  @Override
  public void onData(byte[] data) {
    // bit 0: PTT button
    if (! pressed && (data[0] & 1) == 1) {
      onPttPressed();
    } else if (pressed && (data[0] & 1) == 0) {
      onPttReleased();
    }
    // bit 4: emergency button
    else if (! locked && (data[0] & 0x10) == 0x10) {
      // locked changes only when a listener is set, so without one an emergency press is neither
      // recorded nor reported.
      if (emergencyListener != null) {
        Debugger.i("GBLE", "Emergency Press");
        locked = true;
        emergencyListener.onEmergencyDown();
      }
    }
    else if (locked && (data[0] & 0x10) == 0) {
      if (emergencyListener != null) {
        Debugger.i("GBLE", "Emergency Release");
        locked = false;
        emergencyListener.onEmergencyUp();
      }
    }
    // bit 6: next channel
    else if ((data[0] & 0x40) == 0x40) {
      if (channelKeyListener != null) {
        Debugger.i("GBLE", "Next Channel");
        channelKeyListener.selectNext();
      }
    }
    // bit 7: previous channel
    else if ((data[0] & 0x80) == 0x80) {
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
