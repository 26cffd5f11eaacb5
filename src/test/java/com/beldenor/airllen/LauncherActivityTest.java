package com.beldenor.airllen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.beldenor.airllen.activity.LauncherActivity;
import com.beldenor.airllen.activity.MainActivity;
import com.beldenor.airllen.control.VideoPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Job 1: the launcher plays the clip, pings the server and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void playsClipPingsAndOpensMainWhenClipEnds() throws Exception {
        MainActivity.mIsNetwork = true;
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        ShadowVideoView video = shadowOf((VideoPlay) activity.findViewById(R.id.video_logo));
        assertEquals("android.resource://com.beldenor.airllen/" + R.raw.airllen, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // nothing answers at airllen.url while no stand-in server runs
        long end = System.currentTimeMillis() + 10000;
        while (MainActivity.mIsNetwork && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(MainActivity.mIsNetwork);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        video.getOnCompletionListener().onCompletion(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
