/*
 * Base class for the Robolectric tests. Before each test it starts an HTTP server on a free local
 * port that answers with the bytes registered through serve(). It also offers helpers to start
 * MainActivity and fetch its JavaScript bridge, to run or poll the main looper, to read the last
 * JavaScript callback, and to make PNG and QR-code images. Subclasses' @Before methods run after
 * startServer, so they can already serve files.
 */
package com.lorlenix.yjj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Shared by the tests: an HTTP server on 127.0.0.1, MainActivity as the app starts it, images. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A concurrent map, because the server's handler thread reads it while the test thread adds
     * paths.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    protected MainActivity activity;
    protected WebAppInterface bridge;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, but every test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Port 0 asks the system for a free port, and url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unregistered paths get 404 with length -1, meaning no body; registered ones get 200
            // with their exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    protected String serve(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The bridge is the object MainActivity registered under the name the page uses,
        // lorlenixApp.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("lorlenixApp");
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        return activity;
    }

    protected static void idle() {
        // Runs everything queued on the main looper; handler messages and toasts posted from other
        // threads take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, running the main looper each round so
        // results posted from background threads get handled; the final assert fails the test on a
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The parameter of the last callback the page got, checking its name. */
    protected JSONObject lastCallback(String name) {
        idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(name + "(\"") && js.endsWith("\");"));
        // For name cb and the script cb("{\"a\":1}"); the substring from index 3 to length minus 2
        // is the quoted literal "{\"a\":1}", which fastjson unquotes to {"a":1} before parsing it
        // as an object.
        return JSONObject.parseObject(JSON.parseObject(js.substring(name.length() + 1, js.length() - 2), String.class));
    }

    protected static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so served images decode back to the same pixels and sizes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static Bitmap qrCode(String text) throws Exception {
        // The 200x200 module matrix is copied pixel by pixel: black where a module is set, white
        // elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }
}
