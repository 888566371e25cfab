/*
 * Presets for the automatic call tester: each constant fixes bursts per call, four timing values,
 * an auto-call level, and the recording, playback, email and report choices. CUSTOM alone turns on
 * isCustomMode, recordCalls, playbackEnabled and sendReport and selects SPECIFIED_CALL_NUMBER;
 * DEFAULT alone sets isDefaultMode.
 */
package com.milalia.eptt.android.util.datastructures;

import com.milalia.eptt.android.service.ESChatCallManager;

public enum ModeType {
    DEFAULT(true, false, 4, 3000, 30000, 5000, 10000, 0, false, false, ESChatCallManager.AutoCallTesterEmailCondition.NONE, false),
    /**
     * HISTORY makes one burst per call, and its interCallTimeout equals its startupDelay, both
     * 3000.
     */
    HISTORY(false, false, 1, 3000, 3000, 2000, 10000, 0, false, false, ESChatCallManager.AutoCallTesterEmailCondition.NONE, false),
    /**
     * Read by position, RECORDING means 10 bursts, startupDelay 3000, interCallTimeout 2000,
     * recordTimeout 25000 and interBurstDelay 10000.
     */
    RECORDING(false, false, 10, 3000, 2000, 25000, 10000, 0, false, false, ESChatCallManager.AutoCallTesterEmailCondition.NONE, false),
    CUSTOM(false, true, 4, 3000, 30000, 5000, 10000, 1, true, true, ESChatCallManager.AutoCallTesterEmailCondition.SPECIFIED_CALL_NUMBER, true);

    public final boolean isDefaultMode;
    public final boolean isCustomMode;
    public final int burstsPerCall;
    public final int startupDelay;
    public final int interCallTimeout;
    public final int recordTimeout;
    public final int interBurstDelay;
    public final int autoCallLevel;
    public final boolean recordCalls;
    public final boolean playbackEnabled;
    public final ESChatCallManager.AutoCallTesterEmailCondition emailCondition;
    public final boolean sendReport;

    /**
     * Arguments are positional, so each constant's values must follow this parameter order;
     * swapping two int timings still compiles.
     */
    ModeType(boolean isDefaultMode, boolean isCustomMode, int burstsPerCall, int startupDelay, int interCallTimeout,
             int recordTimeout, int interBurstDelay, int autoCallLevel, boolean recordCalls, boolean playbackEnabled,
             ESChatCallManager.AutoCallTesterEmailCondition emailCondition, boolean sendReport) {
        this.isDefaultMode = isDefaultMode;
        this.isCustomMode = isCustomMode;
        this.burstsPerCall = burstsPerCall;
        this.startupDelay = startupDelay;
        this.interCallTimeout = interCallTimeout;
        this.recordTimeout = recordTimeout;
        this.interBurstDelay = interBurstDelay;
        this.autoCallLevel = autoCallLevel;
        this.recordCalls = recordCalls;
        this.playbackEnabled = playbackEnabled;
        this.emailCondition = emailCondition;
        this.sendReport = sendReport;
    }
}
