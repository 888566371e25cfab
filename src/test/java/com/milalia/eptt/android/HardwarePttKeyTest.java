/*
 * Sends hardware key broadcasts to the running app and checks that each down and up pair takes and
 * releases the floor on the selected group, read from the status text. Two pairs are tried: the
 * generic PTT actions and the maker's own actions. The maker's actions are tried only after the
 * build's manufacturer is set, before startup.
 */
package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Hardware PTT keys, whose broadcasts the PTT key receiver and the maker's receiver hear. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class HardwarePttKeyTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * On a Motorola phone, the generic PTT key's and the maker's PTT key's down and up broadcasts
     * take and free the floor on the selected group, as the on-screen button does.
     */
    @Test
    public void theKeysTakeAndFreeTheFloor() throws Exception {
        // Must come before registered(), so the app starts up already seeing this manufacturer.
        ShadowBuild.setManufacturer("motorola");
        PlatformTunablesHelper.setTunables(null);                // detected again, as on the phone
        Host host = StartTest.registered();
        host.menu("Groups");
        host.tap("Harbour Ops");
        host.broadcast(new Intent("android.intent.action.PTT.down"));
        // The down broadcast alone must take the floor, just as holding the on-screen button does.
        assertTrue("talking", host.waitUntil(() -> status(host, "Transmitting"), 10000));
        host.broadcast(new Intent("android.intent.action.PTT.up"));
        assertTrue("released", host.waitUntil(() -> status(host, "Idle"), 5000));

        // The maker's key uses its own action names and must work on the group already selected,
        // without selecting it again.
        host.broadcast(new Intent("android.intent.action.ACTION_PTT_BUTTON_DOWN"));
        assertTrue("talking with the Motorola key", host.waitUntil(() -> status(host, "Transmitting"), 10000));
        host.broadcast(new Intent("android.intent.action.ACTION_PTT_BUTTON_UP"));
        assertTrue("released again", host.waitUntil(() -> status(host, "Idle"), 5000));
    }
}
