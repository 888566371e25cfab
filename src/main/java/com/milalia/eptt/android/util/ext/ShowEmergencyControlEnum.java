package com.milalia.eptt.android.util.ext;

import androidx.annotation.Keep;

/**
 * Enum for which type of emergency control is being interacted with
 */
@Keep
public enum ShowEmergencyControlEnum {
    /**
     * NONE means no emergency control is being interacted with.
     */
    NONE, ACK, CANCEL
}
