/*
 * Covers the scan paths the bridge offers. scanCode mode 0 opens the barcode CaptureActivity, and
 * mode 1 opens a content picker and decodes a code from the picked image. startContinuousScan
 * shows an overlay and has ScanOverlayManager decode camera frames. Scanner and picker results are
 * fed back by hand, and answers to the page are read with lastCallback under the callback name
 * passed in.
 */
package com.lorlenix.yjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.camera.core.ImageProxy;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/** The scanner screen, codes in album images and the continuous-scan overlay. */
public class ScanTest extends AppTest {

    @Test
    public void scannerScreenSendsItsTextOrEmptyWhenCancelled() {
        start(new Intent());
        bridge.scanCode("scanCb", 0);
        idle();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner's text arrives in the SCAN_RESULT extra and is passed to the page unchanged,
        // apostrophe included.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "O'NEIL-42"));
        assertEquals("O'NEIL-42", lastCallback("scanCb").getString("data"));

        bridge.scanCode("scanCb", 0);
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled scan still answers, with an empty string.
        assertEquals("", lastCallback("scanCb").getString("data"));
    }

    @Test
    public void albumImageSendsItsCodeOrEmpty() throws Exception {
        start(new Intent());
        Uri qr = Uri.parse("content://album/qr.png"), blank = Uri.parse("content://album/blank.png");
        shadowOf(activity.getContentResolver()).registerInputStream(qr, new ByteArrayInputStream(png(qrCode("ALBUM-7"))));
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        shadowOf(activity.getContentResolver()).registerInputStream(blank, new ByteArrayInputStream(png(white)));

        // Three picks: an image holding a code, a plain white image, and a result with no data
        // intent. Only the first yields text, and the other two answer with the empty string.
        Uri[] picks = {qr, blank, null};
        String[] expected = {"ALBUM-7", "", ""};
        for (int i = 0; i < 3; i++) {
            bridge.scanCode("albumCb", 1);
            idle();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picks[i] == null ? null : new Intent().setData(picks[i]));
            assertEquals(expected[i], lastCallback("albumCb").getString("data"));
        }
    }

    @Test
    public void continuousScanSendsEachCodeFromTheCameraUntilStopped() throws Exception {
        start(new Intent());
        View overlay = activity.findViewById(R.id.scanOverlayContainer);
        bridge.startContinuousScan("contCb");
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay manager is a private field of the activity, read here by reflection.
        ScanOverlayManager manager = ReflectionHelpers.getField(activity, "scanOverlayManager");
        assertTrue(manager.isScanning());

        Bitmap code = qrCode("CONT-9");
        // The frame is a 200x200 luminance plane built from each pixel's red channel, row by row.
        // Index i maps to x = i % 200 and y = i / 200, so i = 201 is pixel (1,1).
        byte[] luminance = new byte[200 * 200];
        for (int i = 0; i < luminance.length; i++) {
            luminance[i] = (byte) Color.red(code.getPixel(i % 200, i / 200));
        }
        boolean[] closed = {false};
        // The plane proxy returns the luminance buffer, a row stride of 200, and 1 for any other
        // call, such as the pixel stride.
        Object plane = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ImageProxy.PlaneProxy.class},
                (p, m, a) -> m.getName().equals("getBuffer") ? ByteBuffer.wrap(luminance) : m.getName().equals("getRowStride") ? 200 : 1);
        // The frame proxy returns the single plane and records close(). Every other call returns
        // 200, so width and height read as 200.
        ImageProxy frame = (ImageProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ImageProxy.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getPlanes": return new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane};
                        case "close": closed[0] = true; return null;
                        default: return 200;
                    }
                });
        // analyze is called directly with the fake frame, so no camera runs.
        ReflectionHelpers.callInstanceMethod(manager, "analyze", ClassParameter.from(ImageProxy.class, frame));
        assertEquals("CONT-9", lastCallback("contCb").getString("data"));
        // The frame must be closed after analysis.
        assertTrue(closed[0]);

        // Stopping clears the scanning state and hides the overlay with GONE, not INVISIBLE.
        bridge.stopContinuousScan();
        idle();
        assertFalse(manager.isScanning());
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
