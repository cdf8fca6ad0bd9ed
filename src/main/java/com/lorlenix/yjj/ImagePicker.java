/*
 * Lets the web page pick gallery images or take a photo and reports the images back to it.
 * selectImage and takePhoto start the system activities; handleActivityResult, given their result,
 * copies each returned image to the cache, scales it down to fit 600x600, encodes it as JPEG
 * base64 and sends one JSON reply to the callback named in the bridge's selectImageCB.
 */
package com.lorlenix.yjj;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 为网页选取图片（2001 单张，2002 多张）或拍照（828），结果以 base64 回调给 selectImageCB。
 */
public class ImagePicker {

    /**
     * Set by takePhoto and public, so the photo file and its content URI outlive the call.
     */
    public File photoFile;
    public Uri photoURI;

    private final MainActivity activity;
    private final WebAppInterface webAppInterface;

    public ImagePicker(MainActivity activity, WebAppInterface webAppInterface) {
        this.activity = activity;
        this.webAppInterface = webAppInterface;
    }

    public void selectImage(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The request code tells single picks (2001) from multiple picks (2002).
        activity.startActivityForResult(intent, multiple ? 2002 : 2001);
    }

    public void takePhoto() {
        photoFile = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider registered for this package, and getUriForFile
        // throws if the cache file lies outside that provider's configured paths.
        photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The write grant lets the camera app write into the cache file through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 828);
    }

    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP keeps the base64 text on one line so it can sit inside a JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // 按比例缩小解码，使图片不超过 maxWidth x maxHeight
    public Bitmap revitionImageSize(String path, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that is not a decodable image leaves the bounds at 0 or below, and the caller
        // catches the IOException.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("无法读取图片：" + path);
        }
        int sample = 1;
        // Doubles the sample until both sides fit: 2000x1500 into 600x600 goes 1, then 2
        // (1000x750), then 4 (500x375).
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("无法读取图片：" + path);
        }
        return bitmap;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {
        JSONArray jArr = new JSONArray();
        if (data != null) {
            ClipData clipData = data.getClipData();
            // Multiple results arrive as ClipData, and a single result may come only through
            // getData(); when neither is present there are 0 items.
            int count = clipData != null ? clipData.getItemCount() : (data.getData() != null ? 1 : 0);
            for (int i = 0; i < count; i++) {
                Uri uri = clipData != null ? clipData.getItemAt(i).getUri() : data.getData();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("path", uri.toString());
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // Decoding needs a file path, so each image is copied first; the names reuse
                    // the item index, so each run overwrites the previous run's pick_0, pick_1 and
                    // so on.
                    File copy = new File(activity.getCacheDir(), "pick_" + i + ".img");
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    jsonObject.put("base64", bitmapToBase64(revitionImageSize(copy.getAbsolutePath(), 600, 600)));
                } catch (Exception e) {
                    jsonObject.put("base64", "");
                }
                jArr.add(jsonObject);
            }
        }
        JSONObject jo = new JSONObject();
        // The code is 0 even when the array is empty, for example when data is null.
        jo.put("code", 0);
        jo.put("msg", "选取图片");
        jo.put("data", jArr);
        webAppInterface.send2JS(webAppInterface.selectImageCB, jo);
    }
}
