/*
 * Robolectric tests of MainActivity talking to a FakeDevice at MAC: the permission gate, the
 * start-up branches, the handshake and config exchange, incoming data frames, and the manual and
 * memory controls. session stores a config, accepts the connection, answers the handshake with
 * "ok" and the config request with a 0xDE frame, then drains the log so later checks start empty.
 * Frames are compared as FakeDevice.hex strings, and FakeDevice.run lets wall time pass where the
 * app's resend timers read the clock.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beldenor.airllen.activity.BindActivity;
import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.control.PicButton;
import com.beldenor.airllen.model.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen with the device played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Also used by BindScreenTest as its device's address, and by bound() as the stored MAC.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * HANDSHAKE repeats until the device answers "ok", then ASK_CONFIG repeats until a valid 0xDE
     * frame comes back, as deviceSession shows.
     */
    static final String HANDSHAKE = "FB 42 54 16";
    static final String ASK_CONFIG = "FA A0 75 D5";
    private FakeDevice device;

    @Before
    public void setUp() throws Exception {
        Fixture.phone();
        device = new FakeDevice("AIRLLEN", MAC);
    }

    /**
     * Makes MainActivity skip the bind dialog and connect to MAC; all other fields keep Config's
     * defaults.
     */
    static Config bound() {
        Config config = new Config();
        config.setBind(true);
        config.setId("7");
        config.setName("AIRLLEN");
        config.setMac(MAC);
        return config;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Counts exact matches only, so a packet holding several frames joined together counts for
     * none of them.
     */
    static int count(List<String> packets, String frame) {
        return Collections.frequency(packets, frame);
    }

    /** Starts the main screen on a stored config, and runs the handshake and config exchange. */
    static ActivityController<MainActivity> session(FakeDevice device, Config config, int maintain) {
        Fixture.store(config);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        device.accept();
        // Drains connection-time writes so the ASK_CONFIG check sees only later packets.
        device.written();
        FakeDevice.run(1100);
        device.send("ok");
        FakeDevice.run(1100);
        assertTrue(device.written().contains(ASK_CONFIG));
        // The maintain value is the fourth body byte; sendFrame appends the body's XOR, so with
        // maintain 0 the check byte is 0^0^1^0^0^1 = 0.
        device.sendFrame(0xDE, 0, 0, 1, maintain, 0, 1);
        FakeDevice.idleFor(5200); // the buttons' light-up
        // Drains what the light-up wrote, so each test begins with an empty log.
        device.written();
        return main;
    }

    static void touch(MainActivity main, String name, int action) {
        // Looked up by resource name, so tests pass plain names such as btn_up.
        PicButton button = main.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.beldenor.airllen"));
        long now = SystemClock.uptimeMillis();
        // The touch lands at the button's centre; because down and up are sent separately, tests
        // can check what happens while a button is held.
        MotionEvent event = MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0);
        button.dispatchTouchEvent(event);
        FakeDevice.idle();
    }

    static void tap(MainActivity main, String name) {
        touch(main, name, MotionEvent.ACTION_DOWN);
        touch(main, name, MotionEvent.ACTION_UP);
    }

    @Test
    public void permissionGate() {
        // Only fine location is denied; the start requests it, and before the start volume-up is
        // not handled and returns false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse("volume-up before the start is the system's", main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A first denial shows the all-permission dialog; its positive button opens the
        // app-details settings screen, found by skipping the intents started before it.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.activity_all_permission), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FakeDevice.idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) { // past the permission requests
            settings = shadowOf(main).getNextStartedActivity();
        }

        // A second denial followed by the negative button finishes the activity.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FakeDevice.idle();
        assertTrue(main.isFinishing());

        // A grant on a new activity moves on to the bind dialog.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(granted.getString(R.string.activity_main_bind),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mainStart() {
        // On the same bind dialog, the positive button starts BindActivity and the negative one
        // finishes the screen.
        Fixture.store(new Config());
        MainActivity unbound = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(unbound.getString(R.string.activity_main_bind), shadowOf(bind).getMessage().toString());
        bind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FakeDevice.idle();
        assertEquals(BindActivity.class.getName(), shadowOf(unbound).getNextStartedActivity().getComponent().getClassName());
        bind.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FakeDevice.idle();
        assertTrue(unbound.isFinishing());

        // A bound config makes the screen connect to the stored MAC with no dialog; asked() sees
        // an open GATT not yet accepted.
        Fixture.store(bound());
        Robolectric.buildActivity(MainActivity.class).setup();
        FakeDevice.idle();
        assertTrue("connects to the stored MAC", device.asked());

        // Without BLE the screen finishes with the not-supported toast; with BLE but GPS off it
        // finishes with the not-open toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_main_not_support), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_main_not_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceSession() {
        Fixture.store(bound());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.accept();
        // About 2.5 s of wall time with no reply gives 2 or 3 handshakes, allowing for timer
        // jitter, while the loading layout stays up.
        FakeDevice.run(2500);
        List<String> before = device.written();
        assertTrue("handshake about once a second: " + before, count(before, HANDSHAKE) >= 2 && count(before, HANDSHAKE) <= 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_load).getVisibility());

        // "ok" swaps the loading layout for the data layout, stops the handshake and starts the
        // config requests.
        device.send("ok");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_data).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_load).getVisibility());
        FakeDevice.run(2500);
        List<String> asking = device.written();
        assertEquals(0, count(asking, HANDSHAKE));
        assertTrue(count(asking, ASK_CONFIG) >= 2);

        // For this body the check byte would be 1^0^1^1^0^1 = 0, not 0x77, so the frame is dropped
        // and ASK_CONFIG goes on.
        device.send((byte) 0xDE, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 0x77); // wrong XOR
        FakeDevice.run(1100);
        assertTrue(device.written().contains(ASK_CONFIG));
        device.sendFrame(0xDE, 1, 0, 1, 1, 0, 1); // accStart 1, keep-connection 1, unit 1 (Bar)
        // A valid config is saved to the stored Config at once, and keep-connection 1 shows ic_h.
        assertEquals(1, Fixture.stored().getAccStart());
        assertEquals(1, Fixture.stored().getMaintain());
        assertEquals(1, Fixture.stored().getUint());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ic_h).getVisibility());
        assertEquals("Bar", text(main, R.id.txt_unit));
        FakeDevice.idleFor(5200); // the buttons' light-up
        // No ASK_CONFIG after the light-up, so one valid 0xDE ends the requests.
        assertFalse(device.written().contains(ASK_CONFIG));

        // In Bar each raw value is scaled by 0.069: 100 gives 6.90, 50 gives 3.45 and 80 gives
        // 5.52.
        device.sendFrame(0xDC, 100, 50, 60, 70, 80);
        assertEquals("6.90", text(main, R.id.txt_air));
        assertEquals("3.45", text(main, R.id.txt_lf));
        assertEquals("5.52", text(main, R.id.txt_rr));
        // A frame with a wrong check byte leaves the shown values unchanged.
        device.send((byte) 0xDC, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 0x55); // wrong XOR
        assertEquals("6.90", text(main, R.id.txt_air));

        device.sendFrame(0xDA, 69, 2, 2); // right front up
        assertEquals("▲", text(main, R.id.txt_rf_ar));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_rf_ar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txt_lf_ar).getVisibility());

        // Volume-up after the start turns keep-connection off: one FB 6B 00 6B packet, ic_h hidden
        // and maintain 0 stored.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        FakeDevice.idle();
        assertEquals(Arrays.asList("FB 6B 00 6B"), device.written());
        assertEquals(View.GONE, main.findViewById(R.id.ic_h).getVisibility());
        assertEquals(0, Fixture.stored().getMaintain());

        // A drop from the device's side brings back the loading layout and a new connection
        // attempt.
        device.drop();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_load).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_data).getVisibility());
        assertTrue("reconnects", device.asked());
    }

    @Test
    public void manualControl() {
        Config config = bound();
        MainActivity main = session(device, config, 0).get();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);

        // With no mode button chosen, pressing up writes nothing.
        touch(main, "btn_up", MotionEvent.ACTION_DOWN);
        touch(main, "btn_up", MotionEvent.ACTION_UP);
        assertEquals("no mode chosen", Collections.emptyList(), device.written());

        // With 1F checked, holding up vibrates and writes FA 05 02 07 once; release writes a
        // packet of five FA 05 00 05 frames, and that packet twice.
        tap(main, "btn_1f");
        assertTrue(((PicButton) main.findViewById(R.id.btn_1f)).getCheck());
        touch(main, "btn_up", MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(Arrays.asList("FA 05 02 07"), device.written());
        touch(main, "btn_up", MotionEvent.ACTION_UP);
        String release = "FA 05 00 05 FA 05 00 05 FA 05 00 05 FA 05 00 05 FA 05 00 05";
        assertEquals(Arrays.asList(release, release), device.written());

        // In 2A mode, ADN does not take the check.
        tap(main, "btn_2a");
        tap(main, "btn_adn");
        assertFalse("ADN is refused in 2A", ((PicButton) main.findViewById(R.id.btn_adn)).getCheck());

        // The same config with vibration off, on a new device and session, shows that a mode tap
        // no longer vibrates.
        config.setVibrator(false);
        device = new FakeDevice("AIRLLEN", "00:11:22:33:AA:BC");
        config.setMac(device.mac);
        MainActivity quiet = session(device, config, 0).get();
        FakeDevice.idleFor(1000);
        tap(quiet, "btn_3r");
        assertTrue(((PicButton) quiet.findViewById(R.id.btn_3r)).getCheck());
        assertFalse(shadowOf((Vibrator) quiet.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void memoryMode() {
        Config config = bound();
        // Two stored presets of four values each; the checks below read the first value as lf and
        // the fourth as rr.
        config.setMode1(new int[]{50, 60, 70, 80});
        config.setMode2(new int[]{20, 30, 40, 45});
        MainActivity main = session(device, config, 0).get();

        // In memory mode 1F recalls preset 1: the app writes FA 6D 01 6C and shows the preset's
        // values, and a 0xDF frame from the device clears the check.
        tap(main, "btn_m");
        tap(main, "btn_1f");
        assertEquals(Arrays.asList("FA 6D 01 6C"), device.written());
        assertEquals("50", text(main, R.id.txt_lf));
        assertEquals("80", text(main, R.id.txt_rr));
        PicButton oneF = main.findViewById(R.id.btn_1f);
        assertTrue(oneF.getCheck());
        device.sendFrame(0xDF, 0, 0, 0, 0);
        assertFalse("the recall is done", oneF.getCheck());

        // 2A recalls preset 2 with FA 6D 02 6F; leaving memory mode before the device's 0xDF
        // writes 74 74 74.
        tap(main, "btn_2a");
        assertEquals(Arrays.asList("FA 6D 02 6F"), device.written());
        tap(main, "btn_m"); // leaves memory mode before the 0xDF
        assertEquals(Arrays.asList("74 74 74"), device.written());
    }
}
