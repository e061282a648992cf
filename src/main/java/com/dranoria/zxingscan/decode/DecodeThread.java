/*
 * Runs a looper thread that owns a DecodeHandler built from hints assembled in the constructor.
 * getHandler blocks on a one-shot latch until run has created the handler, so the thread must be
 * started before getHandler is called, or the caller waits forever.
 */
package com.dranoria.zxingscan.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.dranoria.zxingscan.camera.ScanActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private final Hashtable<DecodeHintType, Object> hints;
    private Handler handler;
    private final CountDownLatch latch;

    DecodeThread(ScanActivity activity, Vector<BarcodeFormat> decodeFormats,
            String characterSet, ResultPointCallback resultPointCallback) {
        latch = new CountDownLatch(1);
        hints = new Hashtable<DecodeHintType, Object>(3);

        // A null or empty list falls back to 1D, QR and Data Matrix in a new Vector, leaving the
        // caller's list untouched.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
        	decodeFormats = new Vector<BarcodeFormat>();
        	decodeFormats.addAll(BarcodeFormats.oneDFormats);
            decodeFormats.addAll(BarcodeFormats.qrFormats);
            decodeFormats.addAll(BarcodeFormats.dataMatrixFormats);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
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
        latch.countDown();
        Looper.loop();
    }

}
