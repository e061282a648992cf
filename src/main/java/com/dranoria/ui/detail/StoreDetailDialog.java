/*
 * A bare dialog whose package-visible fields hold one store's coordinates, source, distance, phone
 * and buttons, plus a static current instance.
 */
package com.dranoria.ui.detail;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

public class StoreDetailDialog extends Dialog {
	static StoreDetailDialog current;
	float latitude, longitude;
	String sourceName, distance, phone;
	Button callButton, directionsButton, closeButton;
	
	public StoreDetailDialog(Context context) {
        super(context);
    }
}
