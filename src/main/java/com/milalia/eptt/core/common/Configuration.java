/*
 * Holds one client configuration: account and server fields, flag arrays, and versioned settings
 * that pair a value with a version number and a show flag. The constructor gives every versioned
 * setting, and each of four fully populated sound profiles, version 0 defaults.
 * copyWithVersionCompare merges another Configuration into this one. Plain fields are overwritten
 * outright. A versioned setting is taken only when the incoming version is strictly higher and,
 * for most numeric ones, the value lies in an allowed range. isValid reports whether enough
 * account and server data is present.
 */
package com.milalia.eptt.core.common;

public final class Configuration {

  /**
   * Values for displayName. The merge accepts only the span from DISPLAY_NAME_USERNAME (0) to
   * DISPLAY_NAME_FIRST_ONLY (4), so adding a mode above 4 also needs the upper bound in
   * copyWithVersionCompare raised.
   */
  public static final int DISPLAY_NAME_USERNAME = 0;
  public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
  public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
  public static final int DISPLAY_NAME_LAST_ONLY = 3;
  public static final int DISPLAY_NAME_FIRST_ONLY = 4;

  /**
   * Values for callPriority. The merge drops any incoming value outside CALL_PRIORITY_NONE (0) to
   * CALL_PRIORITY_CURRENT (3).
   */
  public static final int CALL_PRIORITY_NONE = 0;
  public static final int CALL_PRIORITY_PTT = 1;
  public static final int CALL_PRIORITY_VOICE = 2;
  public static final int CALL_PRIORITY_CURRENT = 3;

  public static final int DWELL_TIMER_DEFAULT = 0;

  /**
   * These are bit flags. The merge accepts 1 to 3, where 3 is PORTRAIT | LANDSCAPE, and rejects 0,
   * so at least one orientation always stays allowed.
   */
  public static final int ALLOWED_SCREEN_ORIENTATION_PORTRAIT = 1;
  public static final int ALLOWED_SCREEN_ORIENTATION_LANDSCAPE = 2;

  public static final int EMERGENCY_CALL_VISUAL_ELEMENT_NONE = 0;
  public static final int EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR = 1;
  public static final int EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND = 2;

  /**
   * Sound profiles accept headsetType only from HEADSET_TYPE_TOGGLE (0) to HEADSET_TYPE_NONE (5).
   * The constructor defaults every profile to 5.
   */
  public static final int HEADSET_TYPE_TOGGLE = 0;
  public static final int HEADSET_TYPE_TWO_PULSE = 1;
  public static final int HEADSET_TYPE_DELAY = 2;
  public static final int HEADSET_TYPE_BLUETOOTH_SPP = 3;
  public static final int HEADSET_TYPE_BLUETOOTH_LE = 4;
  public static final int HEADSET_TYPE_NONE = 5;

  /**
   * Both certificate fields start null and are overwritten by the merge even when the incoming
   * value is null.
   */
  public String certificate = null;
  public String certBundle = null;
  /**
   * Replaced unconditionally on merge, so an incoming null encoding clears this default.
   */
  public String encoding = "iso-latin-1";
  public String username;
  public int userId;
  public String password;
  public String firstname;
  public String lastname;
  public int departmentId;
  public String department;
  public String customer;
  public int userToken;
  public String serverName;
  public String serverNameB;
  public int serverPort;
  public String serverUrl;
  /**
   * The only plain string field the merge keeps when the incoming value is null. The neighbouring
   * URL fields are overwritten with null.
   */
  public String listUrl;
  public String configUrl;
  public String customTileUrl;
  public String mapViewUrl;
  public int protocolVersion;
  public int configUpdaterVersion;
  /**
   * isValid(true) requires both globalToken and userToken to be greater than 0.
   */
  public int globalToken;
  /**
   * On merge this gets a fresh array of the incoming length. A null incoming array leaves the
   * current templates in place.
   */
  public String[] messageTemplates = null;
  public ProvisionInfo provisionInfo = null;
  public OauthConfig oauthConfig = null;
  public EmergencyCall emergencyCall = null;
  public QosInfo qosInfo = null;
  /**
   * The merge copies the array but not its elements, so both configurations then hold the same
   * CallTimers objects.
   */
  public CallTimers[] callTimers = null;
  public String platformUserTunables = null;

  /**
   * Holds 24 entries. copyWithVersionCompare copies exactly 24, so this array and any incoming one
   * must keep at least that length, or System.arraycopy throws.
   */
  public boolean[] featureKeys = {
      true,  //[0]
      true,  //[1]
      true,  //[2]
      true,  //[3]
      true,  //[4]
      false, //[5]
      false, //[6]
      true,  //[7]
      false, //[8]
      false, //[9]
      false, //[10]
      true,  //[11]
      true,  //[12]
      true,  //[13]
      true,  //[14]
      false, //[15]
      false, //[16]
      true,  //[17]
      true,  //[18]
      false, //[19]
      false, //[20]
      false, //[21]
      true,  //[22]
      false  //[23]
  };

  /**
   * Holds 7 entries. The merge copies exactly 7, with the same length requirement as featureKeys.
   */
  public int[] featureKeyInts = {
      5,   //[0]
      0xff,//[1]
      10,  //[2]
      0,   //[3]
      0,   //[4]
      0x1f,//[5]
      0    //[6]
  };

  /**
   * Every versioned setting starts at version 0. An incoming setting with version 1 or higher
   * replaces it on merge. One with version 0 never does, because updateFrom needs a strictly
   * greater version.
   */
  public BooleanParameter showAppOnPtt = new BooleanParameter(0, true, true);
  public BooleanParameter startOnPowerUp = new BooleanParameter(0, false, true);
  public BooleanParameter foregroundAppOnFlip = new BooleanParameter(0, true, true);
  public BooleanParameter closeOnFlip = new BooleanParameter(0, true, false);
  public BooleanParameter startCallWithSpeaker = new BooleanParameter(0, true, true);
  public BooleanParameter allowBluetooth = new BooleanParameter(0, true, false);
  public BooleanParameter activateDndInSilentMode = new BooleanParameter(0, true, false);
  public BooleanParameter activateDndInVibrateMode = new BooleanParameter(0, true, false);
  public IntParameter alertCallRingTime = new IntParameter(0, true, 30);
  public BooleanParameter missedCallEndlessAlert = new BooleanParameter(0, true, false);
  public IntParameter callPriority = new IntParameter(0, true, CALL_PRIORITY_VOICE);
  public BooleanParameter foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
  public BooleanParameter enableSurveillanceCall = new BooleanParameter(0, true, false);
  public IntParameter surveillanceCallBrightness = new IntParameter(0, true, 50);
  public BooleanParameter disableSoftPtt = new BooleanParameter(0, true, false);
  public IntParameter displayName = new IntParameter(0, false, DISPLAY_NAME_USERNAME);
  public IntParameter defaultCalleeType = new IntParameter(0, true, 0);
  public IntParameter defaultCalleeId = new IntParameter(0, true, 0);
  public StringParameter appSwitcher = new StringParameter(0, false, "");
  public StringParameter requestToTalkTarget = new StringParameter(0, false, "");
  public BooleanParameter bluetoothAlwaysOn = new BooleanParameter(0, true, false);
  public IntParameter allowedScreenOrientations = new IntParameter(0, true, ALLOWED_SCREEN_ORIENTATION_PORTRAIT);
  public BooleanParameter lockSplitScreenSlider = new BooleanParameter(0, true, true);
  public IntParameter dwellTimer = new IntParameter(0, true, DWELL_TIMER_DEFAULT);
  public BooleanParameter blockPttStartWhenInBackground = new BooleanParameter(0, true, false);
  /**
   * The constructor fills all four profiles. copyWithVersionCompare calls updateFrom on each
   * without null checks, so they must stay non-null with every parameter set.
   */
  public SoundProfile defaultSoundProfile;
  public SoundProfile headsetSoundProfile;
  public SoundProfile emergencyInitiatorSoundProfile;
  public SoundProfile emergencyReceiverSoundProfile;

  /**
   * Builds the four sound profiles field by field, because the no-argument SoundProfile
   * constructor leaves every parameter null.
   */
  public Configuration() {
    this.defaultSoundProfile = new SoundProfile();
    this.defaultSoundProfile.show = true;
    this.defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
    this.defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, false);
    this.defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
    this.defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
    this.defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
    this.defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
    this.defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
    this.defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.headsetType = new IntParameter(0, true, 5); // none
    this.defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);
    this.defaultSoundProfile.coloredElement = new IntParameter(0, false, 1);
    this.defaultSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
    this.defaultSoundProfile.blinkLed = new BooleanParameter(0, false, true);
    this.defaultSoundProfile.blankScreen = new BooleanParameter(0, false, false);
    this.defaultSoundProfile.volumeBoost = new IntParameter(0, true, 0);
    this.defaultSoundProfile.ringGain = new IntParameter(0, true, 100);
    this.defaultSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);

    // Matches the default profile except toneGain and ringGain, which start at 50 instead of 100.
    this.headsetSoundProfile = new SoundProfile();
    this.headsetSoundProfile.show = true;
    this.headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
    this.headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, false);
    this.headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
    this.headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
    this.headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
    this.headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
    this.headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
    this.headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.headsetType = new IntParameter(0, true, 5); // none
    this.headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
    this.headsetSoundProfile.coloredElement = new IntParameter(0, false, 1);
    this.headsetSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
    this.headsetSoundProfile.blinkLed = new BooleanParameter(0, false, true);
    this.headsetSoundProfile.blankScreen = new BooleanParameter(0, false, false);
    this.headsetSoundProfile.volumeBoost = new IntParameter(0, true, 0);
    this.headsetSoundProfile.ringGain = new IntParameter(0, true, 50);
    this.headsetSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);

    // The two emergency profiles differ from the default profile only in ringOnIncomingCall, which
    // starts true.
    this.emergencyInitiatorSoundProfile = new SoundProfile();
    this.emergencyInitiatorSoundProfile.show = true;
    this.emergencyInitiatorSoundProfile.callVolume = new IntParameter(0, true, 25);
    this.emergencyInitiatorSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
    this.emergencyInitiatorSoundProfile.toneGain = new IntParameter(0, true, 100);
    this.emergencyInitiatorSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
    this.emergencyInitiatorSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
    this.emergencyInitiatorSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
    this.emergencyInitiatorSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.headsetType = new IntParameter(0, true, 5); // none
    this.emergencyInitiatorSoundProfile.wakeLock = new BooleanParameter(0, true, true);
    this.emergencyInitiatorSoundProfile.coloredElement = new IntParameter(0, false, 1);
    this.emergencyInitiatorSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
    this.emergencyInitiatorSoundProfile.blinkLed = new BooleanParameter(0, false, true);
    this.emergencyInitiatorSoundProfile.blankScreen = new BooleanParameter(0, false, false);
    this.emergencyInitiatorSoundProfile.volumeBoost = new IntParameter(0, true, 0);
    this.emergencyInitiatorSoundProfile.ringGain = new IntParameter(0, true, 100);
    this.emergencyInitiatorSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);

    this.emergencyReceiverSoundProfile = new SoundProfile();
    this.emergencyReceiverSoundProfile.show = true;
    this.emergencyReceiverSoundProfile.callVolume = new IntParameter(0, true, 25);
    this.emergencyReceiverSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
    this.emergencyReceiverSoundProfile.toneGain = new IntParameter(0, true, 100);
    this.emergencyReceiverSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
    this.emergencyReceiverSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
    this.emergencyReceiverSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
    this.emergencyReceiverSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.headsetType = new IntParameter(0, true, 5); // none
    this.emergencyReceiverSoundProfile.wakeLock = new BooleanParameter(0, true, true);
    this.emergencyReceiverSoundProfile.coloredElement = new IntParameter(0, false, 1);
    this.emergencyReceiverSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
    this.emergencyReceiverSoundProfile.blinkLed = new BooleanParameter(0, false, true);
    this.emergencyReceiverSoundProfile.blankScreen = new BooleanParameter(0, false, false);
    this.emergencyReceiverSoundProfile.volumeBoost = new IntParameter(0, true, 0);
    this.emergencyReceiverSoundProfile.ringGain = new IntParameter(0, true, 100);
    this.emergencyReceiverSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);
  }

  /**
   * Versioned integer setting. updateFromInRange adds a bounds check on top of the version rule in
   * updateFrom.
   */
  public static class IntParameter extends Parameter {
    public int use;

    /**
     * A null source leaves version 0, show false and use 0, so copying a missing parameter still
     * yields a usable object.
     */
    public IntParameter(IntParameter copyFrom) {
      super(copyFrom);
      if (copyFrom != null) {
        this.use = copyFrom.use;
      }
    }

    /**
     * Takes version, show and value together, only when the incoming version is strictly higher.
     * For example, current version 2 with incoming 2 keeps everything, while incoming 3 replaces
     * all three. A null argument is ignored.
     */
    public void updateFrom(IntParameter from) {
      if (from != null) {
        if (from.version > this.version) {
          this.version = from.version;
          this.show = from.show;
          this.use = from.use;
        }
      }
    }

    /**
     * Bounds are inclusive. The check reads from.use before anything else, so the argument must be
     * non-null. An out-of-range value skips the whole update, version included. For example,
     * callVolume at version 0 with incoming use 150 and version 3 stays at version 0 with its old
     * value.
     */
    public void updateFromInRange(IntParameter from, int lo, int hi) {
      if (from.use >= lo && from.use <= hi) {
        updateFrom(from);
      }
    }

    /**
     * Produces "version / show / use", for example "3 / true / 25".
     */
    @Override
    public String toString() {
      return super.toString() + " / " + use;
    }

    public IntParameter(int version, boolean show, int use) {
      super(version, show);
      this.use = use;
    }
  }

  /**
   * Versioned boolean setting. It has only the version rule, since a boolean needs no range check.
   */
  public static class BooleanParameter extends Parameter {
    public boolean use;

    /**
     * A null source yields version 0, show false and use false.
     */
    public BooleanParameter(BooleanParameter copyFrom) {
      super(copyFrom);
      if (copyFrom != null) {
        this.use = copyFrom.use;
      }
    }

    public void updateFrom(BooleanParameter from) {
      if (from != null) {
        if (from.version > this.version) {
          this.version = from.version;
          this.show = from.show;
          this.use = from.use;
        }
      }
    }

    @Override
    public String toString() {
      return super.toString() + " / " + use;
    }

    public BooleanParameter(int version, boolean show, boolean use) {
      super(version, show);
      this.use = use;
    }
  }

  /**
   * Versioned string setting. Its value may be null: updateFrom copies a null use whenever the
   * incoming version is newer.
   */
  public static class StringParameter extends Parameter {
    public String use;

    /**
     * A null source leaves use null along with version 0 and show false.
     */
    public StringParameter(StringParameter copyFrom) {
      super(copyFrom);
      if (copyFrom != null) {
        this.use = copyFrom.use;
      }
    }

    public void updateFrom(StringParameter from) {
      if (from != null) {
        if (from.version > this.version) {
          this.version = from.version;
          this.show = from.show;
          this.use = from.use;
        }
      }
    }

    @Override
    public String toString() {
      return super.toString() + " / " + use;
    }

    public StringParameter(int version, boolean show, String use) {
      super(version, show);
      this.use = use;
    }
  }

  /**
   * Shared base holding the version that drives every merge decision and the show flag that
   * travels with the value.
   */
  public static class Parameter {

    public int version;
    public boolean show;

    /**
     * With a null source the fields keep Java defaults, 0 and false.
     */
    public Parameter(Parameter copyFrom) {
      if (copyFrom != null) {
        this.version = copyFrom.version;
        this.show = copyFrom.show;
      }
    }

    @Override
    public String toString() {
      return version + " / " + show;
    }

    public Parameter(int version, boolean show) {
      this.version = version;
      this.show = show;
    }
  }

  public static class ProvisionInfo {

    public String configUrl = null;
    public String deviceToken = null;
  }

  public static class OauthConfig {

    public String oauthUrl = null;
    public String accessUrl = null;
    public String configUrl = null;
  }

  /**
   * Groups per-situation audio and visual settings. Configuration keeps four of these and merges
   * each one parameter by parameter.
   */
  public static final class SoundProfile {

    public boolean show;
    public IntParameter callVolume;
    public BooleanParameter ringOnIncomingCall;
    public BooleanParameter vibrateOnIncomingCall;
    public IntParameter toneGain;
    public BooleanParameter playGrantTone;
    public BooleanParameter vibrateOnGrant;
    public BooleanParameter playTakenTone;
    public BooleanParameter playIdleTone;
    public BooleanParameter playDenyTone;
    public BooleanParameter playRevokeTone;
    public BooleanParameter playCallLostTone;
    public BooleanParameter playBusyBonk;
    public IntParameter headsetType;
    public BooleanParameter wakeLock;
    public IntParameter coloredElement;
    public BooleanParameter flashVisualElement;
    public BooleanParameter blinkLed;
    public BooleanParameter blankScreen;
    public IntParameter volumeBoost;
    public IntParameter ringGain;
    public BooleanParameter playChannelSounds;

    /**
     * The argument and every parameter of this profile must be non-null. Numeric parameters are
     * range checked and the rest follow the plain version rule.
     */
    public void updateFrom(SoundProfile from) {
      // The profile-level show flag has no version and is copied unconditionally.
      this.show = from.show;
      // callVolume, toneGain and ringGain accept 0 to 100.
      this.callVolume.updateFromInRange(from.callVolume, 0, 100);
      this.ringOnIncomingCall.updateFrom(from.ringOnIncomingCall);
      this.vibrateOnIncomingCall.updateFrom(from.vibrateOnIncomingCall);
      this.toneGain.updateFromInRange(from.toneGain, 0, 100);
      this.playGrantTone.updateFrom(from.playGrantTone);
      this.vibrateOnGrant.updateFrom(from.vibrateOnGrant);
      this.playTakenTone.updateFrom(from.playTakenTone);
      this.playIdleTone.updateFrom(from.playIdleTone);
      this.playDenyTone.updateFrom(from.playDenyTone);
      this.playRevokeTone.updateFrom(from.playRevokeTone);
      this.playCallLostTone.updateFrom(from.playCallLostTone);
      this.playBusyBonk.updateFrom(from.playBusyBonk);
      // Accepts 0 to 5, the span of the HEADSET_TYPE constants.
      this.headsetType.updateFromInRange(from.headsetType, 0, 5);
      this.wakeLock.updateFrom(from.wakeLock);
      this.coloredElement.updateFromInRange(from.coloredElement, 0, 2);
      this.flashVisualElement.updateFrom(from.flashVisualElement);
      this.blinkLed.updateFrom(from.blinkLed);
      this.blankScreen.updateFrom(from.blankScreen);
      // volumeBoost alone may go up to 120.
      this.volumeBoost.updateFromInRange(from.volumeBoost, 0, 120);
      this.ringGain.updateFromInRange(from.ringGain, 0, 100);
      this.playChannelSounds.updateFrom(from.playChannelSounds);
    }

    @Override
    public String toString() {
      return "Show: " + show + "\n"
          + "callVolume: " + callVolume + "\n"
          + "ringOnIncomingCall: " + ringOnIncomingCall + "\n"
          + "vibrateOnIncomingCall: " + vibrateOnIncomingCall + "\n"
          + "toneGain: " + toneGain + "\n"
          + "playGrantTone: " + playGrantTone + "\n"
          + "vibrateOnGrant: " + vibrateOnGrant + "\n"
          + "playTakenTone: " + playTakenTone + "\n"
          + "playIdleTone: " + playIdleTone + "\n"
          + "playDenyTone: " + playDenyTone + "\n"
          + "playRevokeTone: " + playRevokeTone + "\n"
          + "playCallLostTone: " + playCallLostTone + "\n"
          + "playBusyBonk: " + playBusyBonk + "\n"
          + "headsetType: " + headsetType + "\n"
          + "wakeLock: " + wakeLock + "\n"
          + "coloredElement: " + coloredElement + "\n"
          + "flashVisualElement: " + flashVisualElement + "\n"
          + "blinkLed: " + blinkLed + "\n"
          + "blankScreen: " + blankScreen + "\n"
          + "volumeBoost: " + volumeBoost + "\n"
          + "ringGain: " + ringGain + "\n"
          + "playChannelSounds: " + playChannelSounds + "\n";
    }

    /**
     * Deep copy: each parameter becomes a new object, so later changes to one profile do not reach
     * the other. copyFrom itself must be non-null. Null parameters in it become default-valued
     * objects rather than null.
     */
    public SoundProfile(SoundProfile copyFrom) {
      this.show = copyFrom.show;
      this.callVolume = new IntParameter(copyFrom.callVolume);
      this.ringOnIncomingCall = new BooleanParameter(copyFrom.ringOnIncomingCall);
      this.vibrateOnIncomingCall = new BooleanParameter(copyFrom.vibrateOnIncomingCall);
      this.toneGain = new IntParameter(copyFrom.toneGain);
      this.playGrantTone = new BooleanParameter(copyFrom.playGrantTone);
      this.vibrateOnGrant = new BooleanParameter(copyFrom.vibrateOnGrant);
      this.playTakenTone = new BooleanParameter(copyFrom.playTakenTone);
      this.playIdleTone = new BooleanParameter(copyFrom.playIdleTone);
      this.playDenyTone = new BooleanParameter(copyFrom.playDenyTone);
      this.playRevokeTone = new BooleanParameter(copyFrom.playRevokeTone);
      this.playCallLostTone = new BooleanParameter(copyFrom.playCallLostTone);
      this.playBusyBonk = new BooleanParameter(copyFrom.playBusyBonk);
      this.headsetType = new IntParameter(copyFrom.headsetType);
      this.wakeLock = new BooleanParameter(copyFrom.wakeLock);
      this.coloredElement = new IntParameter(copyFrom.coloredElement);
      this.flashVisualElement = new BooleanParameter(copyFrom.flashVisualElement);
      this.blinkLed = new BooleanParameter(copyFrom.blinkLed);
      this.blankScreen = new BooleanParameter(copyFrom.blankScreen);
      this.volumeBoost = new IntParameter(copyFrom.volumeBoost);
      this.ringGain = new IntParameter(copyFrom.ringGain);
      this.playChannelSounds = new BooleanParameter(copyFrom.playChannelSounds);
    }

    /**
     * Leaves show false and every parameter null, so the caller must assign all of them before
     * calling updateFrom or toString on fields.
     */
    public SoundProfile() {
    }
  }

  /**
   * Emergency call settings. The merge creates this object when needed, or clears it to null when
   * the incoming configuration has none.
   */
  public static final class EmergencyCall {

    public IntParameter groupId;
    public IntParameter holdTimeStart;
    public IntParameter holdTimeCancel;
    public BooleanParameter initiateCall;

    /**
     * All four start at version 0 with show false.
     */
    public EmergencyCall() {
      this.groupId = new IntParameter(0, false, 0);
      this.holdTimeStart = new IntParameter(0, false, 3000);
      this.holdTimeCancel = new IntParameter(0, false, 3000);
      this.initiateCall = new BooleanParameter(0, false, true);
    }
  }

  /**
   * Quality-of-service values are plain ints without versions. The merge copies each one that
   * passes its own range check.
   */
  public static final class QosInfo {

    public int signalingToS;
    public int voiceToS;
    public int jitterBufferDuration;

    public QosInfo() {
      this.signalingToS = 0;
      this.voiceToS = 0;
      // The default of 320 lies inside the 40 to 640 range the merge accepts.
      this.jitterBufferDuration = 320;
    }
  }

  /**
   * The argument must be non-null, with non-null versioned settings and sound profiles. For
   * numeric settings the version check and the range check together decide whether a value is
   * taken.
   */
  public void copyWithVersionCompare(Configuration from) {
    this.encoding = from.encoding;
    this.username = from.username;
    this.userId = from.userId;
    this.password = from.password;
    this.firstname = from.firstname;
    this.lastname = from.lastname;
    this.departmentId = from.departmentId;
    this.department = from.department;
    this.customer = from.customer;
    this.userToken = from.userToken;
    this.serverName = from.serverName;
    this.serverNameB = from.serverNameB;
    this.serverPort = from.serverPort;
    this.serverUrl = from.serverUrl;
    if (from.listUrl != null) {
      this.listUrl = from.listUrl;
    }
    this.configUrl = from.configUrl;
    this.customTileUrl = from.customTileUrl;
    this.mapViewUrl = from.mapViewUrl;
    this.protocolVersion = from.protocolVersion;
    this.configUpdaterVersion = from.configUpdaterVersion;
    this.globalToken = from.globalToken;
    this.certificate = from.certificate;
    this.certBundle = from.certBundle;
    // Fixed lengths 24 and 7 match the default arrays, so the copy writes into the existing arrays
    // rather than replacing them.
    System.arraycopy(
        from.featureKeys, 0, this.featureKeys, 0, 24);
    System.arraycopy(
        from.featureKeyInts, 0, this.featureKeyInts, 0, 7);
    // A present incoming config replaces this one with a fresh copy. An absent one leaves the
    // current oauthConfig as it is.
    if (from.oauthConfig != null) {
      OauthConfig oc = this.oauthConfig = new OauthConfig();
      oc.oauthUrl = from.oauthConfig.oauthUrl;
      oc.accessUrl = from.oauthConfig.accessUrl;
      oc.configUrl = from.oauthConfig.configUrl;
    }
    this.showAppOnPtt.updateFrom(from.showAppOnPtt);
    this.startOnPowerUp.updateFrom(from.startOnPowerUp);
    this.foregroundAppOnFlip.updateFrom(from.foregroundAppOnFlip);
    this.closeOnFlip.updateFrom(from.closeOnFlip);
    this.startCallWithSpeaker.updateFrom(from.startCallWithSpeaker);
    this.allowBluetooth.updateFrom(from.allowBluetooth);
    this.activateDndInSilentMode.updateFrom(from.activateDndInSilentMode);
    this.activateDndInVibrateMode.updateFrom(from.activateDndInVibrateMode);
    // The lower bound of -1 admits one negative value, while smaller negatives are rejected.
    this.alertCallRingTime.updateFromInRange(from.alertCallRingTime, -1, Integer.MAX_VALUE);
    this.missedCallEndlessAlert.updateFrom(from.missedCallEndlessAlert);
    this.callPriority.updateFromInRange(from.callPriority, CALL_PRIORITY_NONE, CALL_PRIORITY_CURRENT);
    this.foregroundAppOnIncomingCall.updateFrom(from.foregroundAppOnIncomingCall);
    this.enableSurveillanceCall.updateFrom(from.enableSurveillanceCall);
    this.surveillanceCallBrightness.updateFromInRange(from.surveillanceCallBrightness, 0, 100);
    this.disableSoftPtt.updateFrom(from.disableSoftPtt);
    this.displayName.updateFromInRange(
        from.displayName, DISPLAY_NAME_USERNAME, DISPLAY_NAME_FIRST_ONLY);

    // callee type and id are taken over together, and only as a valid pair
    if (from.defaultCalleeType.version > this.defaultCalleeType.version
        || from.defaultCalleeId.version > this.defaultCalleeId.version) {
      // For example, incoming type 1 with id 42 is taken along with both versions, whereas type 2
      // or id -1 leaves both fields unchanged. Both versions are copied as they come, even when
      // only one of them was newer.
      int type = from.defaultCalleeType.use;
      int id = from.defaultCalleeId.use;
      if ((type == 0
          || type == 1)
          && id >= 0) {
        this.defaultCalleeType.show = from.defaultCalleeType.show;
        this.defaultCalleeType.use = type;
        this.defaultCalleeType.version = from.defaultCalleeType.version;
        this.defaultCalleeId.show = from.defaultCalleeId.show;
        this.defaultCalleeId.use = from.defaultCalleeId.use;
        this.defaultCalleeId.version = from.defaultCalleeId.version;
      }
    }

    this.appSwitcher.updateFrom(from.appSwitcher);
    this.requestToTalkTarget.updateFrom(from.requestToTalkTarget);
    this.bluetoothAlwaysOn.updateFrom(from.bluetoothAlwaysOn);
    // The upper bound evaluates to 3, so 1, 2 and 3 pass and 0 or 4 fail.
    this.allowedScreenOrientations.updateFromInRange(
        from.allowedScreenOrientations,
        ALLOWED_SCREEN_ORIENTATION_PORTRAIT,
        ALLOWED_SCREEN_ORIENTATION_LANDSCAPE | ALLOWED_SCREEN_ORIENTATION_PORTRAIT);
    this.lockSplitScreenSlider.updateFrom(from.lockSplitScreenSlider);
    // Any non-negative value is accepted. Negative values are dropped.
    this.dwellTimer.updateFromInRange(from.dwellTimer, 0, Integer.MAX_VALUE);
    this.blockPttStartWhenInBackground.updateFrom(from.blockPttStartWhenInBackground);
    if (from.messageTemplates != null) {
      // Copies into a new array so later changes to the incoming array do not reach this one.
      this.messageTemplates = new String[from.messageTemplates.length];
      System.arraycopy(
          from.messageTemplates, 0, this.messageTemplates, 0, this.messageTemplates.length);
    }
    // This null-checks emergencyCall and groupId only. holdTimeStart, holdTimeCancel and
    // initiateCall, and the matching fields of the incoming object, must already be non-null.
    if (from.emergencyCall != null) {
      if (this.emergencyCall == null) {
        this.emergencyCall = new EmergencyCall();
      }
      if (this.emergencyCall.groupId == null) {
        this.emergencyCall.groupId = new IntParameter(0, false, 0);
      }
      // groupId accepts any non-negative value. Both hold times accept 0 to 10000.
      this.emergencyCall.groupId.updateFromInRange(from.emergencyCall.groupId, 0, Integer.MAX_VALUE);
      this.emergencyCall.holdTimeStart.updateFromInRange(from.emergencyCall.holdTimeStart, 0, 10000);
      this.emergencyCall.holdTimeCancel.updateFromInRange(from.emergencyCall.holdTimeCancel, 0, 10000);
      this.emergencyCall.initiateCall.updateFrom(from.emergencyCall.initiateCall);
    } else {
      // Unlike qosInfo, a missing incoming emergencyCall clears the current one.
      this.emergencyCall = null;
    }
    // A missing incoming qosInfo keeps the current one. Otherwise the target is created with its
    // defaults if needed, and each field passing its check overwrites it.
    if (from.qosInfo != null) {
      if (this.qosInfo == null) this.qosInfo = new QosInfo();
      int stos = from.qosInfo.signalingToS;
      // Both ToS values must fit in one unsigned byte, 0 to 255. For example, 300 is ignored and
      // the old value stays.
      if (stos >= 0 && stos <= 255) {
        this.qosInfo.signalingToS = stos;
      }
      int vtos = from.qosInfo.voiceToS;
      if (vtos >= 0 && vtos <= 255) {
        this.qosInfo.voiceToS = vtos;
      }
      int jb = from.qosInfo.jitterBufferDuration;
      // Values outside 40 to 640 keep the previous duration, for example the default 320.
      if (jb >= 40 && jb <= 640) {
        this.qosInfo.jitterBufferDuration = jb;
      }
    }
    // A null incoming array keeps the current timers.
    if (from.callTimers != null) {
      this.callTimers = new CallTimers[from.callTimers.length];
      System.arraycopy(from.callTimers, 0, this.callTimers, 0, this.callTimers.length);
    }
    // Overwritten even when the incoming value is null.
    this.platformUserTunables = from.platformUserTunables;
    // The profiles are merged last, and each one needs a non-null incoming profile.
    this.defaultSoundProfile.updateFrom(from.defaultSoundProfile);
    this.headsetSoundProfile.updateFrom(from.headsetSoundProfile);
    this.emergencyInitiatorSoundProfile.updateFrom(from.emergencyInitiatorSoundProfile);
    this.emergencyReceiverSoundProfile.updateFrom(from.emergencyReceiverSoundProfile);
  }

  /**
   * Requires neither a user id nor tokens, only the username and server fields.
   */
  public boolean isValid() {
    return isValid(false, false);
  }

  /**
   * Passing true also demands positive globalToken and userToken.
   */
  public boolean isValid(boolean userTokenRequired) {
    return isValid(userTokenRequired, false);
  }
  
  public boolean isValid(boolean userTokenRequired, boolean userIdRequired) {
    // Checked first, so a zero userId fails before any other field is looked at.
    if (userIdRequired && this.userId == 0) {
      return false;
    }
    // Empty strings count as missing, as do nulls and serverPort 0.
    if (this.username == null || this.username.length() == 0
        || this.serverName == null || this.serverName.length() == 0
        || this.serverPort == 0
        || this.serverUrl == null || this.serverUrl.length() == 0) {
      return false;
    }
    // Both tokens must be positive. For example, userToken 5 with globalToken 0 returns false.
    if (userTokenRequired && (this.globalToken <= 0 || this.userToken <= 0)) {
      return false;
    }
    return true;
  }
}
