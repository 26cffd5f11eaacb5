/*
 * Counts a touch as a hit when it falls in any rectangle of the list; a null or empty list accepts
 * nothing.
 */
package com.beldenor.airllen.control;

import android.graphics.Rect;

import java.util.ArrayList;

public class RectChecker implements PicButton.TouchChecker {
    private ArrayList<Rect> mRectList;

    public RectChecker(ArrayList<Rect> rects) {
        mRectList = rects;
    }

    @Override
    public boolean isInTouchArea(int x, int y, int width, int height) {
        if(mRectList != null) {
            for(Rect rect : mRectList) {
                // Rect.contains includes the left and top edges but not the right and bottom: in
                // Rect(0,0,10,10), (0,0) hits and (10,5) misses.
                if(rect.contains(x, y))
                    return true; // 点击在有效矩形内
            }
        }
        return false;
    }
}
