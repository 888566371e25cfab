package com.milalia.eptt.core.common;

import app.core.api.AppLog;

/**
 * Timer values are milliseconds and the max fields are counts; nothing here sets them.
 */
public class CallTimers {
    public int  resendTimer;           // msecs between invite/cancel/bye resends
    public int  floorResendTimer;      // msecs between FGDIs
    public int  supervisionTimer;      // msecs between supervision hellos
    public int  floorTakenPingTimer;   // msecs between FTIs
    public int  helloResendTimer;      // msecs between hello resends

    public int  maxResends;            // invite/cancel/bye resend count
    public int  maxHelloResends;       // hello resend count
    public int  maxFloorResends;       // floor resend count

    /**
     * Writes each value to the debug log at level 8.
     */
    public void dump() {
        AppLog.debug1(8, "resendTimer: ", resendTimer);
        AppLog.debug1(8, "floorResendTimer: ", floorResendTimer);
        AppLog.debug1(8, "supervisionTimer: ", supervisionTimer);
        AppLog.debug1(8, "floorTakenPingTimer: ", floorTakenPingTimer);
        AppLog.debug1(8, "helloResendTimer: ", helloResendTimer);
        AppLog.debug1(8, "maxResends: ", maxResends);
        AppLog.debug1(8, "maxHelloResends: ", maxHelloResends);
        AppLog.debug1(8, "maxFloorResends: ", maxFloorResends);
    }
}
