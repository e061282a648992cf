package com.dranoria.commons.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.c.a_2;
import com.google.c.b.b_2;
import com.google.c.k;
import com.google.c.u;

public class QrCodeBitmap {
    private String content = null;
    public Bitmap bitmap = null;

    public QrCodeBitmap(String _content) {
        content = _content;
    }

    /**
     * Any earlier bitmap is recycled first. A caller must not keep using a bitmap it read from
     * this field before calling generate again.
     */
    public void generate() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Null or empty content leaves bitmap null.
        if (content == null || content.equals(""))
            return;
        // If encoding throws, bitmap stays null, since it is only created after the matrix. The
        // output is always 400 by 400 pixels.
        try {
            int size = 400;
            k qrCodeWriter = new k();

            b_2 bitMatrix = qrCodeWriter.a(content,
                    a_2.QR_CODE, size, size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

            for (int y = 0; y < bitMatrix.f(); y++) {
                for (int x = 0; x < bitMatrix.e(); x++) {
                    if (bitMatrix.a(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    } else {
                        bitmap.setPixel(x, y, Color.WHITE);
                    }
                }
            }


        } catch (u e) {
            e.printStackTrace();
        }

    }
}
