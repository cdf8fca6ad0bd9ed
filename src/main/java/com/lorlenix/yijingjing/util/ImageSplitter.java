/*
 * Cuts a bitmap into a grid of sub-bitmaps for callers that need it in pieces.
 */
package com.lorlenix.yijingjing.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageSplitter {

    // 把图片切成 columns 列 rows 行，按从左到右、从上到下的顺序返回
    public static List<ImagePiece> split(Bitmap bitmap, int columns, int rows) {
        List<ImagePiece> pieces = new ArrayList<>();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int r = 0; r < rows; r++) {
            // Bounds come from integer division of the scaled index, so tiles meet exactly and the
            // last one takes the remainder: width 10 in 3 columns gives lefts 0, 3, 6 and widths
            // 3, 3, 4.
            int top = r * height / rows;
            int bottom = (r + 1) * height / rows;
            for (int c = 0; c < columns; c++) {
                int left = c * width / columns;
                int right = (c + 1) * width / columns;
                ImagePiece piece = new ImagePiece();
                // If rows exceed the height or columns the width, some tile gets size 0 and
                // createBitmap throws; zero rows or columns return an empty list.
                piece.bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
                pieces.add(piece);
            }
        }
        return pieces;
    }
}
