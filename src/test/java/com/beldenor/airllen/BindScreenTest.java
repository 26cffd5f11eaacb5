/*
 * Robolectric tests of the bind screen that the main screen's bind dialog opens. Each test starts
 * from a fresh phone, a local VendorServer whose release is "1.0", and a FakeDevice named AIRLLEN
 * at MainScreenTest.MAC. bindScreen drives the unbound main screen into BindActivity, and
 * connectAndRead or connectToWrite then tap the listed device and let it connect. The tests check
 * the packets the device recorded, the toasts and dialogs, and what reaches the stored config and
 * the server.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.beldenor.airllen.activity.BindActivity;
import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.utils.Bluetooth;
import com.beldenor.airllen.utils.Encrypt;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Position;
import com.beldenor.airllen.utils.Url;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Binding a device and replacing its serial, from the main screen's bind dialog. */
@RunWith(RobolectricTestRunner.class)
public class BindScreenTest {
    /**
     * Frame the test expects after connecting, before it sends serial bytes back; written in
     * FakeDevice.hex form, upper-case bytes joined by spaces.
     */
    static final String READ_SN = "FC FA 53 4E E7";
    /**
     * Frame the device receives when a bind is turned down, as with a wrong city or a serial that
     * is already bound.
     */
    static final String REFUSED = "45 52 4F 52";
    private VendorServer server;
    private FakeDevice device;

    @Before
    public void setUp() throws Exception {
        Fixture.phone();
        // Started on the port read from Url.mUrl, which is the same in every test, so tearDown
        // must stop it before the next test starts one.
        server = Fixture.server("1.0");
        device = new FakeDevice("AIRLLEN", MainScreenTest.MAC);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the city code varies; the binding test feeds 0755 to get past the city check and 020 to
     * get the city-error toast.
     */
    static AMapLocation fix(String cityCode) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setCountry("中国");
        fix.setProvince("广东省");
        fix.setCity("深圳市");
        fix.setCityCode(cityCode);
        return fix;
    }

    /** The main screen on an unbound config, its bind dialog's Bind, and the screen that opens. */
    static ActivityController<BindActivity> bindScreen() {
        // An empty Config means nothing is bound, so MainActivity opens its bind dialog; the
        // positive button starts BindActivity, and that intent is replayed into a new controller.
        Fixture.store(new Config());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started intent is read.
        FakeDevice.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BindActivity.class, intent).setup();
    }

    /** Taps the listed device; it connects and answers the serial read with these bytes. */
    private AlertDialog connectAndRead(BindActivity bind, int... serial) {
        ((ListView) bind.findViewById(R.id.list_device)).performItemClick(null, 0, 0);
        device.accept();
        FakeDevice.run(2200);
        assertTrue(device.written().contains(READ_SN));
        // Int varargs are narrowed here so callers can write 0xEF without casts; as a byte, 0xEF
        // becomes -17.
        byte[] bytes = new byte[serial.length];
        for (int i = 0; i < serial.length; i++) {
            bytes[i] = (byte) serial[i];
        }
        device.send(bytes);
        // After a valid serial, the latest dialog is the bind form the tests fill in.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the button handler posted to the main looper.
        FakeDevice.idle();
    }

    private static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void binding() throws Exception {
        // Binds serial 56780755EF01 to another phone first, so the later attempt with that serial
        // is answered as already bound.
        assertTrue(JSON.parseObject(Http.post(Url.mBind, "{\"phone\":\"13900000000\",\"sn\":\"56780755EF01\"}")).getBoolean("state"));
        BindActivity bind = bindScreen().get();
        ListView list = bind.findViewById(R.id.list_device);
        // A nameless device at another MAC is advertised too; the list still holds one entry, so
        // it is not listed.
        new FakeDevice(null, "00:11:22:33:AA:CC").advertise();
        device.advertise();
        assertEquals(1, list.getAdapter().getCount());
        FakeDevice.idleFor(10000); // the scan times out
        // Reload empties the list and scans again, and the next advertise fills it back to one
        // entry.
        shadowOf(bind).clickMenuItem(R.id.menu_reload);
        assertEquals(0, list.getAdapter().getCount());
        device.advertise();
        assertEquals(1, list.getAdapter().getCount());

        // Six bytes show as the twelve-digit hex serial 56780755EF01; the address field still
        // holds the waiting text because no fix has come in yet.
        AlertDialog dialog = connectAndRead(bind, 0x56, 0x78, 0x07, 0x55, 0xEF, 0x01);
        assertEquals("56780755EF01", field(dialog, R.id.txt_sn));
        assertEquals(bind.getString(R.string.activity_bind_location), field(dialog, R.id.txt_address));
        // Binding without a fix is turned down with a toast, and the dialog stays open.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.activity_bind_location);
        assertTrue("kept open", dialog.getWindow().getDecorView().isAttachedToWindow());

        // The fix is pushed straight into the Position singleton; refresh formats it as
        // country-province-city(cityCode).
        Position.getInstance().onLocationChanged(fix("0755"));
        dialog.findViewById(R.id.btn_refresh).performClick();
        assertEquals("中国-广东省-深圳市(0755)", field(dialog, R.id.txt_address));
        // Checks come in order: location, then empty phone, then a phone that fails the format
        // check, such as 12345.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.activity_bind_phone_empty);
        ((EditText) dialog.findViewById(R.id.txt_phone)).setText("12345");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.activity_bind_phone_error);

        // City code 020 with a valid phone gets the city-error toast and the REFUSED frame, and
        // the dialog stays open.
        Position.getInstance().onLocationChanged(fix("020"));
        dialog.findViewById(R.id.btn_refresh).performClick();
        ((EditText) dialog.findViewById(R.id.txt_phone)).setText("13800000000");
        // Drains the packet log so REFUSED is looked for only among what this press writes.
        device.written();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.activity_bind_city_error);
        assertTrue(device.written().contains(REFUSED));
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());

        Position.getInstance().onLocationChanged(fix("0755"));
        dialog.findViewById(R.id.btn_refresh).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE); // the server already holds this serial
        // The server's reply comes from a background HTTP call, so the looper runs until its
        // message shows as a toast; the device then gets REFUSED and the link is closed.
        Fixture.idleUntil(() -> "This device is already bound".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(device.written().contains(REFUSED));
        assertFalse(Bluetooth.getInstance().isConn());

        // A second connection reads serial 12340755ABCD, which the server has not bound yet.
        AlertDialog second = connectAndRead(bind, 0x12, 0x34, 0x07, 0x55, 0xAB, 0xCD);
        ((EditText) second.findViewById(R.id.txt_phone)).setText("13800000000");
        press(second, AlertDialog.BUTTON_POSITIVE);
        // Success finishes the bind screen; the stored config then holds the server's id, the bind
        // flag and the device MAC.
        Fixture.idleUntil(bind::isFinishing);
        String id = Fixture.stored().getId();
        assertEquals("12340755ABCD", server.getBindings().get(id).getString("sn"));
        assertTrue(Fixture.stored().getBind());
        assertEquals(MainScreenTest.MAC, Fixture.stored().getMac());
        // The CRC comes from the app's own crcSn and is reformatted the way FakeDevice logs
        // packets, so only its presence among the writes is checked.
        String crc = FakeDevice.hex(HexUtil.hexStringToBytes(Encrypt.getInstance().crcSn("12340755ABCD")));
        assertTrue(device.written().contains(crc));

        FakeDevice.idleFor(20); // the main screen connects to the bound device
        assertTrue(device.asked());
    }

    @Test
    public void closedScreenStopsTheSerialRead() {
        ActivityController<BindActivity> bind = bindScreen();
        device.advertise();
        connectAndRead(bind.get(), 0x56); // not a serial: the read goes out again
        // One more second of wall time sends the read again; once the screen is destroyed, another
        // second passes with no writes at all.
        FakeDevice.run(1100);
        assertTrue(device.written().contains(READ_SN));
        bind.pause().stop().destroy();
        FakeDevice.run(1100);
        // The assertion above drained written(), so an empty list means nothing was sent after
        // destroy.
        assertEquals(Collections.emptyList(), device.written());
    }

    /**
     * Serial for the replacement tests; a full code is this serial followed by its crcSn value.
     */
    private static final String SN = "0011220755AB";

    /** Enters a replacement code in the edit dialog. */
    private static void enterCode(BindActivity bind, String code) {
        shadowOf(bind).clickMenuItem(R.id.menu_edit);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.txt_edit_sn)).setText(code.toLowerCase());
        press(edit, AlertDialog.BUTTON_POSITIVE);
    }

    /** Clears the toasts and taps the listed device with a code entered; returns the write frame it is sent. */
    private String connectToWrite(BindActivity bind) {
        ShadowToast.reset();
        ((ListView) bind.findViewById(R.id.list_device)).performItemClick(null, 0, 0);
        device.accept();
        // "CF " followed by the serial and CRC bytes; for 0011220755AB the frame starts CF 00 11
        // 22 07 55 AB.
        return "CF " + FakeDevice.hex(HexUtil.hexStringToBytes(SN + Encrypt.getInstance().crcSn(SN)));
    }

    @Test
    public void serialReplacement() throws Exception {
        BindActivity bind = bindScreen().get();
        device.advertise();
        String crc = Encrypt.getInstance().crcSn(SN).toUpperCase();
        // Codes in order: too short, the serial with a zero suffix, and the serial with its real
        // CRC; each gets its own toast: error, tips, ok.
        String[] codes = {"0011", SN + "00000000", SN + crc};
        int[] toasts = {R.string.activity_bind_edit_error, R.string.activity_bind_edit_tips, R.string.activity_bind_edit_ok};
        for (int i = 0; i < codes.length; i++) {
            enterCode(bind, codes[i]);
            assertToast(toasts[i]);
        }

        String write = connectToWrite(bind);
        FakeDevice.run(1100);
        assertTrue(device.written().contains(write));
        // The OK reply comes while the success toast is up and must not exit; after 3 s of looper
        // time the app calls System.exit, which Fixture.exits traps.
        assertFalse("the screen still answers while the toast shows", Fixture.exits(() -> device.send("OK")));
        assertToast(R.string.activity_bind_edit_ok);
        assertTrue(Fixture.exits(() -> FakeDevice.idleFor(3000)));
    }

    @Test
    public void unansweredSerialWrite() throws Exception {
        BindActivity bind = bindScreen().get();
        device.advertise();
        enterCode(bind, SN + Encrypt.getInstance().crcSn(SN));
        String write = connectToWrite(bind);
        // With no answer, the write goes out 11 times; writes are gathered in 100 ms steps for at
        // most 15 s, stopping once 11 are seen.
        List<String> sent = new ArrayList<>();
        assertFalse(Fixture.exits(() -> {
            for (int i = 0; i < 150 && Collections.frequency(sent, write) < 11; i++) {
                FakeDevice.run(100);
                sent.addAll(device.written());
            }
        }));
        assertEquals(11, Collections.frequency(sent, write));
        assertToast(R.string.activity_bind_edit_ok);
        // A further 1.5 s shows no twelfth send, and the app then exits after 3 s, as in
        // serialReplacement.
        FakeDevice.run(1500);
        assertFalse("no resend after the 11th", device.written().contains(write));
        assertTrue(Fixture.exits(() -> FakeDevice.idleFor(3000)));
    }
}
