/*
 * Bridge object the page calls from JavaScript; most methods only post a numbered message carrying
 * their argument to the handler given at construction, so the real work runs on that handler's
 * thread. Callback names from the page are kept in public fields for the code that answers later,
 * and send2JS posts message 30 to call such a callback with a JSON parameter. Picking images and
 * taking photos skip the handler and call the ImagePicker directly.
 */
package com.lorlenix.yjj;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

/**
 * 网页通过 lorlenixApp 调用的接口：每个方法向 MainActivity.mHandler 发送一条消息。
 */
public class WebAppInterface {

    /**
     * Callback names the page asked for; each new call overwrites the previous name.
     */
    public String ScanCallbackName;
    public String ContinuousScanCallbackName;
    public String selectImageCB;
    public ImagePicker imagePicker;

    private final Handler mHandler;

    public WebAppInterface(MainActivity activity, Handler handler) {
        mHandler = handler;
        // The picker gets this bridge so it can answer through send2JS and selectImageCB.
        imagePicker = new ImagePicker(activity, this);
    }

    // 调用 JS 回调函数（消息 30）
    public void send2JS(String callbackName, JSONObject parameter) throws JSONException {
        JSONObject fx30 = new JSONObject();
        fx30.put("name", callbackName);
        fx30.put("parameter", parameter);
        // The handler receives one object that carries both the callback name and its parameter.
        post(30, fx30);
    }

    private void post(int what, Object obj) {
        // obtainMessage takes a pooled Message bound to mHandler, and sendToTarget queues it
        // there.
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    // 批量下载图片："baseUrl$name1~name2"
    @JavascriptInterface
    public void downloadImages(String data) {
        post(-2, data);
    }

    // 下载文件："fileUrl$fileName"
    @JavascriptInterface
    public void downloadFile(String data) {
        post(2, data);
    }

    // 下载并分享文件："fileUrl$fileName"
    @JavascriptInterface
    public void shareFile(String data) {
        post(5, data);
    }

    // 1 竖屏，其他横屏
    @JavascriptInterface
    public void setOrientation(int orientation) {
        post(7, orientation);
    }

    @JavascriptInterface
    public void clearCache() {
        post(8, null);
    }

    // 逗号分隔的权限
    @JavascriptInterface
    public void requestPermissions(String permissions) {
        post(10, permissions);
    }

    // fromAlbum 为 0 时启动扫码界面，否则从相册选图识别
    @JavascriptInterface
    public void scanCode(String callbackName, int fromAlbum) {
        ScanCallbackName = callbackName;
        // fromAlbum travels in arg1, and the message carries no object.
        mHandler.obtainMessage(31, fromAlbum, 0).sendToTarget();
    }

    @JavascriptInterface
    public void startContinuousScan(String callbackName) {
        ContinuousScanCallbackName = callbackName;
        post(32, null);
    }

    @JavascriptInterface
    public void stopContinuousScan() {
        post(34, null);
    }

    // {"name": "1"} 等
    @JavascriptInterface
    public void setStatusBar(String json) {
        // fastjson parses on the calling thread, so malformed JSON throws here and nothing is
        // posted.
        post(33, JSONObject.parseObject(json));
    }

    @JavascriptInterface
    public void selectImage(String callbackName, boolean multiple) {
        selectImageCB = callbackName;
        // Runs directly on the bridge's calling thread rather than through mHandler.
        imagePicker.selectImage(multiple);
    }

    @JavascriptInterface
    public void takePhoto(String callbackName) {
        selectImageCB = callbackName;
        imagePicker.takePhoto();
    }
}
