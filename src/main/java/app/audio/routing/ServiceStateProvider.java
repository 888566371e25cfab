/*
 * Holds the service's DND, silent, location and duty-mode states. It stores them in the
 * eschat-prefs SharedPreferences as one 4-bit int under a key for each activation code.
 * initServiceStates resets the states, loads the stored bits, forces values from config feature
 * keys 9, 10 and 18, and writes the result back. Interruption-filter changes reach
 * updateImplicitDnd through the DndReceiver and ZenModeListener registered in the constructor, and
 * core service states are pushed only when implicit DND flips. It also stores preferred audio
 * devices as JSON, the selected transmit group and the last volumes.
 */
package app.audio.routing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import app.audio.callroute.AudioEventListener;
import app.drawer.dsl.ViewUtils;
import app.ptt.util.LogUtil;

import com.google.gson.Gson;
import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public class ServiceStateProvider {
    private static final String TAG = "SSSP";

    public CoreServiceManager service;
    public Context context;
    public AudioManager audioManager;

    // Location setting, tracked separately from the stored duty mode
    public int userLocation;

    public DndReceiver zenModeReceiver;
    public ServiceStates states;
    /**
     * Holds 0 or 1. Only setImplicitDndState changes it, and initServiceStates copies it into
     * states.silent when feature key 18 is on.
     */
    public int implicitDnd;

    public Handler handler;

    public ServiceStateProvider(CoreServiceManager service) {
        states = new ServiceStates();
        implicitDnd = 0;
        userLocation = 1;
        // new Handler() binds to the Looper of the constructing thread and throws if that thread
        // has none.
        handler = new Handler();
        this.service = service;
        context = this.service.context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        Debugger.i(TAG, "Attempt to register ZenModeReceiver");
        // A registration failure is only logged, so the provider is still built but gets no
        // interruption-filter callbacks.
        try {
            zenModeReceiver = new DndReceiver();
            zenModeReceiver.listeners.add(new ZenModeListener(this));
            context.registerReceiver(zenModeReceiver, zenModeReceiver.filter);
        } catch (Exception e) {
            Debugger.e(TAG, "Attempt to register ZenModeReceiver failed: ", e);
        }
    }

    public final String stateKey(String activationCode) {
        return LogUtil.concat("serviceStates.", activationCode);
    }

    /**
     * Unpacks the stored int: bit 0 is dnd, bit 1 silent, bit 2 location and bit 3 dutyMode. E.g.
     * stored 13 (binary 1101) gives dnd 1, silent 0, location 1 and dutyMode 1. A missing key
     * reads as 0 and clears all four.
     */
    public final void loadStates(ServiceStates states) {
        String activationCode = getActivationCode();
        if (activationCode != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            int flags = sharedPref.getInt(stateKey(activationCode), 0);
            states.dnd = flags & 1;
            states.silent = (flags & 2) >> 1;
            states.location = (flags & 4) >> 2;
            states.dutyMode = (flags & 8) >> 3;
        }
    }

    /**
     * Writes the list as a JSON array under preferredAudioDevices; AudioDeviceListToken gives the
     * matching type to read it back. apply writes asynchronously, and a null list throws at
     * size().
     */
    public void savePreferredDevices(ArrayList<AudioDevice> devices) {
        Debugger.i(TAG, LogUtil.builder("Save ").append(devices.size()).append(" preferred devices").toString());
        SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String string = gson.toJson(devices);
        Debugger.i(TAG, string);
        editor.putString("preferredAudioDevices", string);
        editor.apply();
    }

    /**
     * Saves at once. When a config exists with feature key 10 on or key 9 off, it copies the mode
     * into userLocation, which is 1 only for mode 1. With no config, userLocation stays as it was.
     * The refresh is posted, so it runs later on the handler's thread, not inside this call.
     */
    public void setDutyMode(int mode) {
        states.dutyMode = mode;
        saveServiceStates();
        Configuration configuration = service.configManager.getConfig();
        if (configuration != null && (configuration.featureKeys[10] || !configuration.featureKeys[9])) {
            userLocation = (mode == 1) ? 1 : 0;
        }
        handler.post(new DutyModeRefreshTask(this));
    }

    /**
     * A missing code, or one Helpers rejects, becomes the literal UNKNOWN. The result is therefore
     * never null, and all invalid codes share one stored-state key.
     */
    public String getActivationCode() {
        SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
        String str = sharedPref.getString("activationCode", null);
        return Helpers.isStringValidActivationCode(str) ? str : "UNKNOWN";
    }

    /**
     * Pushes states right away without checking for a change; updateImplicitDnd calls it only when
     * the value differs.
     */
    public void setImplicitDndState(int state) {
        implicitDnd = state;
        service.updateCoreServiceStates(true);
    }

    /**
     * Works out implicit DND as 0 or 1 and pushes it only when it changes. Without a config that
     * has feature key 18, the computed value is false. In vibrate mode activateDndInVibrateMode
     * decides it; in any other mode it is on only when activateDndInSilentMode is set and the
     * ringer is silent or ViewUtils reports silenced. E.g. ringer silent, key 18 on and the silent
     * option on give 1, and if the old value was 0 this calls setImplicitDndState(1).
     */
    @TargetApi(28)
    public void updateImplicitDnd(int ringerMode) {
        Configuration configuration = service.configManager.getConfig();
        int oldImplicitDnd = implicitDnd;
        Debugger.i(TAG, "setImplicitDnd: old=" + oldImplicitDnd + ", RM=" + ringerMode);

        boolean newImplicitDnd = false;
        if (configuration != null && configuration.featureKeys[18]) {
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE: {
                    newImplicitDnd = configuration.activateDndInVibrateMode.use;
                    if (newImplicitDnd)
                        Debugger.i(TAG, "setImplictDndOn");
                }
                break;
                default: {
                    if ((ringerMode == AudioManager.RINGER_MODE_SILENT || ViewUtils.isSilenced(context))
                            && configuration.activateDndInSilentMode.use) {
                        newImplicitDnd = true;
                        Debugger.i(TAG, "setImplictDndOn");
                    }
                }
                break;
            }
        }
        // While the package is suspended, implicit DND is kept on
        int implicitDndState = 1;
        // isPackageSuspended needs API 28, hence the SDK check. Only an off result is held at 1;
        // an on result passes through either way.
        if (Build.VERSION.SDK_INT >= 28 && !newImplicitDnd && context.getPackageManager().isPackageSuspended()) {
            Debugger.w(TAG, "setImplicitDndFromRingerMode: suspended");
        } else {
            implicitDndState = newImplicitDnd ? 1 : 0;
        }
        if (oldImplicitDnd != implicitDndState) {
            setImplicitDndState(implicitDndState);
        }
    }

    /**
     * Stored asynchronously with apply; groupId is not checked.
     */
    public void setSelectedTxGroup(int groupId) {
        SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("selectedTxGroup", groupId);
        editor.apply();
    }

    /**
     * Changes only the dnd field in memory and saves all four bits; core service states are not
     * pushed here.
     */
    public void setUserDnd(int state) {
        LogUtil.logIntValue("setUserDnd ", state, TAG);
        states.dnd = state;
        saveServiceStates();
    }

    /**
     * Packs the four states into bits 0-3, keeping only the low bit of each, and writes with
     * commit, which blocks until the write is done; the SuppressLint covers the lint warning about
     * commit. E.g. dnd 1, silent 0, location 1 and dutyMode 1 pack to 1 + 0 + 4 + 8 = 13. A null
     * states object stores 0.
     */
    @SuppressLint("ApplySharedPref")
    public void saveServiceStates() {
        String activationCode = getActivationCode();
        if (activationCode != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).edit();
            ServiceStates states = this.states;
            int flags = states != null ? (states.silent & 1) << 1 | (states.dnd & 1) | (states.location & 1) << 2 | (states.dutyMode & 1) << 3 : 0;
            edit.putInt(stateKey(activationCode), flags);
            edit.commit();
        }
    }

    /**
     * Reads bit 0 from storage, not from the in-memory states, and returns 0 when nothing is
     * stored.
     */
    public int getStoredDnd() {
        if (hasStoredStates()) {
            String activationCode = getActivationCode();
            SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            return sharedPref.getInt(stateKey(activationCode), 0) & 1;
        }
        return 0;
    }

    /**
     * -1 is the default that marks a missing entry; packed values are 0 to 15, so a stored value
     * never equals it.
     */
    public final boolean hasStoredStates() {
        String activationCode = getActivationCode();
        return activationCode != null && context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).getInt(stateKey(activationCode), -1) != -1;
    }

    public void initServiceStates() {
        Configuration configuration = service.configManager.getConfig();

        // All four start at 0 so that bits not loaded read as 0.
        states.dnd = 0;
        states.silent = 0;
        states.location = 0;
        states.dutyMode = 0;

        if (!hasStoredStates()) {
            Debugger.i(TAG, "No stored service states");
            states.dnd = 0;  // DND_OFF
        } else {
            Debugger.i(TAG, "Loading service states");
            loadStates(states);
        }
        Debugger.i(TAG, LogUtil.builder("initServiceStates: loadServiceStates: ").append(states.dnd).append(", ")
                .append(states.silent).append(", ").append(states.location).append(", ").append(states.dutyMode)
                .append(", ").append(configuration).toString());

        // Without stored states, duty mode and location default to 1; with them, the stored bits
        // are applied again.
        if (hasStoredStates()) {
            loadStates(states);
        } else {
            states.dutyMode = 1;
            states.location = 1;
        }

        // With no config both keys count as off. Without key 10, duty mode is forced to 1.
        // Location is forced to 1 when key 9 is off, or when key 10 is on and duty mode is 1.
        boolean dutyLocation = false;
        boolean location = false;
        Configuration configuration2 = service.configManager.getConfig();
        if (configuration2 != null) {
            dutyLocation = configuration2.featureKeys[10];
            location = configuration2.featureKeys[9];
        }
        if (!dutyLocation) {
            states.dutyMode = 1;
        }
        if (!location || (dutyLocation && states.dutyMode == 1)) {
            states.location = 1;
        }
        // userLocation follows duty mode under key 10, otherwise the location when key 9 is on,
        // otherwise 1. E.g. keys 9 and 10 on with stored dutyMode 0 and location 0: nothing is
        // forced and userLocation becomes 0.
        if (dutyLocation) {
            userLocation = (states.dutyMode == 1) ? 1 : 0;
        } else {
            userLocation = location ? states.location : 1;
        }
        LogUtil.logAppendedInt(LogUtil.builder("Init DutyMode=").append(states.dutyMode).append(", Location=").append(states.location).append(", userLocation="), userLocation, TAG);

        // silent copies implicitDnd only when feature key 18 is on, and is 0 otherwise.
        states.silent = (configuration == null || !configuration.featureKeys[18]) ? 0 : this.implicitDnd;

        // Writes the adjusted states back so the stored bits match what init decided.
        saveServiceStates();
        Debugger.i(TAG, "initServiceStates: " + states.dnd + ", " + states.silent + ", " + states.location + ", " + states.dutyMode + ", " + configuration);
    }

    /**
     * When isInCall is true the volume goes to lastInCallHeadsetVolume, otherwise to
     * lastInCallNormalVolume. Each call overwrites the last value through apply.
     */
    public class VolumePreferenceListener implements AudioEventListener {
        public VolumePreferenceListener() {  }
        public void onVolumeChanged(boolean isInCall, int volume) {
            SharedPreferences sharedPref = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            String key = isInCall ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(key, volume);
            editor.apply();
        }
    }
}
