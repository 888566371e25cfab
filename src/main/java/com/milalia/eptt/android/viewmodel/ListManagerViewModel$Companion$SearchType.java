/*
 * Three search categories; @Keep stops code shrinking from removing them.
 */
package com.milalia.eptt.android.viewmodel;

import androidx.annotation.Keep;

@Keep
public enum ListManagerViewModel$Companion$SearchType {
    CONTACT, GROUP, UNKNOWN
}
