/*
 * Two constants, NORMAL and MULTI, with no fields, retained by @Keep.
 */
package com.milalia.eptt.android.messaging;

import androidx.annotation.Keep;

@Keep
public enum MessageConfig {
    NORMAL,
    MULTI
}
