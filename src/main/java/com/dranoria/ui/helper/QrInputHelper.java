/*
 * Wraps one text view, so another page can set its text without holding the page that owns it.
 */
package com.dranoria.ui.helper;

import android.widget.TextView;

/**
 * Hands a value picked on another page (ContactSelectionFragment) to the input that asked for it.
 */
public class QrInputHelper {
	private final TextView target;

	public QrInputHelper(TextView target) {
		this.target = target;
	}

	public void setInputValue(String value) {
		target.setText(value);
	}
}
