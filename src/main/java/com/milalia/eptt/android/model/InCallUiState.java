/*
 * Pairs each in-call UI state with a border drawable and a string resource, fixed per constant and
 * read through two getters. Only GRANTED uses the transmitting border; all others share the idle
 * border, and IDLE, REVOKE and DENY show the same idle text.
 */
package com.milalia.eptt.android.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;

import com.bluebirdcorp.eptt.android.R;

@Keep
public enum InCallUiState {

    IDLE(R.drawable.call_idle_border, R.string.call_idle),
    EMERGENCY(R.drawable.call_idle_border, R.string.emergency),
    GRANTED(R.drawable.transmitting_border, R.string.transmitting),
    /**
     * TAKEN shows the empty string resource, so no status text appears.
     */
    TAKEN(R.drawable.call_idle_border, R.string.empty),
    REVOKE(R.drawable.call_idle_border, R.string.call_idle),
    DENY(R.drawable.call_idle_border, R.string.call_idle),
    WaitingForFloor(R.drawable.call_idle_border, R.string.waitForFloor);

    private final int inCallBorderId;
    private final int stringId;

    InCallUiState(@DrawableRes int inCallBorderId,
                  @StringRes int stringId) {
        this.inCallBorderId = inCallBorderId;
        this.stringId = stringId;
    }

    public final int getInCallBorderId() {
        return inCallBorderId;
    }

    public final int getStringId() {
        return stringId;
    }
}
