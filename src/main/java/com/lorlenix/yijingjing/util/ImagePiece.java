/*
 * Holds one tile bitmap produced by ImageSplitter.split.
 */
package com.lorlenix.yijingjing.util;

import android.graphics.Bitmap;

public class ImagePiece {
    public Bitmap bitmap;
}
