/*
 * Drives MainActivity through Robolectric shadows and checks what they recorded rather than real
 * screens. Each test launches the activity with an intent through the inherited start helper, then
 * calls the page bridge or the activity's own callbacks. It then checks loaded URLs, started
 * intents, requested permissions, toasts and window flags. Where a bridge call's effect is
 * checked, idle() runs first. Picker, camera and permission results are fed back by hand, and
 * answers sent to the page are read back with lastCallback under the callback name the page
 * passed.
 */
package com.lorlenix.yjj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

/**
 * The start, orientation, cache, permissions, status bar, file input, image picks, photos and the
 * back key, through the page's bridge and MainActivity's own handlers.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheGivenUrlWithTheBridgeAndUserAgent() {
        // A url extra is taken as the page to open; the checks below show that this path neither
        // clears the cache nor forces an orientation.
        start(new Intent().putExtra("url", "http://127.0.0.1:9/page"));
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("http://127.0.0.1:9/page", webView.getLastLoadedUrl());
        // The bridge the helpers expose must be a WebAppInterface, the object the page calls into.
        assertTrue(bridge instanceof WebAppInterface);
        assertEquals("LorlenixYJJ", activity.webView.getSettings().getUserAgentString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(webView.wasClearCacheCalled());
        // File URLs get no access to other file or universal origins.
        assertFalse(activity.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // 同一主机的链接留在 WebView，外部网址交给浏览器
        WebViewClient client = webView.getWebViewClient();
        // Both calls return true, so the activity handles every link itself. The same-host one
        // becomes the WebView's last loaded URL, and the other only starts an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:9/next"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
        assertEquals("http://127.0.0.1:9/next", webView.getLastLoadedUrl());
        assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shortcutStartLoadsHomeInPortraitAndClearsTheCache() {
        // An intent whose action is item1 and which has no url extra takes the shortcut path. That
        // path loads the fixed home URL, locks portrait and clears the WebView cache.
        start(new Intent("item1"));
        assertEquals("https://app.example:4500/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
    }

    @Test
    public void bridgeSetsOrientationAndClearsCache() {
        start(new Intent().putExtra("url", "http://127.0.0.1:9/"));
        // Orientation codes map as 0 to landscape and 1 to portrait.
        bridge.setOrientation(0);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation(1);
        // Two bridge calls are queued before a single idle(), and both effects must show
        // afterwards.
        bridge.clearCache();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
    }

    @Test
    public void requestPermissionsAsksForTheListAndToastsTheResult() {
        start(new Intent());
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // The bridge takes one comma-joined string, here the camera permission, then a comma, then
        // the fine-location permission, and must split it back into the same two-element array.
        bridge.requestPermissions(String.join(",", asked));
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1.
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{granted, granted});
        assertTrue(ShadowToast.showedToast("权限请求成功"));
        // The camera rationale flag picks the reply to a denial. With it set, a denied camera is
        // listed by name in the toast. Location never gets the flag, so denying location gives the
        // never-ask-again toast instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{denied, granted});
        assertEquals("以下权限被拒绝:\n" + Manifest.permission.CAMERA + "\n", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{granted, denied});
        assertEquals("权限被拒绝且用户选择了不再询问，请手动开启权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksForTheCameraAndStorageUnlessGranted() {
        // Three permissions are checked on every start, in this order.
        String[] needed = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        start(new Intent());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(needed, request.requestedPermissions);
        // A fresh int[3] is all zeros, which equals PERMISSION_GRANTED, so this reports every
        // permission granted.
        activity.onRequestPermissionsResult(request.requestCode, needed, new int[3]);
        assertTrue(ShadowToast.showedToast("权限请求成功"));

        // Once all three are held, a second start asks for nothing, so the new activity's shadow
        // records no request.
        shadowOf(activity.getApplication()).grantPermissions(needed);
        start(new Intent());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void setStatusBarPicksTheColourAndIconShade() {
        start(new Intent());
        // Names 1, 2 and 9 select OrderTop, MoreTop and colorPrimaryDark. The loop checks each
        // colour and that only name 1 sets the light-status-bar flag, the one that darkens the
        // icons.
        int[] expected = {R.color.OrderTop, R.color.MoreTop, R.color.colorPrimaryDark};
        String[] names = {"1", "2", "9"};
        for (int i = 0; i < 3; i++) {
            bridge.setStatusBar("{\"name\":\"" + names[i] + "\"}");
            idle();
            assertEquals(ContextCompat.getColor(activity, expected[i]), activity.getWindow().getStatusBarColor());
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            assertEquals(i == 0, (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        }
        // Name 10 turns on the window's fullscreen flag.
        bridge.setStatusBar("{\"name\":\"10\"}");
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void fileChooserReturnsThePickedFilesOrNull() {
        start(new Intent());
        // A one-slot array lets the lambda store what it receives. Starting empty, it holds null
        // until the callback runs.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        // A minimal chooser request: one accept type, multiple selection, and a plain GET_CONTENT
        // intent from createIntent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        Uri a = Uri.parse("content://files/a.pdf"), b = Uri.parse("content://files/b.pdf");

        assertTrue(activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The accept type must be copied onto the started intent, and MODE_OPEN_MULTIPLE must
        // become EXTRA_ALLOW_MULTIPLE.
        assertEquals("application/pdf", asked.getType());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // Several picks arrive as ClipData items and must reach the page as one array in item
        // order, a then b.
        picked.setClipData(new ClipData("files", new String[]{"application/pdf"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, received[0]);

        // A cancelled pick must still answer the callback, with null.
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void selectImageSendsEachPickedImageAsBase64() {
        start(new Intent());
        Uri[] uris = {Uri.parse("content://gallery/1"), Uri.parse("content://gallery/2")};
        for (int i = 0; i < 2; i++) {
            // Widths 30 and 31 let each decoded image be matched to its source URI.
            byte[] image = png(Bitmap.createBitmap(30 + i, 40, Bitmap.Config.ARGB_8888));
            shadowOf(activity.getContentResolver()).registerInputStream(uris[i], new ByteArrayInputStream(image));
        }
        // With multiple set, the picker is started under request code 2002. Without it, the code
        // is 2001 and the single pick comes back as the intent's data.
        bridge.selectImage("pickCb", true);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2002, asked.requestCode);
        Intent picked = new Intent();
        picked.setClipData(new ClipData("images", new String[]{"image/png"}, new ClipData.Item(uris[0])));
        picked.getClipData().addItem(new ClipData.Item(uris[1]));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, picked);

        JSONObject answer = lastCallback("pickCb");
        assertEquals("选取图片", answer.getString("msg"));
        JSONArray data = answer.getJSONArray("data");
        assertEquals(2, data.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(uris[i].toString(), data.getJSONObject(i).getString("path"));
            // Each entry carries the source URI as path and the image bytes as Base64. Decoding
            // them and reading the width proves which picture was sent.
            byte[] jpeg = Base64.decode(data.getJSONObject(i).getString("base64"), Base64.DEFAULT);
            assertEquals(30 + i, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }

        bridge.selectImage("pickCb", false);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uris[0]));
        assertEquals(uris[0].toString(), lastCallback("pickCb").getJSONArray("data").getJSONObject(0).getString("path"));
    }

    @Test
    public void takePhotoSendsTheShotScaledDownOrEmptyWhenCancelled() throws Exception {
        start(new Intent());
        // takePhoto starts the image-capture action under request code 828, with an output URI for
        // the camera to write to.
        bridge.takePhoto("photoCb");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        assertEquals(828, asked.requestCode);
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 1600x1200 picture into the picker's photo file, in place of a camera.
        try (FileOutputStream camera = new FileOutputStream(bridge.imagePicker.photoFile)) {
            camera.write(png(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)));
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);

        JSONObject shot = lastCallback("photoCb").getJSONArray("data").getJSONObject(0);
        // The reply gives both the content URI handed to the camera and the file's absolute path.
        assertEquals(output.toString(), shot.getString("path"));
        assertEquals(bridge.imagePicker.photoFile.getAbsolutePath(), shot.getString("realPath"));
        byte[] jpeg = Base64.decode(shot.getString("base64"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The sent image must fit within 600 pixels on both sides; the source is 1600x1200.
        assertTrue(sent.getWidth() <= 600 && sent.getHeight() <= 600);

        bridge.takePhoto("photoCb");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // On cancel, data is the empty string, not a missing key.
        assertEquals("", lastCallback("photoCb").getString("data"));
    }

    @Test
    public void backOnTheHomePageAsksThePageThenExitsOnASecondPress() {
        start(new Intent());
        // On the home page, back does not leave. It returns true and asks the page by evaluating
        // its back() function.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript: back()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Replies of 1 and null show no toast. Only 0 shows the press-again toast and arms the
        // exit.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());

        // A replacement SecurityManager turns System.exit into a SecurityException carrying the
        // status. Its checkPermission allows everything else, including the restore in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {}
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
            // Getting here means the second 0 reply did not call System.exit.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
