/*
 * Drives LauncherActivity against a local VendorServer. The logo clip starts on creation, the
 * server ping sets MainActivity.mIsNetwork from a background thread, and back is consumed while
 * the clip plays. The clip's completion opens MainActivity and finishes the launcher, and that
 * intent is then run on to the bind dialog, since nothing is bound.
 */
package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.beldenor.airllen.activity.LauncherActivity;
import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.control.VideoPlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import vendorserver.VendorServer;

/** The launcher plays the clip, pings the server and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Set inside the test, so tearDown checks for null in case the test fails before starting it.
     */
    private VendorServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsClipPingsAndOpensMainWhenClipEnds() throws Exception {
        Fixture.phone();
        server = Fixture.server("1.0"); // the stand-in at airllen.url, its release the app's own version
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        ShadowVideoView video = shadowOf((VideoPlay) activity.findViewById(R.id.video_logo));
        // The clip is addressed as an android.resource URI built from the package name and the raw
        // resource id.
        assertEquals("android.resource://com.beldenor.airllen/" + R.raw.airllen, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        Fixture.idleUntil(() -> MainActivity.mIsNetwork); // the ping is answered

        // onKeyDown returns true for back and the activity keeps running, so back does not skip
        // the clip.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // Completion is fired by hand with a null player, since the shadowed VideoView does not
        // play.
        video.getOnCompletionListener().onCompletion(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // through the update check against the stand-in to the main screen: nothing bound, the bind dialog
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // A missing or hidden dialog keeps the wait going; only a showing dialog whose message
        // equals activity_main_bind ends it.
        Fixture.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication()
                    .getString(R.string.activity_main_bind).equals(shadowOf(dialog).getMessage().toString());
        });
    }
}
