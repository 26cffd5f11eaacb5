/*
 * Shared setup for the Robolectric tests. phone clears the app's singletons and MainActivity
 * statics and grants permissions and features; store and stored go through the app's own Storage;
 * server starts a VendorServer on the port in Url.mUrl. idleUntil waits on real background
 * threads, and exits turns System.exit into a return value. phone must run before anything reads
 * those singletons, so that each test sees them as in a new process.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Encrypt;
import com.beldenor.airllen.utils.Manager;
import com.beldenor.airllen.utils.Position;
import com.beldenor.airllen.utils.Storage;
import com.beldenor.airllen.utils.Url;

import com.clj.fastble.BleManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import vendorserver.VendorServer;

/** The phone as the tests need it, and the waits and traps the tests share. */
final class Fixture {
    /**
     * Granted all at once so no permission request interrupts the screens under test;
     * permissionGate denies one of them afterward.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE};

    private Fixture() {
    }

    /** Every permission granted, BLE present and on, GPS on, and the app's static state fresh, as in a new process. */
    static Application phone() throws Exception {
        // Cleared through reflection; BleManager names its field sInstance and the others
        // mInstance, so renaming a field breaks every test here.
        for (Class<?> singleton : new Class<?>[]{Bluetooth.class, Position.class, Manager.class, BleManager.class}) {
            Field instance = singleton.getDeclaredField(singleton == BleManager.class ? "sInstance" : "mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These statics outlive any single activity, so each is reset by hand; a new static field
        // would carry over between tests unless it is added here.
        MainActivity.mConfig = new Config();
        MainActivity.mIsNetwork = false;
        MainActivity.mIsBind = false;
        MainActivity.mBindState = false;
        MainActivity.mSettingState = false;
        MainActivity.mSettingRefresh = false;
        MainActivity.mMaintainState = false;
        MainActivity.mDebugState = false;
        return app;
    }

    /** Stores a config the way the app does (encrypted), before the app starts. */
    static void store(Config config) {
        // Encrypt and Storage are set up first because setConfig writes through them; the assert
        // fails the test if the write is refused.
        Encrypt.getInstance().init(RuntimeEnvironment.getApplication());
        Storage.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(Storage.getInstance().setConfig(config));
    }

    static Config stored() {
        return Storage.getInstance().getConfig();
    }

    /** The vendor server stand-in at the address Url reads, with the given latest release sn. */
    static VendorServer server(String releaseSn) throws Exception {
        // The release description goes to a temp file deleted on exit, and the server reads it by
        // path.
        File release = File.createTempFile("release", ".json");
        release.deleteOnExit();
        Files.write(release.toPath(), ("{\"sn\":\"" + releaseSn + "\",\"date\":\"2026-08-01\",\"sha1\":\"ab12\","
                + "\"remark\":\"fixes\",\"url\":\"https://downloads.example/airllen.apk\"}").getBytes(StandardCharsets.UTF_8));
        // Taking the port from Url.mUrl lets the app's requests reach this server without changing
        // Url.
        return new VendorServer(URI.create(Url.mUrl).getPort(), release.getPath());
    }

    /** Runs the main looper, letting background threads (HTTP) answer, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 10 s of wall time, idling the looper every 20 ms, because HTTP replies
        // arrive on other threads, not as looper tasks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that becomes true during the idle ends the
            // wait at once.
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout fails with a message instead of returning
        // quietly.
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    /**
     * Its own type lets exits tell a trapped exit apart from any other SecurityException the
     * action raises.
     */
    static final class ExitTrapped extends SecurityException {
        ExitTrapped() {
            super("System.exit trapped");
        }
    }

    /** Runs the action with System.exit turned into ExitTrapped; returns whether the app exited. */
    @SuppressWarnings("removal")
    static boolean exits(ThrowingRunnable action) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // The replacement manager allows every permission and refuses only exit, so the rest of
        // the test runs as usual; the old manager is put back in finally even if the action
        // throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            // False means the action finished without calling System.exit; any other exception
            // from it reaches the test.
            return false;
        } catch (ExitTrapped e) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so actions can sleep or call helpers
     * that declare them.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
