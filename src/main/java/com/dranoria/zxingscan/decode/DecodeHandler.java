/*
 * Decodes camera preview frames on the decode thread's looper. A decode message carries the frame
 * bytes, with the width in arg1 and the height in arg2. The frame is rotated a quarter turn,
 * wrapped by CameraManager as a luminance source and passed to one reusable MultiFormatReader. The
 * outcome goes to the static handler from ScanActivity.getHandler as decode_succeeded with the
 * Result, or as decode_failed, and a quit message stops the looper.
 */
package com.dranoria.zxingscan.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.ihandysoft.barcode.R;
import com.tormerio.util.Logger;
import com.dranoria.zxingscan.camera.CameraManager;
import com.dranoria.zxingscan.camera.PlanarLuminanceSource;
import com.dranoria.zxingscan.camera.ScanActivity;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

    private final MultiFormatReader reader;
    private final static String TAG = DecodeHandler.class.getSimpleName();

    DecodeHandler(Hashtable<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
    	switch (message.what) {
        case R.id.decode:
            decode((byte[]) message.obj, message.arg1, message.arg2);
            break;
        case R.id.quit:
            Logger.logDebug("OUTPUT", "decode handler got quit message");
            // This handler was created on the decode thread, so its looper stops and that thread's
            // run method returns.
            Looper.myLooper().quit();
            break;
        }
    }

    private void decode(byte[] data, int width, int height) {
    	
    	// Zero-size frames are dropped with no reply message sent back.
    	if (width==0 || height==0)
    		return;
    	
    	
        long start = System.currentTimeMillis();
        Result rawResult = null;
        
        long maxSize=Runtime.getRuntime().freeMemory();
        
        // A null frame, or one larger than four times free memory, is also dropped with no reply.
        if (data == null || data.length > maxSize*4) {
			return;
		}
       
        // rotate the preview frame by 90 degrees
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        
        // Width and height swap to match the rotated buffer's layout.
        int tmp = width;
        width = height;
        height = tmp;
        
        PlanarLuminanceSource source =  CameraManager.get()
        		.buildLuminanceSource(rotatedData, width, height);

        BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
        try {
            // decodeWithState reuses the hints set in the constructor instead of resetting them on
            // every frame.
            rawResult = reader.decodeWithState(bitmap);
        } catch (ReaderException re) {
        } finally {
            // Runs after every attempt, whether it returns or throws.
            reader.reset();
        }

        // When decoding throws, rawResult stays null and decode_failed is sent.
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
            Message message = Message.obtain(ScanActivity.getHandler(), R.id.decode_succeeded, rawResult);
             
            Log.d(TAG, "Sending decode succeeded message...");
            message.sendToTarget();
        }else{
        	Message message = Message.obtain(ScanActivity.getHandler(), R.id.decode_failed);
        	 message.sendToTarget();
        }
    }

   
}
