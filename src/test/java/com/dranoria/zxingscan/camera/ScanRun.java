/*
 * Helpers that drive ScanActivity without a real device. They start the activity, fire its
 * SurfaceView's callbacks so the camera opens or closes, build NV21 preview frames that place a
 * picture where the decoder looks, and feed frames to the preview callback until ScannerUtils
 * reports a result. The camera they return is the static CameraManager.activeCamera, so surface()
 * must be called with true before frames can be built or shown.
 */
package com.dranoria.zxingscan.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.util.ScannerUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

/** Test support: ScanActivity with Robolectric's shadow camera as its device. */
public final class ScanRun {

    private ScanRun() {
    }

    /** Starts ScanActivity; the beep plays on Robolectric's media player as a 100 ms sound. */
    public static ActivityController<ScanActivity> start(Intent intent) {
        // The provider is registered before setup(), so it is in place for any player created
        // while the activity starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The surface appears (the camera opens and decoding starts) or goes (the camera closes). */
    public static Camera surface(ScanActivity activity, boolean shown) {
        SurfaceView view = (SurfaceView) activity.findViewById(R.id.surfacewjl_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // A copy of the callback list is walked, so a callback that changes the holder's list
        // during the call does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            if (shown)
                callback.surfaceChanged(holder, 0, 320, 470);
            else
                callback.surfaceDestroyed(holder);
        }
        // Camera opening and closing may be posted to the main looper, so it is run before
        // activeCamera is read.
        shadowOf(Looper.getMainLooper()).idle();
        return CameraManager.activeCamera;
    }

    /**
     * A camera frame (landscape NV21, as the camera delivers it to a portrait screen) that shows
     * the picture upright in the middle of the screen, scaled down to fit.
     */
    public static byte[] frame(Camera camera, Bitmap picture) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // Scale is capped at 1: the picture's width must fit across h, which becomes the screen
        // width, and its height within half of w. For a 480 by 320 preview, a 400 by 100 picture
        // gives min(320/400, 240/100) = 0.8 and becomes 320 by 80.
        float scale = Math.min(1f, Math.min((float) h / picture.getWidth(), w * 0.5f / picture.getHeight()));
        if (scale < 1f)
            picture = Bitmap.createScaledBitmap(picture, (int) (picture.getWidth() * scale),
                    (int) (picture.getHeight() * scale), true);
        // NV21 holds w*h luma bytes followed by w*h/2 chroma bytes. Only the luma plane is filled,
        // set to 255 so the background is white.
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, 0, w * h, (byte) 255);
        // The picture is centred across h and along w, then moved 20 rows earlier along w.
        int left = (h - picture.getWidth()) / 2, top = (w - picture.getHeight()) / 2 - 20;
        for (int r = 0; r < picture.getHeight(); r++)
            for (int c = 0; c < picture.getWidth(); c++) {
                int p = picture.getPixel(c, r);
                // Pixel (c, r) goes to luma row h-1-left-c and column top+r, which turns the
                // picture by 90 degrees into the landscape frame. Its grey level is the mean of
                // red, green and blue.
                data[(top + r) + (h - 1 - left - c) * w] = (byte) ((Color.red(p) + Color.green(p) + Color.blue(p)) / 3);
            }
        return data;
    }

    /** Hands the frames to the preview callback, one per requested frame, until a code is read. */
    public static boolean show(Camera camera, byte[]... frames) throws InterruptedException {
        // At most 200 frames are sent, and once the list runs out the last frame is repeated. The
        // sleep and idle after each frame let work posted by the decode run before hasScanResult
        // is checked again.
        for (int i = 0; i < 200 && !ScannerUtils.hasScanResult; i++) {
            shadowOf(camera).invokePreviewCallback(frames[Math.min(i, frames.length - 1)]);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // False means no code was read within the 200 frames.
        return ScannerUtils.hasScanResult;
    }
}
