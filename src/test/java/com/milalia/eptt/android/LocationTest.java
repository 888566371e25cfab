package com.milalia.eptt.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import app.callmanager.CallManager;
import app.map.context.MapPin;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.LocationInfo;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The device's location reported to the server, another member's on the map, and the drawer's location switch. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class LocationTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Alice's location reaches the server after she registers. Bob's fix goes out with his answer
     * to her group call, and her map's refresh gives his pin that position. With location turned
     * off in her drawer, her engine has no location to report. A first denial of location
     * brings the app's explanation.
     */
    @Test
    public void locationsAreReportedShownOnTheMapAndTurnedOff() throws Exception {
        Host host = StartTest.registered();
        host.waitFor(1000);
        host.away();                                              // back in the app, it asks for the permissions the service wants
        host.location(51.5, -0.12);
        assertTrue("alice's location", host.waitUntil(() -> at(1001, 51500000), 30000));

        try (SecondDevice bob = new SecondDevice(host)) {
            host.waitFor(1000);
            host.location(48.5, 2.25);                            // bob's fix: his device asked for updates last
            host.menu("Groups");
            host.tap("Harbour Ops");
            host.touch("btn_ptt", true);
            assertTrue("bob hears alice", host.waitUntil(() -> "alice".equals(bob.talker()), 10000));
            host.touch("btn_ptt", false);
            assertTrue("bob's location in the call", host.waitUntil(() -> at(1002, 48500000), 10000));

            host.menu("Map");                                     // the map opens without Google's renderer
            assertTrue("bob's pin placed", host.waitUntil(() -> pin() != null && "bob".equals(pin().participant.name)
                    && pin().hasValidLocation() && pin().locationInfo.latitude == 48500000, 70000));

            host.navigate();                                      // the toolbar's drawer icon
            host.tap("locationSwitch");
            CallManager engine = (CallManager) host.service.get().core.core;
            assertTrue("location off", host.waitUntil(() -> engine.ipReportSender.locationProvider == null, 5000));
            assertNull(engine.registrationProtocol.locationProvider);
        }

        // The user denies location when asked for the first time: the app explains why it asks.
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine);
        host.activity.get().onRequestPermissionsResult(9, new String[] {fine}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue("the rationale", host.waitUntil(() -> host.texts("alertTitle").contains("Permissions"), 5000));
    }

    private static MapPin pin() {
        return MapContextEnum.ALL_CONTACTS.getContext().pins.get(1002);
    }

    private static boolean at(int userId, int latitude) {
        LocationInfo at = StartTest.server.location(userId);
        return at != null && at.latitude == latitude;
    }
}
