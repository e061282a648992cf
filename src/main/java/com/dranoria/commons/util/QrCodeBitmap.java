/*
 * Holds a string and, on generate(), encodes it as a 400 by 400 QR code with ZXing using a UTF-8
 * hint. It then paints each matrix cell black or white into an ARGB_4444 bitmap exposed through
 * the public field.
 */
package com.dranoria.commons.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

public class QrCodeBitmap {
    private String content = null;
    public Bitmap bitmap = null;

    public QrCodeBitmap(String _content) {
        content = _content;
    }

    public void generate() {
        // A previous bitmap is recycled before regenerating, so any reference a caller kept to it
        // becomes unusable.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Empty or null content leaves bitmap null, and so does a WriterException, since the
        // bitmap is created only after encoding succeeds.
        if (content == null || content.equals(""))
            return;
        try {
            int size = 400;
            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();

            BitMatrix bitMatrix = qrCodeWriter.encode(content,
                    BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

            for (int y = 0; y < bitMatrix.getHeight(); y++) {
                for (int x = 0; x < bitMatrix.getWidth(); x++) {
                    if (bitMatrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    } else {
                        bitmap.setPixel(x, y, Color.WHITE);
                    }
                }
            }


        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
}
