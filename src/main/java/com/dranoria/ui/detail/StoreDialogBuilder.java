/*
 * Creates a StoreDetailDialog for one store, puts the store's values on it and publishes it as
 * StoreDetailDialog.current before filling it. The inflated layout shows the source, the distance
 * in miles and the phone. The call and directions buttons build dial and map intents from the
 * dialog's fields when clicked, and the close button dismisses the dialog.
 */
package com.dranoria.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ihandysoft.barcode.R;

/**
 * Builds the dialog of one local store: source, distance and phone, with call, directions and close
 * buttons. Counterpart of ProductDetailPopupBuilder; the built dialog is also kept in
 * StoreDetailDialog.current.
 */
public class StoreDialogBuilder {
	private final Context context;

	public StoreDialogBuilder(Context context) {
		this.context = context;
	}

	public StoreDetailDialog buildDialog(String phone, String distance, String source, String productURL,
			float lat, float lng) {
		final StoreDetailDialog dialog = new StoreDetailDialog(context);
		// Each build replaces the previous dialog in this static field, even before the new one is
		// shown.
		StoreDetailDialog.current = dialog;
		// A window feature must be requested before content is added, which is why addContentView
		// comes last.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.phone = phone;
		dialog.distance = distance;
		dialog.sourceName = source;
		dialog.latitude = lat;
		dialog.longitude = lng;

		View layout = LayoutInflater.from(context).inflate(R.layout.store_detail_dialog_ui, null);
		((TextView) layout.findViewById(R.id.txtStoreSource)).setText(source);
		((TextView) layout.findViewById(R.id.txtStoreDistance)).setText(distance + " miles");
		((TextView) layout.findViewById(R.id.txtStorePhone)).setText(phone);
		dialog.callButton = (Button) layout.findViewById(R.id.btnStoreCall);
		dialog.directionsButton = (Button) layout.findViewById(R.id.btnStoreDirections);
		dialog.closeButton = (Button) layout.findViewById(R.id.btnStoreClose);
		// A null or empty phone disables Call.
		dialog.callButton.setEnabled(phone != null && phone.length() > 0);
		dialog.callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads dialog.phone at click time; ACTION_DIAL opens the dialer with the number
				// filled in, without placing the call.
				context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialog.phone)));
			}
		});
		dialog.directionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The coordinates serve as both the map point and the query, for example
				// "geo:40.5,-73.2?q=40.5,-73.2".
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("geo:" + dialog.latitude + "," + dialog.longitude + "?q=" + dialog.latitude + "," + dialog.longitude)));
			}
		});
		dialog.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}
}
