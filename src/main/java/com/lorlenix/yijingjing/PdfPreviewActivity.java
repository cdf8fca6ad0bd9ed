/*
 * Downloads a PDF report from a URL passed in the launching intent, renders each page to a bitmap,
 * shows one page at a time, and prints the current page or all pages on a Bluetooth printer.
 * onCreate starts downloadPDFThread, which posts a result code to mHandler; mHandler renders the
 * saved file into bitmaps and enables navigation and printing. The print buttons post codes to
 * sHandler, which calls PrintCurrPage or AllPrints. Both read the printer address and model from
 * the local database and choose a driver by the model prefix: CPCL for the CC3/CC4/CS4/HDT334
 * family, ZQPrinterSDK for "AB", and ESC/P over a Bluetooth pipe for "DS". The pages list,
 * CurrPage, Pages, pipe and printerReady are shared between these paths and the background
 * threads.
 */
package com.lorlenix.yijingjing;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dascom.print.PrintCommands.ESCP;
import com.dascom.print.Transmission.BluetoothPipe;
import com.dascom.print.Transmission.Pipe;
import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.lorlenix.yijingjing.util.BluetoothUtil;
import com.lorlenix.yjj.util.HttpDownloader;
import com.lorlenix.yijingjing.util.ImagePiece;
import com.lorlenix.yijingjing.util.ImageSplitter;
import com.lorlenix.yijingjing.util.PicFromPrintUtils;
import com.lorlenix.yijingjing.util.ToastUtils;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zqprintersdk.ZQPrinterSDK;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

public class PdfPreviewActivity extends AppCompatActivity {
    protected String TAG = "LorleNix";
    private String PdfUrl;
    private Button retBtn;
    private Button prvBtn;
    private Button nextBtn;
    private Button printBtn;
    private Button allPrintBtn;
    /**
     * Index into bitmaps of the page on screen; onCreate first sets it from the intent's "Pages"
     * extra, so the caller chooses the starting page.
     */
    private int CurrPage = 0;
    private int Pages = 0;//当前页,和总页数,
    private ProgressBar mProgressBar;
    private TextView Tstxt;
    /**
     * Rendered pages in document order, filled once by mHandler after the download succeeds;
     * navigation and both print methods read from it.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Directory for the downloaded report, ending in a slash, so the file name can be appended
     * directly as FilePath + "printPrev.pdf".
     */
    private String FilePath;
    /**
     * Volatile because the DS status-poll thread writes it while sHandler reads it on another
     * thread; false blocks new print requests until the poll ends.
     */
    volatile boolean printerReady = true;

    /**
     * Receives the download result from downloadPDFThread: 1 means the file was saved, 0 means the
     * download failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    File pdfFile = new File(FilePath + "printPrev.pdf");
                    // Rendering runs here on the thread the handler is bound to, so the screen
                    // waits until every page has been converted.
                    bitmaps = pdfToBitmap(pdfFile);

                    // The print buttons are enabled only after a successful render, so bitmaps is
                    // filled before either print method can read it.
                    printBtn.setEnabled(true);
                    allPrintBtn.setEnabled(true);

                    //判断是否有上一页或下一页
                    if (bitmaps.size() > 0 && CurrPage == 0) {
                        // Prev is disabled only when showing the first page; next is disabled when
                        // the current page is the last, e.g. with 3 pages and CurrPage 2, size
                        // equals CurrPage + 1.
                        prvBtn.setEnabled(false);
                    } else {
                        prvBtn.setEnabled(true);
                    }
                    if (bitmaps.size() == (CurrPage + 1)) {
                        nextBtn.setEnabled(false);
                    } else {
                        nextBtn.setEnabled(true);
                    }

                    mProgressBar.setVisibility(View.GONE);
                    // If the PDF gave no pages, or the start page from the intent is past the end,
                    // get throws, the catch below shows the exception message, and Pages stays 0.
                    imageView.setImageBitmap(bitmaps.get(CurrPage));
                    Pages = bitmaps.size();

                } else if (msg.what == 0) {
                    // On a failed download the print and next buttons are turned off, so no print
                    // or page step can read an empty page list.
                    mProgressBar.setVisibility(View.GONE);
                    printBtn.setEnabled(false);
                    allPrintBtn.setEnabled(false);
                    nextBtn.setEnabled(false);
                    Toast.makeText(PdfPreviewActivity.this, "报表文件下载出错", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(PdfPreviewActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Bluetooth connection for DS printers, shared by both print methods and the status-poll
     * thread; it is reused while non-null and closed and cleared by the poll.
     */
    Pipe pipe;

    /**
     * Created without a Looper, so it binds to the thread that builds the activity. Codes: 0
     * prints all pages, 1 prints the current page, 3 restores the print buttons and hides
     * progress. Both print methods run inside handleMessage, so their sleeps hold this thread
     * until they return; the DS status poll runs on its own thread, and while it runs printerReady
     * is false and codes 0 and 1 only answer that the printer is busy.
     */
    private Handler sHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!printerReady) {
                    ToastUtils.showLong(PdfPreviewActivity.this, "打印机忙，请稍后重试！");
                    return;
                }
                mProgressBar.setVisibility(View.VISIBLE);
                Tstxt.setText("正在打印...");
                Tstxt.setVisibility(View.VISIBLE);

                allPrintBtn.setVisibility(View.GONE);
                AllPrints();
            } else if (msg.what == 1) {
                if (!printerReady) {
                    ToastUtils.showLong(PdfPreviewActivity.this, "打印机忙，请稍后重试！");
                    return;
                }
                mProgressBar.setVisibility(View.VISIBLE);
                Tstxt.setText("正在打印...");
                Tstxt.setVisibility(View.GONE);

                printBtn.setVisibility(View.GONE);
                PrintCurrPage(CurrPage);
            } else if (msg.what == 3) {
                Tstxt.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                printBtn.setVisibility(View.VISIBLE);
                allPrintBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Prints one rendered page, chosen by index into bitmaps, on the printer saved in the
     * database. Every return path posts code 3, so the print buttons come back and progress is
     * hidden; on an exception, code 3 is posted twice, which only repeats the same UI reset.
     */
    private void PrintCurrPage(int page) {
        try {
            SQLiteOpenHelper helper = new DatabaseHelper(PdfPreviewActivity.this, "YjjDb");
            SQLiteDatabase db = helper.getReadableDatabase();
            // The printer settings are read from a fixed row of printInfo with id 1.
            int oldId = 1;

            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"},
                    "id=?", new String[]{String.valueOf(oldId)}, null, null, null);

            String bdAddr = "", prtType = "";

            // If more than one row matched, the values from the last row win; if none matched,
            // both strings stay empty and the setup dialog below is shown.
            while (cursor.moveToNext()) {
                bdAddr = cursor.getString(cursor.getColumnIndex("address"));
                prtType = cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            helper.close();
            // getString can return null for a NULL column, so both null and empty model names send
            // the user to BluetoothActivity to choose a printer.
            if (prtType == null || prtType.isEmpty()) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PdfPreviewActivity.this);

                builder.setTitle("打印提示").setMessage("请先设置打印机").setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //跳转到打印设备列表列表
                                Intent intent = new Intent();
                                intent.setClass(PdfPreviewActivity.this, BluetoothActivity.class);

                                PdfPreviewActivity.this.startActivity(intent);

                            }
                        }).create().show();
                // Code 3 puts the print buttons back even though nothing was printed.
                sHandler.sendEmptyMessage(3);
                return;
            }

            // Only the text before the first '-' or '_' selects the driver; for example,
            // "HDT334A-01" and "HDT334A_01" both give "HDT334A".
            String[] arr = prtType.replace("-", "_").split("_");
            Bitmap pics = bitmaps.get(page);

            if (arr[0].equals("CC3") || arr[0].equals("CC4") || arr[0].equals("CS4") || arr[0].equals("HDT334")
                    || arr[0].equals("HDT334A")) {
                zp_cpcl_BluetoothPrinter printer = new zp_cpcl_BluetoothPrinter(this);
                boolean connected = printer.connect(bdAddr);

                // A failed connect only shows a message; the code still goes on to send the page.
                if (!connected) {
                    Toast.makeText(this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
                // The page is scaled to a fixed target size per model (600 for CC3, 825 for the
                // others in this group) before being sent.
                Bitmap bm_compressed = null;
                if (arr[0].equals("CC3")) {
                    bm_compressed = PicFromPrintUtils.compressPic(pics, 600);
                } else {
                    bm_compressed = PicFromPrintUtils.compressPic(pics, 825);
                }
                // The piece count comes from the scaled height: 1200 pixels gives 40 pieces for
                // HDT334/HDT334A and 20 for the other CPCL models, so each piece is about 30 or 60
                // pixels tall.
                int rows = arr[0].equals("HDT334") || arr[0].equals("HDT334A")?bm_compressed.getHeight() / 30:bm_compressed.getHeight() / 60;
                List<ImagePiece> chunk = ImageSplitter.split(bm_compressed, 1, rows);
                int index, hh;

                // Each piece is sent as its own CPCL page sized to that piece, so the strips print
                // one after another to form the whole page.
                for (int ik = 0; ik < chunk.size(); ik++) {
                    hh = chunk.get(ik).bitmap.getHeight();
                    printer.pageSetup(chunk.get(ik).bitmap.getWidth(), hh);
                    printer.drawGraphic(0, 0, 0, 0, chunk.get(ik).bitmap);
                    printer.print(0, 0);
                }

                // The one-second pause lets the printer start before its status is read.
                Thread.sleep(1000);

                // Worked through: GetStatus is called once before the loop; in the first pass, -1
                // disconnects and exits, otherwise status is read again; in the second pass the
                // same check runs and then the printer is disconnected. The loop stops after two
                // passes, so there are at most three status reads and one disconnect.
                index = 0;
                int startPrint = printer.GetStatus();
                while (index++ < 2) {
                    if (startPrint == -1) {
                        Thread.sleep(1000);
                        printer.disconnect();
                        break;
                    } else {
                        startPrint = printer.GetStatus();
                    }
                    if (index > 1)
                        printer.disconnect();
                }
            } else if(arr[0].indexOf("AB")==0) {
                // AB printers get the page shrunk to 93% in both directions before compression.
                Bitmap png = bitMapScale(pics,0.93f);
                ZQPrinterSDK Prn = new ZQPrinterSDK();
                Prn.EnableBLE(false);
                Prn.SetCharacterSet("gb2312");

                // Prn_Connect returns 0 on success; only then is the address saved as DefaultPort
                // in the SDK's preference file.
                int intRel = Prn.Prn_Connect(bdAddr, this);
                if (intRel != 0) {
                    Toast.makeText(this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
                else
                {
                    SharedPreferences share = getSharedPreferences("com.example.zqprintersdkdemo_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor edit = share.edit();
                    edit.putString("DefaultPort", bdAddr);
                    edit.commit();
                }

                Bitmap bm_compressed = PicFromPrintUtils.compressPic(png, 825);
                // The page is cut into pieces of at most about 1024 pixels of height, rounding up;
                // for example, a height of 2500 gives ceil(2.44) = 3 pieces.
                List<ImagePiece> chunk = ImageSplitter.split(bm_compressed, 1, (int)Math.ceil(bm_compressed.getHeight()/1024.0));

                // Alignment 1 is used for a single page, while AllPrints uses 0.
                Prn.Prn_SetAlignment(1);
                for (int ik = 0; ik < chunk.size(); ik++) {
                    Prn.Prn_PrintBitmap(chunk.get(ik).bitmap,0);
                }
            } else if(arr[0].indexOf("DS")==0) {
                try {
                    // A pipe left open by an earlier print is reused; a new BluetoothPipe is
                    // opened only when the poll has cleared it.
                    if (pipe == null) {
                        pipe = new BluetoothPipe(bdAddr);
                    }
                    ESCP escp = new ESCP(pipe);

                    // Math.round(994.7f) is 995, the page length passed to the printer once before
                    // the image.
                    escp.setPageLenOnce(Math.round(994.7f));
                    Bitmap bm_compressed = PicFromPrintUtils.compressPic(pics, 1570);
                    escp.printBitmap(bm_compressed, 0, 0);
                    escp.formFeed();


                    // The status poll runs on its own thread, so the screen stays responsive;
                    // until it ends printerReady is false and new prints answer busy.
                    printerReady = false;
                    new Thread() {
                        @Override
                        public void run() {
                            boolean flg = false;
                            int index, notEmptyAt;
                            index = 0;
                            while (!flg) {

                                try {
                                    // Each pass reads the device status, waits 2 seconds and
                                    // counts the attempt. The loop ends when either status phrase
                                    // appears after the first character, or after the fourth
                                    // attempt, which takes about 8 seconds; then the pipe is
                                    // closed and cleared and printing is allowed again.
                                    String msg = escp.getBtDevStatus();

                                    notEmptyAt = msg.indexOf("缓冲非空");
                                    int idleAt = msg.indexOf("设备不忙");
                                    Thread.sleep(2000);
                                    index++;
                                    if (notEmptyAt > 0 || idleAt > 0 || index > 3) {
                                        printerReady = true;
                                        pipe.close();
                                        pipe = null;
                                        flg = true;
                                    }
                                } catch (InterruptedException | IOException e) {
                                    // On an I/O or interrupt error, printing is allowed again, but
                                    // the pipe field is left as it is.
                                    printerReady = true;
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }.start();
                } catch (IOException e) {
                    // This catch handles failures to open the pipe or to send the page; the poll
                    // thread is not started, so printerReady stays true.
                    e.printStackTrace();
                    Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(PdfPreviewActivity.this, "打印机没有设置!\n或者不支持此蓝牙打印机。", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            sHandler.sendEmptyMessage(3);
        }
        // For DS printers, this runs as soon as the poll thread starts, so the buttons come back
        // while printerReady is still false and a new press only shows the busy message.
        sHandler.sendEmptyMessage(3);
    }

    /**
     * Prints every rendered page in order with the same printer lookup and driver choice as
     * PrintCurrPage. Each model group uses a single connection for all pages, and code 3 restores
     * the buttons when it returns.
     */
    private void AllPrints() {
        int hh, index;
        try {
            SQLiteOpenHelper helper = new DatabaseHelper(PdfPreviewActivity.this, "YjjDb");
            SQLiteDatabase db = helper.getReadableDatabase();
            int oldId = 1;

            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"},
                    "id=?", new String[]{String.valueOf(oldId)}, null, null, null);

            String bdAddr = "", prtType = "";

            while (cursor.moveToNext()) {
                bdAddr = cursor.getString(cursor.getColumnIndex("address"));
                prtType = cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            helper.close();
            if (prtType == null || prtType.isEmpty()) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PdfPreviewActivity.this);

                builder.setTitle("打印提示").setMessage("请先设置打印机").setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //跳转到打印设备列表列表
                                Intent intent = new Intent();
                                intent.setClass(PdfPreviewActivity.this, BluetoothActivity.class);

                                PdfPreviewActivity.this.startActivity(intent);

                            }
                        }).create().show();
                sHandler.sendEmptyMessage(3);
                return;
            }

            String[] arr = prtType.replace("-", "_").split("_");
            Bitmap pics;
            if (arr[0].equals("CC3") || arr[0].equals("CC4") || arr[0].equals("CS4") || arr[0].equals("HDT334")
                    || arr[0].equals("HDT334A")) {
                zp_cpcl_BluetoothPrinter printer = new zp_cpcl_BluetoothPrinter(this);
                boolean connected = printer.connect(bdAddr);

                if (!connected) {
                    Toast.makeText(this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }

                // All pages go through one CPCL connection; the status check and disconnect below
                // run only once, after the last page.
                for (int i = 0; i < bitmaps.size(); i++) {
                    pics = bitmaps.get(i);

                    Bitmap bm_compressed = null;
                    if (arr[0].equals("CC3")) {
                        bm_compressed = PicFromPrintUtils.compressPic(pics, 600);
                    } else {
                        bm_compressed = PicFromPrintUtils.compressPic(pics, 825);
                    }
                    int rows = arr[0].equals("HDT334") || arr[0].equals("HDT334A")?bm_compressed.getHeight() / 30:bm_compressed.getHeight() / 60;
                    List<ImagePiece> chunk = ImageSplitter.split(bm_compressed, 1, rows);

                    for (int ik = 0; ik < chunk.size(); ik++) {
                        hh = chunk.get(ik).bitmap.getHeight();
                        printer.pageSetup(chunk.get(ik).bitmap.getWidth(), hh);
                        printer.drawGraphic(0, 0, 0, 0, chunk.get(ik).bitmap);
                        printer.print(0, 0);
                    }
                }

                Thread.sleep(1000);

                index = 0;
                int startPrint = printer.GetStatus();
                while (index++ < 2) {
                    if (startPrint == -1) {
                        Thread.sleep(1000);
                        printer.disconnect();
                        break;
                    } else {
                        startPrint = printer.GetStatus();
                    }
                    if (index > 1)
                        printer.disconnect();
                }
            } else if(arr[0].indexOf("AB")==0) {
                ZQPrinterSDK Prn = new ZQPrinterSDK();
                Prn.EnableBLE(false);
                Prn.SetCharacterSet("gb2312");

                int intRel = Prn.Prn_Connect(bdAddr, this);
                if (intRel != 0) {
                    Toast.makeText(this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
                else
                {
                    SharedPreferences share = getSharedPreferences("com.example.zqprintersdkdemo_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor edit = share.edit();

                    edit.putString("DefaultPort", bdAddr);
                    edit.commit();
                }

                // Unlike the single-page path, pages are not shrunk to 93% first, and they are
                // printed with alignment 0.
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap bm_compressed = PicFromPrintUtils.compressPic(bitmaps.get(i), 825);
                    List<ImagePiece> chunk = ImageSplitter.split(bm_compressed, 1, (int)Math.ceil(bm_compressed.getHeight()/1024.0));

                    Prn.Prn_SetAlignment(0);
                    for (int ik = 0; ik < chunk.size(); ik++) {
                        Prn.Prn_PrintBitmap(chunk.get(ik).bitmap,0);
                    }
                }
                // A background thread calls Prn_Disconnect again after 5 seconds, on top of the
                // direct call that follows.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(5000);
                            Prn.Prn_Disconnect();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                Prn.Prn_Disconnect();
            } else if(arr[0].indexOf("DS")==0) {
                try {
                    if (pipe == null) {
                        pipe = new BluetoothPipe(bdAddr);
                    }
                    ESCP escp = new ESCP(pipe);

                    escp.setPageLenOnce(Math.round(994.7f));
                    // The page length is set once before the loop; each page is followed by its
                    // own form feed.
                    for (int i = 0; i < bitmaps.size(); i++) {
                        Bitmap bm_compressed = PicFromPrintUtils.compressPic(bitmaps.get(i), 1570);
                        escp.printBitmap(bm_compressed, 0, 0);
                        escp.formFeed();

                    }

                    // The status poll runs on its own thread, so the screen stays responsive;
                    // until it ends printerReady is false and new prints answer busy.
                    printerReady = false;
                    new Thread() {
                        @Override
                        public void run() {
                            int notEmptyAt, idleAt, index;
                            boolean flg = false;
                            index = 0;
                            while (!flg) {

                                try {
                                    String msg = escp.getBtDevStatus();

                                    notEmptyAt = msg.indexOf("缓冲非空");
                                    idleAt = msg.indexOf("设备不忙");
                                    Thread.sleep(2000);
                                    index++;
                                    // Same exit rule as the single-page poll: a status phrase
                                    // found after position 0, or a fourth attempt, ends the loop.
                                    if (notEmptyAt > 0 || idleAt > 0 || index > 3) {
                                        printerReady = true;
                                        pipe.close();
                                        pipe = null;
                                        flg = true;
                                    }
                                } catch (InterruptedException | IOException e) {
                                    printerReady = true;
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(PdfPreviewActivity.this, "打印机没有设置!\n或者不支持此蓝牙打印机。", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

            e.printStackTrace();
            sHandler.sendEmptyMessage(3);
        }
        sHandler.sendEmptyMessage(3);
    }

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent first; the next call then replaces the whole system
        // UI flag set.
        super.onCreate(savedInstanceState);
        setStatusBarFullTransparent();
        setAndroidNativeLightStatusBar(PdfPreviewActivity.this, true);

        //验证蓝牙权限
        onePermission();

        setContentView(R.layout.activity_pdf_preview);
        printBtn = findViewById(R.id.PrintBtn);
        allPrintBtn = findViewById(R.id.allPrintBtn);

        prvBtn = findViewById(R.id.prvBtn);
        nextBtn = findViewById(R.id.nextBtn);
        retBtn = findViewById(R.id.retBtn);
        imageView = findViewById(R.id.imageView);

        // getExtras returns null if the intent has no extras, and the next line would then throw;
        // callers must supply "PDFUrl" and "Pages".
        Bundle bundle = getIntent().getExtras();
        PdfUrl = bundle.getString("PDFUrl");
        CurrPage = bundle.getInt("Pages");

        mProgressBar = findViewById(R.id.progressBar);
        Tstxt = findViewById(R.id.stext);
        // The report is saved under the shared download directory on external storage, so the
        // storage permissions requested above are needed for both the download and the later read.
        FilePath = Environment.getExternalStorageDirectory() + "/download/";

        // The download starts at once, in parallel with the permission request, whose answer
        // arrives later through its callbacks.
        new downloadPDFThread().start();

        // If BluetoothUtil reports Bluetooth as off, it is asked to switch it on, so a printer can
        // be reached when printing starts.
        if (!BluetoothUtil.getBlueToothStatus(PdfPreviewActivity.this)) {
            BluetoothUtil.setBlueToothStatus(PdfPreviewActivity.this, true);
        }

        prvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stepping back is ignored at page 0. Next is turned on again whenever the new
                // page is not the last one.
                if (CurrPage > 0) {
                    CurrPage--;
                    imageView.setImageBitmap(bitmaps.get(CurrPage));
                }
                if (CurrPage == 0) {
                    prvBtn.setEnabled(false);
                }
                if ((Pages - 1) > CurrPage) {
                    nextBtn.setEnabled(true);
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The next button is turned off on reaching index Pages - 1, so it cannot be
                // pressed again on the last page.
                if (CurrPage < Pages) {
                    CurrPage++;
                    imageView.setImageBitmap(bitmaps.get(CurrPage));
                }
                if (CurrPage == (Pages - 1)) {
                    nextBtn.setEnabled(false);
                }
                // Prev is turned on after any forward step in a document with more than one page.
                if ((Pages - 1) > 0) {
                    prvBtn.setEnabled(true);
                }
            }
        });

        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sHandler.sendEmptyMessage( 1);
            }
        });
        allPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sHandler.sendEmptyMessage(0);
            }
        });
        retBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The screen always returns RESULT_CANCELED with no data, whether or not anything
                // was printed.
                PdfPreviewActivity.this.setResult(RESULT_CANCELED, null);
                PdfPreviewActivity.this.finish();
            }
        });
    }

    /**
     * Downloads PdfUrl to FilePath/printPrev.pdf off the main thread and reports to mHandler; a
     * downloader result of 0 is treated as success, and any other value as failure.
     */
    class downloadPDFThread extends Thread {
        @Override
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();
            int result = httpDownloader.downloadFiles(PdfUrl, FilePath, "printPrev.pdf");
            System.out.println("下载结果：" + result);
            if (result == 0) {
                mHandler.sendEmptyMessage(1);
            } else {
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Filled by getPdfPageCount and read by the scaled pdfToBitmap, so that method needs
     * getPdfPageCount to have run on the same file first.
     */
    PdfiumCore pdfiumCore = null;
    PdfDocument pdfDocument = null;

    /**
     * Opens the file with Pdfium, keeps the core and document in the fields above, and returns the
     * page count, or -1 if opening fails.
     */
    protected int getPdfPageCount(File file) {
        int pageCount = -1;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (pfd == null) {
                Log.e(TAG, "pdfToBitmap: " + file.getPath());
                Log.e(TAG, "pdfToBitmap: " + pfd);
                return pageCount;
            }
            pdfiumCore = new PdfiumCore(this);
            pdfDocument = pdfiumCore.newDocument(pfd);
            pageCount = pdfiumCore.getPageCount(pdfDocument);
            Log.e(TAG, "pdfToBitmap: " + pageCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pageCount;
    }

    /**
     * Renders one page with Pdfium at scal times its page size, for example a 595 x 842 page at
     * scal 2 gives 1190 x 1684. It returns null for any index above 0, so only the first page is
     * produced. The document is closed after rendering, so another call needs getPdfPageCount
     * again.
     */
    protected Bitmap pdfToBitmap(double scal, int i) {
        if (i > 0 || pdfiumCore.getPageCount(pdfDocument) < 0) {
            return null;
        } else {
            pdfiumCore.openPage(pdfDocument, i);
            double pageWidth = pdfiumCore.getPageWidth(pdfDocument, i);
            double pageHeight = pdfiumCore.getPageHeight(pdfDocument, i);
            int pageW = (int) (pageWidth * scal);
            int pageH = (int) (pageHeight * scal);
            Bitmap bitMap = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(pdfDocument, bitMap, i, 0, 0, pageW, pageH, true);
            if(pdfDocument!=null) pdfiumCore.closeDocument(pdfDocument);
            return bitMap;
        }
    }

    /**
     * Renders every page of the file with the platform PdfRenderer. Below Lollipop, or if opening
     * fails before any page, the list is empty; an exception partway through returns the pages
     * already rendered.
     */
    private ArrayList<Bitmap> pdfToBitmap(File file) {
        ArrayList<Bitmap> listBitMap = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(pfd);
                int pageCount = renderer.getPageCount();

                Log.e("test_sign", "图片de 张数： " + pageCount);
                // The page size is multiplied by 2.7 and truncated; for example, a 595 x 842 page
                // becomes a 1606 x 2273 bitmap.
                double definition = 2.7;
                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    int pageWidth = (int) ((page.getWidth()) * definition);
                    int pageHeight = (int) ((page.getHeight()) * definition);

                    Bitmap mBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mBitmap);
                    // A new ARGB bitmap starts transparent, so white is filled in first to give
                    // printed and shown pages a paper background.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(mBitmap, 0, 0, null);

                    // The whole page is drawn into the whole bitmap with no extra transform, so
                    // the 2.7 scale comes only from the bitmap size.
                    page.render(mBitmap, new Rect(0, 0, pageWidth, pageHeight), null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    listBitMap.add(mBitmap);
                    page.close();
                }
                renderer.close();

            }
        } catch (Exception ex) {
            // Errors are only logged; the caller gets the pages rendered so far and handles the
            // empty case itself.
            ex.printStackTrace();
        }
        return listBitMap;
    }

    /**
     * Requests camera, storage, Bluetooth and location permissions together. RxPermissions'
     * request emits a single boolean that is true only if every permission was granted, so one
     * denial is enough for the warning toast.
     */
    private void onePermission() {
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.
                request(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION).
                subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        Log.e("TAG", "{accept}granted=" + granted);
                        if (!granted) {
                            // 未获取权限
                            Toast.makeText(PdfPreviewActivity.this, "您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("TAG", "{accept}");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.e("TAG", "{run}");
                    }
                });
    }

    /**
     * On Lollipop and later, content is laid out under a transparent status bar that the window
     * draws itself; on KitKat, only the translucent status flag is available.
     */
    protected void setStatusBarFullTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * setSystemUiVisibility replaces all flags, so after this call only LIGHT_STATUS_BAR (when
     * dark is true) and LAYOUT_FULLSCREEN stay set. LIGHT_STATUS_BAR asks for dark status bar
     * icons on the light background.
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();

        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Returns a new bitmap scaled by the same factor in both directions, with filtering; for
     * example, 0.93 turns a 1606-pixel width into about 1494.
     */
    public Bitmap bitMapScale(Bitmap bitmap, float size) {
        Matrix matrix = new Matrix();
        matrix.postScale(size, size);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
