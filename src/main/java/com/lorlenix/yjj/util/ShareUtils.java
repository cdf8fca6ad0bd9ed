/*
 * Offers a file to other apps through the system share chooser.
 */
package com.lorlenix.yjj.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {

    /**
     * 通过系统分享面板分享文件（微信等）
     */
    public static void shareWechatFriend2(Context context, File file) {
        // The file must lie under a path configured for this FileProvider authority, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }
}
