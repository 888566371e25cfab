/*
 * Sets up one PttServer with its own temporary data folder, plus any number of ESChatService
 * clients in the same Robolectric process, for tests that run below the UI. The constructor points
 * provisionUrl at the server, installs the keystore provider, feeds ShadowAudioRecord from a Host
 * microphone and grants the Bluetooth permissions, all before start() creates a service. Clients'
 * main-thread work runs only when idle() or await() drives the main looper, so tests wait with
 * await. close() destroys every started service, then closes the server and deletes its data
 * folder.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import app.audio.routing.ServiceListener;
import androidkeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;

import server.PttServer;

/**
 * The stand-in server (stubs/server) on free loopback ports with a fresh data folder, and
 * clients built as the app builds them: an ESChatService each. The manifest's provisionUrl is
 * pointed at the server's port, as a build for another server address would set it. A second
 * client in the same process keeps its preferences, files and databases apart, as a second
 * device would.
 */
final class StandInClients implements AutoCloseable {

    /** Robolectric's package manager has no suspended-package extras; a package not suspended has none. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SuspensionExtras extends ShadowApplicationPackageManager {
        @Implementation
        protected Bundle getSuspendedPackageAppExtras() {
            return null;
        }
    }

    /** A client: its service and the errors its screens were shown. */
    static final class Client {
        final ESChatService service;
        /**
         * A copy-on-write list, so await can read it with contains while status callbacks add to
         * it.
         */
        final List<Integer> errors = new CopyOnWriteArrayList<>();

        Client(ESChatService service) {
            this.service = service;
            service.core.addListener(new ServiceListener() {
                @Override
                public void onStatus(int code, String status) {
                    // Every status code is kept, not only failures; tests look for the one they
                    // expect with contains.
                    errors.add(code);
                }
            });
        }
    }

    /** The second device's service: its own preferences, files and databases. */
    public static final class SecondDevice extends ESChatService {
        @Override
        protected void attachBaseContext(Context base) {
            // Wrapping the base context before it is attached routes every storage call the
            // service makes through DeviceContext, with the tag second.
            super.attachBaseContext(new DeviceContext(base, "second"));
        }
    }

    final PttServer server;
    private final Path data;
    /**
     * Keeps every controller so that close() can destroy each service started.
     */
    private final List<ServiceController<? extends ESChatService>> services = new ArrayList<>();

    StandInClients() throws Exception {
        data = Files.createTempDirectory("ptt-server");
        server = new PttServer(Paths.get("stubs/server/accounts.json"), data, 0, 0, 0);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("provisionUrl", server.provisionUrl());
        AndroidKeyStoreProvider.install();
        // Gives the shadow AudioRecord a source to read from for clients that record voice.
        ShadowAudioRecord.setSource(new launcher.Host.Microphone());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
    }

    /** Starts a client: "" the first device, anything else a second one. */
    Client start(String device) {
        // An empty name builds the plain service. Any other name builds SecondDevice, whose
        // storage tag is always second, whatever the name.
        ServiceController<? extends ESChatService> c = device.isEmpty()
                ? Robolectric.buildService(ESChatService.class) : Robolectric.buildService(SecondDevice.class);
        ESChatService service = c.create().startCommand(0, 1).get();
        services.add(c);
        idle();
        return new Client(service);
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as a device's main thread would, until the condition holds; fails after 20 s. */
    void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 4000 rounds with a 5 ms sleep give the 20 s bound (4000 × 5 ms = 20 000 ms), plus the
        // time spent idling. The looper is idled before each check, so queued callbacks have run
        // when the condition is read.
        for (int i = 0; i < 4000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        // fail throws an AssertionError, which ends the test with the name of the awaited
        // condition.
        fail("timed out waiting for: " + what);
    }

    @Override
    public void close() throws Exception {
        // Services are destroyed before the server is closed. The folder is deleted last, after
        // the server has closed.
        for (ServiceController<? extends ESChatService> c : services) {
            c.destroy();
        }
        server.close();
        try (java.util.stream.Stream<Path> files = Files.walk(data)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when delete reaches it. File.delete returns false rather than throwing when it
            // cannot delete.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /** Keeps one device's preferences, files and databases under its own names. */
    static final class DeviceContext extends ContextWrapper {
        /**
         * The tag added to each storage name; everything other than storage still goes to the base
         * context.
         */
        private final String tag;

        DeviceContext(Context base, String tag) {
            super(base);
            this.tag = tag;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // For example, a preferences file named prefs becomes prefs-second.
            return super.getSharedPreferences(name + "-" + tag, mode);
        }

        @Override
        public File getFilesDir() {
            // Files go into a subfolder named after the tag. The folder is created on every call,
            // so opens and deletes below always have a folder to work in.
            File dir = new File(super.getFilesDir(), tag);
            dir.mkdirs();
            return dir;
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // The stream is built here rather than handed to the base, which would use its own
            // files folder. MODE_APPEND is the only mode flag used.
            return new FileOutputStream(new File(getFilesDir(), name), (mode & MODE_APPEND) != 0);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            return new FileInputStream(new File(getFilesDir(), name));
        }

        @Override
        public boolean deleteFile(String name) {
            return new File(getFilesDir(), name).delete();
        }

        @Override
        public File getFileStreamPath(String name) {
            return new File(getFilesDir(), name);
        }

        @Override
        public File getDatabasePath(String name) {
            // For example, chat.db becomes second-chat.db in the base database folder.
            return super.getDatabasePath(tag + "-" + name);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            return super.openOrCreateDatabase(tag + "-" + name, mode, factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                DatabaseErrorHandler handler) {
            return super.openOrCreateDatabase(tag + "-" + name, mode, factory, handler);
        }

        @Override
        public boolean deleteDatabase(String name) {
            return super.deleteDatabase(tag + "-" + name);
        }
    }
}
