/*
 * Two data-free constants, MessageIcon and NewMessageIcon, retained under code shrinking by @Keep.
 */
package com.milalia.eptt.android.managers;

import androidx.annotation.Keep;

@Keep
public enum MessageIconMap {
    MessageIcon,
    NewMessageIcon
}
