/*
 * A plain dialog whose image and description views live in static fields that
 * ProductDetailPopupBuilder sets. setProductInfo writes into those fields, so it only works after
 * a popup has been built.
 */
package com.dranoria.ui.detail;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoria.commons.util.ScannerUtils;

public class ProductDetailDialog extends Dialog{
    public ProductDetailDialog(Context context) {
        super(context);
    }

	static ProductDetailDialog current;
	static ImageView productImage;
	static TextView descriptionView;
	
	public void setProductInfo(String desc, Drawable image)
	{
		// desc must be non-null; empty text shows "No Description".
		if (desc.equals(""))
		{
			descriptionView.setText("No Description");
		}
		else
		{
			desc = ScannerUtils.stripHtml(desc);
			descriptionView.setText(desc);
		}
		productImage.setImageDrawable(image);
	}

}
