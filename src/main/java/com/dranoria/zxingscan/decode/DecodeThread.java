package com.dranoria.zxingscan.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.c.a_2;
import com.google.c.e_2;
import com.google.c.s;
import com.dranoria.zxingscan.camera.ScanActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Owns a looper and its DecodeHandler. The latch makes getHandler wait until run has created the
 * handler.
 */
final class DecodeThread extends Thread {

    private final Hashtable<e_2, Object> hints;
    private Handler handler;
    private final CountDownLatch latch;

    DecodeThread(ScanActivity activity, Vector<a_2> decodeFormats,
            String characterSet, s resultPointCallback) {
        latch = new CountDownLatch(1);
        hints = new Hashtable<e_2, Object>(3);

        // A null or empty list falls back to all 1D, QR and Data Matrix formats.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
        	decodeFormats = new Vector<a_2>();
        	decodeFormats.addAll(BarcodeFormats.oneDFormats);
            decodeFormats.addAll(BarcodeFormats.qrFormats);
            decodeFormats.addAll(BarcodeFormats.dataMatrixFormats);
        }
        hints.put(e_2.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(e_2.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            // Blocks until run counts down. If interrupted, it returns handler anyway, which may
            // still be null.
            latch.await();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(hints);
        // Counts down only after handler is assigned, so waiters never see it unset through this
        // path.
        latch.countDown();
        Looper.loop();
    }

}
