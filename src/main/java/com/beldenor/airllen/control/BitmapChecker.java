/*
 * Counts a touch as a hit only where the bitmap pixel under it is not fully transparent.
 */
package com.beldenor.airllen.control;

import android.graphics.Bitmap;

public class BitmapChecker implements PicButton.TouchChecker {
    private Bitmap mBitmap;

    public BitmapChecker(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public boolean isInTouchArea(int x, int y, int width, int height) {
        if (mBitmap != null) {
            // x and y must lie inside the bitmap, or getPixel throws.
            int pixel = mBitmap.getPixel(x, y); //获取该点像素颜色(x, y)
            // Bits 24–31 of the ARGB int are alpha: 0x80FF0000 gives 0x80 and is a hit, while
            // 0x00FFFFFF gives 0 and is not.
            if(((pixel >> 24) & 0xff) > 0)  //过滤alpha为0的像素点
                return true;            // 点击在图像内，则反馈
        }
        return false;
    }
}
