/*
 * Builds a title-less product popup from a layout. It stores the dialog and its image and
 * description views in ProductDetailDialog's static fields, so setProductInfo and the close button
 * always act on the most recently built popup.
 */
package com.dranoria.ui.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.util.ScannerUtils;

public class ProductDetailPopupBuilder {
    Context context;

    public ProductDetailPopupBuilder(Context context)
    {
    	this.context = context;
    }
 
    public ProductDetailDialog buildPopup(Drawable image, String desc)
    {
    	ProductDetailDialog.current = new ProductDetailDialog(context);
    	// Must come before addContentView below, since Android rejects window features once
    	// content has been added.
    	ProductDetailDialog.current.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.product_detail_popup_ui,null);
    	
        ProductDetailDialog.descriptionView = (TextView)layout.findViewById(R.id.txtDescription);
        ProductDetailDialog.productImage = (ImageView)layout.findViewById(R.id.imgProduct);
        
        ImageButton button = (ImageButton)layout.findViewById(R.id.btnClose);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Dismisses whichever dialog is current at click time, not necessarily the one
				// this button sits in.
				ProductDetailDialog.current.dismiss();
			}
		});
        
		// Same rule as setProductInfo: empty text shows "No Description", and anything else has
		// its HTML stripped.
		if (desc.equals(""))
		{
			ProductDetailDialog.descriptionView.setText("No Description");
		}
		else
		{
			desc = ScannerUtils.stripHtml(desc);
			ProductDetailDialog.descriptionView.setText(desc);
		}
        ProductDetailDialog.productImage.setImageDrawable(image);
        
        ProductDetailDialog.current.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        return ProductDetailDialog.current;
    }
}
