/*
 * Lists the three states a button can be in: hidden, disabled or enabled.
 */
package com.milalia.eptt.android.googlemap.viewmodel;

import androidx.annotation.Keep;

@Keep
public enum ButtonStateEnum {
    HIDDEN, DISABLED, ENABLED
}
