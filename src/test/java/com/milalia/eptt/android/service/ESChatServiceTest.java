/*
 * Starts ESChatService directly through Robolectric, without the UI, and checks the state it
 * settles in before any activation. It then binds to the service through ESChatServiceConnection.
 * The keystore provider and Bluetooth permissions are set up before the service is created, and
 * the main looper is run so the start-up work finishes. Binding is set up only after that, because
 * the shadow application must know the service's binder when bind is called. The SuspensionExtras
 * shadow defined here is the one the UI tests name in their @Config.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import app.callmanager.CallManager;

import com.milalia.eptt.android.ESChatServiceConnection;

import kotlin.Unit;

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
     * The screens then reach it through ESChatServiceConnection.
     */
    @Test
    public void theServiceStartsTheEngineWaitsForActivationAndBinds() {
        // These steps come before the service is created; StandInClients performs the same ones in
        // the same order.
        AndroidKeyStoreProvider.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        ESChatService service = Robolectric.buildService(ESChatService.class).create().startCommand(0, 1).get();
        // Running the main looper executes work posted during create and start before the checks
        // read the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.core.core instanceof CallManager);
        assertNull(service.core.getConfiguration());
        assertEquals(0, service.core.getSessionState());
        // The mask tests that one bit alone, so other error bits may be set as well.
        assertEquals(0x4, service.core.errorBits & 0x4);

        // The screens join the running service through ESChatServiceConnection's binding.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric performs no real bind, so this tells the shadow application which binder to
        // return for this component.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ESChatService.class), service.onBind(null));
        // A one-element array, because the lambda may change an array's contents but not a local
        // variable.
        boolean[] ran = new boolean[1];
        // Registered before bind, so the callback has to be held and run once the connection
        // completes; ran[0] shows that it was.
        ESChatServiceConnection.INSTANCE.runWhenBound(1, 0, () -> {
            ran[0] = true;
            return Unit.INSTANCE;
        });
        ESChatServiceConnection.INSTANCE.bind(app);
        // Runs the main looper again so the connection callback is delivered before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ESChatServiceConnection.bound);
        assertSame(service.core, ESChatServiceConnection.INSTANCE.getCoreManager());
        assertTrue(ran[0]);
    }
}
