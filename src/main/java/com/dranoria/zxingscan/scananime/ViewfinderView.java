package com.dranoria.zxingscan.scananime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ihandysoft.barcode.R;
import com.tormerio.util.Logger;
import com.dranoria.zxingscan.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view adds the viewfinder rectangle and the area outside of it, as well as the
 * laser scanner animation.
 */
public final class ViewfinderView extends View {

    private final Paint paint;

    private Bitmap bitmap;

    private final int defaultColor;

    private final int resultColor;

    private final int cornerColor;

    private final int laserColor;

    /**
     * Laser opacity steps, one per draw. It ramps up to fully opaque and back down, repeating
     * every 8 draws.
     */
    private final static int[] alphaTable = { 0, 64, 128, 192, 255, 192, 128, 64 };

    private int laserIndex = 0;

    private Collection possibleResults;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();
        Resources resources = getResources();
        // A color of 0 is fully transparent. Without a result bitmap, the exterior and the frame
        // border therefore draw nothing visible.
        defaultColor = 0;
        resultColor = resources.getColor(R.color.result_view);
        cornerColor = 0;
        laserColor = resources.getColor(R.color.viewfinder_laser);
        resources.getColor(R.color.possible_result_points);
        possibleResults = new HashSet<Collection>(5);
    }

    @SuppressLint({ "DrawAllocation", "NewApi" })
    @Override
    public void onDraw(Canvas canvas) {
        // With no framing rect, nothing is drawn and no redraw is scheduled, so the laser
        // animation stops until something else invalidates the view.
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            Logger.logError("OUTPUT", "The program begin on draw frame is null");
            return;
        }
        Log.d("WJL", "The program begin on draw enter");
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect)
        paint.setColor(bitmap != null ? resultColor : defaultColor);
        // Four bands around the frame: top, left, right and bottom. The right and bottom edges get
        // +1 because the frame's right and bottom are treated as inclusive.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (bitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(0xFF);
            canvas.drawBitmap(bitmap, frame.left, frame.top, paint);
        } else {
            Log.d("WJL", "The program begin on draw rect");
            // Draw the border of the framing rect
            paint.setColor(cornerColor);
            // Border bars are 2 px thick along each edge of the frame.
            canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
            canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
            canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
            canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

            // Draw a "laser scanner" line through the middle to show decoding is active
            paint.setColor(laserColor);
            paint.setAlpha(alphaTable[laserIndex]);
            // Advance to the next step and wrap after the last, so the index stays within 0..7.
            laserIndex = (laserIndex + 1) % alphaTable.length;
            // Vertical center of the frame. For example, top 200 and height 400 give 400.
            int middle = frame.height() / 2 + frame.top;
            // The laser is a 3 px band (middle-1 to middle+2), inset from the border on both
            // sides.
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
            // Only invalidate the pixels inside the frame.
            postInvalidateDelayed(100, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    /** Drops any result image and draws the viewfinder again. */
    public void refresh() {
        bitmap = null;
        invalidate();
    }

}
