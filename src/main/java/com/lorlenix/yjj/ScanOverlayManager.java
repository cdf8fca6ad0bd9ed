/*
 * Shows a camera preview overlay and keeps decoding codes from camera frames, passing each decoded
 * text to a callback on the main thread. startScanning shows the overlay and, once the CameraX
 * provider is ready, binds a preview and a frame-analysis use case; analyze runs on one background
 * thread per frame; stopScanning unbinds and hides the overlay; release also shuts the thread down
 * and drops the callback. A startScanning after release creates a new thread.
 */
package com.lorlenix.yjj;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连续扫码覆盖层：CameraX 预览 + 逐帧用 ZXing 识别，每识别到一个码就回调一次。
 */
public class ScanOverlayManager {

    public interface ScanCallback {
        void onScanResult(String result);
    }

    private static final String TAG = "ScanOverlayManager";

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final FrameLayout overlayContainer;
    private final PreviewView previewView;
    /**
     * Results are posted through this handler, so the callback always runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the single analysis thread uses it, so its decoding state is never shared between
     * threads.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Created lazily, kept across stop and start, and shut down only by release.
     */
    private ExecutorService analysisExecutor;
    private ProcessCameraProvider cameraProvider;
    private ScanCallback scanCallback;
    /**
     * Read and written only on the main thread: by start and stop, and by the provider listener,
     * which runs on the main executor.
     */
    private boolean scanning = false;

    public ScanOverlayManager(Context context, LifecycleOwner lifecycleOwner, FrameLayout overlayContainer, PreviewView previewView) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.overlayContainer = overlayContainer;
        this.previewView = previewView;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        scanning = true;
        overlayContainer.setVisibility(View.VISIBLE);
        if (analysisExecutor == null) {
            analysisExecutor = Executors.newSingleThreadExecutor();
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                // The provider can arrive after stopScanning; this check stops a late listener
                // from binding the camera again.
                if (!scanning) {
                    return;
                }
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageAnalysis.setAnalyzer(analysisExecutor, this::analyze);
                // Clears use cases left from an earlier start, so calling start again does not
                // bind a second set.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
            } catch (Exception e) {
                // The overlay was already made visible above, so a failure here leaves it shown
                // without a preview.
                Log.e(TAG, "相机启动失败", e);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    public void stopScanning() {
        scanning = false;
        if (cameraProvider != null) {
            // Before the provider has arrived there is nothing bound to release.
            cameraProvider.unbindAll();
        }
        overlayContainer.setVisibility(View.GONE);
    }

    public void release() {
        stopScanning();
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
        // A result already posted to mainHandler then finds a null callback and is dropped.
        scanCallback = null;
    }

    // 读取一帧的亮度（Y 平面）并识别
    private void analyze(ImageProxy image) {
        try {
            // Plane 0 of the YUV frame holds the luminance, which is all the decoder needs.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The row stride is passed as the data width so any padding at the end of each row is
            // skipped, and the crop covers the full width by height.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, plane.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            String text = result.getText();
            // Every frame that decodes posts one result, so a code held in view is reported again
            // on each such frame.
            mainHandler.post(() -> {
                if (scanCallback != null) {
                    scanCallback.onScanResult(text);
                }
            });
        } catch (Exception e) {
            // 本帧没有识别到码
        } finally {
            // reset clears decoder state between frames, and close hands the frame back to
            // CameraX, which delivers no further frames to this analyzer until it is closed.
            reader.reset();
            image.close();
        }
    }
}
