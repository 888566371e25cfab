/*
 * Ordinal 0 is NO_EMERGENCY and 1 is EMERGENCY, so reordering the constants changes the values
 * sent.
 */
package com.milalia.eptt.core.common;

/**
 * Emergency state of a call; the ordinal is the value carried in the SoD EmergencyState IE.
 */
public enum EmergencyState {
    NO_EMERGENCY,
    EMERGENCY
}
