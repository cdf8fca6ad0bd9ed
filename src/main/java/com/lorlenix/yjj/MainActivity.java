/*
 * Hosts the app's web page in a WebView and carries out the native work the page asks for through
 * a Handler on the main looper. The page's bridge object is given mHandler. Scan, album and
 * permission results, worker threads and the scan overlay also post numbered messages to mHandler,
 * so WebView calls and UI changes happen on the main thread. Results go back to the page through
 * message 30, which calls a named JavaScript function with one JSON string. Download and share
 * state lives in activity fields: the handler fills them before starting a worker thread, and the
 * worker reads them back.
 */
package com.lorlenix.yjj;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorlenix.yjj.util.HttpDownloader;
import com.lorlenix.yjj.util.ShareUtils;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity{

    /**
     * Created in initWebView. The scan, album and overlay callbacks read their JavaScript callback
     * names from it, so they depend on initWebView having run in onCreate.
     */
    public WebAppInterface webAppInterface = null;

    public WebView webView;

    /**
     * Built in initScanOverlayManager. Handler messages 32 and 34 test it for null before use.
     */
    private ScanOverlayManager scanOverlayManager = null;

    /**
     * Made visible while an image batch or a shared file downloads. Hidden when the batch summary
     * appears or when message 6 arrives.
     */
    ProgressBar mProgressBar;

    /**
     * Start address. onCreate replaces it with a non-empty "url" extra from the launching intent.
     * Its host decides which links stay inside the WebView, and onKeyUp compares it with the
     * default address.
     */
    public String webUrl = "https://app.example:4500/";

    /**
     * 文件选择回调
     **/
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending chooser callbacks: the single-Uri one comes from the openFileChooser overloads, the
     * array one from onShowFileChooser. onActivityResult answers whichever is set and then nulls
     * it, so each request gets one reply.
     */
    private ValueCallback<Uri[]> mUploadMessages;

    /**
     * 文件选择的请求码
     **/
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    public static final String SCAN_QRCODE_RESULT = "qrcode_result";

    //下载文件使用的参数
    String downFileUrl;
    /**
     * Cases 2 and 5 split these out of a "url$name" payload just before starting a worker thread.
     * Thread.start makes those writes visible to the worker that reads them.
     */
    String downFileName;
    /**
     * Batch image state: case -2 sets iUrl and fileNames, and downloadImageThread overwrites
     * imageName and imageUrl for each item in turn.
     */
    String iUrl;
    String imageName;
    String imageUrl;
    String[] fileNames;

    /**
     * Tallies for one image batch, reset in case -2 and increased in case -3. Example: with
     * fileCount 3, after 2 saves and 1 failure the sum reaches 3, so the progress bar hides and
     * the summary toast shows.
     */
    int errCount=0;

    int successCount=0 ;
    int fileCount=0;


 /*   Handler 是 Android 提供的一个消息处理机制，用于在不同线程间传递消息、调度任务，最常用于：
        在子线程中更新 UI（UI 线程）
        延迟执行任务
        线程间通信*/
    //消息处理
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper. An exception from any case ends in the catch below and is shown
        // in an alert dialog instead of escaping the handler. For example, a payload without "$"
        // makes split(...)[1] throw ArrayIndexOutOfBoundsException.
        public void handleMessage(Message msg) {
            try {
                /*消息类型说明（通过 msg.what 定义）
                -2 - 开始批量下载图片：解析 msg.obj 中的地址和文件名，启动 downloadImageThread 线程。
                -3 - 收到下载的图片：保存到相册并统计成功/失败数量。
                2 - 下载文件：解析地址和文件名后启动 downLoadFileThread 线程。
                3 - 文件下载提示：显示“下载成功”或“下载失败”的 Toast。
                5 - 开始下载分享文件：显示进度条并启动 downSharedFileThread 线程。
                6 - 分享文件完成：下载完后通过 Android 分享面板分享文件（微信等）。
                7 - 切换屏幕方向：根据 msg.obj 切换 竖屏/横屏。
                8 - 清除 WebView 缓存。
                10 - 动态申请权限：动态申请 msg.obj 传入的权限数组。
                31 - 扫描二维码/条码：根据 msg.arg1 判断是单次扫描还是相册识别。
                32 - 开始连续扫码：若当前未扫描，则启动扫描覆盖层。
                34 - 停止连续扫码：若正在扫描，则停止扫描。
                33 - 修改状态栏颜色：根据传入 JSON 的 name 字段判断主题色并设置状态栏颜色。
                30 - 通用 JS 回调：
                    构造 JS 方法调用字符串，通过 webView.evaluateJavascript(...) 执行（结合 WebAppInterface 的回调名）。*/

                switch (msg.what) {

                    case 2://下载

                        String fileData = msg.obj.toString();

                        // The regex "[$]" matches a literal dollar sign. "srv/f.pdf$f.pdf" gives
                        // downFileUrl "srv/f.pdf" and downFileName "f.pdf"; pieces after the
                        // second are ignored.
                        downFileUrl = fileData.split("[$]")[0];
                        downFileName = fileData.split("[$]")[1];

                        new downLoadFileThread().start();
                        break;

                    //文件下载成功/失败
                    case 3://下载

                        // downloadFile returns an empty string on success and an error text
                        // otherwise, so emptiness alone picks the toast; the error text itself is
                        // not shown.
                        if (msg.obj.toString().isEmpty()) {
                            Toast.makeText(MainActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, "文件下载失败:", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case -2:    //开始下载图片

                        mProgressBar.setVisibility(View.VISIBLE);

                        String data = msg.obj.toString();

                        // The payload is "baseUrl$name1~name2~...". "srv/img$a.jpg~b.jpg" gives
                        // iUrl "srv/img", fileNames [a.jpg, b.jpg] and fileCount 2. Resetting the
                        // counters keeps a new batch from adding to the last one's totals.
                        iUrl = data.split("[$]")[0];
                        fileNames = data.split("[$]")[1].split("~");
                        fileCount = fileNames.length;
                        errCount = 0;
                        successCount = 0;

                        new downloadImageThread().start();  //开始下载图片

                        break;

                    case -3:    //收到图片

                        boolean isAdd = false;

                        // 图片下载失败（msg.obj 为空）也计入失败
                        Bitmap bmp = (Bitmap) msg.obj;
                        String imageName = msg.getData().getString("imageName");
                        // A null bitmap short-circuits to false without calling saveToDcim, so a
                        // failed fetch counts as an error. The name comes from the message bundle,
                        // not the imageName field, because the worker loop may already have moved
                        // that field on to a later file.
                        isAdd = bmp != null && saveToDcim(bmp, imageName,MainActivity.this);
                        if (isAdd){
                            successCount ++;
                        } else {
                            errCount++;
                            Toast.makeText(MainActivity.this, "图片：" + imageName + "下载失败！", Toast.LENGTH_SHORT).show();
                        }

                        // Each name produces one -3 message, so the summary fires when the last
                        // message of the batch has been counted, whether it succeeded or failed.
                        if (successCount + errCount == fileCount){
                            mProgressBar.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "共下载！" + fileCount + "个：\n" +
                                    "失败：" + errCount + "个，" +
                                    " 成功：" + successCount + "个", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 5:

                        mProgressBar.setVisibility(View.VISIBLE);
                        data = msg.obj.toString();

                        downFileUrl = data.split("[$]")[0];
                        downFileName = data.split("[$]")[1];

                        File file = new File(sharePath);
                        System.out.println("路径是" + file.getPath());
                        if (file.exists()) {
                            System.out.println("文件已经存在");
                        } else {
                            file.mkdirs();
                        }
                        // The target is checked after the share folder is created. A name like
                        // "../x" resolves outside the folder, so message 6 is posted with -1 and
                        // no download starts. An IOException from the canonical-path lookup falls
                        // into the outer catch.
                        if (!isWithinFolder(file, new File(file, downFileName))) {
                            mHandler.obtainMessage(6, -1).sendToTarget();
                            break;
                        }
                        new downSharedFileThread().start();
                        break;

                    case 6://完成下载文件，并进行分享操作：
                        mProgressBar.setVisibility(View.GONE);

                        // obj is either the Integer posted by downSharedFileThread or the -1 from
                        // case 5. Any value above -1 counts as success, and the file is then
                        // opened at sharePath plus downFileName.
                        int msgInt = (int) msg.obj;

                        if (msgInt > -1) {

                            String pathname = sharePath+downFileName;
                            File f1 = new File(pathname);

                            ShareUtils.shareWechatFriend2(MainActivity.this, f1);

                        } else {
                            Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case 7:
                        // obj must be an Integer: 1 locks portrait, and any other value locks
                        // landscape.
                        int orientation = (int) msg.obj;
                        if (orientation == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    case 8:
                        // Passing true also removes cached files on disk, not only the in-memory
                        // cache.
                        webView.clearCache(true);
                        break;

                    case 10:    // 动态申请权限：

                        // obj is a comma-separated list of permission names. If any one is not yet
                        // granted, the whole list is requested in one call and handleMessage
                        // returns. The answer comes back in onRequestPermissionsResult under
                        // PERMISSION_REQUEST_CODE. If all are already granted, nothing is
                        // requested.
                        String[] permissions = msg.obj.toString().split(",");

                        for(String pr : permissions){
                            if (ContextCompat.checkSelfPermission(MainActivity.this, pr) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        permissions,
                                        PERMISSION_REQUEST_CODE);
                                return; // 只需启动一次请求
                            }
                        }
                        break;

                    case 30://调用 JS 回调函数：
                        JSONObject fx30 = (JSONObject) msg.obj;
                        String pams30 = fx30.getJSONObject("parameter").toString();
                        String name30 = fx30.getString("name");

                        // The parameter object becomes JSON text, and JSON.toJSONString then
                        // quotes that text. Name "cb" with parameter {"data":"abc"} therefore runs
                        // cb("{\"data\":\"abc\"}"), and the page must parse its single string
                        // argument itself.
                        webView.evaluateJavascript(name30 + "(" + JSON.toJSONString(pams30) + ");", null); // 参数作为转义后的 JS 字符串传入

                        break;

                    case 31:    //扫码：arg1 为 0 时启动扫码界面，否则从相册选图识别
                        if (msg.arg1 == 0){
                            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                            // Both routes report back to the page under ScanCallbackName: the
                            // capture screen through scanLauncher, the image picker through
                            // albumPickerLauncher.
                            scanLauncher.launch(intent);
                        } else {
                            albumPickerLauncher.launch("image/*");
                        }
                        break;

                    case 32://开始连续扫码：
                        // The isScanning checks turn repeated start or stop requests into no-ops.
                        if (scanOverlayManager != null && !scanOverlayManager.isScanning()) {
                            scanOverlayManager.startScanning();
                        }

                        break;

                    case 34://停止连续扫码：
                        if (scanOverlayManager != null && scanOverlayManager.isScanning()) {
                            scanOverlayManager.stopScanning();
                        }

                        break;

                    case 33:
                        JSONObject jo33 = (JSONObject) msg.obj;
                        String name = jo33.getString("name");


                        int colorInt;

                        Window window = getWindow();

                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 退出全屏
                        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor to
                        // take effect.
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 设置状态栏背景
                        //根据传来的参数切换状态栏的颜色：
                        switch (name){
                            case "1"://订单
                                colorInt = ContextCompat.getColor(MainActivity.this, R.color.OrderTop);
                                break;
                            case "2"://更多
                                colorInt = ContextCompat.getColor(MainActivity.this, R.color.MoreTop);
                                break;
                            // Name "10" hides the system bars and returns from handleMessage, so
                            // the status bar color stays as it was. FLAG_FULLSCREEN, cleared just
                            // above, is added back by hideSystemUI.
                            case "10": //进入摄像头界面，全屏显示
                                hideSystemUI();

                                return;
                            default:
                                colorInt = ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark);
                                break;
                        }

                        window.setStatusBarColor(colorInt);

                        // 计算颜色的深浅程度
                        double darkness = 1-(0.299 * Color.red(colorInt) + 0.587 * Color.green(colorInt) + 0.114 * Color.blue(colorInt))/255;

                        if(darkness<0.5){
                            // 浅色背景：设置为浅色状态栏（白底黑字）
                            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }else{
                            // 深色背景：恢复默认（浅色文字）
                            window.getDecorView().setSystemUiVisibility(0);
                        }
                        break;
                }
            } catch (Exception e) {
                showAlertDialog(e.getMessage());
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*注册 ActivityResultLauncher 用于处理：
            scanLauncher：启动扫码 Activity 并接收结果。
            albumPickerLauncher：从相册或文件中选图，拿到图片 Uri 再解析二维码。*/
        // 初始化扫码结果回调
        initScanLauncher();
        // 初始化相册选择回调：
        initAlbumPickerLauncher();

        // The two launchers are registered above, before the layout is set, because
        // registerForActivityResult must be called before the activity reaches the STARTED state.
        setContentView(R.layout.activity_main);
        /*这行代码在可调试（debug）构建中启用 WebView 的 DevTools 调试功能，允许你使用 Chrome 的 chrome://inspect/#devices 页面连接到应用内的 WebView，方便调试 JS、查看 DOM、拦截网络请求等。*/
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mProgressBar = findViewById(R.id.pb);
        mProgressBar.setVisibility(View.GONE);

        //分享图片用的路径
        sharePath = this.getApplication().getCacheDir().getAbsolutePath() + "/shareDoc/";
        // sharePath ends with a separator, which case 6 relies on when it appends downFileName
        // directly. It is set before initWebView loads the page, so share requests from the page
        // find it set.
        path = sharePath;

        Bundle bundle = getIntent().getExtras();

        // A non-empty "url" extra replaces webUrl and leaves the orientation free. With no extras,
        // or a missing or empty url, the activity is locked to portrait.
        if (bundle != null) {

            String url = bundle.getString("url");

            if (url == null || url.isEmpty()) {

                // 设置竖屏方向
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } else {
                webUrl = url;
            }
        } else {
            // 设置竖屏方向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }


        webView = findViewById(R.id.webView);

        // 注册快捷方式
        registerShortcuts();

        // The shortcut built in registerShortcuts starts this activity with action "item1", so
        // opening the app from it clears the WebView cache before the page loads.
        if (Objects.equals(getIntent().getAction(), "item1")) {
            webView.clearCache(true);
        }

        // initWebView creates webAppInterface, which the overlay callback set up below reads.
        // requestPermissions only posts message 10, so the actual request runs from the queue
        // after onCreate returns.
        initWebView();

        // 请求权限
        requestPermissions();

        initScanOverlayManager();

        setStatusBarPadding();
    }

    private void initScanOverlayManager() {
        FrameLayout overlayContainer = findViewById(R.id.scanOverlayContainer);
        PreviewView previewView = findViewById(R.id.scanPreviewView);
        // Each overlay result is wrapped as message 30 for ContinuousScanCallbackName and posted,
        // so the JavaScript call runs on the main thread whatever thread the callback comes from.
        // A failure while building the message is only logged.
        scanOverlayManager = new ScanOverlayManager(this, this, overlayContainer, previewView);

        scanOverlayManager.setScanCallback(new ScanOverlayManager.ScanCallback() {
            @Override
            public void onScanResult(String result) {
                try {
                    Message m = mHandler.obtainMessage();
                    m.what = 30;
                    JSONObject fx30 = new JSONObject();
                    fx30.put("name", webAppInterface.ContinuousScanCallbackName);
                    JSONObject pams30 = new JSONObject();
                    pams30.put("data", result);
                    fx30.put("parameter", pams30);
                    m.obj = fx30;
                    m.sendToTarget();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private ActivityResultLauncher<String> albumPickerLauncher;

    /*这里使用了 Android 的 Activity Result API 替代传统的 startActivityForResult。

            功能：

            注册从系统相册选图返回后的回调。

            如果用户成功选择了图片，Uri 会被传给 decodeQRCodeFromUri() 来识别二维码。

            如果没有选择图片，则返回空数据，并通过 JavaScript 回调通知前端为空字符串。*/
    private void initAlbumPickerLauncher() {
        albumPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        if (uri != null) {
                            // This runs in the result callback on the main thread;
                            // decodeQRCodeFromUri reads and decodes the whole image before it
                            // returns.
                            decodeQRCodeFromUri(uri);
                        } else {
                            Toast.makeText(MainActivity.this, "未选择图片", Toast.LENGTH_SHORT).show();

                            Message m = mHandler.obtainMessage();
                            m.what = 30;
                            JSONObject fx30 = new JSONObject();
                            fx30.put("name", webAppInterface.ScanCallbackName);
                            JSONObject pams30 = new JSONObject();
                            pams30.put("data", "");
                            fx30.put("parameter", pams30);

                            m.obj = fx30;
                            m.sendToTarget();
                        }
                    }
                }
        );
    }

    private ActivityResultLauncher<Intent> scanLauncher;

    /*创建一个 ActivityResultLauncher，用于启动扫码界面并接收扫码结果。

        核心逻辑：

            如果扫码成功（resultCode 为 OK 且有数据），调用 handleScanResult() 处理结果。

            否则 Toast 提示“扫描取消”，并通过 JavaScript 回调通知前端为空字符串。*/
    private void initScanLauncher() {
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // Because a missing Intent is treated as a cancel here, handleScanResult
                        // gets a non-null Intent from this path, though it still guards against
                        // null.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            handleScanResult(result.getData());
                        } else {
                            Toast.makeText(MainActivity.this, "扫描取消", Toast.LENGTH_SHORT).show();

                            Message m = mHandler.obtainMessage();
                            m.what = 30;
                            JSONObject fx30 = new JSONObject();
                            fx30.put("name", webAppInterface.ScanCallbackName);
                            JSONObject pams30 = new JSONObject();
                            pams30.put("data", "");
                            fx30.put("parameter", pams30);

                            m.obj = fx30;
                            m.sendToTarget();
                        }
                    }
                }
        );
    }

    /**
     * Reads the "SCAN_RESULT" extra and sends it, or an empty string if it is absent, to
     * ScanCallbackName through message 30. A null Intent gets the same empty reply. A failure
     * while building the message shows a toast and sends nothing.
     */
    private void handleScanResult(Intent data) {
        try {
            JSONObject fx30;
            Message m;

            // 判断扫描结果是否为空
            if (data == null) {
                // 扫描结果为空时返回一个空数据对象
                m = mHandler.obtainMessage();
                m.what = 30;
                fx30 = new JSONObject();
                fx30.put("name", webAppInterface.ScanCallbackName);
                JSONObject pams30 = new JSONObject();
                pams30.put("data", "");
                fx30.put("parameter", pams30);

                m.obj = fx30;
                m.sendToTarget();
                return;
            }

            // 从Intent中获取扫描结果
            String intentContents = data.getStringExtra("SCAN_RESULT");   // 原始扫描结果

            // 如果扫描结果为空，则设为空字符串
            if (intentContents == null) intentContents = "";

            // 发送扫描结果
            m = mHandler.obtainMessage();
            m.what = 30;
            fx30 = new JSONObject();
            fx30.put("name", webAppInterface.ScanCallbackName);
            JSONObject pams30 = new JSONObject();
            pams30.put("data", intentContents);
            fx30.put("parameter", pams30);

            m.obj = fx30;
            m.sendToTarget();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "扫描结果处理失败", Toast.LENGTH_SHORT).show();
        }
    }

    /*根据Android版本和状态栏样式设置适当的内边距*/
    void setStatusBarPadding(){
        // On Android R and later, the WebView padding follows the live insets: left and right from
        // the system bars, top from the status bar, bottom from the navigation bar. Returning
        // CONSUMED stops the insets from reaching child views. Each time insets arrive, the
        // light-status-bar flag is merged into the current flags. Older versions pad only the top,
        // using a height read once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
                // 获取状态栏、导航栏和系统栏的窗口插入信息
                Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()); //状态栏插入（高度）
                Insets navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()); //底部的高度
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()); //包括状态栏和导航栏的系统栏。

                // 设置视图的内边距，以适应状态栏（顶部）和导航栏（底部）的位置
                view.setPadding(systemBarsInsets.left, statusBarInsets.top, systemBarsInsets.right, navBarInsets.bottom);

                // 获取当前窗口
                Window window = getWindow();

                // 如果状态栏需要调整为亮色模式（如状态栏文字和背景调整）
                int flags = window.getDecorView().getSystemUiVisibility();

                if (isLightStatusBar()) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 状态栏内容改为深色
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 状态栏内容改为浅色
                }

                // 设置修改后的状态栏模式
                window.getDecorView().setSystemUiVisibility(flags);

                return WindowInsetsCompat.CONSUMED; // 表示已消费该事件
            });
        }else{
            int statusBarHeight = getStatusBarHeight();
            webView.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    // 判断是否需要亮色状态栏
    private boolean isLightStatusBar() {
        // 目前始终使用亮色状态栏
        return true;
    }


    // 获取状态栏高度的辅助方法
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name. getIdentifier returns 0 when the name is not
        // found, which leaves the result at 0 and the WebView without top padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        // 检查是否找到状态栏高度资源，如果找到了，则获取其像素值
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        // 返回状态栏高度
        return result;
    }

    private void registerShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        //只要创建了快捷方式，长按应用图标会自动弹出一个列表，显示该应用支持的快捷方式（ShortcutInfo）列表。
        ShortcutInfo shortcut1 = new ShortcutInfo.Builder(this, "shortcut1")
                .setShortLabel("菜单1")
                .setLongLabel("清理缓存")
                .setIcon(Icon.createWithResource(this, R.drawable.ic_launcher_background))
                .setIntent(new Intent(Intent.ACTION_VIEW, null, this, MainActivity.class)
                        .setAction("item1"))
                .build();

        // setDynamicShortcuts replaces the app's whole dynamic set, so calling this on every
        // onCreate leaves one shortcut rather than adding copies.
        shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut1));

    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();

        // 获取系统字体缩放比例，用于调整WebView的文本大小
        final float fontScale = getResources().getConfiguration().fontScale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /*setOnApplyWindowInsetsListener() 是一个用于监听 WindowInsets 的方法，推荐使用 WindowInsetsCompat 来处理系统栏（比如状态栏、导航栏）的边缘内容显示问题。*/
            ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                view.setPadding(0, imeInsets.top, 0, navInsets.bottom);

                return WindowInsetsCompat.CONSUMED;
            });
        } else {
            int statusBarHeight = getStatusBarHeight();
            webView.setPadding(0, statusBarHeight, 0, 0);
        }

/*
        JavaScript支持：启用WebView的JavaScript交互
        文件访问：允许应用访问本地文件和内容提供者的内容*/

        // 启用JavaScript支持
        settings.setJavaScriptEnabled(true);
        // 允许应用加载文件
        settings.setAllowFileAccess(true);
        // 允许从内容提供者访问内容
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link stays in the WebView only when its host equals webUrl's host.
                // Objects.equals also handles a null host, so "tel:123", which has no host, goes
                // to an outside app. Both branches return true, so this client handles every
                // navigation itself.
                if (!Objects.equals(Uri.parse(url).getHost(), Uri.parse(webUrl).getHost())) {
                    // 外部网址交给系统浏览器打开，不在带 lorlenixApp 接口的 WebView 中加载
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });

        /*在Android开发中，WebChromeClient 是用于处理 WebView 在加载网页时与用户交互相关的事件的类，比如JavaScript弹窗、文件上传、权限请求等。*/
        // 设置WebView的Chrome客户端
        webView.setWebChromeClient(new WebChromeClient() {
            // 旧版 WebView 的文件选择方法（单参数）
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // Stores the callback that onActivityResult answers under
                // FILE_CHOOSER_RESULT_CODE; the picker is limited to images.
                mUploadMessage = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                // 启动系统的文件选择器
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "选择图片"), FILE_CHOOSER_RESULT_CODE);
            }

            // 旧版 WebView 的文件选择方法（带文件类型）
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Unlike the other two overloads, this one ignores acceptType and lets any file
                // type be picked.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");  // 可以修改具体的文件类型
                startActivityForResult(Intent.createChooser(i, "选择图片"), FILE_CHOOSER_RESULT_CODE);
            }

            // 旧版 WebView 的文件选择方法（带捕获参数）
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");  // 指定文件类型
                startActivityForResult(Intent.createChooser(i, "选择图片"), FILE_CHOOSER_RESULT_CODE);
            }

            // 文件选择方法，支持多选
            // For Android API >= 21 (5.0 OS)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadMessages = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

                // 获取允许的文件类型
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0) {
                    intent.setType(acceptTypes[0]);
                } else {
                    intent.setType("image/*");
                }
                try {
                    startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        // 配置WebView属性
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setDomStorageEnabled(true);  // 启用DOM存储

        mWebSettings.setAllowFileAccess(true);  // 允许文件访问
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");// 设置WebView的文本编码为UTF-8

        mWebSettings.setAllowContentAccess(true);  // 允许从内容提供者加载内容

        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);

        // The text zoom below follows the system font scale, so 1.5 becomes 150 percent; the int
        // cast drops any fraction.
        webView.requestFocus();

        // 设置WebView的文本缩放比例
        settings.setTextZoom((int) (fontScale * 100));

        /*View.LAYER_TYPE_HARDWARE：启用硬件加速，提高性能。
            View.LAYER_TYPE_SOFTWARE：使用软件渲染。
            View.LAYER_TYPE_NONE：默认渲染类型。*/
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 设置User-Agent
        webView.getSettings().setUserAgentString("LorlenixYJJ");

        // 设置JavaScript接口
        webAppInterface = new WebAppInterface(this, mHandler);
        // Page scripts reach webAppInterface as window.lorlenixApp. The interface shares mHandler,
        // so its requests turn into the numbered messages handled above.
        webView.addJavascriptInterface(webAppInterface, "lorlenixApp");

        // 加载URL
        webView.loadUrl(webUrl);

    }

    /*清除状态栏的透明标志：WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 是 Android 中用于设置状态栏透明的标志。通过调用 window.clearFlags() 方法，可以移除这个标志。
                设置 SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 和 SYSTEM_UI_FLAG_LAYOUT_STABLE：让内容延伸到状态栏区域，并保持布局稳定。
                添加 FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS 标志：WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS 标志允许应用自定义系统栏（例如状态栏和导航栏）的背景。当设置这个标志时，系统栏的背景由应用控制，而不是由系统默认控制。
                设置状态栏颜色为透明：window.setStatusBarColor(Color.TRANSPARENT) 设置状态栏的颜色为完全透明。*/
    protected void setStatusBarFullTransparent() {
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 清除透明状态栏标志
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); // 设置全屏布局标志
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 设置状态栏背景
        window.setStatusBarColor(Color.TRANSPARENT); // 设置状态栏为透明
    }

    private static final int PERMISSION_REQUEST_CODE = 1001;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Denied names are collected in request order. If a denied permission reports that no
        // rationale should be shown, one toast appears and the method returns at once, skipping
        // the list of the rest. performActionWithPermissions runs only when every permission was
        // granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            // 把每个请求结果拼进去
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    msg.append(permissions[i]).append("\n");

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) { //用户勾选了“不再询问”，提示手动开启权限
                        Toast.makeText(this, "权限被拒绝且用户选择了不再询问，请手动开启权限", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

            if (allGranted) {
                Toast.makeText(this, "权限请求成功", Toast.LENGTH_SHORT).show();
                performActionWithPermissions();
            } else {
                Toast.makeText(this, "以下权限被拒绝:\n" + msg.toString(), Toast.LENGTH_LONG).show();

            }
        }
    }

    private void performActionWithPermissions() {
        // 执行需要这些权限的操作
        Toast.makeText(this, "执行需要权限的操作", Toast.LENGTH_SHORT).show();
    }

    private void requestPermissions() {
        // Posts message 10 instead of requesting directly, so startup permissions go through the
        // same check as requests from the page.
        mHandler.obtainMessage(10, "android.permission.CAMERA,android.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE").sendToTarget();
    }

    // 把图片保存到相册（DCIM 目录）：
    public boolean saveToDcim(Bitmap bmp, String fileName2, Context ctx) {

        // Writes the bitmap as a JPEG at quality 100 into a new MediaStore image row. Returns true
        // after the write and the scan broadcast. Returns false if opening or writing the stream
        // throws; in that case the inserted row is deleted, so no empty entry is left.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName2); // 文件名
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName2); // 描述
        // 注意 MIME_TYPE
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // 分享的类型

        // RELATIVE_PATH is a MediaStore column available from Android 10 (API 29) onward.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/示例图库"); // sd/DCIM/ +文件夹名称

        Uri uri = ctx.getContentResolver().
                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try (OutputStream outStream = ctx.getContentResolver().openOutputStream(uri)) { // 出错时也关闭

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null) ctx.getContentResolver().delete(uri, null, null); // 删除保存失败的空条目
            return false;
        }

        //扫描文件保存的路径，以使相册中出现新保存的文件;
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast carries the content Uri returned by insert, not a file path.
        intent.setData(uri);
        ctx.sendBroadcast(intent);

        return true;
    }

     /*使用 ZXing 识别图片中的二维码，并把结果回调给前端*/
    private void decodeQRCodeFromUri(Uri imageUri) {
        try {
            JSONObject fx30;
            Message m;

            // 读取图片
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

            // 解码二维码
            int width = bitmap.getWidth();
            // All pixels are copied into one ARGB int array of width*height, so a 1000x1000 image
            // takes four million bytes. MultiFormatReader tries its known formats. decode throws
            // when nothing is found, which leads to the empty reply in the catch.
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = new MultiFormatReader().decode(binaryBitmap);
            String qrCodeText = result.getText();

            m = mHandler.obtainMessage();
            m.what = 30;
            fx30 = new JSONObject();
            fx30.put("name", webAppInterface.ScanCallbackName);
            JSONObject pams30 = new JSONObject();
            pams30.put("data", qrCodeText);
            fx30.put("parameter", pams30);

            m.obj = fx30;
            m.sendToTarget();

            Toast.makeText(this, "识别成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();

            Message m = mHandler.obtainMessage();
            m.what = 30;
            JSONObject fx30 = new JSONObject();
            fx30.put("name", webAppInterface.ScanCallbackName);
            JSONObject pams30 = new JSONObject();
            pams30.put("data", "");
            fx30.put("parameter", pams30);

            m.obj = fx30;
            m.sendToTarget();
        }
    }


    // 此处为了获取网络图片，定义了一个方法getHttpBitmap(String url)，它的参数是String类型的网络图片路径url

    public static Bitmap getHttpBitmap(String url) {

        URL myFileUrl;

        Bitmap bitmap = null;

        try {

            // Blocking network fetch, called from downloadImageThread. Any exception is logged and
            // yields null, as does a stream that decodeStream cannot decode. The finally block
            // disconnects whenever the stream was opened.
            myFileUrl = new URL(url);

            //得到连接

            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

            //得到数据流

            conn.connect();

            try (InputStream is = conn.getInputStream()) { // 出错时也关闭数据流并断开连接

                Log.i("MyTag", "******************InputStream:" + is + "******************");

                //读取图片

                bitmap = BitmapFactory.decodeStream(is);

                //关闭数据流

                is.close();

            } finally {
                //断开连接
                conn.disconnect();
            }

        } catch (Exception e) {

            Log.i("MyTag", "******************************************");

            Log.i("MyTag", "error:" + e.toString());

        }

        Log.i("Debug", "bitmap:" + bitmap);

        return bitmap;

    }

    String sharePath;
    String path;

    private static boolean isWithinFolder(File base, File target) throws IOException {
        // Compares canonical paths, so ".", ".." and symlinks are resolved first. The appended
        // separator stops a sibling with a longer name from matching: with base /c/shareDoc,
        // /c/shareDocX/a fails and /c/shareDoc/a passes. A target equal to the base fails too.
        // getCanonicalPath can throw IOException, which both callers catch.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /*其他*/
    private void hideSystemUI() {
        // 获取当前窗口的系统 UI 可见性
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        //1.隐藏状态栏：FLAG_FULLSCREEN
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //SYSTEM_UI_FLAG_HIDE_NAVIGATION 用于隐藏导航栏。
        //SYSTEM_UI_FLAG_FULLSCREEN 用于隐藏状态栏。
        //SYSTEM_UI_FLAG_IMMERSIVE_STICKY 是为了支持用户交互来显示导航栏，隐藏它们有一定延迟（即用户滑动屏幕边缘时会显示状态栏或导航栏，几秒后自动再次隐藏）。
        // 2. 在当前状态上加上这些标志
        getWindow().getDecorView().setSystemUiVisibility(
                uiOptions | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        );
    }

    // 显示AlertDialog的方法
    private void showAlertDialog(String message) {
        // 创建AlertDialog的构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 设置标题
        builder.setTitle("提示");

        // 设置消息内容
        builder.setMessage(message);

        // 设置“确定”按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击确定按钮后关闭对话框
                dialog.dismiss();
            }
        });

        // 创建并显示AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * 每一次文件选择请求都可以携带一个请求码，然后当操作结束后在onActivityResult添加对返回值的处理，便可确认对哪一次操作的响应
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles three kinds of request: the WebView file chooser; codes 2001 and 2002, forwarded
        // to webAppInterface.imagePicker only on RESULT_OK; and 828, whose reply is built here.
        // Other codes are ignored.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {

            if (null == mUploadMessage && null == mUploadMessages) return;

            //单文件回调
            if (null != mUploadMessage && null == mUploadMessages) {

                // A cancelled pick or a missing Intent still delivers null. The WebView needs a
                // reply to each chooser request before it opens another, so the callback is called
                // even on cancel.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            //多文件回调
            else if (null != mUploadMessages) {
                // Multi-select pickers return their items in ClipData, while a single pick may
                // come only as the data Uri read through getDataString. Two picked images give a
                // two-element array. A cancel leaves results null, which means no file was chosen.
                Uri[] results = null;
                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();


                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    } else if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                mUploadMessages.onReceiveValue(results);
                mUploadMessages = null;
            }

        } else if ((requestCode == 2001 || requestCode == 2002) && resultCode == RESULT_OK) {

            try {

                webAppInterface.imagePicker.handleActivityResult(requestCode, resultCode, data);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } else if (requestCode == 828) {

            try {
                Integer code = 0;
                // The cancel reply and the success reply both carry code 0; the page tells them
                // apart by data being "" or an array.
                if (resultCode != RESULT_OK) {

                    JSONObject jo = new JSONObject();
                    jo.put("code", code);
                    jo.put("msg", "选取图片");
                    jo.put("data", "");
                    webAppInterface.send2JS(webAppInterface.selectImageCB, jo);

                    Log.e("####", "选取图片 取消");
                    return;
                }

                /**************照片***********************************/

                JSONArray jArr = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                // The array holds one entry for the captured photo: its file path, its content
                // Uri, and a base64 string made from revitionImageSize called with 600 and 600. If
                // that throws IOException, base64 is an empty string and the rest is still sent.
                jsonObject.put("realPath", webAppInterface.imagePicker.photoFile.getAbsolutePath());

                jsonObject.put("path", webAppInterface.imagePicker.photoURI.toString());

                try {

                    String ss = webAppInterface.imagePicker.bitmapToBase64(webAppInterface.imagePicker.
                            revitionImageSize(webAppInterface.imagePicker.photoFile.getAbsolutePath(), 600, 600));

                    jsonObject.put("base64", ss);
                } catch (IOException e) {

                    jsonObject.put("base64", "");
                }

                jArr.add(jsonObject);
                JSONObject jo = new JSONObject();
                jo.put("code", code);
                jo.put("msg", "选取图片");
                jo.put("data", jArr);
                webAppInterface.send2JS(webAppInterface.selectImageCB, jo);

                Log.e("####", "选取图片");

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //重写返回键，防止网页返回时直接退出应用。
    private long firstTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // webUrl changes only in onCreate, from the "url" extra, so this test depends on how the
        // activity was started, not on the page now shown. With a custom start address, every key
        // goes to the default handling.
        try {
            /*用于判断当前 WebView 加载的 URL 是否是首页地址。
            作用：如果当前加载地址不是这个指定网址，就直接调用父类的 onKeyUp 方法，不执行下面的逻辑。
            相当于说：只有在访问这个网址时，才执行后续的按键处理逻辑。*/
            if (!"https://app.example:4500/".equals(webUrl)) {
                return super.onKeyUp(keyCode, event);
            }

           /*keyCode == KeyEvent.KEYCODE_BACK：检查是否按下了返回键。
            event.getAction() == KeyEvent.ACTION_UP：只有当按键被松开时才执行以下代码，避免按下时执行一次，松开时又执行一次。*/
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                /*执行前端页面的 JavaScript 方法 "back()"。
                这里会调用网页中名为 back() 的 JS 函数，返回 0 时表示可以退出。*/
                webView.evaluateJavascript("javascript: back()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns the result JSON-encoded, so a number 0
                        // arrives as "0" and a string "0" would arrive quoted and not match.
                        // Presses pair by time: with firstTime 0, a press at 10000 ms shows the
                        // hint and stores 10000. A press at 11500 ms is 1500 apart and exits; one
                        // at 12500 ms would show the hint again.
                        long secondTime = System.currentTimeMillis();
                        //value 是 JS 返回的字符串
                        if ("0".equals(value)) { // back() 不存在或未返回数字时不退出
                            if (secondTime - firstTime > 2000) {
                                Toast.makeText(MainActivity.this, "再按一次退出系统", Toast.LENGTH_LONG).show();
                                firstTime = secondTime;
                            } else {//两次按键小于2秒时，退出应用
                                System.exit(0);
                            }
                        }
                    }
                });
                // The key is consumed at once; the exit decision comes later, in the callback on
                // the main thread.
                return true;
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        /*在首页地址下，其他按键事件也被消费，不交给父类处理。*/
        return true;
    }

    /**
     * Worker for message 2. It runs the blocking download off the main thread and reports to case
     * 3, reading the URL and name that the handler set just before start().
     */
    class downLoadFileThread extends Thread {
        @Override
        public void run() {
            // 下载运行的处理

            String str = downloadFile(downFileUrl, downFileName);

            Message m = mHandler.obtainMessage();

            m.what = 3;
            m.obj = str;

            mHandler.sendMessage(m);
        }

        /**
         * Uses the public Downloads folder when external storage is mounted, otherwise the app's
         * internal files folder.
         */
        public String getDownloadFolderPath(Context context) {
            // 检查外部存储是否可用
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 获取Download文件夹路径
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                return downloadFolder.getAbsolutePath();
            } else {
                // 如果外部存储不可用，使用内部存储（context.getFilesDir()）作为备用
                return context.getFilesDir().getAbsolutePath();
            }
        }

        private String downloadFile(String fileUrl, String fileName) {

            String filePath = getDownloadFolderPath(MainActivity.this);
            File file = new File(filePath, fileName);

            try {
                // Names that resolve outside the folder, such as "../x", are rejected before any
                // connection opens. Only HTTP 200 writes the file, copying 1 KB chunks until read
                // reports no more bytes. FileOutputStream overwrites any existing file with the
                // same name.
                if (!isWithinFolder(new File(filePath), file)) {
                    return "文件名无效";
                }
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // 检查HTTP响应码
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // 获取输入流，创建FileOutputStream用于写入文件（出错时也关闭两个流并断开连接）
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(file)) {

                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        // 关闭流
                        outputStream.close();
                        inputStream.close();
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    return "发生网络异常！";
                }
            } catch (Exception e) {
                // The exception's message becomes the result, so a connection failure reaches case
                // 3 as a failure rather than as success.
                return e.getMessage();
            }

            return "";
        }
    }


    /**
     * Fetches each name in fileNames one after another from iUrl + "/" + name. It posts one -3
     * message per name, bitmap or null, which is what lets case -3 know when the batch is
     * complete.
     */
    class downloadImageThread extends Thread {//下载图片
        @Override
        public synchronized void run() {

            for (int i = 0; i < fileNames.length; i++) {
                imageName =fileNames[i];
                imageUrl = iUrl + "/" + imageName;

                Bitmap bmp = MainActivity.getHttpBitmap(imageUrl);// 从Url地址中获取Bitmap图片

                Message msgImg = mHandler.obtainMessage();

                msgImg.what = -3;
                msgImg.obj = bmp;
                msgImg.getData().putString("imageName", imageName);

                msgImg.sendToTarget();// 给UI主线程发送消息
            }
        }
    }

    /**
     * Worker for message 5. It downloads into the share folder through HttpDownloader and posts
     * the int result as message 6, where a value above -1 leads to sharing and any other value to
     * a failure toast.
     */
    class downSharedFileThread extends Thread {
        @Override
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();

            int i = httpDownloader.downloadFiles(downFileUrl, sharePath + "/", downFileName);
            //下载结果的处理：

            Message m = mHandler.obtainMessage();
            m.what = 6;
            m.obj = i;
            m.sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field after release makes messages 32 and 34 that arrive later skip the
        // released manager.
        if (scanOverlayManager != null) {
            scanOverlayManager.release();
            scanOverlayManager = null;
        }
    }


}
