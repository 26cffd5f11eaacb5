/*
 * Runs the network parts of MainActivity and SystemActivity against a local VendorServer through
 * the app's real Http client: the update check on start, unbinding a device, and opening the
 * manual. Each test that needs the server sets the server field, and tearDown stops whatever is
 * still running. A test that stops the server itself sets the field to null so it is not stopped
 * twice. Dialogs, toasts and started intents are read from Robolectric's shadows, and
 * Fixture.idleUntil runs posted work until its condition holds.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.activity.SystemActivity;
import com.beldenor.airllen.model.Config;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Url;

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

/** The update check, unbind and the manual, through the real Http and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VendorServiceTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        Fixture.phone();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static MainActivity startOnline() {
        // mIsNetwork is static and is set before the activity is built, so the start in setup
        // already sees the phone as online.
        MainActivity.mIsNetwork = true;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean bindDialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only while the latest dialog is showing the bind prompt, which the main start
        // reaches once any update dialog is dealt with; it gives false when no dialog has been
        // shown yet.
        return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication()
                .getString(R.string.activity_main_bind).equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void updateCheck() throws Exception {
        // the app's own versionName goes straight on to the main start: see LauncherActivityTest
        server = Fixture.server("1.1"); // newer: the update dialog
        startOnline();
        Fixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_name) != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Airllen-release_v1.1.apk", ((TextView) update.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("2026-08-01", ((TextView) update.findViewById(R.id.txt_date)).getText().toString());
        assertEquals("ab12", ((TextView) update.findViewById(R.id.txt_sha1)).getText().toString());
        assertEquals("fixes", ((TextView) update.findViewById(R.id.txt_remark)).getText().toString());
        // Declining the update lets the start go on to the bind prompt.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.idleUntil(VendorServiceTest::bindDialogShown);

        startOnline();
        Fixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_name) != null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting opens the download link and the app then exits, which Fixture.exits must
        // report. idleUntil(() -> false) never succeeds by itself, so the block ends only through
        // that exit.
        assertTrue(Fixture.exits(() -> {
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Fixture.idleUntil(() -> false);
        }));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/airllen.apk", view.getDataString());
        // Stopping the server and clearing the field means the next start finds no server and
        // tearDown skips it.
        server.stop();
        server = null;

        startOnline(); // nobody answers: the error shows, and the main start goes on
        Fixture.idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.activity_all_http_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bindDialogShown());
    }

    private static void boundTo(String id) {
        Config config = MainScreenTest.bound();
        config.setId(id);
        Fixture.store(config);
    }

    @Test
    public void unbind() throws Exception {
        server = Fixture.server("1.0");
        // A real bind through Http.post gives an id the server knows, used in the second half of
        // this test.
        String id = com.alibaba.fastjson.JSON.parseObject(Http.post(Url.mBind,
                "{\"phone\":\"13800000000\",\"sn\":\"A1B2C3D4E5F6\"}")).getString("value");
        assertNotNull(id);

        boundTo("no-such-id");
        ActivityController<SystemActivity> closed = SettingsTest.systemController(Robolectric.buildActivity(MainActivity.class).setup().get());
        SettingsTest.page(closed.get(), R.id.system).findPreference("btn_untie").performClick();
        FakeDevice.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runOneTask runs just the OK click's posted work, so the request is in flight when the
        // screen is destroyed. The answer must still arrive as a toast and leave the stored
        // binding untouched.
        shadowOf(Looper.getMainLooper()).runOneTask(); // OK sends the request
        closed.pause().stop().destroy(); // and the screen is closed before the answer
        Fixture.idleUntil(() -> "No such binding".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("no-such-id", Fixture.stored().getId());
        assertTrue(Fixture.stored().getBind());

        boundTo(id);
        PreferenceFragmentCompat system = SettingsTest.systemScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        system.findPreference("btn_untie").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A successful unbind ends in the app's exit; afterwards the server holds no bindings and
        // the stored id and MAC are empty.
        assertTrue(Fixture.exits(() -> {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Fixture.idleUntil(() -> false);
        }));
        assertTrue(server.getBindings().isEmpty());
        assertFalse(Fixture.stored().getBind());
        assertEquals("", Fixture.stored().getId());
        assertEquals("", Fixture.stored().getMac());
    }

    @Test
    public void manualOpensInstructions() {
        PreferenceFragmentCompat system = SettingsTest.systemScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The manual opens as a plain view intent on Url.mInstruction, and this test starts no
        // server for it.
        system.findPreference("btn_book").performClick();
        Intent book = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, book.getAction());
        assertEquals(Url.mInstruction, book.getDataString());
    }
}
