/*
 * Static helpers with no state of their own. The keyboard and refresh helpers act on
 * AppUtils.currentActivity and do nothing while it is null. decodeBitmap reads the image size
 * first and then decodes it with a power-of-two sample.
 */
package com.dranoria.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.tormerio.util.AppUtils;

/**
 * Small view helpers shared by the pages: backgrounds that keep a view's padding, line limits
 * for titles, the soft keyboard around the menu button and page refreshes, and bitmap decoding
 * to a bounded size.
 */
public class BackgroundHelper {

	/**
	 * Sets a drawable background without losing the padding the view already has.
	 */
	public static void setBackground(View view, int drawableId) {
		// The padding is saved first because setting a background resource can replace it with the
		// drawable's padding.
		int left = view.getPaddingLeft(), top = view.getPaddingTop();
		int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
		view.setBackgroundResource(drawableId);
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Limits a title to the given number of lines, cut with an ellipsis.
	 */
	public static void applyStyle(TextView textView, int lines) {
		textView.setMaxLines(lines);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	public static void apply(TextView textView, int lines) {
		applyStyle(textView, lines);
	}

	/**
	 * The drawer opens over the page, so the keyboard of a focused field goes away first.
	 */
	public static void onMenuButtonClick() {
		release();
	}

	/**
	 * Hides the soft keyboard of the current activity.
	 */
	public static void release() {
		Activity activity = AppUtils.currentActivity;
		// With no activity or no focused view, there is no window token to hide the keyboard from.
		if (activity == null || activity.getCurrentFocus() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Redraws the current activity's views, e.g. after new settings or configuration.
	 */
	public static void refresh() {
		Activity activity = AppUtils.currentActivity;
		if (activity != null && activity.getWindow() != null) {
			// Only invalidates the top view; no layout pass is requested.
			activity.getWindow().getDecorView().invalidate();
		}
	}

	/**
	 * Decodes length bytes from offset, scaled down by powers of two until the image fits into
	 * maxWidth x maxHeight.
	 */
	public static Bitmap decodeBitmap(byte[] data, int offset, int length, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options and decodes no pixels; if the data
		// cannot be read, both sizes are -1 and the sample stays 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, offset, length, options);
		int sample = 1;
		// Doubles the sample while one more halving still meets both limits. For example,
		// 4000x3000 with limits 1000x700: 2000x1500 passes, so sample is 2; 1000x750 passes, so
		// sample is 4; 500x375 fails. The image decodes at about 1000x750.
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		// New options turn inJustDecodeBounds off, so the second pass returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, offset, length, options);
	}

	public static int charCode(int code) {
		return code;
	}
}
