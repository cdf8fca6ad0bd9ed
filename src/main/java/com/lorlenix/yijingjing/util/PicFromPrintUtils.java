/*
 * Scales a bitmap to a given width while keeping its aspect ratio.
 */
package com.lorlenix.yijingjing.util;

import android.graphics.Bitmap;

public class PicFromPrintUtils {

    // 按打印宽度等比缩放
    public static Bitmap compressPic(Bitmap bitmap, int width) {
        // Float math avoids int overflow and keeps at least 1 pixel: 300x200 scaled to 600 wide
        // gives height 400.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
