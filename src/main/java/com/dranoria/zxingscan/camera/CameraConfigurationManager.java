/*
 * Reads the screen size once at construction, then chooses the supported preview size nearest to
 * it and applies it with a 90 degree display rotation. cameraResolution stays null until
 * setDesiredCameraParameters has run.
 */
package com.dranoria.zxingscan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Screen size, and the camera's preview size: the supported size nearest to the screen
 * (the camera's width runs along the screen's long side, the screen being portrait).
 */
final class CameraConfigurationManager {

    /** Screen width and height in pixels. */
    Point screenResolution;
    /** Preview width and height as the camera delivers frames (landscape). */
    Point cameraResolution;

    CameraConfigurationManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int longSide = Math.max(screenResolution.x, screenResolution.y);
        int shortSide = Math.min(screenResolution.x, screenResolution.y);
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Compares the camera's width to the long side and its height to the short side:
                // on a 720 by 1280 screen, 1280x720 scores 0 and 1920x1080 scores 640 + 360 =
                // 1000. A tie keeps the earlier size.
                int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        cameraResolution = new Point(best.width, best.height);
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        // frames stay landscape; DecodeHandler rotates them to the portrait screen
        camera.setDisplayOrientation(90);
    }
}
