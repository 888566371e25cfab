/*
 * Moves a client configuration between JSON text and a Configuration object in both directions,
 * using one Gson instance and a set of nested mirror classes whose field names are the JSON keys.
 * Reading goes text → JsonConfiguration (Gson) → Configuration (the three-argument convert), which
 * stops early when the JSON carries a failure block and hands that failure to the error listener.
 * Writing goes the other way, through the one-argument convert and gson.toJson. The String
 * overload of parseConfigurationFile first walks the raw JSON tree to learn whether
 * FK_ALLOW_CALL_BLOCK was present, because that cannot be seen after binding. Provisioning data is
 * parsed and written separately, straight against Configuration.ProvisionInfo.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import app.core.api.AppLog;

import java.lang.reflect.Type;

/**
 * Keeps no per-call state; the Gson instance and the listener are fixed at construction and shared
 * by every parse and write.
 */
public class RealConfigurationParser {
    private final Gson gson;
    /**
     * Receives failures found while parsing: failure blocks sent in the JSON, and the general
     * failure built when the text cannot be read.
     */
    private final RealJsonParser.ErrorListener errorListener;

    public RealConfigurationParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;
        // The FeatureKeys creator makes Gson build that class through its constructor before
        // filling it, so keys missing from the JSON keep the field initializers; for example
        // FK_ALLOW_CALL_BLOCK stays true and FK_CLIENT_DEBUG_FILTER stays 0x1F. serializeNulls is
        // not set, so null fields are left out when writing.
        gson = new GsonBuilder().registerTypeAdapter(FeatureKeys.class, new FeatureKeysInstanceCreator()).create();
    }

    /**
     * Copies a bound JsonConfiguration into config group by group, and returns null on success or
     * the failure it found. Groups whose JSON object is absent are skipped, so the matching fields
     * of config keep whatever they held before; this matters for the overload that fills a config
     * the caller supplies. config.featureKeys must already hold at least 24 entries and
     * featureKeyInts at least 7, since both are written by index and never allocated here.
     */
    private WebserviceFailureResponse.Failure convert(Configuration config, JsonConfiguration jsonConf, boolean isCallBlockAvailable) {
        // must always be the first
        if (jsonConf.failure != null) {
            Failure fail = jsonConf.failure;

            WebserviceFailureResponse.Failure webServiceFailure = new WebserviceFailureResponse.Failure();
            // The code is copied as is and the details text is wrapped under the key "details";
            // the listener is told before the caller gets the return value.
            webServiceFailure.set(fail.code, new WebserviceFailureResponse.Details("details", fail.details));

            errorListener.setFailure(webServiceFailure);
            return webServiceFailure;
        }

        // The assignment sits inside the test: the JSON value is stored first, and only a missing
        // ENCODING is replaced, so "utf-8" stays while an absent key gives "iso-latin-1".
        if ((config.encoding = jsonConf.ENCODING) == null) {
            config.encoding = "iso-latin-1";
        }

        config.protocolVersion = jsonConf.PROTOCOL_VERSION;
        config.configUpdaterVersion = jsonConf.CONFIG_UPDATER_VERSION;

        if (jsonConf.clientInfo != null) {
            config.username = jsonConf.clientInfo.USERNAME;
            config.userId = jsonConf.clientInfo.USERID;
            config.password = jsonConf.clientInfo.PASSWORD;
            config.firstname = jsonConf.clientInfo.FIRSTNAME;
            config.lastname = jsonConf.clientInfo.LASTNAME;
            config.departmentId = jsonConf.clientInfo.DEPARTMENTID;
            config.department = jsonConf.clientInfo.DEPARTMENT;
            config.customer = jsonConf.clientInfo.CUSTOMER;
            try {
                // USERTOKEN is text in the JSON. A missing (null) or non-numeric value both make
                // parseInt throw, so "12" gives 12 while "12a" or null gives -1 instead of
                // aborting the parse.
                config.userToken = Integer.parseInt(jsonConf.clientInfo.USERTOKEN);
            } catch (NumberFormatException e) {
                config.userToken = -1;
            }
            config.serverName = jsonConf.clientInfo.SERVERNAME;
            config.serverNameB = jsonConf.clientInfo.SERVERNAME_B;
            try {
                // Same rule as USERTOKEN: "80" becomes 80, and anything that cannot be parsed
                // becomes -1.
                config.serverPort = Integer.parseInt(jsonConf.clientInfo.SERVERPORT);
            } catch (NumberFormatException e) {
                config.serverPort = -1;
            }
            config.serverUrl = jsonConf.clientInfo.URL;

            // Only a LISTURL that is present overwrites. Unlike the neighbouring URLs, a null here
            // keeps the earlier listUrl.
            if (jsonConf.clientInfo.LISTURL != null) {
                config.listUrl = jsonConf.clientInfo.LISTURL;
            }
            config.configUrl = jsonConf.clientInfo.CONFIGURL;
            config.customTileUrl = jsonConf.clientInfo.CUSTOMTILEURL;
            config.mapViewUrl = jsonConf.clientInfo.MAPVIEWURL;
            // GLOBALTOKEN is not guarded. A null or non-numeric value throws NumberFormatException
            // out of convert. parseConfigurationFile(String) catches it and returns null, and
            // parseConfigurationFile(Configuration, String) catches it and gives the general
            // failure (its callers drop the partly filled config).
            config.globalToken = Integer.parseInt(jsonConf.clientInfo.GLOBALTOKEN);
        }
        if (jsonConf.vpInfo != null) {
            config.certificate = jsonConf.vpInfo.CERTIFICATE;
            config.certBundle = jsonConf.vpInfo.CERTBUNDLE;
        }
        if (jsonConf.featureKeys != null) {
            // Each key has a fixed array slot. Slots 5, 6, 8, 15, 16 and 20 are not touched here
            // and keep their previous values.
            config.featureKeys[0] = jsonConf.featureKeys.FK_REPORT_LOCATION;
            config.featureKeys[1] = jsonConf.featureKeys.FK_SHOW_MAP;
            config.featureKeys[2] = jsonConf.featureKeys.FK_ALLOW_USER_DEACTIVATE;
            config.featureKeys[3] = jsonConf.featureKeys.FK_ALLOW_LM_CONTACTS;
            config.featureKeys[4] = jsonConf.featureKeys.FK_ALLOW_LM_GROUPS;
            config.featureKeys[7] = jsonConf.featureKeys.FK_MESSAGING;
            config.featureKeys[9] = jsonConf.featureKeys.FK_ALLOW_LOCATION_DISABLE;
            config.featureKeys[10] = jsonConf.featureKeys.FK_FORCE_DUTY_MODE;
            config.featureKeys[11] = jsonConf.featureKeys.FK_SHOW_CONTACTS;
            config.featureKeys[12] = jsonConf.featureKeys.FK_SHOW_GROUPS;
            config.featureKeys[13] = jsonConf.featureKeys.FK_SHOW_RECENT;
            config.featureKeys[14] = jsonConf.featureKeys.FK_SHOW_SETTINGS;
            config.featureKeys[17] = jsonConf.featureKeys.FK_ALLOW_REFRESH;
            config.featureKeys[18] = jsonConf.featureKeys.FK_ALLOW_DND;
            config.featureKeys[19] = jsonConf.featureKeys.FK_LOC_TRACKING_ENABLED;
            config.featureKeys[21] = jsonConf.featureKeys.FK_SEND_DEBUG_LOG;

            // Without FK_ALLOW_CALL_BLOCK in the config, fall back to the DND setting
            if (!isCallBlockAvailable) {
                // Slot 18 must be written above before it is copied. Example: featureKeys
                // {"FK_ALLOW_DND": false} gives slot 22 = false on this path, while the overload
                // that fills a given config always passes true and so gets the default true.
                Debugger.w("RCP", "FK_ALLOW_CALL_BLOCK not in config. Copy FK_ALLOW_DND setting");
                config.featureKeys[22] = config.featureKeys[18];
            } else {
                config.featureKeys[22] = jsonConf.featureKeys.FK_ALLOW_CALL_BLOCK;
            }

            config.featureKeys[23] = jsonConf.featureKeys.FK_SHOW_CHANNELS;

            // Integers
            config.featureKeyInts[0] = jsonConf.featureKeys.FK_DEFAULT_VIEW;
            // Slot 3 of featureKeyInts is never written and keeps its earlier value; absent keys
            // arrive as the FeatureKeys initializers, for example FK_CLIENT_DEBUG_FILTER 0x1F.
            config.featureKeyInts[1] = jsonConf.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD;
            config.featureKeyInts[2] = jsonConf.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD;
            config.featureKeyInts[4] = jsonConf.featureKeys.FK_MESSAGE_PURGE_TIME;
            config.featureKeyInts[5] = jsonConf.featureKeys.FK_CLIENT_DEBUG_FILTER;
            config.featureKeyInts[6] = jsonConf.featureKeys.FK_CLIENT_SIDE_RECORDING;
        }
        if(jsonConf.settingsInfo != null) {
            // Every settings field is rebuilt by passing the bound value to a Configuration
            // parameter constructor, even when that JSON key was absent and the bound value is
            // null.
            config.showAppOnPtt = new Configuration.BooleanParameter(jsonConf.settingsInfo.showAppOnPtt);
            config.startOnPowerUp = new Configuration.BooleanParameter(jsonConf.settingsInfo.startOnPowerUp);
            config.foregroundAppOnFlip = new Configuration.BooleanParameter(jsonConf.settingsInfo.foregroundAppOnFlip);
            config.closeOnFlip = new Configuration.BooleanParameter(jsonConf.settingsInfo.closeOnFlip);
            config.startCallWithSpeaker = new Configuration.BooleanParameter(jsonConf.settingsInfo.startCallWithSpeaker);
            config.allowBluetooth = new Configuration.BooleanParameter(jsonConf.settingsInfo.allowBluetooth);
            config.activateDndInSilentMode = new Configuration.BooleanParameter(jsonConf.settingsInfo.activateDndInSilentMode);
            config.activateDndInVibrateMode = new Configuration.BooleanParameter(jsonConf.settingsInfo.activateDndInVibrateMode);
            config.alertCallRingTime = new Configuration.IntParameter(jsonConf.settingsInfo.alertCallRingTime);
            config.missedCallEndlessAlert = new Configuration.BooleanParameter(jsonConf.settingsInfo.missedCallEndlessAlert);
            config.callPriority = new Configuration.IntParameter(jsonConf.settingsInfo.callPriority);
            config.foregroundAppOnIncomingCall = new Configuration.BooleanParameter(jsonConf.settingsInfo.foregroundAppOnIncomingCall);
            config.enableSurveillanceCall = new Configuration.BooleanParameter(jsonConf.settingsInfo.enableSurveillanceCall);
            config.surveillanceCallBrightness = new Configuration.IntParameter(jsonConf.settingsInfo.surveillanceCallBrightness);
            config.disableSoftPtt = new Configuration.BooleanParameter(jsonConf.settingsInfo.disableSoftPtt);
            config.displayName = new Configuration.IntParameter(jsonConf.settingsInfo.displayName);
            config.defaultCalleeType = new Configuration.IntParameter(jsonConf.settingsInfo.defaultCalleeType);
            config.defaultCalleeId = new Configuration.IntParameter(jsonConf.settingsInfo.defaultCalleeId);
            config.appSwitcher = new Configuration.StringParameter(jsonConf.settingsInfo.appSwitcher);
            config.requestToTalkTarget = new  Configuration.StringParameter(jsonConf.settingsInfo.requestToTalkTarget);
            config.bluetoothAlwaysOn = new Configuration.BooleanParameter(jsonConf.settingsInfo.bluetoothAlwaysOn);
            config.allowedScreenOrientations = new Configuration.IntParameter(jsonConf.settingsInfo.allowedScreenOrientations);
            config.lockSplitScreenSlider = new Configuration.BooleanParameter(jsonConf.settingsInfo.lockSplitScreenSlider);
            config.dwellTimer = new Configuration.IntParameter(jsonConf.settingsInfo.dwellTimer);
            config.blockPttStartWhenInBackground = new Configuration.BooleanParameter(jsonConf.settingsInfo.blockPttStartWhenInBackground);

            // emergencyCall and the two emergency sound profiles are replaced only when present,
            // whereas the default and headset profiles below are always rebuilt.
            if (jsonConf.settingsInfo.emergencyCall != null) {
                config.emergencyCall = new Configuration.EmergencyCall();
                config.emergencyCall.groupId = jsonConf.settingsInfo.emergencyCall.groupId;
                config.emergencyCall.holdTimeStart = jsonConf.settingsInfo.emergencyCall.holdTimeStart;
                config.emergencyCall.holdTimeCancel = jsonConf.settingsInfo.emergencyCall.holdTimeCancel;
                config.emergencyCall.initiateCall = jsonConf.settingsInfo.emergencyCall.initiateCall;
            }

            config.defaultSoundProfile = new Configuration.SoundProfile(jsonConf.settingsInfo.defaultSoundProfile);
            config.headsetSoundProfile = new Configuration.SoundProfile(jsonConf.settingsInfo.headsetSoundProfile);

            if (jsonConf.settingsInfo.emergencyInitiatorSoundProfile != null) {
                config.emergencyInitiatorSoundProfile = new Configuration.SoundProfile(jsonConf.settingsInfo.emergencyInitiatorSoundProfile);
            }

            if (jsonConf.settingsInfo.emergencyReceiverSoundProfile != null) {
                config.emergencyReceiverSoundProfile = new Configuration.SoundProfile(jsonConf.settingsInfo.emergencyReceiverSoundProfile);
            }
        }
        if(jsonConf.messageTemplates != null){
            // The array is taken by reference, not copied, so config and jsonConf share it.
            config.messageTemplates = jsonConf.messageTemplates;
        }
        if(jsonConf.provisionInfo != null) {
            // Provisioning, OAuth and QoS settings each get a fresh Configuration object, filled
            // field by field, which replaces any earlier one.
            config.provisionInfo = new Configuration.ProvisionInfo();
            config.provisionInfo.configUrl = jsonConf.provisionInfo.configUrl;
            config.provisionInfo.deviceToken = jsonConf.provisionInfo.deviceToken;
        }
        if(jsonConf.oauthConfig != null) {
            config.oauthConfig = new Configuration.OauthConfig();
            config.oauthConfig.oauthUrl = jsonConf.oauthConfig.oauthUrl;
            config.oauthConfig.accessUrl = jsonConf.oauthConfig.accessUrl;
            config.oauthConfig.configUrl = jsonConf.oauthConfig.configUrl;
        }
        if(jsonConf.qosInfo != null) {
            config.qosInfo = new Configuration.QosInfo();
            config.qosInfo.signalingToS = jsonConf.qosInfo.signalingToS;
            config.qosInfo.voiceToS = jsonConf.qosInfo.voiceToS;
            config.qosInfo.jitterBufferDuration = jsonConf.qosInfo.jitterBufferDuration;
        }

        if(jsonConf.callTimers != null){
            // Shared by reference, like messageTemplates.
            config.callTimers = jsonConf.callTimers;
        }

        // null signals success to both parse overloads.
        return null;
    }

    /**
     * Serializes config through the one-argument convert. Only errors inside toJson are caught,
     * and they turn into a null result; anything thrown while building jsonConf reaches the
     * caller.
     */
    public String asJsonString(Configuration config) {
        String json = null;
        JsonConfiguration jsonConf = convert(config);
        try {
            json = gson.toJson(jsonConf, JsonConfiguration.class);
        }
        catch (Exception e) {
            AppLog.exception(e);
        }
        return json;
    }

    /**
     * Fills the caller's config and returns null on success, the JSON's own failure block if it
     * has one, or a general failure otherwise. It always passes true for isCallBlockAvailable, so
     * a missing FK_ALLOW_CALL_BLOCK reads as the FeatureKeys default true rather than a copy of
     * the DND slot.
     */
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String data) {
        try {
            if (data != null) {
                JsonConfiguration jsonConf = gson.fromJson(data, JsonConfiguration.class);
                // Gson returns null for empty input, which falls through to the general failure.
                if (jsonConf != null) {
                    return convert(config, jsonConf, true);
                }
            } else {
                AppLog.debug0(2, "parseConfigurationFile: NULL");
            }
        } catch (JsonSyntaxException | NumberFormatException e) {
            // Only these two exception types are caught; any other exception thrown by convert
            // leaves this method.
            AppLog.exception(e);
        }

        // General Error
        WebserviceFailureResponse.Failure generalFailure = new WebserviceFailureResponse.Failure();
        // Only the code is set, with no details attached. The listener receives the same type for
        // JSON failures, so the code is what tells the cases apart.
        generalFailure.code = 32767;
        errorListener.setFailure(generalFailure);
        return generalFailure;
    }

    /**
     * Binds straight to Configuration.ProvisionInfo, not to the nested ProvisionInfo. Returns null
     * for null input, for empty input, or when any exception is thrown (the exception is logged).
     */
    public Configuration.ProvisionInfo parseProvisionConfigFile(String data) {

        if (data == null) {
            return null;
        }
        Configuration.ProvisionInfo provisionInfo = null;

        try {
            provisionInfo = gson.fromJson(data, Configuration.ProvisionInfo.class);
        } catch (Exception e) {
            AppLog.exception(e);
        }
        return provisionInfo;
    }

    /**
     * Counterpart of parseProvisionConfigFile; gives null when serialization throws.
     */
    public String asJsonString(Configuration.ProvisionInfo provisionInfo) {
        String json = null;

        try {
            json = gson.toJson(provisionInfo, Configuration.ProvisionInfo.class);
        } catch (Exception e) {
            AppLog.exception(e);
        }
        return json;
    }

    /**
     * Builds a new Configuration from text. Returns null on null input, unreadable JSON, a failure
     * block, or any exception during conversion; failures found in the JSON also reach the
     * listener.
     */
    public Configuration parseConfigurationFile(String data) {
        if (data == null) {
            return null;
        }

        // Stays false unless the probe below finds a featureKeys object that contains
        // FK_ALLOW_CALL_BLOCK. When featureKeys is absent it also stays false, but convert then
        // skips feature keys altogether.
        boolean isCallBlockAvailable = false;
        try {
            // This separate tree parse is needed because after Gson binding, a missing key and an
            // explicit true both read as true. getAsJsonObject throws when the root or the
            // featureKeys member is not an object, and that lands in the catch.
            final JsonElement jsonElement = JsonParser.parseString(data);
            if (jsonElement != null) {
                final JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject != null) {
                    final JsonObject featureKeys = jsonObject.getAsJsonObject("featureKeys");
                    if (featureKeys != null) {
                        isCallBlockAvailable = featureKeys.has("FK_ALLOW_CALL_BLOCK");
                    }
                }
            }
        } catch (Exception e) {
            // A probe error is printed, and parsing continues with isCallBlockAvailable false,
            // leaving the Gson step below to accept or reject the text. The inner catch returns
            // null only if printing the trace itself throws.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                AppLog.exception(e1);
                return null;
            }
        }

        try {
            JsonConfiguration jsonConf = gson.fromJson(data, JsonConfiguration.class);
            if (jsonConf != null) {
                // A fresh Configuration is used, so groups skipped by convert hold the
                // Configuration defaults, and a config left half filled by an exception is
                // dropped.
                Configuration config = new Configuration();
                WebserviceFailureResponse.Failure response = convert(config, jsonConf, isCallBlockAvailable);
                if (response == null) {
                    return config;
                }

                // A failure block in the JSON means no config is returned.
                errorListener.setFailure(response);
            }
        } catch (Exception e) {
            AppLog.exception(e);
        }
        return null;
    }

    /**
     * Builds the JSON mirror of config for asJsonString. Unlike parsing, it fills clientInfo,
     * featureKeys and settingsInfo unconditionally, so those objects always appear in the output.
     */
    private JsonConfiguration convert(Configuration config) {
        JsonConfiguration jsonConf = new JsonConfiguration();

        jsonConf.ENCODING = config.encoding;
        jsonConf.PROTOCOL_VERSION = config.protocolVersion;
        jsonConf.CONFIG_UPDATER_VERSION = config.configUpdaterVersion;

        jsonConf.clientInfo = new ClientInfo();
        jsonConf.clientInfo.USERNAME = config.username;
        jsonConf.clientInfo.USERID = config.userId;
        jsonConf.clientInfo.PASSWORD = config.password;
        jsonConf.clientInfo.FIRSTNAME = config.firstname;
        jsonConf.clientInfo.LASTNAME = config.lastname;
        jsonConf.clientInfo.DEPARTMENTID = config.departmentId;
        jsonConf.clientInfo.DEPARTMENT = config.department;
        jsonConf.clientInfo.CUSTOMER = config.customer;
        // Numbers go back to the string form that convert parses; for example userToken -1 becomes
        // "-1" and parses back to -1.
        jsonConf.clientInfo.USERTOKEN = Integer.toString(config.userToken);
        jsonConf.clientInfo.SERVERNAME = config.serverName;
        jsonConf.clientInfo.SERVERNAME_B = config.serverNameB;
        jsonConf.clientInfo.SERVERPORT = Integer.toString(config.serverPort);
        jsonConf.clientInfo.URL = config.serverUrl;
        jsonConf.clientInfo.LISTURL = config.listUrl;
        jsonConf.clientInfo.CONFIGURL = config.configUrl;
        jsonConf.clientInfo.CUSTOMTILEURL = config.customTileUrl;
        jsonConf.clientInfo.MAPVIEWURL = config.mapViewUrl;
        // Always written as digits, so a config written by this class passes the GLOBALTOKEN parse
        // when read again.
        jsonConf.clientInfo.GLOBALTOKEN = Integer.toString(config.globalToken);

        // vpInfo is created only if a certificate value exists. Otherwise it stays null, Gson
        // omits it, and a later parse skips the vpInfo group entirely.
        if(config.certificate != null || config.certBundle != null){
            jsonConf.vpInfo = new VpInfo();
            jsonConf.vpInfo.CERTIFICATE = config.certificate;
            jsonConf.vpInfo.CERTBUNDLE = config.certBundle;
        }

        // Created before the null checks, so the output always has a featureKeys object. With a
        // null config.featureKeys, the initializers are written instead, for example
        // FK_ALLOW_CALL_BLOCK true.
        jsonConf.featureKeys = new FeatureKeys();
        if (config.featureKeys != null) {
            jsonConf.featureKeys.FK_REPORT_LOCATION = config.featureKeys[0];
            jsonConf.featureKeys.FK_SHOW_MAP = config.featureKeys[1];
            jsonConf.featureKeys.FK_ALLOW_USER_DEACTIVATE = config.featureKeys[2];
            jsonConf.featureKeys.FK_ALLOW_LM_CONTACTS = config.featureKeys[3];
            jsonConf.featureKeys.FK_ALLOW_LM_GROUPS = config.featureKeys[4];
            jsonConf.featureKeys.FK_MESSAGING = config.featureKeys[7];
            jsonConf.featureKeys.FK_ALLOW_LOCATION_DISABLE = config.featureKeys[9];
            jsonConf.featureKeys.FK_FORCE_DUTY_MODE = config.featureKeys[10];
            jsonConf.featureKeys.FK_SHOW_CONTACTS = config.featureKeys[11];
            jsonConf.featureKeys.FK_SHOW_GROUPS = config.featureKeys[12];
            jsonConf.featureKeys.FK_SHOW_RECENT = config.featureKeys[13];
            jsonConf.featureKeys.FK_SHOW_SETTINGS = config.featureKeys[14];
            jsonConf.featureKeys.FK_ALLOW_REFRESH = config.featureKeys[17];
            jsonConf.featureKeys.FK_ALLOW_DND = config.featureKeys[18];
            jsonConf.featureKeys.FK_LOC_TRACKING_ENABLED = config.featureKeys[19];
            jsonConf.featureKeys.FK_SEND_DEBUG_LOG = config.featureKeys[21];
            // Slot 22 is written explicitly, so when this output is read again through
            // parseConfigurationFile(String), the key is found and there is no fallback to the DND
            // slot.
            jsonConf.featureKeys.FK_ALLOW_CALL_BLOCK = config.featureKeys[22];
            jsonConf.featureKeys.FK_SHOW_CHANNELS = config.featureKeys[23];
        }

        // Integers
        if (config.featureKeyInts != null) {
            jsonConf.featureKeys.FK_DEFAULT_VIEW = config.featureKeyInts[0];
            jsonConf.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD = config.featureKeyInts[1];
            jsonConf.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD = config.featureKeyInts[2];
            jsonConf.featureKeys.FK_MESSAGE_PURGE_TIME = config.featureKeyInts[4];
            jsonConf.featureKeys.FK_CLIENT_DEBUG_FILTER = config.featureKeyInts[5];
            jsonConf.featureKeys.FK_CLIENT_SIDE_RECORDING = config.featureKeyInts[6];
        }

        // Each setting is wrapped again through the parameter constructors, mirroring the parse
        // direction.
        jsonConf.settingsInfo = new SettingsInfo();
        jsonConf.settingsInfo.showAppOnPtt = new Configuration.BooleanParameter(config.showAppOnPtt);
        jsonConf.settingsInfo.startOnPowerUp = new Configuration.BooleanParameter(config.startOnPowerUp);
        jsonConf.settingsInfo.foregroundAppOnFlip = new Configuration.BooleanParameter(config.foregroundAppOnFlip);
        jsonConf.settingsInfo.closeOnFlip = new Configuration.BooleanParameter(config.closeOnFlip);
        jsonConf.settingsInfo.startCallWithSpeaker = new Configuration.BooleanParameter(config.startCallWithSpeaker);
        jsonConf.settingsInfo.allowBluetooth = new Configuration.BooleanParameter(config.allowBluetooth);
        jsonConf.settingsInfo.activateDndInSilentMode = new Configuration.BooleanParameter(config.activateDndInSilentMode);
        jsonConf.settingsInfo.activateDndInVibrateMode = new Configuration.BooleanParameter(config.activateDndInVibrateMode);
        jsonConf.settingsInfo.alertCallRingTime = new Configuration.IntParameter(config.alertCallRingTime);
        jsonConf.settingsInfo.missedCallEndlessAlert = new Configuration.BooleanParameter(config.missedCallEndlessAlert);
        jsonConf.settingsInfo.callPriority = new Configuration.IntParameter(config.callPriority);
        jsonConf.settingsInfo.foregroundAppOnIncomingCall = new Configuration.BooleanParameter(config.foregroundAppOnIncomingCall);
        jsonConf.settingsInfo.enableSurveillanceCall = new Configuration.BooleanParameter(config.enableSurveillanceCall);
        jsonConf.settingsInfo.surveillanceCallBrightness = new Configuration.IntParameter(config.surveillanceCallBrightness);
        jsonConf.settingsInfo.disableSoftPtt = new Configuration.BooleanParameter(config.disableSoftPtt);
        jsonConf.settingsInfo.displayName = new Configuration.IntParameter(config.displayName);
        jsonConf.settingsInfo.defaultCalleeType = new Configuration.IntParameter(config.defaultCalleeType);
        jsonConf.settingsInfo.defaultCalleeId = new Configuration.IntParameter(config.defaultCalleeId);
        jsonConf.settingsInfo.appSwitcher = new Configuration.StringParameter(config.appSwitcher);
        jsonConf.settingsInfo.requestToTalkTarget = new  Configuration.StringParameter(config.requestToTalkTarget);
        jsonConf.settingsInfo.bluetoothAlwaysOn = new Configuration.BooleanParameter(config.bluetoothAlwaysOn);
        jsonConf.settingsInfo.allowedScreenOrientations = new Configuration.IntParameter(config.allowedScreenOrientations);
        jsonConf.settingsInfo.lockSplitScreenSlider = new Configuration.BooleanParameter(config.lockSplitScreenSlider);
        jsonConf.settingsInfo.dwellTimer = new Configuration.IntParameter(config.dwellTimer);
        jsonConf.settingsInfo.blockPttStartWhenInBackground = new Configuration.BooleanParameter(config.blockPttStartWhenInBackground);

        jsonConf.settingsInfo.defaultSoundProfile = new Configuration.SoundProfile(config.defaultSoundProfile);
        jsonConf.settingsInfo.headsetSoundProfile = new Configuration.SoundProfile(config.headsetSoundProfile);
        // Both emergency profiles are always built here, even from null, whereas parsing rebuilds
        // them only when present.
        jsonConf.settingsInfo.emergencyInitiatorSoundProfile = new Configuration.SoundProfile(config.emergencyInitiatorSoundProfile);
        jsonConf.settingsInfo.emergencyReceiverSoundProfile = new Configuration.SoundProfile(config.emergencyReceiverSoundProfile);

        // Shared by reference, like qosInfo and callTimers below; no copy is made.
        jsonConf.messageTemplates = config.messageTemplates;
        if (config.provisionInfo != null) {
            jsonConf.provisionInfo = new ProvisionInfo();
            jsonConf.provisionInfo.configUrl = config.provisionInfo.configUrl;
            jsonConf.provisionInfo.deviceToken = config.provisionInfo.deviceToken;
        }
        if (config.oauthConfig != null) {
            jsonConf.oauthConfig = new OauthConfig();
            jsonConf.oauthConfig.oauthUrl = config.oauthConfig.oauthUrl;
            jsonConf.oauthConfig.accessUrl = config.oauthConfig.accessUrl;
            jsonConf.oauthConfig.configUrl = config.oauthConfig.configUrl;
        }

        // Parsing copies qosInfo into a new object, but this hands the same instance to the JSON
        // side.
        jsonConf.qosInfo = config.qosInfo;

        if (config.emergencyCall != null) {
            // settingsInfo must already exist, since emergencyCall sits inside it in the JSON.
            jsonConf.settingsInfo.emergencyCall = new EmergencyCall();
            jsonConf.settingsInfo.emergencyCall.groupId = config.emergencyCall.groupId;
            jsonConf.settingsInfo.emergencyCall.holdTimeStart = config.emergencyCall.holdTimeStart;
            jsonConf.settingsInfo.emergencyCall.holdTimeCancel = config.emergencyCall.holdTimeCancel;
            jsonConf.settingsInfo.emergencyCall.initiateCall = config.emergencyCall.initiateCall;
        }

        jsonConf.callTimers = config.callTimers;

        return jsonConf;
    }

    /**
     * Mirrors the whole JSON document. Gson matches field names to keys exactly, so renaming a
     * field changes the JSON format. PROTOCOL_VERSION and CONFIG_UPDATER_VERSION are 0 when
     * absent.
     */
    public static class JsonConfiguration {
        /**
         * Set only when the JSON carries a failure object; convert checks it before anything else.
         */
        public Failure failure;
        public String ENCODING;
        public int PROTOCOL_VERSION;
        public int CONFIG_UPDATER_VERSION;
        public ClientInfo clientInfo;
        public VpInfo vpInfo;
        public FeatureKeys featureKeys;

        public SettingsInfo settingsInfo;

        public String[] messageTemplates;

        public ProvisionInfo provisionInfo;

        public OauthConfig oauthConfig;

        public Configuration.QosInfo qosInfo;

        public CallTimers[] callTimers;

        private JsonConfiguration() {}
    }

    /**
     * Bound from the JSON failure object, and turned into a WebserviceFailureResponse.Failure by
     * convert.
     */
    public static class Failure {
        public int code;
        public String details;
    }

    /**
     * USERTOKEN, SERVERPORT and GLOBALTOKEN are strings that convert parses, while USERID and
     * DEPARTMENTID are bound as ints by Gson, so a non-numeric value in those two makes the whole
     * Gson bind fail.
     */
    public static class ClientInfo {
        public String USERNAME;
        public int USERID;
        public String PASSWORD;
        public String FIRSTNAME;
        public String LASTNAME;
        public int DEPARTMENTID;
        public String DEPARTMENT;
        public String CUSTOMER;
        public String USERTOKEN;
        public String SERVERNAME;
        public String SERVERNAME_B;
        public String SERVERPORT;
        public String URL;
        public String LISTURL;
        public String CONFIGURL;
        public String CUSTOMTILEURL;
        public String MAPVIEWURL;
        public String GLOBALTOKEN;

        private ClientInfo() {}
    }
    public static class VpInfo {
        public String CERTIFICATE;
        public String CERTBUNDLE;

        private VpInfo() {}
    }
    /**
     * Used for the provisionInfo member of JsonConfiguration; parseProvisionConfigFile uses
     * Configuration.ProvisionInfo instead.
     */
    public static class ProvisionInfo {
        public String configUrl;
        public String deviceToken;
    }

    public static class OauthConfig {
        public String configUrl;
        public String oauthUrl;
        public String accessUrl;

        private OauthConfig() {}
    }
    /**
     * Booleans without initializers are false, and ints 0, when their key is absent; the explicit
     * initializers below set the other defaults.
     */
    public static class FeatureKeys {
        public boolean FK_REPORT_LOCATION;
        public boolean FK_SHOW_MAP;
        public boolean FK_ALLOW_USER_DEACTIVATE;
        public boolean FK_ALLOW_LM_CONTACTS;
        public boolean FK_ALLOW_LM_GROUPS;
        public boolean FK_MESSAGING;
        public boolean FK_ALLOW_LOCATION_DISABLE;
        public boolean FK_FORCE_DUTY_MODE;
        public boolean FK_SHOW_CONTACTS;
        public boolean FK_SHOW_GROUPS;
        public boolean FK_SHOW_RECENT;
        public boolean FK_SHOW_SETTINGS;
        public boolean FK_ALLOW_REFRESH;
        public boolean FK_ALLOW_DND;
        public boolean FK_LOC_TRACKING_ENABLED;
        public boolean FK_SEND_DEBUG_LOG = false;
        /**
         * Defaults to true, which is why parseConfigurationFile(String) has to look at the raw
         * JSON to tell an absent key from an explicit one.
         */
        public boolean FK_ALLOW_CALL_BLOCK = true;
        public boolean FK_SHOW_CHANNELS = false;

        public int FK_DEFAULT_VIEW;
        public int FK_LOC_TRACKING_SAMPLE_PERIOD;
        public int FK_LOC_TRACKING_REPORT_PERIOD;
        public int FK_MESSAGE_PURGE_TIME = 0;
        public int FK_CLIENT_DEBUG_FILTER = 0x1F;
        public int FK_CLIENT_SIDE_RECORDING = 0;
    }
    /**
     * Each member wraps its value in a Configuration parameter type that Gson binds from the
     * nested JSON.
     */
    public static class SettingsInfo {
        public Configuration.BooleanParameter showAppOnPtt;
        public Configuration.BooleanParameter startOnPowerUp;
        public Configuration.BooleanParameter foregroundAppOnFlip;
        public Configuration.BooleanParameter closeOnFlip;
        public Configuration.BooleanParameter startCallWithSpeaker;
        public Configuration.BooleanParameter allowBluetooth;
        public Configuration.BooleanParameter activateDndInSilentMode;
        public Configuration.BooleanParameter activateDndInVibrateMode;
        public Configuration.IntParameter alertCallRingTime;
        public Configuration.BooleanParameter missedCallEndlessAlert;
        public Configuration.IntParameter callPriority;
        public Configuration.BooleanParameter foregroundAppOnIncomingCall;
        public Configuration.BooleanParameter enableSurveillanceCall;
        public Configuration.IntParameter surveillanceCallBrightness;
        public Configuration.BooleanParameter disableSoftPtt;
        public Configuration.IntParameter displayName;
        public Configuration.IntParameter defaultCalleeType;
        public Configuration.IntParameter defaultCalleeId;
        public Configuration.StringParameter appSwitcher;
        public Configuration.StringParameter requestToTalkTarget;
        public Configuration.BooleanParameter bluetoothAlwaysOn;
        public Configuration.IntParameter allowedScreenOrientations;
        public Configuration.BooleanParameter lockSplitScreenSlider;
        public Configuration.IntParameter dwellTimer;
        public Configuration.BooleanParameter blockPttStartWhenInBackground;

        public EmergencyCall emergencyCall;

        public Configuration.SoundProfile defaultSoundProfile;
        public Configuration.SoundProfile headsetSoundProfile;
        public Configuration.SoundProfile emergencyInitiatorSoundProfile;
        public Configuration.SoundProfile emergencyReceiverSoundProfile;

        private SettingsInfo() {}
    }
    /**
     * Nested under settingsInfo in the JSON, not at the top level.
     */
    public static class EmergencyCall {
        public Configuration.IntParameter groupId;
        public Configuration.IntParameter holdTimeStart;
        public Configuration.IntParameter holdTimeCancel;
        public Configuration.BooleanParameter initiateCall;

        private EmergencyCall() {}
    }

    /**
     * Registered on the Gson builder in the constructor. Its private constructor means only
     * RealConfigurationParser can create one.
     */
    public static class FeatureKeysInstanceCreator implements InstanceCreator<FeatureKeys> {
        private FeatureKeysInstanceCreator() {}

        @Override
        public FeatureKeys createInstance(Type type) {
            return new FeatureKeys();    // simply return a new instance
        }
    }
}
