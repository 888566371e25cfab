/*
 * Holds the current Configuration, fans every change out to the registered ConfigListener objects,
 * and writes single settings into the default shared preferences. setConfiguration and
 * persistConfiguration both store the configuration and then call each listener in registration
 * order, while refreshFragment calls only the one listener it is given. The persist and store
 * methods each open their own editor and apply it, so every call is saved on its own and the new
 * value is readable from the preferences at once.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UI side's copy of the service configuration. The service pushes each new configuration in
 * through setConfiguration, which tells every ConfigListener; the settings screen edits it,
 * records the chosen values in the default shared preferences, and hands the result to the
 * observer (ConfigurationUpdater), which merges it into the service's ConfigManager and saves it.
 */
public class ConfigurationManager {

    /** Told whenever the UI configuration changes; the configuration may be null when unbound. */
    public interface ConfigListener {
        void onConfigurationChanged(Configuration configuration);
    }

    /** Applies configuration edited in the UI to the service's live configuration. */
    public interface ConfigurationObserver {
        void onConfigurationApplied(Configuration configuration);
    }

    public ConfigurationObserver observer;

    private Configuration configuration;

    /**
     * Copy-on-write, so notifyChanged iterates a snapshot and a listener may add or remove
     * listeners inside its callback without breaking the loop.
     */
    private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Takes the configuration pushed by the service (null when unbound) and tells the listeners. */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        notifyChanged(configuration);
    }

    /** Adding a listener twice keeps one registration. */
    public void addListener(ConfigListener listener) {
        // Duplicates are found with equals.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    public void notifyChanged(Configuration configuration) {
        Debugger.i("CFGM", "notifyChanged listeners=" + listeners.size());
        for (ConfigListener listener : listeners) {
            listener.onConfigurationChanged(configuration);
        }
    }

    /** Keeps the edited configuration as the current one and tells the listeners. */
    public void persistConfiguration(Configuration configuration) {
        // Nothing is written to shared preferences here; single values are stored by the persist
        // methods below.
        setConfiguration(configuration);
    }

    public void persistBoolean(Context context, Configuration.BooleanParameter parameter, String key) {
        // apply writes to disk in the background, but the new value can be read from the
        // preferences right away.
        prefs(context).edit().putBoolean(key, parameter.use).apply();
    }

    public void persistInt(Context context, Configuration.IntParameter parameter, String key) {
        prefs(context).edit().putInt(key, parameter.use).apply();
    }

    public void persistString(Context context, Configuration.StringParameter parameter, String key) {
        prefs(context).edit().putString(key, parameter.use).apply();
    }

    /**
     * Stores each boolean and integer setting of the profile under "key.field", for example
     * "headsetSoundProfile.callVolume".
     */
    public void persistSoundProfile(Configuration.SoundProfile profile, String key, Context context) {
        if (profile == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        try {
            // getFields returns only public fields; a field holding any other type, or null, fails
            // both instanceof tests and is skipped.
            for (Field field : Configuration.SoundProfile.class.getFields()) {
                Object value = field.get(profile);
                if (value instanceof Configuration.BooleanParameter) {
                    editor.putBoolean(key + "." + field.getName(), ((Configuration.BooleanParameter) value).use);
                } else if (value instanceof Configuration.IntParameter) {
                    editor.putInt(key + "." + field.getName(), ((Configuration.IntParameter) value).use);
                }
            }
        } catch (IllegalAccessException e) {
            Debugger.e("CFGM", "persistSoundProfile " + key, e);
        }
        editor.apply();
    }

    /**
     * Stores the integer platform tunable named key (for example "micSource", which the service
     * reads back when the configuration carries no user tunables).
     */
    public void storeTunable(Context context, PlatformTunables tunables, String key) {
        try {
            // If there is no public field named key, NoSuchFieldException is logged and nothing is
            // stored.
            prefs(context).edit().putInt(key, tunables.getClass().getField(key).getInt(tunables)).apply();
        } catch (ReflectiveOperationException e) {
            Debugger.e("CFGM", "storeTunable " + key, e);
        }
    }

    /** Makes sure the settings screen hears about configuration changes. */
    public void attachFragment(ConfigListener fragment) {
        addListener(fragment);
    }

    /** Rebuilds the settings screen from the current configuration. */
    public void refreshFragment(ConfigListener fragment) {
        // Only this one listener is called, with the current configuration, which may be null.
        fragment.onConfigurationChanged(configuration);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
