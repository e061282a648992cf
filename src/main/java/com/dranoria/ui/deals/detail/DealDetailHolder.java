/*
 * Builds or wraps a deal row view and fills it from a Deal. findViews caches the child widgets and
 * sets their typefaces. bind writes the title, the merchant logo or name, the discount and the
 * date, then calls updateExpiration, which greys the row once the date has passed, and
 * updateSaveIcon, which shows whether DealStore holds the deal. Only the two constructors that
 * take a Deal run bind, which calls findViews itself; the other two only call findViews, so dealId
 * and imageOptions stay unset until bind runs.
 */
package com.dranoria.ui.deals.detail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DealDetailHolder {
	
	public DealDetailHolder(){
		// Inflates through the current activity with no parent view, so the caller must attach
		// rootView itself.
		LayoutInflater inflater = (LayoutInflater) AppUtils.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.delas_detail_item_ui, null);
		
		this.findViews();
	}
	
	public DealDetailHolder(View itemView){
		this.rootView = itemView;
		
		this.findViews();
	}
	
	public DealDetailHolder(Deal deal, Map imageMap, int position) {
		// Inflates through the application context instead of the current activity, again with no
		// parent.
		LayoutInflater inflater = (LayoutInflater) AppUtils.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.delas_detail_item_ui, null);
		
		this.bind(deal, imageMap, position);
	}
	
	public DealDetailHolder(View itemView, Deal deal, Map imageMap, int position){
		this.rootView = itemView;
		
		this.bind(deal, imageMap, position);
	}
	
	private void bind(Deal deal, Map imageMap, int position) {		
		// Options are rebuilt on every bind: a white stub while loading, the no-image drawable for
		// an empty URI or a failed load, cached in memory and on disk.
		this.imageOptions= new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.solid_white).showImageForEmptyUri(R.drawable.barcode_scan_no_image).showImageOnFail(R.drawable.barcode_scan_no_image).cacheInMemory(true)
        .cacheOnDisc(true).build();
		 
        // Must run before any widget field below is touched.
        this.findViews();
				
		// Load deal data
		this.rootView.setTag(position);
		this.titleView.setText(deal.title);
		// Kept so updateSaveIcon can later ask DealStore about this deal.
		this.dealId = deal.dealID;
				
		// Hidden by default; updateExpiration shows it again when the date has passed.
		this.expiredView.setVisibility(View.GONE);
		
		if(DealStore.findStore(deal.merchant)!=null){
			Map store=DealStore.findStore(deal.merchant);
			String imageFileName = new StringBuilder(String.valueOf((String)store.get("ImageName"))).append("_small@2x.png").toString();
			ImageLoader localImageLoader = ImageLoader.getInstance();
			String str = "assets://" + "storeIcon" + "/" + imageFileName;
			ImageView localImageView = this.iconView;
			localImageLoader.displayImage(str, localImageView, this.imageOptions);	
			
			this.merchantView.setVisibility(View.GONE);
			this.iconView.setVisibility(View.VISIBLE);
		}
		else if(DealStore.getStoreLogo(deal.merchant)!=null){
			
			// Fallback when there is no store map: the logo name goes into the same asset path
			// pattern.
			String logoName=DealStore.getStoreLogo(deal.merchant);
			
			String imageFileName = new StringBuilder(String.valueOf(logoName)).append("_small@2x.png").toString();

			
			ImageLoader localImageLoader = ImageLoader.getInstance();
			String str = "assets://" + "storeIcon" + "/" + imageFileName;
			ImageView localImageView = this.iconView;
			localImageLoader.displayImage(str, localImageView, this.imageOptions);
			
			this.merchantView.setVisibility(View.GONE);
			this.iconView.setVisibility(View.VISIBLE);
		}
		else{
			// No known logo, so the merchant name is shown as text instead of an icon.
			this.merchantView.setVisibility(View.VISIBLE);
			this.iconView.setVisibility(View.GONE);
			this.merchantView.setText(deal.merchant);
		}
		
		// The keyword is shown only when it splits into more than one word: "20% off" gives two
		// parts and is shown, "sale" gives one and blanks the field, and an empty keyword also
		// gives one part.
		String[] words = deal.keyword.split(" ");
		if (words.length > 1) {
			this.discountView.setText(deal.keyword);
		} else { 
			this.discountView.setText("");
		}
		
		if (deal.expDate.length() > 0) {
			this.dateView.setText(deal.expDate);
		}else {
			this.dateView.setText("");
		}
				
		// Expiry styling runs before the save icon; both read state set earlier in bind.
		this.updateExpiration(deal.expDate);
		this.updateSaveIcon();
	}
	
	/**
	 * Every id looked up here must exist in the layout, because the typeface calls dereference the
	 * merchant, title, discount, date and textView1 views directly.
	 */
	private void findViews(){
		this.titleView = (TextView) this.rootView.findViewById(R.id.deal_detail_description);
		this.dateView = (TextView) this.rootView.findViewById(R.id.deal_detail_date);
		this.bigImageView = (ImageView) this.rootView.findViewById(R.id.deal_detail_bigImage);
		this.iconView = (ImageView) this.rootView.findViewById(R.id.deal_detail_icon);
		this.expiredView = (ImageView) this.rootView.findViewById(R.id.deal_detail_exp_image);
		this.merchantView = (TextView) this.rootView.findViewById(R.id.deal_detail_merchant_label);
		this.discountView = (TextView) this.rootView.findViewById(R.id.deal_detail_discount);
		this.saveButton = (Button) this.rootView.findViewById(R.id.deal_detail_save_button);
		this.maskView = (ImageView) this.rootView.findViewById(R.id.deal_mask);
		this.dealImageView= (ImageView) this.rootView.findViewById(R.id.dealImg);	
		TextView noteLabel=(TextView) this.rootView.findViewById(R.id.textView1);
		
		this.merchantView.setTypeface(ScannerUtils.quaternaryTypeface);
		this.titleView.setTypeface(ScannerUtils.quinaryTypeface);
		this.discountView.setTypeface(ScannerUtils.quaternaryTypeface);
		this.dateView.setTypeface(ScannerUtils.quinaryTypeface);
		noteLabel.setTypeface(ScannerUtils.quinaryTypeface);
		
	}
	
	/**
	 * Public so callers can refresh the icon after a save toggle; it reflects whichever dealId was
	 * bound last.
	 */
	public void updateSaveIcon(){
		if(DealStore.containsDeal(this.dealId)){
			this.dealImageView.setImageResource(R.drawable.deals_saved);
		}else{
			this.dealImageView.setImageResource(R.drawable.deals_unsaved);
		}
	}
	
	/**
	 * Appends an end-of-day time, so an MM/dd/yyyy value becomes MM/dd/yyyyT235959Z and the deal
	 * expires only after that whole day. The Z is matched as a literal, so the time is read in the
	 * default time zone.
	 */
	public void updateExpiration(String expDateString){
		String expDateStringFinal=String.format("%sT235959Z", expDateString);
		SimpleDateFormat formatter=new SimpleDateFormat("MM/dd/yyyy'T'HHmmss'Z'",Locale.US);
		// Stays null if parsing fails; the exception is only printed.
		Date expDate = null;
		try {
			expDate=formatter.parse(expDateStringFinal);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		Date curdate = new Date();
		// an unparseable date is treated as not expired
		if (expDate != null && expDate.before(curdate)) {
			// Expired: show the badge and grey out the text.
			this.expiredView.setVisibility(View.VISIBLE);
			this.discountView.setTextColor(Color.GRAY);
			this.titleView.setTextColor(Color.GRAY);			
			// ImageView.setAlpha(int) takes 0 to 255, so 100 leaves the icon partly see-through.
			this.iconView.setAlpha(100);
			this.merchantView.setTextColor(Color.GRAY);
		}else{
			// Not expired: every style that the expired branch changes is reset here, which
			// matters when a reused view was greyed for an earlier deal.
			this.discountView.setTextColor(Color.BLACK);
			this.titleView.setTextColor(Color.BLACK);			
			this.iconView.setAlpha(255);
			this.expiredView.setVisibility(View.GONE);
			
			this.merchantView.setTextColor(Color.RED);
			
		}
	}	
	
	/**
	 * Hides both the saved indicator and the save button, for rows shown without actions.
	 */
	public void hideActions() {
		this.dealImageView.setVisibility(View.GONE);
		this.saveButton.setVisibility(View.GONE);
	}
	
	public String dealId;
	public View rootView;
	public TextView titleView;	
	public TextView merchantView;
	public TextView discountView;
	public TextView dateView;
	public ImageView expiredView;	
	public ImageView bigImageView;
	public ImageView iconView;
	public Button saveButton;
	public ImageView maskView;
	
	 DisplayImageOptions imageOptions;
	 /**
	  * Saved or unsaved indicator image, switched by updateSaveIcon.
	  */
	 ImageView dealImageView;
	
}
