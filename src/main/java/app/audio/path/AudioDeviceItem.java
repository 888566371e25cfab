/*
 * Wraps one audio device for the audio path widget, pairing a copy of an AudioDevice with drawable
 * ids for its normal, unavailable and in-use looks and a sort position. Static tables map output
 * type codes to icon and string resources; AudioPathController reads the icon tables and passes
 * the chosen ids to the constructor, while getNameRes reads the name table itself. Items sort by
 * two selector values taken from ViewStateSelector.
 */
package app.audio.path;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.common.AudioDevice;

import java.util.HashMap;

import kotlin.Pair;

import unnamed.ViewStateSelector;

import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class AudioDeviceItem implements Comparable {
   public static final Companion Companion = new Companion();
   /**
    * Drawable ids start at -1 during construction and are then set from the constructor arguments.
    */
   public int icon;
   public int unavailableIcon;
   public int selectedIcon;
   /**
    * The item's own AudioDevice, filled field by field in the constructor, so later changes to the
    * caller's object do not reach the item.
    */
   public final AudioDevice audioDevice;
   /**
    * Built as name.outputType.inputType; for example name "Phone", output 2 and input 1 give
    * "Phone.2.1". It is set once in the constructor and not recomputed if audioDevice changes
    * later.
    */
   public String key;
   /**
    * Defaults to Integer.MAX_VALUE; AudioPathController passes the device's position in the
    * incoming list, counting from 0.
    */
   public int orderId;
   /**
    * Output types 3, 4 and 22 share the headset drawables, and 7 and 8 share the bluetooth
    * drawables in this and the other icon tables.
    */
   public static final HashMap<Integer, Integer> iconsByType;
   public static final HashMap<Integer, Integer> unavailableIconsByType;
   public static final HashMap<Integer, Integer> inUseIconsByType;
   /**
    * Covers type 18 in addition to the seven types in the icon tables, so a type 18 device has its
    * own name but gets the fallback icons in AudioPathController.
    */
   public static final HashMap<Integer, Integer> namesByType;
   public static final HashMap<Integer, Integer> showPathIconsByType;
   public static final HashMap<Integer, Integer> showPathIcsIconsByType;

   // Keys are the device type codes reported in AudioDevice.outputType
   static {
      // hashMapOf keeps the last pair for a repeated key; no key repeats in these tables.
      iconsByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.drawable.ic_audiowidget_speaker_phone), new Pair(1, R.drawable.ic_audiowidget_ear_piece), new Pair(3, R.drawable.ic_audiowidget_headset), new Pair(4, R.drawable.ic_audiowidget_headset), new Pair(22, R.drawable.ic_audiowidget_headset), new Pair(7, R.drawable.ic_audiowidget_bluetooth), new Pair(8, R.drawable.ic_audiowidget_bluetooth)});
      unavailableIconsByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.drawable.ic_audiowidget_speaker_phone_unavailable), new Pair(1, R.drawable.ic_audiowidget_ear_piece_unavailable), new Pair(3, R.drawable.ic_audiowidget_headset_unavailable), new Pair(4, R.drawable.ic_audiowidget_headset_unavailable), new Pair(22, R.drawable.ic_audiowidget_headset_unavailable), new Pair(7, R.drawable.ic_audiowidget_bluetooth_unavailable), new Pair(8, R.drawable.ic_audiowidget_bluetooth_unavailable)});
      inUseIconsByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.drawable.ic_audiowidget_speaker_phone_in_use), new Pair(1, R.drawable.ic_audiowidget_ear_piece_in_use), new Pair(3, R.drawable.ic_audiowidget_headset_in_use), new Pair(4, R.drawable.ic_audiowidget_headset_in_use), new Pair(22, R.drawable.ic_audiowidget_headset_in_use), new Pair(7, R.drawable.ic_audiowidget_bluetooth_in_use), new Pair(8, R.drawable.ic_audiowidget_bluetooth_in_use)});
      namesByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.string.speaker), new Pair(1, R.string.earpiece), new Pair(3, R.string.headset), new Pair(4, R.string.headset), new Pair(22, R.string.headset), new Pair(7, R.string.bluetooth_sco), new Pair(8, R.string.bluetooth_a2dp), new Pair(18, R.string.telephony)});
      showPathIconsByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.drawable.ic_audiowidget_show_path_selected_speaker_phone), new Pair(1, R.drawable.ic_audiowidget_show_path_selected_ear_piece), new Pair(3, R.drawable.ic_audiowidget_show_path_selected_headset), new Pair(4, R.drawable.ic_audiowidget_show_path_selected_headset), new Pair(22, R.drawable.ic_audiowidget_show_path_selected_headset), new Pair(7, R.drawable.ic_audiowidget_show_path_selected_bluetooth_device), new Pair(8, R.drawable.ic_audiowidget_show_path_selected_bluetooth_device)});
      showPathIcsIconsByType = MapsKt.hashMapOf(new Pair[]{new Pair(2, R.drawable.ic_audiowidget_show_path_selected_speaker_phone_ics), new Pair(1, R.drawable.ic_audiowidget_show_path_selected_ear_piece_ics), new Pair(3, R.drawable.ic_audiowidget_show_path_selected_headset_ics), new Pair(4, R.drawable.ic_audiowidget_show_path_selected_headset_ics), new Pair(22, R.drawable.ic_audiowidget_show_path_selected_headset_ics), new Pair(7, R.drawable.ic_audiowidget_show_path_selected_bluetooth_device_ics), new Pair(8, R.drawable.ic_audiowidget_show_path_selected_bluetooth_device_ics)});
   }

   public AudioDeviceItem(AudioDevice device, int icon, int unavailableIcon, int selectedIcon, int orderId) {
      super();
      this.audioDevice = new AudioDevice();
      this.icon = -1;
      this.unavailableIcon = -1;
      this.selectedIcon = -1;
      this.orderId = Integer.MAX_VALUE;
      this.key = this.makeKey(this.audioDevice);
      // The key comes from the incoming device, not from the empty copy.
      this.key = this.makeKey(device);
      // Only the fields listed here are copied into the item's own AudioDevice.
      this.audioDevice.name = device.name;
      this.audioDevice.hasInput = device.hasInput;
      this.audioDevice.inputType = device.inputType;
      this.audioDevice.hasOutput = device.hasOutput;
      this.audioDevice.outputType = device.outputType;
      this.audioDevice.hasOutput = device.hasOutput;
      this.audioDevice.hasInput = device.hasInput;
      this.audioDevice.available = device.available;
      this.audioDevice.inUse = device.inUse;
      this.audioDevice.isRemoveable = device.isRemoveable;
      // The icon ids are taken as given; choosing them from the tables, with fallbacks, is left to
      // the caller.
      this.icon = icon;
      this.unavailableIcon = unavailableIcon;
      this.selectedIcon = selectedIcon;
      this.orderId = orderId;
   }

   public final String makeKey(AudioDevice device) {
      return device.name + "." + device.outputType + "." + device.inputType;
   }

   // A removable device that is currently not available
   public final boolean isDisconnected() {
      AudioDevice device = this.audioDevice;
      // A device that is not removable is never reported as disconnected, whatever its
      // availability.
      boolean disconnected = false;
      if (device.isRemoveable) {
         if (!device.available) {
            disconnected = true;
         }
      }

      return disconnected;
   }

   public final int getNameRes() {
      // Fallback for output types missing from namesByType; for example type 18 resolves to
      // R.string.telephony, while a type 5 resolves to R.string.other.
      Object nameRes = R.string.other;
      Integer found = namesByType.get(this.audioDevice.outputType);
      if (found != null) {
         nameRes = found;
      }

      return (Integer)nameRes;
   }

   @Override
   public int compareTo(Object other) {
      // Throws ClassCastException if the argument is not an AudioDeviceItem.
      AudioDeviceItem otherItem = (AudioDeviceItem)other;
      // stateSelector decides first; availableSelector is consulted only when the first values
      // tie.
      Function1[] selectors = new Function1[]{ViewStateSelector.stateSelector, ViewStateSelector.availableSelector};

      for (int index = 0; index < selectors.length; index++) {
         Function1 selector = selectors[index];
         // Kotlin compareValues puts a null value before any non-null one; both selector results
         // must be mutually comparable.
         int result = ComparisonsKt.compareValues((Comparable)selector.invoke(this), (Comparable)selector.invoke(otherItem));
         if (result != 0) {
            return result;
         }
      }

      // Items that tie on both selectors compare equal; orderId and key are not consulted.
      return 0;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
