/*
 * Keeps the audio path widget's model: an active and an available AudioPathList, indexed by their
 * type ordinal. When the core service is bound the controller registers as the voice router's
 * device listener, so onAudioDevicesChanged rebuilds the lists, and getPathsFor pulls the router's
 * current list on demand. Each rebuild clears both lists, wraps every non-null device as an
 * AudioDeviceItem in the active list with icons from the AudioDeviceItem tables, and notifies
 * listeners. applyPreferredDevices(true) sends the active list's devices back to the router as
 * preferred devices and tells listeners whether applying is still enabled.
 */
package app.audio.path;

import app.audio.callroute.CallAudioManager;
import app.audio.routing.AudioDeviceListener;
import app.audio.routing.AudioDeviceRouter;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.ptt.util.LogUtil;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.domain.audiopath.AudioPathList;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.collections.ArraysKt;

public final class AudioPathController implements AudioDeviceListener {
   public final AudioPathList activePaths;
   public final AudioPathList availablePaths;
   /**
    * Called in insertion order on each rebuild and on each apply attempt.
    */
   public final ArrayList<Listener> listeners;
   /**
    * Reset to 0 on every rebuild, so orderIds run 0 to n-1 over the non-null devices of the latest
    * list.
    */
   public int orderCounter;
   /**
    * Keyed by AudioPathList.Type ordinal; getPathsFor looks up with the same ordinal, so both
    * entries must be added here.
    */
   public final HashMap<Integer, AudioPathList> pathsByType;

   public AudioPathController() {
      AudioPathList.Type activeType = AudioPathList.Type.ACTIVE;
      this.activePaths = new AudioPathList(activeType, R.string.audio_path_widget_active_title, (ArrayList)null, 4);
      AudioPathList.Type availableType = AudioPathList.Type.AVAILABLE;
      this.availablePaths = new AudioPathList(availableType, R.string.audio_path_widget_available_title, (ArrayList)null, 4);
      this.listeners = new ArrayList<>();
      this.pathsByType = new HashMap<>(2);
      this.pathsByType.put(activeType.ordinal(), this.activePaths);
      this.pathsByType.put(availableType.ordinal(), this.availablePaths);
      ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
      // If the service is not bound, or its core is null, no listener is registered and the lists
      // only refresh when getPathsFor is called.
      if (ESChatServiceConnection.bound) {
         ServiceBinder binder = ESChatServiceConnection.service;
         if (binder != null) {
            CoreServiceManager manager = binder.service.core;
            if (manager != null) {
               // Receive device list changes from the voice router
               manager.headsetManager.deviceListener = this;
            }
         }
      }

      // Fills the lists from the router's current devices right away instead of waiting for the
      // first change event; the returned list is not needed here.
      this.getPathsFor(activeType);
   }

   public final void setPathsFromSdk(ArrayList<AudioDevice> devices) {
      this.orderCounter = 0;
      // Clearing every list first means devices missing from the new list do not linger from the
      // previous rebuild.
      Iterator<Map.Entry<Integer, AudioPathList>> entries = this.pathsByType.entrySet().iterator();

      while(entries.hasNext()) {
         entries.next().getValue().paths.clear();
      }

      Iterator<AudioDevice> iterator = devices.iterator();

      while(iterator.hasNext()) {
         AudioDevice device;
         // Null entries are skipped and do not consume an orderId.
         if ((device = iterator.next()) != null) {
            StringBuilder builder = LogUtil.newBuilder("setPathsFromSdk: device in=[");
            builder.append(device.hasInput);
            builder.append('.');
            builder.append(device.inputType);
            builder.append("] out=[");
            builder.append(device.hasOutput);
            builder.append('.');
            builder.append(device.outputType);
            builder.append("] name=");
            builder.append(device.name);
            builder.append(" avail=");
            builder.append(device.available);
            builder.append(" use=");
            builder.append(device.inUse);
            builder.append(" rem=");
            LogUtil.appendAndLog(builder, device.isRemoveable, "APUC");
            // Every device goes into the active list; nothing here adds to the available list.
            ArrayList<AudioDeviceItem> items = this.activePaths.paths;
            // Speaker drawables are the fallback for output types missing from a table; a type 18
            // device, for example, gets all three speaker icons.
            Object icon = R.drawable.ic_audiowidget_speaker_phone;
            Integer foundIcon = AudioDeviceItem.iconsByType.get(device.outputType);
            if (foundIcon != null) {
               icon = foundIcon;
            }

            Object unavailableIcon = R.drawable.ic_audiowidget_speaker_phone_unavailable;
            Integer foundUnavailableIcon = AudioDeviceItem.unavailableIconsByType.get(device.outputType);
            if (foundUnavailableIcon != null) {
               unavailableIcon = foundUnavailableIcon;
            }

            Object inUseIcon = R.drawable.ic_audiowidget_speaker_phone_in_use;
            Integer foundInUseIcon = AudioDeviceItem.inUseIconsByType.get(device.outputType);
            if (foundInUseIcon != null) {
               inUseIcon = foundInUseIcon;
            }

            // Post-increment gives the first device orderId 0 and the next one 1.
            items.add(new AudioDeviceItem(device, (Integer)icon, (Integer)unavailableIcon, (Integer)inUseIcon, this.orderCounter++));
         }
      }

      // Passing false only notifies listeners, so a rebuild from router data does not push the
      // same devices back to the router.
      this.applyPreferredDevices(false);
   }

   /**
    * With apply false, or when the service or core is unavailable, the only effect is the
    * onPathsChanged notification at the end.
    */
   public final void applyPreferredDevices(boolean apply) {
      if (apply) {
         ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
         if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
               CoreServiceManager manager = binder.service.core;
               if (manager != null) {
                  ArrayList<AudioDevice> selected = new ArrayList<>();
                  Iterator<AudioDeviceItem> itemIterator = this.activePaths.paths.iterator();

                  while(itemIterator.hasNext()) {
                     // These are the items' own copies, not the router's objects, which is why
                     // each one is matched against the router's list below.
                     selected.add(itemIterator.next().audioDevice);
                  }

                  AudioDeviceRouter voice = manager.headsetManager;
                  Debugger.i("ESCVoice", "Set " + selected.size() + " preferred devices");
                  boolean applied = false;
                  int index = 0;

                  for(AudioDevice device : selected) {
                     // Logs one line per device, such as the index, the name and the typeStr text
                     // of each direction the device has.
                     StringBuilder line = (new StringBuilder()).append(index).append(": ").append(device.name);
                     String part;
                     if (device.hasOutput) {
                        StringBuilder outputPart = LogUtil.newBuilder(" output=");
                        outputPart.append(AudioDevice.typeStr(device.outputType));
                        part = outputPart.toString();
                     } else {
                        part = "";
                     }

                     line = line.append(part);
                     if (device.hasInput) {
                        StringBuilder inputPart = LogUtil.newBuilder(" input=");
                        inputPart.append(AudioDevice.typeStr(device.inputType));
                        part = inputPart.toString();
                     } else {
                        part = "";
                     }

                     Debugger.i("ESCVoice", line.append(part).toString());
                     index++;
                  }

                  // When selectedTxCall is negative, the recorder is not checked and only the
                  // tunable decides; with selectedTxCall 0 and the recorder running, the change is
                  // refused.
                  CallAudioManager audioController = voice.audioController;
                  // Preferred devices may only be changed when not recording and when configuration is allowed
                  if (!(audioController.selectedTxCall >= 0 && audioController.recorder.isRecording())
                          && PlatformTunablesHelper.tunables().allowAudioPathConfiguration) {
                     // Read before voice.devices is replaced at the end of this branch.
                     ArrayList<AudioDevice> available = voice.devices;
                     ArrayList<AudioDevice> matched = new ArrayList<>(selected.size());

                     for(AudioDevice device : selected) {
                        // Devices with no match are logged and dropped, so the saved list can be
                        // shorter than the active list, or empty.
                        AudioDevice match = voice.findMatchingDevice(available, device);
                        if (match != null) {
                           matched.add(match);
                        } else {
                           Debugger.w("ESCVoice", LogUtil.newBuilder("Could not find ").append(device.name).append("(")
                                   .append(AudioDevice.typeStr(device.outputType)).append(") in set").toString());
                        }
                     }

                     // The router's list is replaced by the matches, in the order of the active
                     // list, before they are saved and applied.
                     voice.devices = matched;
                     voice.owner.coreStateManager.savePreferredDevices(matched);
                     // Runs after the save, so the stored preferences already match the list being
                     // applied.
                     voice.applyDevices();
                     applied = true;
                  } else {
                     Debugger.i("ESCVoice", "Can't set while recording or not allowed");
                  }

                  Iterator<Listener> listenerIterator = this.listeners.iterator();

                  while(listenerIterator.hasNext()) {
                     // The argument is true when the devices were not applied, whether because of
                     // recording or because configuration is not allowed.
                     listenerIterator.next().onApplyStateChanged(!applied);
                  }
               }
            }
         }
      }

      // Runs for every call, whether or not an apply was attempted or succeeded.
      Iterator<Listener> iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onPathsChanged(this.activePaths, this.availablePaths);
      }

   }

   /**
    * Each call re-reads the router's list and rebuilds both lists, which also notifies listeners.
    * When the service is unavailable, the lists keep their previous contents. A type not
    * registered in the constructor gets null.
    */
   public final AudioPathList getPathsFor(AudioPathList.Type type) {
      ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
      ServiceBinder binder;
      CoreServiceManager manager;
      ArrayList<AudioDevice> devices;
      if (ESChatServiceConnection.bound && (binder = ESChatServiceConnection.service) != null && (manager = binder.service.core) != null) {
         AudioDeviceRouter voice = manager.headsetManager;
         devices = voice.devices;
      } else {
         devices = null;
      }

      if (devices != null) {
         this.setPathsFromSdk(devices);
      }

      return this.pathsByType.get(type.ordinal());
   }

   @Override
   public void onAudioDevicesChanged(AudioDevice[] devices) {
      // A null array is ignored and the lists keep their previous contents.
      if (devices != null) {
         ArrayList<AudioDevice> list = new ArrayList<>();
         // Copied into an ArrayList because setPathsFromSdk takes that type.
         ArraysKt.toCollection(devices, list);
         this.setPathsFromSdk(list);
      }

   }

   public interface Listener {
      /**
       * AudioPathController passes true when the preferred devices were not applied.
       */
      void onApplyStateChanged(boolean enabled);

      /**
       * Receives the active list first and the available list second, after every rebuild and
       * every apply call.
       */
      void onPathsChanged(AudioPathList active, AudioPathList available);
   }
}
