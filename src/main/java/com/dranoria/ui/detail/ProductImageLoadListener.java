/*
 * Receives the results of forced product image loads. On success it writes the bitmap as a PNG at
 * quality 100 into the app's files directory, named after the product's cached image name. On
 * success or failure it posts MSG_IMAGE_LOADED, so the handler hides the progress bar and shows
 * the image view. Start and cancel events do nothing.
 */
package com.dranoria.ui.detail;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tormerio.util.AppUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ProductImageLoadListener implements ImageLoadingListener {
	final private ProductDetailFragment fragment;

	ProductImageLoadListener(ProductDetailFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}
	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		// save the loaded image under the product's cached image name
		try {
			FileOutputStream out = new FileOutputStream(AppUtils.appContext.getFilesDir() + "/HSBarcode_"
							+ fragment.scanResult.getProduct().cachedImageName);
			// A null bitmap still leaves an empty file, because opening the stream creates it.
			if (loadedImage == null) {
				out.close();
			} else {
				loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}

		} catch (FileNotFoundException e) {
			// File errors are only printed; the message below is still sent.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Message msg = new Message();
		msg.what = ProductDetailFragment.MSG_IMAGE_LOADED;
		fragment.messageHandler.sendMessage(msg);
	}
	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		Message msg = new Message();
		msg.what = ProductDetailFragment.MSG_IMAGE_LOADED;
		fragment.messageHandler.sendMessage(msg);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

}
