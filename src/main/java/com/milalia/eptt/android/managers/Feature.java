/*
 * Names two features, messaging and map, as constants carrying no data.
 */
package com.milalia.eptt.android.managers;

public enum Feature {
    MESSAGING,
    MAP
}
