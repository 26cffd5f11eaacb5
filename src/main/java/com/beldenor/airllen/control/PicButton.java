/*
 * A button that carries a pluggable TouchChecker deciding whether a point counts as inside it. It
 * also holds two flags, pressed and checked, which callers read and set through plain accessors.
 * BitmapChecker and RectChecker are the two checkers shown.
 */
package com.beldenor.airllen.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class PicButton extends AppCompatButton {
    private TouchChecker mTouchChecker;
    private boolean mIsPress = false;
    private boolean mCheck = false;

    public boolean getPress() { return mIsPress; }

    public void setPress(boolean status) { mIsPress = status; }

    public PicButton(Context context) {
        super(context);
    }

    public PicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean getCheck() { return mCheck; }

    public void setCheck(boolean status) {
        mCheck = status;
    }

    public void setTouchChecker(TouchChecker checker) {
        mTouchChecker = checker;
    }

    public TouchChecker getTouchChecker() {
        return mTouchChecker;
    }

    /**
     * Implementations get the touch point and the view size and return true when the point counts
     * as a hit.
     */
    public interface TouchChecker {
        // return true:检测通过
        boolean isInTouchArea(int x, int y, int width, int height);
    }
}
