/*
 * Four auto-call states; DISABLED has ordinal 0 and INTER_CALL ordinal 3.
 */
package com.milalia.eptt.core.common;

public enum AutoCallState {
    DISABLED,
    RECORD,
    PLAY,
    INTER_CALL
}
