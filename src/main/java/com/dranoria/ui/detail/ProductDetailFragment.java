/*
 * Shows what a barcode search finds. startSearch runs ProductSearchTask on a new thread, and as
 * results arrive the title, offers, price, reviews, image and recommendations are filled in. The
 * search callbacks here store data where needed and post a message code to messageHandler, which
 * calls the load and show methods on its own thread; those start the matching tasks. Listener and
 * task classes share state through package-visible fields such as scanResult, reviews,
 * recommendations, price and the views, so bindViews must run before anything uses them.
 * searchStarted decides whether a recreated view searches again or is refilled from scanResult.
 */
package com.dranoria.ui.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.BarcodeSearch;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.ResultCallback;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.helper.BackgroundHelper;
import com.dranoria.ui.helper.FragmentType;
import com.dranoria.wishlist.WishlistManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class ProductDetailFragment extends BaseFragment implements ResultCallback {
	TextView productTitle;
	RatingBar ratingBar;
	TextView barcodeText;
	TextView onlineResCountText;
	TextView localResCountText;
	ImageView rotatingArrow;
	LinearLayout searchingLayout;
	ScrollView resultScrollView;
	Button onlineResultButton;
	Button localStoreButton;
	Button reviewButton;
	TextView reviewText;
	TextView descriptionText;
	TextView searchingStatusText;
	RotateAnimation rotateAnimation;
	ProgressBar onlineResProgress;
	ProgressBar productImageProgress;
	ProgressBar localStoreProgress;
	ProgressBar reviewProgress;	
	ListView onlineList;
	String barcode;
	/**
	 * Search state for this barcode. countOffers and ReviewClickListener both lock its
	 * onlineResults map, and onCreateView reuses it when a view is recreated after the search
	 * started.
	 */
	BarcodeSearch scanResult = new BarcodeSearch();
	View rootView;	
	/**
	 * Currency of the lowest positive offer, set by countOffers together with price.
	 */
	String  currencyCode = "";
	Bitmap productBitmap = null;
	ImageView productImage ;	
	/**
	 * Lowest positive offer price from countOffers, or 0 when no offer has a positive price.
	 */
	float price;	
	/**
	 * Raw review strings stored by onReviewsLoaded and read by showReviews. It stays null until
	 * reviews arrive.
	 */
	ArrayList reviews = null;
	/**
	 * RecommendItemClickListener reads this list and onlineList's adapter at the same row
	 * position, so their order has to match.
	 */
	ArrayList<ProductInfo> recommendations = null;
	
	DisplayImageOptions imageOptions;

	boolean searchStarted = false;
	/**
	 * Set by onItemSelected. startSearch reads it to decide whether the barcode text is shown
	 * while searching.
	 */
	boolean isScanFragment = false;	
	/**
	 * Replaced each time the new wish list dialog is built. CreateWishListClickListener reads its
	 * text when OK is pressed.
	 */
	EditText newWishListName;
	/**
	 * The codes that MessageHandler switches on.
	 */
	static final int MSG_SEARCH = 10;
	static final int MSG_IMAGE = 11;
	static final int MSG_LOCAL_STORE = 12;
	static final int MSG_REVIEWS = 13;
	static final int MSG_RECOMMEND = 14;
	static final int MSG_IMAGE_LOADED = 15;
	
	ProductDetailDialog zoomDialog;

	private void showReviewSummary(int reviewCount , float reviewScore) {
		ratingBar.setRating(reviewScore);
		reviewText.setText(reviewCount + " review");
	}


	/**
	 * Finds every view in rootView and attaches the listeners, so it needs rootView already
	 * inflated. It must run before any handler message or refill touches these fields.
	 */
	private void bindViews() {
		onlineList = (ListView)rootView.findViewById(R.id.onlineList);
		onlineList.setOnItemClickListener(new RecommendItemClickListener(this));
		
		ratingBar = (RatingBar)rootView.findViewById(R.id.ratingBar);
		ratingBar.setFocusable(false);
		// TouchBlockListener consumes every touch, so the rating bar only displays a score.
		ratingBar.setOnTouchListener(new TouchBlockListener(this));
		resultScrollView = (ScrollView) rootView.findViewById(R.id.redLabelScrollView);
		searchingLayout = (LinearLayout) rootView.findViewById(R.id.layoutSearching);
		
		productImage = (ImageView) rootView.findViewById(R.id.productImg);
		productImage.setOnClickListener(new ProductImageClickListener(this));
		
		rotatingArrow = (ImageView)rootView.findViewById(R.id.rotatingArrow);
		productTitle = (TextView)rootView.findViewById(R.id.productTitle);
		productTitle.setTypeface(ScannerUtils.quinaryTypeface);
		BackgroundHelper.applyStyle(productTitle, 3);

		barcodeText = (TextView)rootView.findViewById(R.id.barcode);
		barcodeText.setTypeface(ScannerUtils.quinaryTypeface);
		onlineResCountText = (TextView)rootView.findViewById(R.id.txtOnLineResCount);
		onlineResCountText.setTypeface(ScannerUtils.secondaryTypeface);
		descriptionText=(TextView)rootView.findViewById(R.id.txtDescription);
		descriptionText.setTypeface(ScannerUtils.quinaryTypeface);
		searchingStatusText=(TextView)rootView.findViewById(R.id.txtSearchingStatus);
		searchingStatusText.setTypeface(ScannerUtils.quinaryTypeface);
		productImageProgress = (ProgressBar)rootView.findViewById(R.id.productImgProgressBar);
		onlineResProgress = (ProgressBar)rootView.findViewById(R.id.progressBarOnlineRes);
		reviewProgress = (ProgressBar)rootView.findViewById(R.id.progressBarReview);
		localStoreProgress = (ProgressBar)rootView.findViewById(R.id.progressBarLocalStore);
		reviewText=(TextView)rootView.findViewById(R.id.txtReview);
		reviewText.setVisibility(View.GONE);
		reviewText.setTypeface(ScannerUtils.tertiaryTypeface);
		onlineResultButton=(Button)rootView.findViewById(R.id.btnOnlineResult);
		onlineResultButton.setOnClickListener(new AllOnlineResultClickListener(this));
		onlineResultButton.setTypeface(ScannerUtils.quinaryTypeface);
		localStoreButton=(Button)rootView.findViewById(R.id.btnLocalStore);
		localStoreButton.setOnClickListener(new LocalStoreClickListener(this));
		localStoreButton.setTypeface(ScannerUtils.quinaryTypeface);
		
		// Turns one full circle about the view's centre every 1.5 seconds, repeating without end;
		// startSearch starts it on the arrow.
		rotateAnimation = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        
        localResCountText = (TextView)rootView.findViewById(R.id.txtLocalResCount);
        localResCountText.setTypeface(ScannerUtils.secondaryTypeface);
        reviewButton = (Button)rootView.findViewById(R.id.btnReview);
        reviewButton.setOnClickListener(new ReviewClickListener(this));
        
        ((TextView)rootView.findViewById(R.id.txtOnlineRes)).setTypeface(ScannerUtils.quaternaryTypeface);
        ((TextView)rootView.findViewById(R.id.textView3)).setTypeface(ScannerUtils.quaternaryTypeface);
        ((TextView)rootView.findViewById(R.id.textView4)).setTypeface(ScannerUtils.quaternaryTypeface);        

	}
	/**
	 * Sums the offers of every source and, in the same pass, records the lowest positive price and
	 * its currency. Starting at 1e30 lets any real price win, and if nothing replaced it, price
	 * becomes 0. Example: sources with prices [0, 5.5] and [3.0] give a count of 3 and a price of
	 * 3.0.
	 */
	final int countOffers()
	{
		
		float bestPrice = (float)1e30;
		int count = 0;
		// Locks on the map itself, so this iteration does not overlap other code that synchronizes
		// on the same map.
		synchronized (scanResult.onlineResults) {
			Set<Entry<String, ArrayList<ProductInfo>>> entrySet = scanResult.onlineResults.entrySet();
			
			Iterator<Entry<String, ArrayList<ProductInfo>>> eIt = entrySet.iterator();
			
			while (eIt.hasNext()) {
				Entry<String, ArrayList<ProductInfo>> entry = eIt.next();
				ArrayList<ProductInfo> offers = entry.getValue();
				
				count+=offers.size();
				
				for (int i = 0; i < offers.size(); i++) {
					ProductInfo info = offers.get(i);
					// Prices of zero or below are skipped. A tie keeps the first price seen, so
					// currencyCode stays with that offer.
					if (info.getPrice()>0 && info.getPrice() < bestPrice) {
						bestPrice = info.getPrice();
						currencyCode = info.getCurrencyCode();
					}
				}
			}
		}
		if (bestPrice == (float)1e30)
			price = 0;
		else
			price = bestPrice;
	
		return count;
	}	


	/**
	 * Runs OnlineResultsTask. It is called for MSG_LOCAL_STORE and again when a view is refilled.
	 */
	final void loadOnlineResults()
	{
		OnlineResultsTask task = new OnlineResultsTask(this);
		task.execute();
	}

	/**
	 * Used when the only review entry is the parse-error marker; it resets the label text and sets
	 * the stars to 0.
	 */
	private void showReviewError() {
		Logger.logDebug("OUTPUT","review parser fail");
		reviewText.setText("Review");
		ratingBar.setRating(0);
	}
	@Override
	public String getPageName() {
		return "Product Details";
	}	
	
	/**
	 * The result argument is ignored. MSG_SEARCH leads to loadProductDetails. The other callbacks
	 * map as follows: onProductImage to MSG_IMAGE, onReviewsLoaded to MSG_REVIEWS, onLocalResult
	 * to MSG_LOCAL_STORE, onOnlineResultChanged to MSG_RECOMMEND.
	 */
	@Override
	public void onOnlineResult(BarcodeSearch result) {
		Message msg = new Message();
		msg.what = MSG_SEARCH;
		messageHandler.sendMessage(msg);			
	}
	
	@Override
	public void onItemSelected(FragmentType eType) {
		// Only the scan screen shows the raw barcode under the searching label; see startSearch.
		if(eType==FragmentType.ScanFragment){
			isScanFragment = true;
		}
		else{
			isScanFragment = false;
		}
		super.onItemSelected(eType);
	}	
	
	@Override
	public void onProductImage(String filePath, boolean result) {
		// The boolean travels as arg1 set to 1 or 0. MessageHandler turns 1 into a plain image
		// load and 0 into a forced one with a listener.
		Message msg = new Message();
		msg.what = MSG_IMAGE;
		msg.obj = filePath;
		if (result) {
			msg.arg1 = 1;
		}
		else {
			msg.arg1 = 0;
		}
		
		messageHandler.sendMessage(msg);		
	}
	@Override
	public void onReviewsLoaded(ArrayList result) {
		Message msg = new Message();
		msg.what = MSG_REVIEWS;
		// Stored before posting, so showReviews, run later from the handler, reads this result.
		reviews = result;
		messageHandler.sendMessage(msg);

	}	
	@Override
	public String[] getMenuItems(int row) {		
		// The existing-list option is offered only when at least one wish list exists.
		if(WishlistManager.wishlists.size()>0){			
			return new String[]{"Add to Existing Wish List","Add to New Wish List"};
		}
		else{
			return new String[]{"Add to New Wish List"};
		}
	}	
	
	/**
	 * Acts on the menu entry text that getMenuItems supplies. The existing-list entry hands this
	 * barcode to MainActivity to pick a list, and the new-list entry builds the name dialog. Every
	 * title is also passed to the superclass.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onTitleChanged(String newTitle) {
		
		if(newTitle.equals("Add to Existing Wish List")) {
			Vector<String> barcodes = new Vector<String>();
			barcodes.add(scanResult.getProduct().barcode);
			((MainActivity) getActivity()).callWishListForAdd(barcodes);
		} else if(newTitle.equals("Add to New Wish List")) {			
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	LinearLayout dialogContent = (LinearLayout) li.inflate(R.layout.create_wishlist_dialog, null);
	    	// Kept on the fragment so CreateWishListClickListener can read the name when OK is
	    	// pressed.
	    	newWishListName=(EditText) dialogContent.findViewById(R.id.Create_New_Wishlist);
	    	newWishListName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogContent);
            // Below API 14, "OK" goes in the negative slot and "Cancel" in the positive one. Both
            // slots use the same listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	builder.setTitle("New Wish List")
                		   .setPositiveButton(
                		            "Cancel",
                		            null)
                		   .setNegativeButton(
                		            "OK",
                		            new CreateWishListClickListener(this));
            } else {
	            builder.setTitle("New Wish List")
	           		   .setNegativeButton(
	           		          "Cancel", 
	           		          null)
	           		   .setPositiveButton(
	           		          "OK",
	           		          new CreateWishListClickListener(this));
            }
            
		    final AlertDialog dialog = builder.create();
		    // Places the dialog at the top with the soft keyboard forced visible, so the name
		    // field can be typed into at once.
		    dialog.getWindow().setGravity(Gravity.TOP);
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    dialog.show();
		}
		super.onTitleChanged(newTitle);	
	}
	@Override
	public void onLocalResult(BarcodeSearch search) {
		Message msg = new Message();
		msg.what = MSG_LOCAL_STORE;
		messageHandler.sendMessage(msg);				
	}
	
	/**
	 * A forced load reports through ProductImageLoadListener, which saves the bitmap and posts
	 * MSG_IMAGE_LOADED to swap the progress bar for the image. Without force, the image view is
	 * shown at once while the loader fills it.
	 */
	public void loadImage(String fileName, boolean force) {
		if (force) {
			ImageLoader.getInstance().displayImage(fileName, productImage,imageOptions,new ProductImageLoadListener(this));
		}
		else {
			ImageLoader.getInstance().displayImage(fileName, productImage,imageOptions);
			productImageProgress.setVisibility(View.GONE);
			productImage.setVisibility(View.VISIBLE);

		}
	}	
	@Override
	public void onOnlineResultChanged(BarcodeSearch search) {
		Message msg = new Message();
		msg.what = MSG_RECOMMEND;
		messageHandler.sendMessage(msg);					
	}	

	/**
	 * MessageHandler calls the no-argument Handler constructor, so messages run on the looper of
	 * the thread that builds this fragment.
	 */
	final Handler messageHandler = new MessageHandler(this);

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Switches to the searching layout with the spinning arrow and registers this fragment as the
	 * search listener. Only then does it start ProductSearchTask on a new thread, so the listener
	 * is in place before the search runs.
	 */
	public void startSearch(final String barcode){
		if(isScanFragment){
			searchingStatusText.setText("Searching for");
			barcodeText.setVisibility(View.VISIBLE);
		}
		else{
			searchingStatusText.setText("Searching for Product");
			barcodeText.setVisibility(View.GONE);
		}
		resultScrollView.setVisibility(View.GONE);
		searchingLayout.setVisibility(View.VISIBLE);
		barcodeText.setText(barcode);
		rotatingArrow.setImageResource(R.drawable.scanning_animation);
		rotatingArrow.startAnimation(rotateAnimation);
		scanResult.setListener(this);
		ProductSearchTask searchTask = new ProductSearchTask(this);
		new Thread(searchTask).start();
		Logger.logDebug("OUTPUT","main thread id:" +Thread.currentThread().getId());
	}

	@Override
	public int getTitleRes() {			
		// Returns 1 while menuVisible is true and 0 otherwise; onCreateView resets menuVisible to
		// false for each new view.
		return menuVisible?1:0;
	}
	
	@Override
	public int[] getIds(){
			return new int[]{R.drawable.navigationbar_addtowishlist_button};
	}
	
	/**
	 * Where Back goes depends on detailMode. Enter uses the default pop, while History, Favourite
	 * and Scan jump to the history fragment and refresh the sliding menu.
	 */
	@Override
	public void popFragment() {
		switch (detailMode) {
		case History:
			((MainActivity)AppUtils.currentActivity).fragJumpMgr.jumpTo(((MainActivity)AppUtils.currentActivity).history_fragment,FragmentType.HomeFragment);
			((MainActivity)AppUtils.currentActivity).slidingMenuFragment.refresh();
			break;
		case Enter:
			super.popFragment();
			break;
		case Favourite:
			((MainActivity)AppUtils.currentActivity).fragJumpMgr.jumpTo(((MainActivity)AppUtils.currentActivity).history_fragment,FragmentType.HomeFragment);
			((MainActivity)AppUtils.currentActivity).slidingMenuFragment.refresh();
			break;
		case Scan:
			((MainActivity)AppUtils.currentActivity).slidingMenuFragment.refresh();
			((MainActivity)AppUtils.currentActivity).fragJumpMgr.jumpTo(((MainActivity)AppUtils.currentActivity).history_fragment,FragmentType.HomeFragment);
			break;
		}
	}
	
	/**
	 * Public and read only by popFragment here; it defaults to Scan.
	 */
	public DetailMode detailMode = DetailMode.Scan;
	
	@Override
	public void onHide() {
		super.onHide();		
	}			
	
	boolean menuVisible = false;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	

		// Built for each view. It shows a white stub while loading and the no-image drawable for
		// an empty URI or a failed load, and caches in memory and on disk.
		imageOptions = new Builder()
				.showStubImage(R.drawable.solid_white)
				.showImageForEmptyUri(R.drawable.history_noimage_defaultimage_noframe)
				.showImageOnFail(R.drawable.history_noimage_defaultimage_noframe)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		menuVisible = false;
		rootView = inflater.inflate(R.layout.product_detail_ui, container, false);
		// Must come before startSearch or the refill calls below, which all use the bound views.
		bindViews();
		((MainActivity)getActivity()).titleBar.setTitle("Product Details",false);
		// searchStarted is set in loadProductDetails. Once it is set, a recreated view is filled
		// from scanResult and no new search starts. Reviews still loading are shown when they
		// arrive.
		if(!searchStarted){
			startSearch(barcode);
		}
		else {
			loadProductDetails();
			loadRecommendations();
			loadOnlineResults();
			if (reviews != null) {
				showReviews();
			}
			// Not forced: the product's image URL is displayed directly, without the listener that
			// saves the file and posts a message.
			loadImage(scanResult.getProduct().imageURL, false);
		}
		return rootView;
	}

	/**
	 * Runs RecommendationsTask. It is called for MSG_RECOMMEND and when a view is refilled.
	 */
	protected void loadRecommendations() {
		RecommendationsTask task = new RecommendationsTask(this);
		task.execute();
		
	}
	/**
	 * Reads reviews by size, so reviews must be non-null. An empty list leaves "no reviews", and a
	 * single entry matters only if it is the parse-error marker. Two or more entries are parsed as
	 * count and score strings; for example ["12", "4.5"] shows 4.5 stars and "12 review", and
	 * enables the review button.
	 */
	protected void showReviews() {
		reviewText.setVisibility(View.VISIBLE);
		reviewText.setText("no reviews");
		reviewProgress.setVisibility(View.GONE);
		ArrayList result = reviews;
		if (result.size() == 0) {
			Logger.logDebug("OUTPUT","review size:0");			
		}
		else if (result.size() == 1){
			Logger.logDebug("OUTPUT","review size:1");					
			String reviewCouldNotParseError= "ReviewCouldNotParseError";
			if(((String)result.get(0)).equals(reviewCouldNotParseError)){
				showReviewError();
			}
		}
		else{
			// first entry is the review count, second the average score
			int reviewCount = Integer.valueOf((String)result.get(0));
			float reviewScore = Float.valueOf((String)result.get(1));
			Logger.logDebug("OUTPUT","review size:" + result.size() +" review score:" + reviewScore);	
			showReviewSummary(reviewCount, reviewScore);
			// Only a positive count enables the review button; a count of 0 leaves it as it was.
			if(reviewCount>0)
			{
				reviewButton.setEnabled(true);
			}
		}
	}

	/**
	 * Marks the search as started, so a later onCreateView refills instead of searching again,
	 * then runs ReviewsLoadTask.
	 */
	protected void loadProductDetails() {
		searchStarted = true;
		ReviewsLoadTask task = new ReviewsLoadTask(this);
		task.execute();
	}	
}
