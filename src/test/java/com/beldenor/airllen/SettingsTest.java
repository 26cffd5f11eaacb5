/*
 * Drives MainActivity and the settings screens it opens under Robolectric, with a FakeDevice
 * answering on the Bluetooth side and Fixture holding the stored Config. Each device setting is
 * checked two ways: by the hex frames the app writes, read from device.written(), and by the value
 * left in Fixture.stored() once the device answers "ok". A frame keeps being resent until that
 * answer comes or its screen is destroyed. FakeDevice.run and idle advance the main looper, so
 * every wait here is simulated time. VendorServiceTest reuses the static helpers page,
 * systemController and systemScreen to reach the same screens.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.activity.SettingActivity;
import com.beldenor.airllen.activity.SystemActivity;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.utils.Package;
import com.weijiaxing.logviewer.LogcatActivity;

import java.util.Calendar;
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
import org.robolectric.shadows.ShadowLog;

/** Device settings, system settings and debug mode, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private FakeDevice device;

    @Before
    public void setUp() throws Exception {
        Fixture.phone();
        // The name and MAC match what MainScreenTest.bound() stores; systemSettings reads them
        // back as "AIRLLEN (MAC)" in the device summary.
        device = new FakeDevice("AIRLLEN", MainScreenTest.MAC);
    }

    /**
     * Idles first so pending fragment transactions have run. A container with no fragment gives
     * null, and one holding any other fragment type makes the cast throw ClassCastException.
     */
    static PreferenceFragmentCompat page(androidx.fragment.app.FragmentActivity activity, int container) {
        FakeDevice.idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return (PreferenceFragmentCompat) fragment;
    }

    /** Chooses a list entry as the list's dialog does. */
    private static void choose(ListPreference list, String value) {
        // callChangeListener returns false when the preference's listener vetoes the value, and
        // then the value is left as it was, as after a real dialog pick.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    /** Sends the pending frame until the device answers "ok": returns what was written meanwhile. */
    private List<String> answered() {
        // 2200 ms lets the frame go out more than once (switch_start expects at least two copies).
        // written() is treated as draining, since after "ok" the next call must come back empty.
        FakeDevice.run(2200);
        List<String> sent = device.written();
        device.send("ok");
        // 1100 ms is as long as the other steps wait to see a frame go out, so a frame still being
        // resent after "ok" would show up in the assert.
        FakeDevice.run(1100);
        assertEquals("no resend after ok", Collections.emptyList(), device.written());
        return sent;
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles after the click so whatever the dialog button posts has run before the device is
        // checked.
        FakeDevice.idle();
    }

    @Test
    public void deviceSettings() {
        Config config = MainScreenTest.bound();
        // Mode1 is set to 1..4 so it can be told apart from the values the device returns for
        // mode2.
        config.setMode1(new int[]{1, 2, 3, 4});
        ActivityController<MainActivity> main = MainScreenTest.session(device, config, 0);
        MainScreenTest.tap(main.get(), "btn_s");
        // FA F8 8F 77 must go out at least twice in 2200 ms, because nothing answers it yet.
        FakeDevice.run(2200);
        assertTrue(Collections.frequency(device.written(), "FA F8 8F 77") >= 2);
        // The reply carries twelve values in three groups of four; the second group, 20 to 23,
        // must become mode2, so mode2[0] is 20.
        device.sendFrame(0xDD, 10, 11, 12, 13, 20, 21, 22, 23, 30, 31, 32, 33);
        assertEquals(20, Fixture.stored().getMode2()[0]);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity setting = screen.get();
        PreferenceFragmentCompat page = page(setting, R.id.setting);
        assertEquals("1", ((ListPreference) page.findPreference("list_units")).getValue());
        // Drains the frames sent so far, so each later check sees only what its own setting sends.
        device.written();

        page.findPreference("switch_start").performClick();
        List<String> sent = answered();
        // Every copy must be the same frame; its last byte is the XOR of the two before it, 0x61 ^
        // 0x01 = 0x60, as 0x75 ^ 0x01 = 0x74 for the units frame below.
        assertTrue(sent.size() >= 2 && sent.stream().allMatch("FB 61 01 60"::equals));
        assertEquals(1, Fixture.stored().getAccStart());

        // Choosing "1", the value the list already holds, still sends the units frame and stores
        // 1.
        choose(page.findPreference("list_units"), "1");
        assertEquals("FB 75 01 74", answered().get(0));
        assertEquals(1, Fixture.stored().getUint());

        page.findPreference("btn_reset").performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("FB 52 01 53", answered().get(0));

        page.findPreference("btn_mem").performClick();
        PreferenceFragmentCompat mem = page(setting, R.id.setting);
        RecyclerView rows = mem.getListView();
        // A RecyclerView creates no child rows until it is measured and laid out, so it is given a
        // 320 by 480 area before rows are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        // The second row shows mode2, so its first field reads 20 from the device's reply;
        // txt_val4 edits mode2[3].
        View row2a = rows.getChildAt(1);
        assertEquals("20", ((TextView) row2a.findViewById(R.id.txt_val1)).getText().toString());
        ((EditText) row2a.findViewById(R.id.txt_val4)).setText("44");
        shadowOf(setting).clickMenuItem(android.R.id.home);
        FakeDevice.idle();
        // Leaving the memory page with Home sends all twelve values in one FD 6D frame: 10..13 as
        // 0A..0D, then 20, 21, 22 and the edited 44 as 14 15 16 2C, then 30..33 as 1E..21. The
        // frame ends with the XOR of those twelve values.
        assertEquals("FD 6D 0A 0B 0C 0D 14 15 16 2C 1E 1F 20 21 " + String.format("%02X", 10 ^ 11 ^ 12 ^ 13 ^ 20 ^ 21 ^ 22 ^ 44 ^ 30 ^ 31 ^ 32 ^ 33),
                answered().get(0));
        assertEquals(44, Fixture.stored().getMode2()[3]);

        // page() is read again because Home left the memory page and the settings page is back in
        // the same container.
        SwitchPreference maintain = page(setting, R.id.setting).findPreference("switch_maintain");
        maintain.performClick();
        // Cancelling sends nothing within 1100 ms and leaves the switch off.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        FakeDevice.run(1100);
        assertEquals(Collections.emptyList(), device.written());
        assertFalse(maintain.isChecked());
        maintain.performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(maintain.isChecked());
        FakeDevice.run(1100);
        assertEquals("FB 6B 01 6A", device.written().get(0));
        // The "ok" to the maintenance frame finishes SettingActivity; MainActivity then shows ic_h
        // once resumed.
        device.send("ok");
        assertTrue(setting.isFinishing());
        screen.pause().stop().destroy();
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ic_h).getVisibility());

        // A second settings screen from the same intent shows that destroying the screen stops the
        // resend of its pending frame.
        ActivityController<SettingActivity> closed = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        page(closed.get(), R.id.setting).findPreference("switch_down").performClick();
        FakeDevice.run(1100);
        assertTrue(device.written().contains("FB 6F 01 6E"));
        closed.pause().stop().destroy(); // closed before the device answers: no more resends
        FakeDevice.run(1100);
        assertFalse(device.written().contains("FB 6F 01 6E"));
    }

    /**
     * Opens the system screen as a user would, through the ic_sys icon and the intent it starts.
     */
    static ActivityController<SystemActivity> systemController(MainActivity main) {
        main.findViewById(R.id.ic_sys).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SystemActivity.class, intent).setup();
    }

    static PreferenceFragmentCompat systemScreen(MainActivity main) {
        return page(systemController(main).get(), R.id.system);
    }

    @Test
    public void systemSettings() {
        Fixture.store(MainScreenTest.bound());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceFragmentCompat system = systemScreen(main.get());
        assertEquals("AIRLLEN (" + MainScreenTest.MAC + ")", system.findPreference("btn_device").getSummary().toString());
        // The about summary must carry the current year, read from the clock when the test runs.
        assertTrue(system.findPreference("btn_about").getSummary().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals("Version " + Package.getVersionName(main.get()), system.findPreference("btn_version").getSummary().toString());

        choose(system.findPreference("list_font"), "_b");
        choose(system.findPreference("list_backlight"), "_y");
        // Vibration starts on, so this one click turns it off.
        system.findPreference("switch_vibrator").performClick();
        assertEquals("_b", Fixture.stored().getFontColor());
        assertEquals("_y", Fixture.stored().getBackColor());
        assertFalse(Fixture.stored().getVibrator());

        shadowOf(system.getActivity()).clickMenuItem(android.R.id.home);
        // Resuming the main screen reapplies the stored font colour: "_b" must show txt_lf and
        // txt_air in color_blue.
        main.pause().resume();
        int blue = main.get().getResources().getColor(R.color.color_blue);
        assertEquals(blue, ((TextView) main.get().findViewById(R.id.txt_lf)).getCurrentTextColor());
        assertEquals(blue, ((TextView) main.get().findViewById(R.id.txt_air)).getCurrentTextColor());
    }

    @Test
    public void debugMode() {
        // Logs left by earlier tests would break the isEmpty check on CFS_TAG below.
        ShadowLog.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragmentCompat system = systemScreen(main);
        Preference version = system.findPreference("btn_version");
        // Seven clicks on the version entry are not enough: debug stays off, nothing starts and
        // volume up logs nothing.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertFalse(MainActivity.mDebugState);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(ShadowLog.getLogsForTag("CFS_TAG").isEmpty());

        // The eighth click turns debug on and opens LogcatActivity; volume up then logs the frame
        // FB 6B 00 6B it sends, where 0x6B ^ 0x00 = 0x6B.
        version.performClick();
        assertTrue(MainActivity.mDebugState);
        assertEquals(LogcatActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("SEND:FB,6B,00,6B", ShadowLog.getLogsForTag("CFS_TAG").get(0).msg);
    }
}
