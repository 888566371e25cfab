package com.milalia.eptt.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;

import app.callmanager.CallManager;
import app.map.context.MapPin;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.LocationInfo;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
     * Alice's location reaches the server after she registers. Once bob registers, her map opens
     * with a pin for him. With location turned off in her drawer, her engine has no location to report.
     */
    @Test
    public void locationsAreReportedShownOnTheMapAndTurnedOff() throws Exception {
        Host host = StartTest.registered();
        host.waitFor(1000);
        host.away();                                              // back in the app, it asks for the permissions the service wants
        host.location(51.5, -0.12);
        assertTrue("alice's location", host.waitUntil(() -> at(1001, 51500000), 30000));

        try (SecondDevice bob = new SecondDevice(host)) {
            host.menu("Map");                                     // the map opens without Google's renderer
            assertTrue("bob's pin", host.waitUntil(() -> {
                MapPin pin = MapContextEnum.ALL_CONTACTS.getContext().pins.get(1002);
                return pin != null && "bob".equals(pin.participant.name);
            }, 10000));

            TabFragment.getTabBinder((TabFragment) StartTest.shown(host)).drawerLayout.openDrawer(GravityCompat.START, false);
            host.pump();
            host.tap("locationSwitch");
            CallManager engine = (CallManager) host.service.get().core.core;
            assertTrue("location off", host.waitUntil(() -> engine.ipReportSender.locationProvider == null, 5000));
            assertNull(engine.registrationProtocol.locationProvider);
        }
    }

    private static boolean at(int userId, int latitude) {
        LocationInfo at = StartTest.server.location(userId);
        return at != null && at.latitude == latitude;
    }
}
