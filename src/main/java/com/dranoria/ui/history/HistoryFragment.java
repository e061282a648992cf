/*
 * Shows scan history as two pager tabs, a barcode grid and a QR-code grid, and lets the user
 * select cells to delete them or add them to wish lists. onCreateView builds the views and click
 * handlers, onAttachBar loads both lists and adapters, and the title-bar callbacks act on
 * whichever tab is current. A single checkedItems map keyed by grid position, together with
 * selectedCount and mode, holds the selection for both tabs. The map is cleared on reload and
 * delete, and on a tab switch while in edit mode. A background task decodes QR asset images into
 * bitmapCache and then signals updateHandler to redraw the QR grid.
 */
package com.dranoria.ui.history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.parsed.QrResultParser;
import com.dranoria.ui.deals.detail.DealsPagerAdapter;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.helper.FragmentType;
import com.dranoria.ui.helper.widget.TabPageIndicatorEx;
import com.dranoria.ui.helper.widget.UnderlinePageIndicatorEx;
import com.dranoria.wishlist.WishlistManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryFragment extends BaseFragment
{
    /**
     * Holds the reflected child fragment manager field, or null when the lookup failed, in which
     * case onDetach skips resetting it.
     */
    private static final Field childFragManagerField;
    
    GridView barcodeGrid, qrcodeGrid;
	ViewPager viewPager;
	UnderlinePageIndicatorEx underlineIndicator;
	TabPageIndicatorEx tabIndicator;
	View barcodeEmptyView, qrcodeEmptyView;
	LinearLayout barcodeLayout, qrcodeLayout;
	DisplayImageOptions imageOptions;
	DealsPagerAdapter pagerAdapter;
	/**
	 * The count shown in the title bar, kept in step with checkedItems by each toggle, select-all,
	 * reset and delete.
	 */
	int selectedCount = 0;
	EditText wishListName;
	
	/**
	 * A raw list of ProductSummary entries; every reader casts its elements.
	 */
	ArrayList barcodeItems = null;
	
	ArrayList<ScanResult> qrItems = null;

	AssetManager assetManager;

	HistoryFragment fragmentRef;
	BarcodeHistory history;

    private View rootView;
    private TextView emptyText;
	
	/**
	 * Cleared only when the home fragment is selected; onCreateView then loads history once if the
	 * grid has no adapter, and sets the flag back.
	 */
	private boolean needsRefresh = true;
    Map<String, Bitmap> itemCache = new HashMap<String, Bitmap>();


    /**
     * Filled by loadBitmaps on a worker thread, using the keys of QrImageHelper's image map; a key
     * whose asset fails to open maps to null.
     */
    Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public boolean restoreRequested = false;
    
    /**
     * Starts outside edit mode; a long press switches to EDIT and onRelease returns to DONE.
     */
    EditMode mode = EditMode.DONE;
	BaseAdapter barcodeAdapter = null;
    BaseAdapter qrAdapter = null;
    
    // Selection state of the grid items, keyed by position
    @SuppressLint("UseSparseArrays")
	Map<Integer, Boolean> checkedItems = new HashMap<Integer, Boolean>();
	
	public HistoryFragment()
	{
		// Runs on every construction, before any view exists.
		DataSaver.initialize();
	}
	
	// Reflective access to the support Fragment's child fragment manager
	static
	{
		Field field = null;
		try
		{
			// A missing field leaves the reference null instead of making class loading fail.
			field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
		}
		catch (NoSuchFieldException e)
		{
			Logger.logError("OUTPUT", "Error getting mChildFragmentManager field");
		}
		childFragManagerField = field;
	}
		
	private void loadItems()
	{
		// Both adapters are rebuilt rather than notified, so they read the freshly loaded lists.
		barcodeItems = BarcodeHistory.loadHistory();
		barcodeAdapter = new BarcodeHistoryAdapter(this);
		
		// Positions from the old lists would point at different items, so the selection starts
		// empty.
		checkedItems.clear();
	
		qrItems = history.getResults();
		qrAdapter = new HistoryAdapter(this);
		// set the adapter;

		barcodeGrid.setAdapter(barcodeAdapter);
		qrcodeGrid.setAdapter(qrAdapter);
		
		barcodeGrid.post(new Runnable()
		{

			@Override
			public void run()
			{
			}

		});
		// Decoding starts only after qrAdapter is set, because its completion message calls
		// qrAdapter.notifyDataSetChanged.
		loadBitmaps();

	}

	final void  loadBitmaps()
	{		
		 // Each call creates its own cached pool to run a single task.
		 ExecutorService executor = Executors.newCachedThreadPool();	 	
		 executor.submit(new Runnable()
		 {
			@Override
			public void run()
			{
				Map<String, String> assetMap = QrImageHelper.getImageMap();
				Set<String> assetKeys = assetMap.keySet();
				for(String key : assetKeys)
				{
					Bitmap bp = null;
					try
					{
						InputStream is = assetManager.open(assetMap.get(key));
						bp = BitmapFactory.decodeStream(is);	
						is.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					// A failed open still stores the key, with a null bitmap.
					bitmapCache.put(key, bp);
				}
				Message msg = updateHandler.obtainMessage();
				// arg1 set to 2 tells updateHandler to redraw the QR grid once every asset has
				// been tried.
				msg.arg1 = 2;
				msg.sendToTarget();				
			}
		 });
	}

	@Override
	public String getPageName()
	{
		return "History";
	}

	
	@Override
	public void onItemSelected(FragmentType fragmentType)
	{
		super.onItemSelected(fragmentType);
		// Selecting the home fragment clears needsRefresh, which lets the next onCreateView run
		// its one-time history load.
		if (fragmentType == FragmentType.HomeFragment)
		{
			needsRefresh = false;
		}
	}
	
	@Override
	public void onPrepare()
	{
		super.onPrepare();
		Log.d("DDD", "The back from stack is called!");
		// Reloads both lists from history storage; assumes onAttachBar has already created both
		// adapters.
		barcodeItems = BarcodeHistory.loadHistory();
		barcodeAdapter.notifyDataSetChanged();
		qrItems = history.getResults();
		qrAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onRelease()
	{
		super.onRelease();
		Log.d("DDD", "The onCompleteEdit has been called!");
		mode = EditMode.DONE;
		// Keys stay in the map with false values, so later renders still find an entry for each
		// position they have seen.
		for(int i:checkedItems.keySet())
		{
			Log.d("DDD", "item_ispressed, key " + i + " set to false" );
			checkedItems.put(i, false);
		}
		// Only the visible tab's adapter is redrawn; the pager's page index matches CodeType
		// ordinals, 0 for barcodes and 1 for QR codes.
		if(viewPager.getCurrentItem() == CodeType.BARCODE.ordinal()){
			barcodeAdapter.notifyDataSetChanged();
		}else{
			qrAdapter.notifyDataSetChanged();
		}
		selectedCount = 0;
	}
	
	@Override
	public void onRefresh()
	{
		super.onRefresh();
		if(viewPager.getCurrentItem() == CodeType.BARCODE.ordinal()){
			// Selects everything on the current tab: with 5 barcode items, positions 0 to 4 become
			// true and selectedCount becomes 5.
			for (int i = 0; i < barcodeItems.size(); i++)
	        {
	            checkedItems.put(i, true);
	        }
			barcodeAdapter.notifyDataSetChanged();
			selectedCount = barcodeItems.size();
			setTitleBarState(barcodeItems.size());
		}else{
			for (int i = 0; i < qrItems.size(); i++)
	        {
	            checkedItems.put(i, true);
	        }
			qrAdapter.notifyDataSetChanged();
			selectedCount = qrItems.size();
			setTitleBarState(qrItems.size());
		}
			
	}

	@Override
	public void onReset()
	{
		super.onReset();
		if(viewPager.getCurrentItem() == CodeType.BARCODE.ordinal()){
			// Unchecks every position on the current tab and sets the title-bar count to zero.
			for (int i = 0; i < barcodeItems.size(); i++)
	        {
	            checkedItems.put(i, false);
	        }
			barcodeAdapter.notifyDataSetChanged();
		}else{
			for (int i = 0; i < qrItems.size(); i++)
	        {
	            checkedItems.put(i, false);
	        }
			qrAdapter.notifyDataSetChanged();
		}
		selectedCount = 0;
		setTitleBarState(0);
	}

	@Override
    public void onAttachBar()
    {
        // Adapters are created here, before the empty views are registered with the grids.
        loadItems();
        barcodeGrid.setEmptyView(barcodeEmptyView);
        qrcodeGrid.setEmptyView(qrcodeEmptyView);
        super.onAttachBar();
    }
	
	@Override
	public void onSearch(String actionTitle)
	{
		// The action title matches the single entry returned by getActions.
		if (actionTitle.equals("Delete"))
		{
			if(viewPager.getCurrentItem() == CodeType.BARCODE.ordinal()){
				// Deletes by the currently checked positions, then reloads so that positions line
				// up with storage again.
				BarcodeHistory.removeHistoryIndexes(getCheckedPositions());
				barcodeItems = BarcodeHistory.loadHistory();
				barcodeAdapter.notifyDataSetChanged();
			}else{
				BarcodeHistory.removeResults(getCheckedPositions());
				qrItems = history.getResults();
				qrAdapter.notifyDataSetChanged();
			}
			checkedItems.clear();
			selectedCount = 0;
			setTitleBarState(selectedCount);
			// Collapses the edit title bar after the delete; the selection map is already empty by
			// this point.
			fragmentRef.collapseTitleBar();
		}
	}

	@Override
	public String[] getActions()
	{
		return new String[]
		{ "Delete" };
	}
    
	@Override
    public String[] getMenuItems(int itemId)
    {

        // The existing-list option appears only when at least one wish list exists.
        if (WishlistManager.wishlists.size() > 0) return new String[]
        { "Add to Existing Wish List", "Add to New Wish List" };
        return new String[]
        { "Add to New Wish List" };
    }
   

	@SuppressLint("InlinedApi")
	@Override
    public void onTitleChanged(String itemTitle)
    {
        if (itemTitle.equals("Add to Existing Wish List"))
        {
        	((MainActivity) AppUtils.currentActivity).callWishListForAdd(getSelectedBarcodes());
            // After handing the selected barcodes to the activity's wish list picker, the
            // selection is dropped and the grid is redrawn without masks.
            checkedItems.clear();
            selectedCount = 0;
            setTitleBarState(selectedCount);
            fragmentRef.collapseTitleBar();
            barcodeAdapter.notifyDataSetChanged();
        }else if (itemTitle.equals("Add to New Wish List"))
        {
            AlertDialog.Builder builder;
            LayoutInflater inflater = (LayoutInflater) AppUtils.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout newWishListLayout = (LinearLayout) inflater.inflate(R.layout.create_wishlist_dialog, null);
            wishListName = (EditText) newWishListLayout.findViewById(R.id.Create_New_Wishlist);
            wishListName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            builder = new AlertDialog.Builder(AppUtils.currentActivity);

            // Both branches build the same dialog and differ only in the toast text shown after
            // adding.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
               builder.setView(newWishListLayout);
            builder.setTitle("New Wish List").setPositiveButton("Cancel", null)
                      .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty name returns without creating a list.
                    if (wishListName.getText().equals("")
                            || wishListName.getText() == null
                            || wishListName.getText().length() == 0) {
                        return;
                    } else {

                        WishlistManager.createWishlist(wishListName.getText().toString());
                        // createWishlist appends, so the new list is the last index. With 2 existing
                        // lists, the products go to index 2.
                        WishlistManager.addProducts(WishlistManager.getWishlists().size() - 1,
                                getSelectedBarcodes());
                        Toast.makeText(AppUtils.appContext, "Added to wish list", Toast.LENGTH_SHORT).show();

                        // The selection is cleared only after the products are added, because
                        // getSelectedBarcodes reads checkedItems.
                        selectedCount = 0;
                        setTitleBarState(selectedCount);
                        checkedItems.clear();
                        barcodeAdapter.notifyDataSetChanged();
                        fragmentRef.collapseTitleBar();
                        ((MainActivity) AppUtils.currentActivity).invalidateOptionsMenu();
                    }
                }
                        });
               
           }else{
                builder.setView(newWishListLayout);
                builder.setTitle("New Wish List").setPositiveButton("Cancel", null)
               .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (wishListName.getText().equals("")
                            || wishListName.getText() == null
                            || wishListName.getText().length() == 0) {
                        return;
                    } else {


                        WishlistManager.createWishlist(wishListName.getText().toString());
                        WishlistManager.addProducts(WishlistManager.getWishlists().size() - 1,
                                getSelectedBarcodes());
                        Toast.makeText(AppUtils.appContext, "Wish List Added", Toast.LENGTH_SHORT).show();

                        selectedCount = 0;
                        setTitleBarState(selectedCount);
                        checkedItems.clear();
						barcodeAdapter.notifyDataSetChanged();
						fragmentRef.collapseTitleBar();
                        ((MainActivity) AppUtils.currentActivity).invalidateOptionsMenu();
                    }
                }
            });
           }
           
            AlertDialog dialog = builder.create();
            // Places the dialog at the top of the window and forces the keyboard open for typing
            // the name.
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }


    @Override
    public int getMenuId()
    {
    	// Returns menu id 1 in edit mode and 0 otherwise; the long-press handlers call
    	// invalidateOptionsMenu so this is read again.
    	if(mode == EditMode.EDIT){
        	return 1;
    	}else{
    		return 0;
    	}
    }

    @Override
    public int[] getIconIds()
    {
        return new int[]
        { R.drawable.navigationbar_delete_button };
    }

    @Override
    public int[] getIds()
    {
        return new int[]
        { R.drawable.navigationbar_addtowishlist_button };
    }

    @Override
    public int getTitleRes()
    {
    	if(mode == EditMode.EDIT)
    	{
    		// Title resource 1 applies only in edit mode on the barcode tab; every other case gets
    		// 0.
    		if(viewPager.getCurrentItem() == CodeType.BARCODE.ordinal()){
    			return 1;
    		}
    	}
        return 0;
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		// loadItems and loadBitmaps, which run later, need history and assetManager.
		history = BarcodeHistory.getInstance();
		assetManager =  AppUtils.currentActivity.getResources().getAssets();

		// Missing or unreadable product images show the no-image drawable, and images are cached
		// in memory only.
		imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.history_noimage_defaultimage_noframe)
				.showImageOnFail(R.drawable.history_noimage_defaultimage_noframe).
				cacheInMemory(true).cacheOnDisc(false).build();		
		
		rootView = inflater.inflate(R.layout.history_ui, container, false);
		
		barcodeLayout = (LinearLayout) inflater.inflate(R.layout.history_subview_barcode, null);
		qrcodeLayout = (LinearLayout) inflater.inflate(R.layout.history_subview_qrcode, null);
		barcodeGrid = (GridView) barcodeLayout.findViewById(R.id.historyBarcodeGridView);
		barcodeGrid.setCacheColorHint (Color.TRANSPARENT);
		qrcodeGrid = (GridView) qrcodeLayout.findViewById(R.id.historyQRCodeGridView);
		qrcodeGrid.setCacheColorHint (Color.TRANSPARENT);

        // Each grid gets its own inflated empty view, added to the grid's parent; onAttachBar
        // later registers it with setEmptyView.
        barcodeEmptyView = inflater.inflate(R.layout.history_subview_error, null);
        emptyText = (TextView) barcodeEmptyView.findViewById(R.id.History_NoItem_Text);
        emptyText.setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) barcodeGrid.getParent()).addView(barcodeEmptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        qrcodeEmptyView = inflater.inflate(R.layout.history_subview_error, null);
        emptyText = (TextView) qrcodeEmptyView.findViewById(R.id.History_NoItem_Text);
        emptyText.setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) qrcodeGrid.getParent()).addView(qrcodeEmptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setupTabs();
		// The restore request applies once: the flag is reset and RetryPageSwitch is given 1
		// instead of the default 0, posted 50 ms later.
		if(restoreRequested)
		{
			restoreRequested = false;
			delayHandler.postDelayed(new RetryPageSwitch(this, 1), 50);
		}
		else
		{
			delayHandler.postDelayed(new RetryPageSwitch(this, 0), 50);
		}


		barcodeGrid.setOnItemClickListener(new OnItemClickListener()
		{
            @Override      
            public void onItemClick(AdapterView parent, View v, int position, long id) {   
            	// In edit mode a tap toggles the cell's flag and moves selectedCount by one;
            	// outside edit mode it opens the product detail for that barcode.
            	if(mode == EditMode.EDIT)
            	{
            		// Unboxing needs an entry for this position, which getView adds when it
            		// renders the cell.
            		if (!checkedItems.get(position))
            		{
            			checkedItems.put(position, true);
            			selectedCount ++;
            			setTitleBarState(selectedCount);
            		}
            		else
            		{
            			checkedItems.put(position, false);
            			selectedCount --;
            			setTitleBarState(selectedCount);
            		}
            		barcodeAdapter.notifyDataSetChanged();
                 }
            	else
            	{            
            		((MainActivity) AppUtils.currentActivity).productDetailFrom = DetailMode.History;
                	((MainActivity)AppUtils.currentActivity).dealBarCode(((ProductSummary) barcodeItems.get(position)).barcode);
                	// Records a Search_Start analytics event tagged with the History source and
                	// the current country code.
                	Map<String , String> eventData = new HashMap<String, String>();
                	eventData.put("From", "History");
                	eventData.put("CountryCode", ScannerUtils.getCountryCode());
                	HSAnalytics.getInstance().logEvent("Search_Start", eventData);
            	}
            } 
			
		});

        
        barcodeGrid.setOnItemLongClickListener(new OnItemLongClickListener()
		{
            @Override
            public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
                // A long press while already in edit mode only consumes the event.
                if(mode == EditMode.EDIT){
                }else{
                	mode = EditMode.EDIT;
                	checkedItems.put(position, true);
                	barcodeAdapter.notifyDataSetChanged();
                	// onTitleBarAction receives the grid's item count, while selectedCount is
                	// incremented for the pressed cell.
                	onTitleBarAction(barcodeItems.size());
                	selectedCount ++;
                	setTitleBarState(selectedCount);
					// Rebuild the activity's options menu for edit mode
                	((MainActivity) AppUtils.currentActivity).invalidateOptionsMenu();
                }
                // Returning true stops the long press from also firing a click.
                return true;
            }
		});
        
        barcodeGrid.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{

								
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
				
			}

		
		});
		

		qrcodeGrid.setOnItemClickListener(new OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				if(mode == EditMode.EDIT){// edit mode.
                	if (!checkedItems.get(position)){
                		checkedItems.put(position, true);
                		selectedCount++;
                		setTitleBarState(selectedCount);
                	}else{
                		checkedItems.put(position, false);
                		selectedCount--;
                		setTitleBarState(selectedCount);
                	}
                	qrAdapter.notifyDataSetChanged();
                	
				}else{
				    // Outside edit mode the item is read from BarcodeHistory.results by position
				    // and passed to addResult; if it is not null, it is parsed from its raw text
				    // and shown as a QR result.
				    ScanResult result = (ScanResult) BarcodeHistory.results.get(position);
					BarcodeHistory.addResult(result);
					if(result != null){
						QrResultParser parser = new QrResultParser();
						parser.parse(result.rawText);
						((MainActivity)AppUtils.currentActivity).showQRResult(parser.result);
					}
				}
			
			}
		});
		
		qrcodeGrid.setOnItemLongClickListener(new OnItemLongClickListener()
		{
            @Override
            public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
                if(mode == EditMode.EDIT){
                }else{
                	mode = EditMode.EDIT;
                	// Mirrors the barcode grid's long press: enters edit mode and selects the
                	// pressed cell.
                	checkedItems.put(position, true);
                	qrAdapter.notifyDataSetChanged();
                	onTitleBarAction(qrItems.size());
                	selectedCount++;
                	setTitleBarState(selectedCount);
                	((MainActivity) AppUtils.currentActivity).invalidateOptionsMenu();
				}

                return true;
            }
		});
		
		// fragmentRef is set only here, so the collapseTitleBar calls made through it need the
		// view to have been created first.
		fragmentRef = this;
		if (!this.needsRefresh)
		{

			// Runs LoadHistoryTask only when no adapter has been set yet, then resets needsRefresh
			// so the load happens once per home selection.
			if(barcodeGrid.getAdapter() == null)
			{
				 new LoadHistoryTask(this).execute();
			}

			this.needsRefresh = true;
		}
		Logger.logDebug("OUTPUT", "create view history fragment");
        return rootView;
	}


	@Override
    public void onDetach()
    {
        super.onDetach();
        // Resets the child fragment manager through reflection when the field was found; any
        // failure is logged.
        if (childFragManagerField != null)
        {
            try {
                childFragManagerField.set(this, null);
            } catch (Exception e) {
                Logger.logError("OUTPUT", "Error setting mChildFragmentManager field");
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void setupTabs()
    {
        // Tab titles and views are passed in the same order, so page 0 is the barcode grid and
        // page 1 the QR grid, matching CodeType ordinals.
        pagerAdapter = new DealsPagerAdapter(this);
        pagerAdapter.setData(new String[]
        { "BARCODE","QRCODE"}, new View[]
        { barcodeLayout,qrcodeLayout});

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

		underlineIndicator = (UnderlinePageIndicatorEx) rootView.findViewById(R.id.tabPageUnderlineIndicator);
		tabIndicator = (TabPageIndicatorEx) rootView.findViewById(R.id.tabPageIndicator);
		tabIndicator.setTypeFace(ScannerUtils.quinaryTypeface);
		tabIndicator.setTypeFaceColor(getResources().getColor(R.color.ui_sliding_menu_text_color));

        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        underlineIndicator.setViewPager(viewPager);


        underlineIndicator.setFades(false);

        // The tab indicator forwards page changes to the underline indicator, whose own listener
        // below reacts to page selection.
        tabIndicator.setOnPageChangeListener(underlineIndicator);
        underlineIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageSelected(int currentPage)
			{
				
				Logger.logDebug("OUTPUT","onpage selected");
				// Switching tabs in edit mode drops the selection, because positions in one grid
				// do not refer to items in the other, and collapses the title bar.
				if(mode == EditMode.EDIT)
				{
					checkedItems.clear();
					switch(currentPage)
					{
						case 0:
							if(qrAdapter != null)
							{
								qrAdapter.notifyDataSetChanged();
							}
							break;
						case 1:
							if(barcodeAdapter != null)
							{
								barcodeAdapter.notifyDataSetChanged();
							}

							break;
						default:
							break;
					}
	            	fragmentRef.collapseTitleBar();
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
				Logger.logDebug("OUTPUT","onPageScrolled:"+ positionOffset);
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				
				
			}
		});

        ViewTreeObserver vto = viewPager.getViewTreeObserver();

        // Tab widths are known only after layout, so the underline bounds are set on the first
        // global layout, after which the listener removes itself.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				underlineIndicator.setIndicatorBounds(
						tabIndicator.getTabWidth(), 
						tabIndicator.getTabLeft());
				
				viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

	/**
	 * Returns the positions whose flag is true, in HashMap iteration order, which is not
	 * guaranteed to be sorted; the removal calls receive them as given.
	 */
	public Vector getCheckedPositions()
	{
		Vector positions = new Vector();
		for(int i :checkedItems.keySet())
		{
			if((Boolean) checkedItems.get(i) )
			{
				positions.add(i);
			}
		}
		return positions;
	}
	
	/**
	 * Maps each checked position to its barcode in barcodeItems, so the positions must come from
	 * the barcode grid's current list.
	 */
	public Vector getSelectedBarcodes()
	{
		Vector selectedBarCodes = new Vector(); 
		for(int i : checkedItems.keySet())
		{
			if(checkedItems.get(i))
			{
				 // select the barcode item.
		   		 selectedBarCodes.add(((ProductSummary) barcodeItems.get(i)).barcode);
		   		 
			}
		}
		Log.d("FFF", "The size of the _selected_list is "+ selectedBarCodes.size());
		return selectedBarCodes;
	}

    /**
     * Redraws a grid on the handler's thread: arg1 1 refreshes the barcode adapter, 2 the QR
     * adapter, and any other value is ignored.
     */
    Handler updateHandler = new Handler()
    {
    	
    	@Override
    	public void handleMessage(Message msg)
    	{	
    		
    		switch(msg.arg1)
    		{
    		case 1:
    			barcodeAdapter.notifyDataSetChanged();
    			break;
    		case 2:
    			qrAdapter.notifyDataSetChanged();
    			break;
   			default:
   				break;	
    		}
    	 	
    		super.handleMessage(msg);

    	}
    	
    };
    
    /**
     * Runs the delayed RetryPageSwitch posted from onCreateView.
     */
    Handler delayHandler = new Handler();
  
}
