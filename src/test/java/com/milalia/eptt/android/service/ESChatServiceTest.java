package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import app.callmanager.CallManager;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ESChatServiceTest.SuspensionExtras.class)
public class ESChatServiceTest {

    /** Robolectric's package manager has no suspended-package extras; a package not suspended has none. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SuspensionExtras extends ShadowApplicationPackageManager {
        @Implementation
        protected Bundle getSuspendedPackageAppExtras() {
            return null;
        }
    }

    /**
     * The service builds the service hub and the engine when it starts; with no activation yet it
     * stays unregistered: no configuration, session state 0 and the no-configuration error bit.
     */
    @Test
    public void theServiceStartsTheEngineAndWaitsForActivation() {
        AndroidKeyStoreProvider.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        ESChatService service = Robolectric.buildService(ESChatService.class).create().startCommand(0, 1).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.core.core instanceof CallManager);
        assertNull(service.core.getConfiguration());
        assertEquals(0, service.core.getSessionState());
        assertEquals(0x4, service.core.errorBits & 0x4);
    }
}
