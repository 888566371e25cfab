/*
 * Keeps the app's configuration and provisioning as AES-encrypted JSON in the private files
 * config.enc and provision.enc, under two keystore aliases, and caches the parsed results in
 * config and provisionInfo. Reads run readFile, then KeyStoreHelper decryption, then the parser's
 * configuration parser. A missing key or content that will not parse deletes the file, and a parse
 * failure removes the key too, so later loads start empty. Writes run the other way through
 * asJsonString and writeConfig, and the dirty flags let callers save only after a change.
 * getConfig loads lazily, zeroes the tokens when the stored build version differs from the running
 * one, and reports through the ConfigCallback, which must be set before getConfig loads a config
 * or deleteConfig runs.
 */
package app.audio.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;

import app.call.event.KeyFileStore;
import app.core.api.AppLog;
import app.util.VersionUtils;
import keystore.KeyStoreHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ConfigManager {
    /**
     * Parsed config cache; null until getConfig or readConfig loads one, and set back to null by
     * deleteConfig.
     */
    public Configuration config;
    /**
     * Parsed provisioning cache; filled by loadProvisionConfig and cleared by
     * deleteProvisionConfig.
     */
    public Configuration.ProvisionInfo provisionInfo;
    /**
     * Set by prepareUpdate and cleared only when saveConfig writes successfully, so after a failed
     * write saveConfigIfDirty tries again.
     */
    public boolean configDirty = false;
    /**
     * Cleared when saveProvisionConfig writes successfully; saveProvisionConfigIfDirty saves only
     * while it is true.
     */
    public boolean provisionDirty = false;
    public final RealJsonParser parser;
    public final Context context;
    /**
     * Not set by the constructor, yet getConfig, deleteConfig, deleteProvisionConfig and
     * notifyChanged call it without a null check, so it must be assigned first.
     */
    public ConfigCallback callback;

    public ConfigManager(final Context context, RealJsonParser parser) {
        this.context = context;
        this.parser = parser;
    }

    /**
     * Returns the file's whole text with the line breaks removed, because readLine strips them and
     * the lines are appended with no separator; lines "ab" and "cd" give "abcd". Returns null when
     * the file is absent, which is logged at info level, or on any other read error.
     */
    public final String readFile(String name) {
        try {
            InputStream stream = this.context.openFileInput(name);
            if (stream != null) {
                InputStreamReader rdr = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(rdr);
                StringBuilder builder = new StringBuilder();

                String block;
                while ((block = reader.readLine()) != null) {
                    builder.append(block);
                }

                stream.close();
                return builder.toString();
            }
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                Debugger.i("CH", "config file does not exist: " + name);
            } else {
                Debugger.e("CH", "error reading config file: " + e.toString());
            }
        }

        return null;
    }

    /**
     * Encrypts data with the AES key under alias whichKey and replaces the file's contents in mode
     * 0, which is private and overwrites. Returns true once the write call has not thrown. A null
     * ciphertext returns false before the file is opened, so the old contents stay, and any
     * exception returns false.
     */
    public final boolean writeConfig(String filename, String data, String whichKey) {
        OutputStreamWriter outputStreamWriter = null;

        boolean result;
        try {
            Debugger.w("CH", "writeConfig filename = " + filename);
            Debugger.s("CH", "writeConfig data = " + data);
            Debugger.w("CH", "writeConfig alias = " + whichKey);
            if (!KeyStoreHelper.hasKey(whichKey)) {
                KeyStoreHelper.removeKey(whichKey);
            }

            String encryptedData = KeyStoreHelper.encryptAesString(data, whichKey);
            if (encryptedData != null) {
                outputStreamWriter = new OutputStreamWriter(this.context.openFileOutput(filename, 0));
                Debugger.i("CH", "writeConfig " + filename + " write length = " + encryptedData.length());
                outputStreamWriter.write(encryptedData);
                return true;
            }

            Debugger.e("CH", "Error encrypting " + filename);
            result = false;
        } catch (Exception e) {
            Debugger.e("CH", "writeConfig failure");
            AppLog.exception(e);
            return false;
        } finally {
            // The finally block runs before the method really returns, so the writer is flushed
            // and closed ahead of the caller seeing true; errors while closing are ignored.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } catch (Exception e) {
                }
            }

        }

        return result;
    }

    /**
     * Loads a config file, encrypted using the keystore
     */
    public final Configuration loadConfig(final String filename) {
        // Leaves the cached config alone; getConfig and deleteConfig each decide what to do with
        // the result. Returns null when the file or key is missing, when decryption yields null,
        // or when parsing fails.
        String jsonData = this.readFile(filename);
        String decryptionString = null;
        if (jsonData != null) {
            // Without the key the ciphertext can never be read, so the file is deleted rather than
            // failing again on every load.
            if (KeyStoreHelper.hasKey("config_key_json")) {
                decryptionString = KeyStoreHelper.decryptAesString(jsonData, "config_key_json");
            } else {
                Debugger.w("CH", "Config key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        }

        Configuration configuration = null;
        if (decryptionString != null) {
            Debugger.s("CH", "ConfigJSON: " + decryptionString);
            configuration = this.parser.getConfigurationParser().parseConfigurationFile(decryptionString);
            // A null parse result means the decrypted text is not a usable config; removing both
            // the key and the file makes the next load return null instead of retrying the same
            // data.
            if (configuration == null) {
                Debugger.e("CH", "Exception parsing config json. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        } else {
            Debugger.w("CH", "No config");
        }

        return configuration;
    }

    public Configuration.ProvisionInfo getProvisionInfo() {
        // Loads lazily; while no provisioning exists the field stays null, so each call reads and
        // tries to decrypt provision.enc again.
        if (this.provisionInfo == null) {
            this.loadProvisionConfig();
        }
        return this.provisionInfo;
    }

    /**
     * Replaces provisionInfo with the parsed contents of provision.enc, or with null, and returns
     * the decrypted JSON. That string is non-null even when parsing failed, so callers must test
     * provisionInfo, not the return value, to learn whether provisioning loaded.
     */
    public synchronized String loadProvisionConfig() {
        String filename = "provision.enc";
        String jsonData = this.readFile(filename);
        String decryptionString = null;
        if (jsonData != null) {
            Debugger.i("CH", "Read new provision config. Try to decrypt it.");
            if (KeyStoreHelper.hasKey("config_key_json_provision")) {
                decryptionString = KeyStoreHelper.decryptAesString(jsonData, "config_key_json_provision");
            } else {
                Debugger.i("CH", "Provision key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json_provision");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        }

        if (decryptionString != null) {
            this.provisionInfo = this.parser.getConfigurationParser().parseProvisionConfigFile(decryptionString);
            if (this.provisionInfo == null) {
                Debugger.e("CH", "Exception parsing provision json. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json_provision");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        } else {
            Debugger.w("CH", "No provision config");
            this.provisionInfo = null;
        }

        return decryptionString;
    }


    /**
     * Copies each setting's use value from soundProfile into profile, but only for the 21 settings
     * whose show flag is set on profile; soundProfile's show flags are never read. If
     * profile.wakeLock.show is false, profile.wakeLock.use keeps its own value whatever
     * soundProfile holds. Both arguments and the setting objects read from them must be non-null.
     */
    public final synchronized void mergeSoundProfile(Configuration.SoundProfile profile, Configuration.SoundProfile soundProfile) {
        if (profile.callVolume.show) {
            profile.callVolume.use = soundProfile.callVolume.use;
        }

        if (profile.ringOnIncomingCall.show) {
            profile.ringOnIncomingCall.use = soundProfile.ringOnIncomingCall.use;
        }

        if (profile.vibrateOnIncomingCall.show) {
            profile.vibrateOnIncomingCall.use = soundProfile.vibrateOnIncomingCall.use;
        }

        if (profile.toneGain.show) {
            profile.toneGain.use = soundProfile.toneGain.use;
        }

        if (profile.playGrantTone.show) {
            profile.playGrantTone.use = soundProfile.playGrantTone.use;
        }

        if (profile.vibrateOnGrant.show) {
            profile.vibrateOnGrant.use = soundProfile.vibrateOnGrant.use;
        }

        if (profile.playTakenTone.show) {
            profile.playTakenTone.use = soundProfile.playTakenTone.use;
        }

        if (profile.playIdleTone.show) {
            profile.playIdleTone.use = soundProfile.playIdleTone.use;
        }

        if (profile.playDenyTone.show) {
            profile.playDenyTone.use = soundProfile.playDenyTone.use;
        }

        if (profile.playRevokeTone.show) {
            profile.playRevokeTone.use = soundProfile.playRevokeTone.use;
        }

        if (profile.playCallLostTone.show) {
            profile.playCallLostTone.use = soundProfile.playCallLostTone.use;
        }

        if (profile.playBusyBonk.show) {
            profile.playBusyBonk.use = soundProfile.playBusyBonk.use;
        }

        if (profile.headsetType.show) {
            profile.headsetType.use = soundProfile.headsetType.use;
        }

        if (profile.wakeLock.show) {
            profile.wakeLock.use = soundProfile.wakeLock.use;
        }

        if (profile.coloredElement.show) {
            profile.coloredElement.use = soundProfile.coloredElement.use;
        }

        if (profile.flashVisualElement.show) {
            profile.flashVisualElement.use = soundProfile.flashVisualElement.use;
        }

        if (profile.blinkLed.show) {
            profile.blinkLed.use = soundProfile.blinkLed.use;
        }

        if (profile.blankScreen.show) {
            profile.blankScreen.use = soundProfile.blankScreen.use;
        }

        if (profile.volumeBoost.show) {
            profile.volumeBoost.use = soundProfile.volumeBoost.use;
        }

        if (profile.ringGain.show) {
            profile.ringGain.use = soundProfile.ringGain.use;
        }

        if (profile.playChannelSounds.show) {
            profile.playChannelSounds.use = soundProfile.playChannelSounds.use;
        }

    }

    /**
     * Reads the display name setting from the application's manifest metadata, for one specific package.
     */
    public void applyDisplayName(Configuration configuration) {
        // The guard tests this.config while the value is written into the argument; every caller
        // here passes this.config, so both are the same object. Bundle.getInt gives 0 for a
        // missing key, while a null metaData bundle throws and is logged, leaving displayName.use
        // unchanged.
        if (this.context.getPackageName().equals("com.amr.eptt.android") && this.config != null) {
            try {
                ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                configuration.displayName.use = appInfo.metaData.getInt("setting-displayName");
            } catch (Exception e) {
                Debugger.e("CH", "Fail Contoso setting-displayName: " + this.config.displayName.use + ": " + e);
            }

            Debugger.w("CH", "Contoso setting-displayName: " + this.config.displayName.use);
        }

    }

    public synchronized Configuration getConfig() {
        // Loads config.enc only when nothing is cached; later calls return the cache without
        // re-reading, and a failed load leaves the field null so the next call tries again.
        if (this.config == null) {
            this.config = this.loadConfig("config.enc");
            if (this.config != null) {
                this.applyDisplayName(this.config);
                Configuration.IntParameter type = this.config.headsetSoundProfile.headsetType;
                // A stored headset type of 2 becomes 5 on each load; other values pass through
                // unchanged.
                if (type.use == 2) {
                    type.use = 5;
                }

                SharedPreferences settings = this.context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
                // -1 when saveConfig has never stored a build number; here it only appears in the
                // mismatch log.
                int newConfigBuildNumber = settings.getInt("newConfigBuildNumber", -1);
                // Compare the version that saved the stored config with the current one.
                String newConfigBuildVersion = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).getString("newConfigBuildVersion", null);
                int[] storedVersion = VersionUtils.parseVersion(newConfigBuildVersion);
                int[] currentVersion = VersionUtils.parseVersion("3.1.1.1825");
                // Ends as 0 only when both versions parse to arrays of equal length and equal
                // elements. The first greater stored element gives 1, a smaller one -1, and
                // differing lengths give the length difference. Arrays {3,1,0,1800} against
                // {3,1,1,1825} stop at index 2 with diff -1. If parseVersion returns null for the
                // stored value, the result stays -1.
                int registrationVersionCheck = -1;
                if (storedVersion != null && currentVersion != null && storedVersion.length == currentVersion.length) {
                    registrationVersionCheck = 0;
                    for (int index = 0; index < storedVersion.length; index++) {
                        int diff = storedVersion[index] - currentVersion[index];
                        if (diff > 0) {
                            registrationVersionCheck = 1;
                            break;
                        }
                        if (diff < 0) {
                            registrationVersionCheck = -1;
                            break;
                        }
                    }
                } else if (storedVersion != null && currentVersion != null) {
                    registrationVersionCheck = storedVersion.length - currentVersion.length;
                } else if (storedVersion != null) {
                    registrationVersionCheck = 1;
                }
                // Any non-zero result zeroes both tokens in the cached copy only; config.enc keeps
                // the old tokens until saveConfig runs.
                if (registrationVersionCheck != 0) {
                    Debugger.w("CH", "Version number mismatch. Force config update. " + newConfigBuildVersion + " != 3.1.1.1825");
                    this.config.userToken = 0;
                    this.config.globalToken = 0;
                    Debugger.w("CH", "doConfigVersionChangeCheck: " + newConfigBuildNumber + ", " + this.config + ", " + this.provisionInfo);
                }
                this.printConfig();
                // Reached only after a successful load, so returning the cache never fires the
                // callback.
                callback.onConfigChanged();
            }
        }

        return this.config;
    }

    /** The decrypted JSON of a config file, as the support report attaches it; the cached config stays. */
    public synchronized String decryptConfigFile(String filename) {
        return decryptFile(filename, "config_key_json");
    }

    /** The decrypted JSON of provision.enc for the support report; the cached provisioning stays. */
    public synchronized String decryptProvisionFile() {
        return decryptFile("provision.enc", "config_key_json_provision");
    }

    /**
     * Unlike the loaders it never deletes a file or key and does not parse; it returns null when
     * the file or the key is missing.
     */
    private String decryptFile(String filename, String alias) {
        String jsonData = this.readFile(filename);
        return jsonData != null && KeyStoreHelper.hasKey(alias) ? KeyStoreHelper.decryptAesString(jsonData, alias) : null;
    }

    /**
     * Re-reads config.enc unconditionally and replaces the cache with the result or null; source
     * is only logged. It skips getConfig's headset remap, display name, version check and
     * callback. Like loadProvisionConfig, it returns the decrypted JSON even when parsing failed.
     */
    public synchronized String readConfig(String source) {
        Debugger.i("CH", "readConfig from " + source);
        String filename = "config.enc";
        String jsonData = this.readFile(filename);
        String decryptionString = null;
        if (jsonData != null) {
            Debugger.i("CH", "Read new config. Try to decrypt it.");
            if (KeyStoreHelper.hasKey("config_key_json")) {
                decryptionString = KeyStoreHelper.decryptAesString(jsonData, "config_key_json");
            } else {
                Debugger.i("CH", "config key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        }

        if (decryptionString != null) {
            this.config = this.parser.getConfigurationParser().parseConfigurationFile(decryptionString);
            if (this.config == null) {
                Debugger.e("CH", "Exception parsing provision json. Nuke it.");
                KeyStoreHelper.removeKey("config_key_json");

                try {
                    this.context.deleteFile(filename);
                } catch (Exception e) {
                }
            }
        } else {
            Debugger.w("CH", "No config");
            this.config = null;
        }

        return decryptionString;
    }

    public void saveConfig() {
        Debugger.i("CH", "saveConfig");
        // With no cached config this only logs, and configDirty is left as it was.
        if (this.config != null) {
            String filename = "config.enc";
            String jsonData = this.parser.getConfigurationParser().asJsonString(this.config);
            if (this.writeConfig(filename, jsonData, "config_key_json")) {
                // The build number and version string are stored only after a successful write, so
                // getConfig's next version check compares against the build that actually wrote
                // config.enc.
                SharedPreferences.Editor editor = this.context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).edit();
                editor.putInt("newConfigBuildNumber", 1825);
                editor.apply();
                editor = this.context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).edit();
                editor.putString("newConfigBuildVersion", "3.1.1.1825");
                editor.apply();
                this.configDirty = false;
            }
        } else {
            Debugger.w("CH", "No config to be saved");
        }

    }

    public final void saveProvisionConfig() {
        Debugger.i("CH", "saveProvisionConfig");
        String filename = "provision.enc";
        String jsonData = this.parser.getConfigurationParser().asJsonString(this.provisionInfo);
        // Uses the provision alias, so its file decrypts only with that key and not with the
        // config key.
        if (this.writeConfig(filename, jsonData, "config_key_json_provision")) {
            this.provisionDirty = false;
        }

    }

    /**
     * Pairs with prepareUpdate: a merged server config is written once here, and a failed write
     * keeps the flag set for the next call.
     */
    public void saveConfigIfDirty() {
        Debugger.i("CH", "saveConfigIfDirty=" + this.configDirty);
        if (this.configDirty) {
            this.saveConfig();
        }

    }

    public void saveProvisionConfigIfDirty() {
        Debugger.i("CH", "saveProvisionConfigIfDirty=" + this.provisionDirty);
        if (this.provisionDirty) {
            this.saveProvisionConfig();
        }

    }

    /**
     * Removes the stored config and ends with onReset. When a config is cached and has no
     * oauthConfig, it first deletes provisioning while keeping keyfileE. It then backs up the
     * stored config, tokens zeroed, to config.enc.<password> under the same key. With oauthConfig
     * set, or nothing cached, no backup is made.
     */
    public synchronized void deleteConfig() {
        Debugger.w("CH", "deleteConfig");
        this.context.deleteFile("configfile");
        if (this.config != null && this.config.oauthConfig == null) {
            this.deleteProvisionConfig(false);
            Debugger.w("CH", "Attempt backupConfig, config==null?" + (this.config == null ? "Yes" : "No"));
            if (this.config != null) {
                Debugger.s("CH", "Attempt backupConfig for activationCode: " + this.config.password);
                // The backup comes from the file, not the cache, so unsaved changes to the cached
                // config are left out; a failed loadConfig may itself delete config.enc.
                Configuration conf = this.loadConfig("config.enc");
                if (conf != null) {
                    // Zeroing the tokens means a restored copy carries none, as in getConfig's
                    // version-mismatch case.
                    conf.userToken = 0;
                    conf.globalToken = 0;
                    String lastGoodConfig = this.parser.getConfigurationParser().asJsonString(conf);
                    if (lastGoodConfig != null) {
                        String filename = "config.enc." + this.config.password;
                        if (!this.writeConfig(filename, lastGoodConfig, "config_key_json")) {
                            Debugger.e("CH", "error backing up config file, save failed.");
                        }
                    } else {
                        Debugger.e("CH", "error backing up config file, json packer failed.");
                    }
                } else {
                    Debugger.e("CH", "error backing up config file, no config.");
                }
            }
        }

        this.context.deleteFile("config.enc");
        // The cache is cleared before onReset, so a getConfig call made from the callback finds
        // nothing cached and, with config.enc gone, returns null.
        this.config = null;
        callback.onReset();

    }

    /**
     * Clears cached and stored provisioning. With deleteKeyToo it also deletes keyfileE through
     * the key file store's context, but only when getKeyFileStore returns non-null, and a failure
     * there is ignored. deleteConfig passes false.
     */
    public synchronized void deleteProvisionConfig(boolean deleteKeyToo) {
        Debugger.i("CH", "deleteProvisionConfig: " + deleteKeyToo);
        this.provisionInfo = null;
        this.context.deleteFile("provision.enc");
        KeyFileStore keyFileStore = callback.getKeyFileStore();
        if (keyFileStore != null && deleteKeyToo) {
            try {
                keyFileStore.context.deleteFile("keyfileE");
            } catch (Exception e) {
            }
        }

    }

    /** A config restored from its backup; afterUpdate gives it the display name and logs it once merged. */
    public void onConfigRestored() {
        // Only logs; nothing is loaded or cached here.
        Debugger.i("CH", "config restored from its backup");
    }

    /** A server config is about to be merged in: the cached config counts as changed until it is saved. */
    public void prepareUpdate(Configuration incoming) {
        // incoming is not read; only the flag changes, so a later saveConfigIfDirty writes the
        // merged config.
        this.configDirty = true;
    }

    /** After a server config is merged in, the display name applies again and the result is logged. */
    public void afterUpdate() {
        // With no cached config, applyDisplayName skips its work and printConfig logs only the
        // build number, so this does not throw before a load.
        this.applyDisplayName(this.config);
        this.printConfig();
    }

    /**
     * Tells the service that the cached configuration changed, as getConfig does after a load.
     */
    public void notifyChanged() {
        callback.onConfigChanged();
    }

    public final void printConfig() {
        // The logged build number is -1 until saveConfig has stored one.
        Debugger.i("CH", "printConfig (ConfigBuildNumber: " + this.context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).getInt("newConfigBuildNumber", -1) + ")");
        if (this.config != null) {
            Debugger.s("CH", "username: " + this.config.username);
            Debugger.s("CH", "userToken: " + this.config.userToken);
            Debugger.s("CH", "serverName: " + this.config.serverName);
            Debugger.s("CH", "serverPort: " + this.config.serverPort);
            Debugger.s("CH", "serverUrl: " + this.config.serverUrl);
            Debugger.s("CH", "listUrl: " + this.config.listUrl);
            Debugger.s("CH", "configUrl: " + this.config.configUrl);
            Debugger.s("CH", "globalToken: " + this.config.globalToken);
            Debugger.s("CH", "callPriority: " + (this.config.callPriority == null ? "null" : this.config.callPriority));

            int k;
            // Reads the first 24 boolean and 7 integer feature keys, so featureKeys and
            // featureKeyInts must hold at least that many entries.
            for (k = 0; k < 24; ++k) {
                Debugger.s("CH", "FeatureKey[" + k + "] " + FeatureKey.getName(k) + ": " + this.config.featureKeys[k]);
            }

            for (k = 0; k < 7; ++k) {
                Debugger.s("CH", "FeatureKeyInt[" + k + "] " + FeatureKeyInt.getName(k) + ": " + this.config.featureKeyInts[k]);
            }

            Configuration.EmergencyCall emergencyCall = this.config.emergencyCall;
            Debugger.i("CH", "emergencyCall: " + emergencyCall);
            if (emergencyCall != null) {
                Debugger.s("CH", "emergencyCall: params: " + emergencyCall.groupId + ", " + emergencyCall.holdTimeStart + ", " + emergencyCall.holdTimeCancel + ", " + emergencyCall.initiateCall);
            }
        }

    }

    /**
     * Tells the service owning this manager about configuration events (CoreServiceManager's
     * handler).
     */
    public interface ConfigCallback {
        /**
         * Called by deleteConfig after config.enc is deleted and the cache cleared.
         */
        void onReset();

        void onConfigurationReady(Configuration config);

        void onSendDebugLog(Configuration config);

        /**
         * Called by getConfig after a fresh load and by notifyChanged.
         */
        void onConfigChanged();

        /**
         * deleteProvisionConfig uses it to reach keyfileE; a null return skips that deletion.
         */
        KeyFileStore getKeyFileStore();
    }

}
