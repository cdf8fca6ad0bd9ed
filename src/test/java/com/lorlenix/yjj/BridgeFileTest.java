/*
 * Robolectric tests of the bridge's file methods; each starts MainActivity, serves files from
 * AppTest's server and calls the bridge the way the page would. They check that downloadImages
 * saves images to the media store and reports success and failure counts, that downloadFile writes
 * to the public Downloads folder and fails on missing files and on names that leave that folder,
 * and that shareFile downloads into the cache and opens a share chooser or shows a failure toast.
 */
package com.lorlenix.yjj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Images to the gallery, files to Downloads, files to the share sheet. */
public class BridgeFileTest extends AppTest {

    /**
     * Non-ASCII content, compared byte for byte after each download.
     */
    private static final byte[] DOC = "报表内容".getBytes(StandardCharsets.UTF_8);

    @Test
    public void downloadImagesSavesEachUnderItsOwnNameAndCountsAFailedOne() throws Exception {
        serve("/img/a.png", png(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        serve("/img/b.png", png(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        start(new Intent());
        // The argument is the base URL, then $, then the file names joined by ~.
        bridge.downloadImages(url("/img") + "$a.png~b.png");
        // The summary toast counts 2 requested, 0 failed and 2 saved.
        waitFor(() -> ShadowToast.showedToast("共下载！2个：\n失败：0个， 成功：2个"));

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = activity.getContentResolver().query(images, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                Uri uri = ContentUris.withAppendedId(images, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
                // Rows are told apart by display name: a.png was served 10 px wide and b.png 20 px
                // wide.
                assertEquals(name, name.startsWith("a.png") ? 10 : 20, saved.getWidth());
                assertEquals("DCIM/示例图库", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
            }
        }

        // Reset so the later showedToast checks cannot match toasts from the first run.
        ShadowToast.reset();
        bridge.downloadImages(url("/img") + "$a.png~missing.png");
        waitFor(() -> ShadowToast.showedToast("共下载！2个：\n失败：1个， 成功：1个"));
        assertTrue(ShadowToast.showedToast("图片：missing.png下载失败！"));
        // The progress bar is hidden again once the batch ends.
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void downloadFileWritesToDownloadsOrRefusesOrReportsFailure() throws Exception {
        // External storage is marked as mounted before writing to the public Downloads folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(new Intent());
        bridge.downloadFile(serve("/doc.txt", DOC) + "$报表.txt");
        waitFor(() -> ShadowToast.showedToast("下载成功"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(DOC, Files.readAllBytes(new File(downloads, "报表.txt").toPath()));

        ShadowToast.reset();
        bridge.downloadFile(url("/missing.txt") + "$missing.txt");
        waitFor(() -> ShadowToast.showedToast("文件下载失败:"));
        assertFalse(new File(downloads, "missing.txt").exists());

        ShadowToast.reset();
        // A name with ../ would land beside Downloads; the test expects a failure toast and no
        // such file.
        bridge.downloadFile(url("/doc.txt") + "$../escaped.txt");
        waitFor(() -> ShadowToast.showedToast("文件下载失败:"));
        assertFalse(new File(downloads.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void shareFileDownloadsToCacheAndOpensTheShareSheet() throws Exception {
        start(new Intent());
        bridge.shareFile(serve("/doc.txt", DOC) + "$share.txt");
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, the way ShareUtils builds it.
        assertEquals("com.lorlenix.yjj.fileprovider", uri.getAuthority());
        assertArrayEquals(DOC, activity.getContentResolver().openInputStream(uri).readAllBytes());
        // The downloaded copy sits under the cache folder's shareDoc directory.
        assertArrayEquals(DOC, Files.readAllBytes(new File(activity.getCacheDir(), "shareDoc/share.txt").toPath()));
    }

    @Test
    public void shareFileFailsForAMissingFileOrANameThatLeavesTheFolder() throws Exception {
        start(new Intent());
        bridge.shareFile(serve("/doc.txt", DOC) + "$../../escaped.txt");
        // The refusal toast is expected right after idle(), with no polling.
        idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        bridge.shareFile(url("/missing.txt") + "$missing.txt");
        waitFor(() -> ShadowToast.showedToast("分享失败"));
        // Neither failure started a chooser.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
