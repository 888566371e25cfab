/*
 * Two-valued state, SHOW or HIDDEN, kept by @Keep against code shrinking.
 */
package com.milalia.eptt.android.messaging;

import androidx.annotation.Keep;

@Keep
public enum JumpIconState {
    SHOW,
    HIDDEN
}
