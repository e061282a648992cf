/*
 * Wraps ZXing's PlanarYUVLuminanceSource over a crop of the frame and passes row and matrix reads
 * to it; the superclass holds only the crop's width and height.
 */
package com.dranoria.zxingscan.camera;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * The luminance (Y) plane of a preview frame, cropped to the framing rect. The work is done by
 * ZXing's PlanarYUVLuminanceSource.
 */
public final class PlanarLuminanceSource extends LuminanceSource {

    private final PlanarYUVLuminanceSource source;

    public PlanarLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
            int width, int height) {
        super(width, height);
        // The last argument false leaves the image unmirrored.
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width,
                height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
