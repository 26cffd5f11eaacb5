/*
 * Shows a full-screen splash video and then opens MainActivity, while a background thread pings
 * the network and stores the outcome in MainActivity.mIsNetwork. Bugly crash reporting is started
 * before the video. The video's completion listener moves on to MainActivity; onStop stops
 * playback and onRestart loads the video again when the user comes back.
 */
package com.beldenor.airllen.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.beldenor.airllen.R;
import com.beldenor.airllen.control.VideoPlay;
import com.beldenor.airllen.utils.Http;
import com.beldenor.airllen.utils.Manager;
import com.tencent.bugly.crashreport.CrashReport;

/*******************************************************************************
 *
 *          start activity
 *
 * ******************************************************************************/
public class LauncherActivity extends AppCompatActivity {

    private VideoPlay mVideo = null;
    private FrameLayout mLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_launcher);

        Manager.getInstance().addActivity(this);

        String appId = "YOUR_BUGLY_APP_ID";
        CrashReport.initCrashReport(getApplicationContext(), appId, false);

        // start video
        loadVideo();

        // network ping
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Written from the worker thread, so MainActivity may read it before the ping has
                // finished.
                MainActivity.mIsNetwork = Http.ping();
            }
        };
        thread.start();
    }

    /*****************************************************************************
     *
     *      video process event
     *
     * ***************************************************************************/

    private void loadVideo() {
        mVideo = findViewById(R.id.video_logo);

        mLayout = findViewById(R.id.layout_video);
        // The square side is 90% of the screen width; for example, 1080 px gives 972 px. Only the
        // height is assigned, and the width comes from the layout.
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        int h = w;
        // update app layout size
        ViewGroup.LayoutParams param = mLayout.getLayoutParams();
        param.height = h;
        mLayout.setLayoutParams(param);

        // load video path
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.airllen);
        mVideo.setVideoURI(uri);
        mVideo.start();
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideo.stopPlayback();

                Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                // Opens MainActivity with a fade-in; finishing here keeps Back from returning to
                // the splash.
                Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(LauncherActivity.this, android.R.anim.fade_in, 0).toBundle();
                startActivity(intent, bundle);
                LauncherActivity.this.finish();
            }
        });

        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // reload video when returning
    @Override
    protected void onRestart() {
        // onStop stopped playback, so the video is loaded and started again before the activity
        // becomes visible.
        loadVideo();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        mVideo.stopPlayback();
        super.onStop();
    }
}
