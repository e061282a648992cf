/*
 * Runs a state machine over ScanState: PREVIEW while a frame is out for decoding, SUCCESS after a
 * code is found, DONE after quit, when every message is dropped. The constructor starts the decode
 * thread and the preview and requests the first frame; each decode_failed asks for the next frame,
 * so decoding runs one frame at a time. After a success nothing here asks for another frame.
 */
package com.dranoria.zxingscan.decode;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ihandysoft.barcode.R;
import com.dranoria.zxingscan.camera.CameraManager;
import com.dranoria.zxingscan.camera.ScanActivity;

import java.util.Vector;

/**
 * Drives the live scan on the main thread: starts a DecodeThread for the given formats, feeds it
 * one preview frame at a time, keeps the camera focusing, and hands a decoded code to
 * ScanActivity.handleDecode.
 */
public final class CaptureHandler extends Handler {

    private final ScanActivity activity;
    private final DecodeThread decodeThread;
    private ScanState state;

    public CaptureHandler(ScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet, null);
        decodeThread.start();
        // Set to SUCCESS so restartPreviewAndDecode, which acts only from that state, starts the
        // first round.
        state = ScanState.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == ScanState.DONE) {
            return;
        }
        switch (message.what) {
        case R.id.auto_focus:
            // Focus is asked for again only while scanning, so it keeps cycling during the preview
            // and stops after a success or quit.
            if (state == ScanState.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
            break;
        case R.id.decode_succeeded:
            state = ScanState.SUCCESS;
            activity.handleDecode((Result) message.obj);
            break;
        case R.id.decode_failed:
            state = ScanState.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            break;
        }
    }

    /** Stops this handler's decoding, leaving the preview on for the handler that follows. */
    public void quit() {
        state = ScanState.DONE;
        // The decode thread's own handler takes quit; pending results are removed so none reach
        // the activity afterwards.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    /** Stops the preview and waits for the decode thread to end. */
    public void quitSynchronously() {
        CameraManager.get().stopPreview();
        quit();
        try {
            // Waits at most half a second; an interrupt or timeout lets the caller go on.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
    }

    private void restartPreviewAndDecode() {
        if (state == ScanState.SUCCESS) {
            state = ScanState.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        }
    }
}
