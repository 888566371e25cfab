/*
 * Five position constants with no fields, kept by @Keep through code shrinking.
 */
package com.milalia.eptt.android.managers;

import androidx.annotation.Keep;

@Keep
public enum FragmentPosition {
    CONTACTS,
    CHANNEL,
    MESSAGE,
    MAP,
    RECENT
}
