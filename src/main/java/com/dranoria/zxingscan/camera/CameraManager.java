/*
 * Holds one process-wide instance, made by init and returned by get, which gives null until init
 * has run. Calls go in order: openDriver opens and configures the camera, startPreview starts
 * frames, requestPreviewFrame and requestAutoFocus register one-shot callbacks that post to a
 * handler, stopPreview clears those callbacks, and closeDriver releases the camera. Requests are
 * ignored unless the camera is open and previewing, and the previewing flag makes repeated start
 * and stop calls do nothing. buildLuminanceSource maps the framing rect from screen to frame
 * coordinates for decoding.
 */
package com.dranoria.zxingscan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the scan screen: opens it on a surface, runs the preview, hands one preview
 * frame at a time to a decode handler and crops frames to the framing rect.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    /** The open camera (null while closed); the flashlight switches its flash. */
    public static Camera activeCamera;

    public final CameraConfigurationManager configManager;
    private final AutoFocusHandler autoFocusHandler = new AutoFocusHandler();
    private final PreviewHandler previewHandler = new PreviewHandler();
    private Camera camera;
    private Rect framingRect;
    private boolean previewing;

    public static void init(Context context) {
        // Later calls keep the first instance, so the first context given supplies the screen
        // size.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        configManager = new CameraConfigurationManager(context);
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Opens the default camera; while one is open, repeated calls do nothing.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            configManager.setDesiredCameraParameters(camera);
            activeCamera = camera;
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            activeCamera = null;
            // Reset here because releasing the camera also ends its preview.
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Cleared before stopping, and both callback targets are set to null, so a late
            // callback posts nothing.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler.setHandler(null, 0);
            autoFocusHandler.setHandler(null, 0);
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as Message(what, width, height, byte[] data). */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler.setHandler(handler, what);
            // One-shot: the camera delivers at most one frame, so the caller must request again
            // for each frame it wants.
            camera.setOneShotPreviewCallback(previewHandler);
        }
    }

    /** The focus result goes to handler as Message(what, Boolean) 1.5 s later. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler.setHandler(handler, what);
            try {
                // autoFocus can throw RuntimeException; the handler is then cleared and no focus
                // message follows.
                camera.autoFocus(autoFocusHandler);
            } catch (RuntimeException e) {
                // fixed-focus camera
                autoFocusHandler.setHandler(null, 0);
            }
        }
    }

    /** The scan area in screen coordinates; null until set. */
    public Rect getFramingRect() {
        return framingRect;
    }

    public void setFramingRect(int left, int top, int right, int bottom) {
        framingRect = new Rect(left, top, right, bottom);
    }

    /**
     * A source over the framing rect of a frame already turned to portrait (width by height),
     * the rect mapped from screen to frame coordinates; the whole frame while no rect is set.
     */
    public PlanarLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = new Rect(0, 0, width, height);
        if (framingRect != null) {
            int screenWidth = configManager.screenResolution.x;
            int screenHeight = configManager.screenResolution.y;
            // Scales each edge by frame size over screen size: a left of 100 on a 720 px wide
            // screen with a 480 px wide frame becomes 100 * 480 / 720 = 66, rounded down.
            rect = new Rect(framingRect.left * width / screenWidth, framingRect.top * height / screenHeight,
                    framingRect.right * width / screenWidth, framingRect.bottom * height / screenHeight);
            // intersect clips the rect to the frame in place and returns false when they do not
            // overlap; no overlap or no area falls back to the whole frame.
            if (!rect.intersect(0, 0, width, height) || rect.isEmpty()) {
                rect = new Rect(0, 0, width, height);
            }
        }
        return new PlanarLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height());
    }

    /** One-shot preview callback: posts the frame to the handler last set. */
    private final class PreviewHandler implements Camera.PreviewCallback {
        private Handler handler;
        private int what;

        void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (handler != null) {
                // Sends the configured preview size as arg1 and arg2 with the raw frame, still
                // landscape as the camera delivers it.
                handler.obtainMessage(what, configManager.cameraResolution.x,
                        configManager.cameraResolution.y, data).sendToTarget();
                // Cleared after one post so a repeated callback delivers nothing until the next
                // request.
                handler = null;
            }
        }
    }
}
