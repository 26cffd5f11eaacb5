/*
 * A VideoView whose measured size ignores the video's own dimensions; its other overrides only
 * pass through to VideoView.
 */
package com.beldenor.airllen.control;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.VideoView;

public class VideoPlay extends VideoView {
    public VideoPlay(Context context) {
        super(context);
    }

    public VideoPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a minimum of 0 takes the size the parent offers for EXACTLY and
        // AT_MOST specs, so the view fills its layout slot. For example, an exact width of 1080
        // stays 1080, while an UNSPECIFIED spec yields 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        super.setOnPreparedListener(l);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
