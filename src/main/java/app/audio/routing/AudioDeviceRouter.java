/*
 * Keeps an ordered preference list of audio routes, where each route pairs an output device with
 * its best input, and hands that list to the call audio manager. The list is built from the
 * platform's current devices, after some types are filtered out. It is then merged with an order
 * stored as JSON in shared preferences, or given a default order that is saved when nothing is
 * stored. Device added and removed callbacks rebuild the list and reapply it, and updateInUse
 * marks the route that is playing and notifies the listener. The class also holds the Bluetooth
 * headset profile proxy and a single pending busy timeout timer.
 */
package app.audio.routing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Handler;

import app.call.event.AlarmTimers;
import app.audio.callroute.AudioEventListener;
import app.audio.callroute.CallAudioManager;
import app.core.api.LocationClientOptions.BusyTimeout;

import com.google.gson.Gson;
import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.UserTunables;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public class AudioDeviceRouter extends AudioDeviceCallback implements BluetoothProfile.ServiceListener {
    public CoreServiceManager owner;
    public CallAudioManager audioController;
    /**
     * Ordered preference list; index 0 is the most preferred route. It is replaced wholesale by
     * buildDeviceList or prioritizeOutputType rather than edited in place.
     */
    public ArrayList<AudioDevice> devices;
    /**
     * Reset to 0 each time a new busy timer is scheduled.
     */
    public int retryCount = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this router, so
     * expiry work posted here runs on that thread.
     */
    public Handler handler = new Handler();
    public AlarmTimers scheduler;
    /**
     * Non-null while a busy timer is pending; scheduleBusyTimeout uses it to refuse a second
     * timer.
     */
    public BusyTimeout busyTimeout;
    public AudioDeviceListener deviceListener = null;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Headset profile proxy delivered by onServiceConnected; null before connection and after
     * disconnection.
     */
    public BluetoothHeadset headset = null;

    /**
     * The device callback is registered before the first list is built, and the list is pushed to
     * the controller straight away. The headset proxy is requested asynchronously and arrives
     * later through onServiceConnected; without a default Bluetooth adapter no proxy is requested
     * and headset stays null.
     */
    public AudioDeviceRouter(CoreServiceManager owner, CallAudioManager audioController) {
        this.owner = owner;
        this.audioController = audioController;
        this.audioController.audioManager.registerAudioDeviceCallback(this, this.audioController.handler);
        devices = buildDeviceList();
        this.audioController.setPreferredDevices(devices);
        this.audioController.listener = new RecentCallsCallback(this);
        this.scheduler = owner.scheduler;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            this.bluetoothAdapter.getProfileProxy(owner.context, this, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Picks the input to pair with an output. Wired headset, Bluetooth SCO, telephony and USB
     * headset outputs look for an input of the same type, and every other output looks for the
     * built-in mic. The first match in array order wins. If no same-type input exists it retries
     * with the built-in mic and returns null when that is absent too. Example: an A2DP output
     * seeks TYPE_BUILTIN_MIC directly.
     */
    public final AudioDeviceInfo findBestInput(AudioDeviceInfo output, AudioDeviceInfo[] inputs) {

        int devType = output.getType();

        // search for best match
        int bestMatch;
        switch(devType) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                bestMatch = devType;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                bestMatch = devType;
                break;
            case AudioDeviceInfo.TYPE_TELEPHONY:
                bestMatch = devType;
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                bestMatch = devType;
                break;
            default:
                bestMatch = AudioDeviceInfo.TYPE_BUILTIN_MIC;
                break;
        }
        for (AudioDeviceInfo dev : inputs) {
            if (dev.getType() == bestMatch) {
                return dev;
            }
        }

        // If there was no input found, and the preferred device wasn't the builtin, see if we can fallback to it.
        if (bestMatch != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            Debugger.w("ESCVoice", "Bummer. No best input found for output "+output.getProductName()+"("+AudioDevice.typeStr(devType)+"). Try builtin mic.");
            for (AudioDeviceInfo dev : inputs) {
                if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    return dev;
                }
            }
        }
        Debugger.w("ESCVoice", "Bummer. No input found for output "+output.getProductName() +"("+AudioDevice.typeStr(devType)+")");
        return null;
    }

    /**
     * Builds a route entry marked available. Output and input types are only filled in when the
     * output is a sink and the input is a non-null source. Every output except the earpiece and
     * the built-in speaker counts as removable.
     */
    public final AudioDevice toAudioDevice(AudioDeviceInfo output, AudioDeviceInfo input) {
        AudioDevice ad = new AudioDevice();
        ad.available = true;
        ad.name = output.getProductName().toString();
        ad.hasOutput = output.isSink();
        if (ad.hasOutput) {
            ad.outputType = output.getType();
        }
        ad.hasInput = input != null && input.isSource();
        if (ad.hasInput) {
            ad.inputType = input.getType();
        }
        ad.isRemoveable = ad.hasOutput && ad.outputType != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && ad.outputType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        return ad;
    }

    /**
     * Moves all routes whose output type matches to the front, keeping relative order within both
     * groups. Example: [speaker, SCO, earpiece] with SCO gives [SCO, speaker, earpiece]. The new
     * order is saved so later rebuilds keep it, then applied. A null or empty list changes and
     * saves nothing.
     */
    public void prioritizeOutputType(int readdOutputType) {
        if (this.devices != null && this.devices.size() > 0) {
            ArrayList<AudioDevice> listAll = new ArrayList<>(this.devices.size());
            for (AudioDevice ad : this.devices) {
                if (ad.hasOutput && ad.outputType == readdOutputType) {
                    listAll.add(ad);
                }
            }
            for (AudioDevice ad : this.devices) {
                if (!ad.hasOutput || ad.outputType != readdOutputType) {
                    listAll.add(ad);
                }
            }
            this.devices = listAll;
            owner.coreStateManager.savePreferredDevices(this.devices);
            applyDevices();
        }
    }

    /**
     * Sets inUse on each route whose output name and type match the given sink and clears it on
     * the rest, then sends the listener an array snapshot. A non-sink argument leaves all flags
     * untouched and sends no notification.
     */
    public final void updateInUse(AudioDeviceInfo usefulSinkDevice) {
        if (usefulSinkDevice.isSink()) {
            String useName = usefulSinkDevice.getProductName().toString();
            int useType = usefulSinkDevice.getType();
            Debugger.i("ESCVoice", "Update audio path from "+devices.size()+" paths");
            for (AudioDevice ad : this.devices) {
                ad.inUse = ad.hasOutput && useType == ad.outputType && ad.name.equals(useName);
                Debugger.i("ESCVoice", "Set inUse="+ad.inUse+" for " + ad.name + "(" + AudioDevice.typeStr(ad.outputType) + ")");
            }
            if (deviceListener != null) {
                deviceListener.onAudioDevicesChanged(devices.toArray(new AudioDevice[]{}));
            }
        }
    }

    public void setConfig(Configuration config, UserTunables tunables) {
        // The configuration is stored even before initialization, so it is in place when the
        // controller becomes ready; everything after the ready check is skipped until then.
        audioController.config = config;
        if (!audioController.initLock.ready) {
            Debugger.i("Audio", "setConfig when not initialized. ignoring");
            return;
        }
        if (audioController.vocoder != null) {
            audioController.vocoder.setDebugFilter(config.featureKeyInts[5]);
        }
        audioController.recorder.audioSource = (tunables.micSource);
        audioController.startBluetoothAlwaysOnIfNeeded(true);
    }

    /**
     * Only send requests start a timer, and only when none is pending. On expiry after 60000 ms
     * (60 s), a RetryRunnable is posted to handler, so the retry runs on the handler's thread
     * rather than the timer's.
     */
    public void scheduleBusyTimeout(boolean isSend) {
        if (isSend) {
            if (this.busyTimeout == null) {
                this.retryCount = 0;
                BusyTimeout bonk = new BusyTimeout() {
                    @Override
                    public void expired() {
                        Debugger.i("ESCVoice", "expired at " + System.currentTimeMillis());
                        handler.post(new RetryRunnable(AudioDeviceRouter.this));
                    }
                };
                this.busyTimeout = bonk;
                scheduler.setTimer(bonk, 60000L);
            } else {
                Debugger.w("ESCVoice", "Busy bonk already scheduled.");
            }
        }
    }

    /** Stops a pending busy bonk timer, which also ends its retry loop. */
    public void cancelBusyBonkTimer() {
        if (this.busyTimeout != null) {
            scheduler.cancelTimer(this.busyTimeout);
            // Clearing the field lets the next scheduleBusyTimeout create a fresh timer.
            this.busyTimeout = null;
        }
    }

    /**
     * Two routes match when their names are equal and non-null, they agree on having an output and
     * an input, and their output and input types are equal wherever present. A route with a null
     * name never matches. The first match in list order is returned.
     */
    public final AudioDevice findMatchingDevice(ArrayList<AudioDevice> deviceList, AudioDevice dev) {
        for (AudioDevice el : deviceList) {
            if (el.name != null && dev.name != null && el.name.equals(dev.name)
                    && el.hasOutput == dev.hasOutput && (!el.hasOutput || el.outputType == dev.outputType)
                    && el.hasInput == dev.hasInput && (!el.hasInput || el.inputType == dev.inputType)) {
                return el;
            }
        }
        return null;
    }

    /**
     * The in-use flags are only refreshed from the controller's current output when no call is
     * active and an output is known.
     */
    public final void applyDevices() {
        this.audioController.setPreferredDevices(this.devices);
        if (!this.audioController.hasActiveCall() && this.audioController.outputDevice != null) {
            updateInUse(this.audioController.outputDevice);
        }
    }
    /**
     * Builds a fresh route list in three steps: filter live outputs, load the stored order, then
     * either merge the live routes into that order or build a default order. Reads preferences on
     * every call, so an order saved by prioritizeOutputType survives rebuilds.
     */
    public ArrayList<AudioDevice> buildDeviceList() {
        AudioDeviceInfo[] outDevices = audioController.getAvailableDevices(false, true);
        AudioDeviceInfo[] inDevices = audioController.getAvailableDevices(true, false);
        final PlatformTunables tunables = PlatformTunablesHelper.tunables();

        AudioDevice ad;
        ArrayList<AudioDevice> deviceList = new ArrayList<>(outDevices.length);

        // A2DP and telephony outputs are always dropped. Wired, headphone and USB outputs are
        // dropped when ignoreWiredHeadset is set, and the earpiece is kept only when hasEarpiece
        // is set. Speaker, SCO and any type not listed fall through and are kept.
        for (AudioDeviceInfo dev : outDevices) {
            switch(dev.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: {
                    break; // always allowed
                }
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: {
                    break; // always allowed
                }
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: {
                    Debugger.i("ESCVoice", "Removing A2DP for now");
                    continue;
                }
                case AudioDeviceInfo.TYPE_TELEPHONY: {
                    Debugger.i("ESCVoice", "Removing Telephony");
                    continue;
                }
                case AudioDeviceInfo.TYPE_WIRED_HEADSET: {
                    if (tunables.ignoreWiredHeadset) {
                        Debugger.i("ESCVoice", "ingore wired headset");
                        continue;
                    }
                    break; // allow it
                }
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                    if (tunables.ignoreWiredHeadset) {
                        Debugger.i("ESCVoice", "ingore wired headset");
                        continue;
                    }
                    break; // allow it
                }
                case AudioDeviceInfo.TYPE_USB_HEADSET: {
                    if (tunables.ignoreWiredHeadset) {
                        Debugger.i("ESCVoice", "ingore wired headset");
                        continue;
                    }
                    break; // allow it
                }
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: {
                    if (tunables.hasEarpiece) {
                        break; // allow it
                    }
                    Debugger.i("ESCVoice", "ingore earpiece");
                    continue;
                }
            }
            // With no input array, each route gets no input.
            ad = toAudioDevice(dev, inDevices == null ? null : this.findBestInput(dev, inDevices));
            deviceList.add(ad);
        }

        final ServiceStateProvider ssp = owner.coreStateManager;
        ArrayList<AudioDevice> storedDevices = null;
        if (ssp != null) {
            Debugger.i("SSSP", "Load preferred devices");
            // Mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = ssp.context.getSharedPreferences("eschat-prefs", 0);
            Gson gson = new Gson();
            String json = prefs.getString("preferredAudioDevices", "");
            Debugger.i("SSSP", json);
            // A missing key yields the empty default, which leads to the default ordering below.
            if (json.length() > 0) {
                storedDevices = gson.fromJson(json, new AudioDeviceListToken().getType());
            }
        }

        ArrayList<AudioDevice> availableDevices;

        // Merge: the stored order is kept. A stored entry with a live match is replaced by the
        // live object; one without a match is kept but marked unavailable and not in use. Stored
        // A2DP entries are discarded.
        if (storedDevices != null) {
            final int estimatedSize = deviceList.size();
            availableDevices = new ArrayList<>(estimatedSize);
            for (AudioDevice dev : storedDevices) {
                if (dev.outputType != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    AudioDevice foundDev = findMatchingDevice(deviceList, dev);
                    if (foundDev != null) {
                        Debugger.i("ESCVoice", "Add available to merge " + foundDev.name + "(" + AudioDevice.typeStr(foundDev.outputType) + ") i=" + foundDev.hasInput + ", o=" + foundDev.hasOutput);
                        availableDevices.add(foundDev);
                    } else {
                        Debugger.i("ESCVoice", "Add stored to merge " + dev.name + "(" + AudioDevice.typeStr(dev.outputType) + ") i=" + dev.hasInput + ", o=" + dev.hasOutput);
                        dev.available = false;
                        dev.inUse = false;
                        availableDevices.add(dev);
                    }
                }
            }
            // Live routes absent from the stored order are added next. SCO, USB headset,
            // headphones and wired headset share one case through fall-through and are inserted at
            // index 0; other types are appended.
            for (AudioDevice ad2 : deviceList) {
                AudioDevice existing = findMatchingDevice(availableDevices, ad2);
                if (existing != null && (existing.name == null || existing.name.length() == 0) && ad2.name != null && ad2.name.length() > 0) {
                    existing.name = ad2.name;
                }
                boolean exists = existing != null;
                if (!exists) {
                    if (ad2.outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        continue;
                    }
                    switch (ad2.outputType) {
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: {
                        }
                        case AudioDeviceInfo.TYPE_USB_HEADSET: {
                        }
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                        }
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET: {
                            Debugger.i("ESCVoice", "Add available to merge " + "(top) " + ad2.name + "(" + AudioDevice.typeStr(ad2.outputType) + ") i=" + ad2.hasInput + ", o=" + ad2.hasOutput);
                            // Each insertion goes above earlier ones. Example: new routes SCO then
                            // wired headset, in live order, end as [wired headset, SCO,
                            // ...stored].
                            availableDevices.add(0, ad2);
                            continue;
                        }
                    }
                    Debugger.i("ESCVoice", "Add available to merge " + "(bottom) " + ad2.name + "(" + AudioDevice.typeStr(ad2.outputType) + ") i=" + ad2.hasInput + ", o=" + ad2.hasOutput);
                    availableDevices.add(ad2);
                }
            }
        } else {
            Debugger.i("ESCVoice", "no stored device list. Use default ordering.");

            // Default order: one route per category, chosen from the live list. Other live routes,
            // such as a second SCO device, are left out.
            final int estimatedDeviceListSize = deviceList.size();
            availableDevices = new ArrayList<>(estimatedDeviceListSize);

            AudioDevice wired = null;
            AudioDevice spk = null;
            AudioDevice earpiece = null;
            AudioDevice bluetooth = null;

            for (AudioDevice ad2 : deviceList) {

                // The last SCO route in the live list wins.
                if (ad2.outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    bluetooth = ad2;
                }

                if (bluetooth == null && ad2.outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    bluetooth = ad2;
                }

                if (ad2.outputType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    spk = ad2;
                }
                if (ad2.outputType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    earpiece = ad2;
                }
                // A wired headset always takes the wired slot. Headphones or USB only fill an
                // empty slot, so between those two the first one seen wins.
                if (ad2.outputType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    wired = ad2;
                }
                if (wired == null && ad2.outputType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    wired = ad2;
                }
                if (wired == null && ad2.outputType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    wired = ad2;
                }
            }

            // speaker first unless the configuration says otherwise
            Configuration config = owner.getConfiguration();
            // With no configuration, the speaker is preferred over the earpiece.
            boolean prioritizeSpeakerAtHome = config == null || config.startCallWithSpeaker.use;

            // put the best priority first
            if (bluetooth != null) {
                availableDevices.add(bluetooth);
            }
            if (wired != null) {
                availableDevices.add(wired);
            }
            // Example: Bluetooth, wired, speaker and earpiece all present. Speaker preferred gives
            // [bt, wired, speaker, earpiece]; otherwise [bt, wired, earpiece, speaker]. When there
            // is no earpiece, the speaker is added regardless of the setting.
            if ((prioritizeSpeakerAtHome || earpiece == null) && spk != null) {
                availableDevices.add(spk);
                if (earpiece != null) {
                    availableDevices.add(earpiece);
                }
            }

            // put the SECONDARY best
            if (!prioritizeSpeakerAtHome && earpiece != null) {
                availableDevices.add(earpiece);
                if (spk != null) {
                    availableDevices.add(spk);
                }
            }

            if (ssp != null) {
                // Saving the default order means the next rebuild takes the merge path.
                ssp.savePreferredDevices(availableDevices);
            }
        }

        // Marks only the first route whose name and type match the controller's current output; no
        // other flags are cleared here.
        if (audioController.outputDevice != null) {
            for (AudioDevice ad2 : availableDevices) {
                if (ad2.name.equals(audioController.outputDevice.getProductName().toString()) && ad2.outputType == audioController.outputDevice.getType()) {
                    ad2.inUse = true;
                    break;
                }
            }
        }
        {
            int i = 0;
            for (AudioDevice ad2 : availableDevices) {
                Debugger.i("ESCVoice", "" + (i++) + ": " + ad2.name + "("+AudioDevice.typeStr(ad2.outputType)+")");
            }
        }

        return availableDevices;
    }

    /**
     * Reports the current stream volume as a percentage of its maximum, rounded up, to the headset
     * listener while holding that listener's monitor. Example: volume 7 of 15 gives 700/15 = 46;
     * then 15*46/100 = 6, which is not 7, so the result is 47. Volume 15 of 15 gives exactly 100.
     */
    public void storeCurrentVolume2() {
        if (audioController.audioManager != null) {
            AudioEventListener headsetListener = audioController.headsetListener;
            if (headsetListener != null) {
                synchronized (headsetListener) {
                    boolean isHeadset = audioController.isHeadsetDevice();
                    int stream = audioController.getStreamType();
                    int streamVolume = audioController.audioManager.getStreamVolume(stream);
                    int streamMaxVolume = audioController.audioManager.getStreamMaxVolume(stream);
                    // volume as a percentage of the maximum, rounded up
                    int volume = streamVolume * 100 / streamMaxVolume;
                    if (streamMaxVolume * volume / 100 != streamVolume) {
                        volume++;
                    }
                    Debugger.i("Audio", "storeCurrentVolume() stream=" + stream + ", isHeadset=" + isHeadset + ", volume=" + volume);
                    audioController.headsetListener.onVolumeChanged(isHeadset, volume);
                }
            }
        }
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // These callbacks run on the controller's handler, where the router was registered. The
        // whole list is rebuilt rather than patched, then reapplied, and the owner is asked to
        // reconnect the Bluetooth button.
        super.onAudioDevicesAdded(addedDevices);
        for (AudioDeviceInfo info : addedDevices) {
            Debugger.i("ESCVoice", "AudioDeviceAdded, type="+info.getType()+", name="+info.getProductName());
        }
        this.devices = buildDeviceList();
        applyDevices();
        owner.doBluetoothButtonConnect();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        super.onAudioDevicesRemoved(removedDevices);
        for (AudioDeviceInfo info : removedDevices) {
            Debugger.i("ESCVoice", "AudioDeviceRemoved, type="+info.getType()+", name="+info.getProductName());
        }
        // Removed routes disappear from the live list. If they were in the stored order, they come
        // back as unavailable entries.
        this.devices = buildDeviceList();
        applyDevices();
        owner.doBluetoothButtonConnect();
    }

    @Override
    public void onServiceConnected(int selectedProfile, BluetoothProfile _headset) {
        // Any earlier proxy is closed before being replaced, so only one headset proxy is held.
        // The owner is asked to connect the Bluetooth button only when a proxy actually arrived.
        if (selectedProfile == BluetoothProfile.HEADSET) {
            if (this.bluetoothAdapter != null && this.headset != null) {
                Debugger.w("ESCVoice", "Release old headset proxy");
                this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            Debugger.i("ESCVoice", "set bluetoothHeadset");
            this.headset = (BluetoothHeadset)_headset;
            if (this.headset != null) {
                this.owner.doBluetoothButtonConnect();
            }
        }
    }


    @Override
    public void onServiceDisconnected(int profile) {
        // Closes the proxy and clears the field, so no stale proxy is kept after the headset
        // service goes away.
        if (profile == BluetoothProfile.HEADSET) {
            Debugger.i("ESCVoice", "onServiceDisconnected");
            if (this.bluetoothAdapter != null && this.headset != null) {
                Debugger.w("ESCVoice", "Release headset proxy");
                this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            headset = null;
        }
    }

}
