/*
 * Keeps the parent's beep and end-of-call silence values, because its constructor runs after the
 * parent's, and adds an unencrypted database and a recents cap of 50.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class ZebraNoEncryption extends Zebra {
    public ZebraNoEncryption() {
        Debugger.e("PT", "ZebraNoEncryption Tunables");

        useEncryptedDb = false;
        recentsMax = 50;
    }

    /**
     * Eight entries, each under the parent's second prefix.
     */
    public static String[] getSignature() {
        return new String[]{"zebra technologies.tc51",
                "zebra technologies.tc56",
                "zebra technologies.tc700k",
                "zebra technologies.tc75x",
                "zebra technologies.vc80x",
                "zebra technologies.mc330m",
                "zebra technologies.tc20",
                "zebra technologies.tc25"};
    }
}
