/*
 * Runs the deals screen as a four-page ViewPager (hot, store, categories, saved), whose pages
 * initViews inflates and whose page-change listener fills each page with data the first time it is
 * needed. The hot page downloads a deals URL through UrlLoader. The loader's callbacks only post
 * messages to the fragment's Handler, which starts parsing and then takes the parsed list from a
 * msgParsed message into hotDeals. showResult then shows the first pageSize deals, and scrolling
 * to the bottom reveals more. loadState keeps requests from overlapping, and lastLoadTime makes
 * the hot page reload after three minutes. The saved page lists DealStore's deals and has an edit
 * mode, entered by long press, in which taps toggle selectedDeals and the Delete action removes
 * the selected deals from DealStore.
 */
package com.dranoria.ui.deals;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.remote.UrlLoader;
import com.tormerio.remote.UrlLoaderCallback;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealStore;
import com.dranoria.ui.deals.detail.DealSaveClickListener;
import com.dranoria.ui.deals.detail.DealsPagerAdapter;
import com.dranoria.ui.helper.FragmentJumpTarget;
import com.dranoria.ui.helper.FragmentType;
import com.dranoria.ui.helper.widget.TabPageIndicatorEx;
import com.dranoria.ui.helper.widget.UnderlinePageIndicatorEx;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DealsFragment extends BaseFragment {
    /**
     * One-shot flag read by onCreateView to open the saved page once the view is built; it is
     * cleared there after use.
     */
    public boolean jumpToSave = false;
    /**
     * One-shot flag read by onCreateView to open the hot page once the view is built; it is
     * cleared there after use.
     */
    public boolean jumpToHot = false;
    /**
     * When true, the next selection of the hot page skips showHotContent once and clears this
     * flag. onCreateView sets it true only when neither jump flag is set.
     */
    public boolean skipTabSelect = false;

    //view
    ViewPager pager;
    /**
     * Disabled by a long press on a saved deal, so the pager tabs cannot change during edit mode;
     * onRelease enables it again.
     */
    TabPageIndicatorEx tabIndicator;
    UnderlinePageIndicatorEx underlineIndicator;

    LayoutInflater layoutInflater;

    /**
     * Placeholder content that showError hands to dealsAdapter: this one for error code 2 (no
     * deals), connectionErrorView for code 1.
     */
    View noDealsFoundView;
    View connectionErrorView;

    ProgressBar loadingProgress;
    TextView loadingLabel;

    /**
     * Built in onCreateView: a white stub while an image loads, and the no-image drawable for
     * empty or failed URIs, cached in memory and on disk.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    /**
     * Footer under the hot list while more deals remain hidden; it is removed once visibleCount
     * reaches hotDeals.size().
     */
    View footerView;

    //data
    final int pageSize = 30;
    /**
     * Number of hot deals revealed so far. prepareHotList sets the first page, and the scroll
     * listener raises it by pageSize (30) up to hotDeals.size(). For 75 deals it goes 30, 60, 75.
     */
    int visibleCount = 0;
    /**
     * Pages revealed since the last loadDeals, which resets it to zero; each msgLoadMore raises it
     * and sends it to analytics as "Number".
     */
    int loadMoreCount = 0;

    DealsTab dealsType;

    /**
     * DealsLoading from the start of loadDeals until parsing finishes or the load fails; Idle
     * otherwise. showResult and the reload checks act only in Idle.
     */
    LoadState loadState;

    UrlLoader dealsRequest;
    /**
     * Stays null until the first successful parse, and is set back to null when a load fails. The
     * null state is what makes showHotContent and onResume start a fresh load.
     */
    ArrayList<Deal> hotDeals;
    /**
     * Raw StoreList read from the Deals.plist asset the first time the store page is shown, and
     * read again while it is null or empty.
     */
    ArrayList stores;
    /**
     * Raw CategoryList from Deals.plist. Each element is a map read by key: "Stores" (list of
     * ids), "QueryKeyword" and "Name".
     */
    ArrayList categories;
    /**
     * Snapshot of DealStore.getDeals(). Positions in savedList index into it, so it has to be
     * replaced whenever DealStore changes.
     */
    ArrayList<Deal> savedDeals;
    /**
     * dealID to selected flag for edit mode. Deselecting stores false rather than removing the
     * key, and Delete removes only the true entries. selectedCount holds the number of true
     * entries for the title bar.
     */
    Map<String, Boolean> selectedDeals = new HashMap<String, Boolean>();
    int selectedCount = 0;

    DealsPagerAdapter pagerAdapter;
    /**
     * Created lazily in setupAdapters. Its mode switches between a placeholder view (loading or
     * error) and the grid of deals.
     */
    DealsGridAdapter dealsAdapter;

    CategoryAdapter categoryAdapter;
    StoreAdapter storeAdapter;
    DealsAdapter savedAdapter;
    /**
     * Rebuilt by prepareHotList for each new hotDeals list.
     */
    RefreshClickListener hotSaveListener;

    DealSaveClickListener savedSaveListener;

    LinearLayout savedLoadingView;
    /**
     * Pull-to-refresh wrapper around hotList, which is its inner ListView.
     */
    PullToRefreshListView hotPullList;
    ListView hotList;
    ListView categoryList;
    ListView savedList;
    GridView storeGrid;


    LinearLayout hotLoadingView;
    LinearLayout categoryLoadingView;
    LinearLayout storeLoadingView;
    /**
     * Only one of noSavedView and savedLoadingView is attached under savedList's parent at a time
     * as its empty view: noSavedView when there are no saved deals, savedLoadingView otherwise.
     */
    RelativeLayout noSavedView;
    LinearLayout hotEmptyLoadingView;
    RelativeLayout hotView;

    LinearLayout storeView;
    LinearLayout categoryView;

    LinearLayout savedView;
    /**
     * Created and started once, by the first setupAdapters call.
     */
    DataLoadTask loadTask;
    View rootView;
    /**
     * Time in milliseconds when loadDeals last started a request; it is compared with three
     * minutes (180000 ms) to decide on a reload.
     */
    long lastLoadTime = 0;
    SubPage currentSubpage = SubPage.SUBPAGE_HOT;

    //view tag
    final int hotSubpageId = 1;
    final int storeSubpageId = 2;
    final int categorySubpageId = 1;
    final int savedSubpageId = 2;


    //msg
    final int msgLoadDone = 10;
    /**
     * Message codes for handler. msgLoadFailed carries the showError code in arg1, msgParsed
     * carries the deal list in obj, and msgLoadMore is posted by the load-more timer.
     */
    final int msgLoadFailed = 11;
    final int msgParsed = 13;
    final int msgLoadMore = 14;

    /**
     * Reflective handle on the support Fragment's private mChildFragmentManager. It is null if the
     * lookup failed, and then onDetach skips the reset.
     */
    private static final Field childFragmentManagerField;

    static {
        Field field = null;
        try {
            // Looked up once per class load; setAccessible lets onDetach write the private field.
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Logger.logError("OUTPUT", "Error getting mChildFragmentManager field");
        }
        childFragmentManagerField = field;
    }

    /**
     * Creates the category adapter on first use and attaches it; the page-change listener calls
     * this on the first visit to the categories page.
     */
    protected void loadCategories() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(this, AppUtils.appContext);
        }

        categoryList.setAdapter(categoryAdapter);
    }

    /**
     * Creates the store adapter on first use and attaches it to the grid.
     */
    protected void loadStores() {
        if (storeAdapter == null) {
            storeAdapter = new StoreAdapter(this, AppUtils.appContext);
        }

        storeGrid.setAdapter(storeAdapter);
    }

    /**
     * Runs on the handler's thread after the download succeeds, and hands the result to a parse
     * task started with argument 0.
     */
    protected void onHotLoaded() {
        Logger.logDebug("OUTPUT", "finished loading...");
        DealsParseTask dealsParser = new DealsParseTask(this);
        dealsParser.execute(0);
    }

    /**
     * Ends any pull-to-refresh header and returns to Idle before calling showResult.
     */
    final void onDealsParsed() {
        Logger.logDebug("OUTPUT", "deals parser finished.");
        if (hotPullList.isRefreshing()) {
            Logger.logDebug("OUTPUT", "handleDealsParsedData onRefreshComplete");
            hotPullList.onRefreshComplete();
        }

        // showResult does nothing unless the state is Idle, so this must come first.
        loadState = LoadState.Idle;

        showResult();

    }

    /**
     * errorCode comes from msg.arg1. onLoadFailed sends 1, which shows the connection error view.
     */
    protected void onHotLoadFailed(int errorCode) {
        showError(errorCode);
        Logger.logDebug("OUTPTU", "load hot url fail:" + errorCode);

        // Without onRefreshComplete the pull header would keep spinning after a failed pull
        // refresh.
        if (hotPullList.isRefreshing()) {
            Logger.logDebug("OUTPUT", "loadhoturlfail onRefreshComplete");
            hotPullList.onRefreshComplete();
        }

    }

    /**
     * Does nothing while a request is in flight, so repeated pulls or resumes start only one
     * request. Otherwise it resets the load-more counter, marks the state as loading, stamps
     * lastLoadTime and starts the download.
     */
    final void loadDeals() {
        if (loadState != LoadState.DealsLoading) {
            loadMoreCount = 0;

            loadState = LoadState.DealsLoading;
            lastLoadTime = System.currentTimeMillis();

            String hotUrl = ScannerUtils.getDealsURL();
            Logger.logDebug("OUTPUT", "hot url :" + hotUrl);

            dealsRequest = new UrlLoader();
            // The callbacks only post messages, so all view and state work happens in
            // handleMessage on the handler's thread.
            dealsRequest.setListener(new UrlLoaderCallback() {
                @Override
                public void onLoaded(UrlLoader urlLoader) {
                    Message msg = new Message();
                    msg.what = msgLoadDone;
                    handler.sendMessage(msg);
                }

                @Override
                public void onLoadFailed(UrlLoader urlLoader, Exception e) {
                    e.printStackTrace();

                    Logger.logDebug("OUTPUT", "connection errors:");
                    Message msg = new Message();
                    msg.what = msgLoadFailed;
                    // arg1 = 1 selects connectionErrorView in showError.
                    msg.arg1 = 1;
                    handler.sendMessage((msg));
                }
            });

            dealsRequest.load(hotUrl);
        }
    }

    //updates////////////////////////////////////////////////////////////////////////////////////////////
    private void showLoading() {
        Logger.logDebug("OUTPUT", "dealsShowLoading");

        // Pull is disabled while the placeholder is shown; showResult turns it back on.
        hotPullList.setMode(PullToRefreshBase.Mode.DISABLED);
        dealsAdapter.setMode(DealsGridAdapter.MODE_PLACEHOLDER, hotLoadingView);
        dealsAdapter.notifyDataSetChanged();
    }

    /**
     * Code 2 shows noDealsFoundView and code 1 shows connectionErrorView; any other code passes
     * null as the placeholder content. Pull-to-refresh stays disabled until showResult enables it
     * again.
     */
    private void showError(int errorCode) {
        // dealsAdapter may not exist yet if a load fails before setupAdapters has created it.
        if (dealsAdapter != null) {
            dealsAdapter.resetCount();
        }

        View contentView = null;
        if (errorCode == 2) {
            contentView = noDealsFoundView;
        } else if (errorCode == 1) {
            contentView = connectionErrorView;
        }

        if (dealsAdapter != null) {
            dealsAdapter.setMode(DealsGridAdapter.MODE_PLACEHOLDER, contentView);
            dealsAdapter.notifyDataSetChanged();
        }

        hotPullList.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Can be called repeatedly: it attaches existing adapters only where none is set, rebuilds the
     * saved page's empty view, makes sure dealsAdapter exists, refreshes the hot page through
     * showHotContent and starts loadTask once. Needs the views created by initViews.
     */
    private void setupAdapters() {

        if (storeAdapter != null) {
            if (storeGrid.getAdapter() == null) {
                storeGrid.setAdapter(storeAdapter);
            }
        }

        if (categoryAdapter != null) {
            if (categoryList.getAdapter() == null) {
                categoryList.setAdapter(categoryAdapter);
            }
        }

        if (savedAdapter != null) {
            if (savedList.getAdapter() == null) {
                savedList.setAdapter(savedAdapter);
            }

            // Needs savedDeals to be non-null whenever savedAdapter is; loadSavedList assigns both
            // together. The empty view is swapped by clearing it, removing both candidates from
            // the parent (removeView does nothing for a view that is not a child), adding the
            // right one and setting it again.
            if (savedDeals.size() == 0) {
                savedList.setEmptyView(null);
                ((ViewGroup) savedList.getParent()).removeView(noSavedView);
                ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
                ((ViewGroup) savedList.getParent()).addView(noSavedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                savedList.setEmptyView(noSavedView);
            } else {
                savedList.setEmptyView(null);
                ((ViewGroup) savedList.getParent()).removeView(noSavedView);
                ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
                ((ViewGroup) savedList.getParent()).addView(savedLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                savedList.setEmptyView(savedLoadingView);

            }
        }

        // dealsAdapter must exist before showHotContent, whose loading and result paths call into
        // it.
        if (dealsAdapter == null) {
            // Uses the current activity as the adapter's context.
            dealsAdapter = new DealsGridAdapter(this, AppUtils.currentActivity);
        }
        showHotContent();
        // Attached only after showHotContent has put the adapter in its placeholder or grid mode.
        if (hotList.getAdapter() == null) {
            hotList.setAdapter(dealsAdapter);
        }

        if (loadTask == null) {
            loadTask = new DataLoadTask(this);
            loadTask.execute();
        }
    }

    /**
     * Returns 1 while the title bar is in edit mode and 0 otherwise, so the menu changes with the
     * selection state.
     */
    @Override
    public int getMenuId() {
        MainActivity activity = (MainActivity) AppUtils.currentActivity;
        if (activity.titleBar.isEditMode()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getPageName() {
        return "Deals";
    }

    /**
     * Arriving from the Save item opens the saved page directly.
     */
    @Override
    public void onItemSelected(FragmentType from) {
        super.onItemSelected(from);
        Logger.logDebug("OUTPUT", "prepareOnCreateView");
        if (from == FragmentType.Save) {
            showSavedTab();
        }
    }

    /**
     * The single title-bar action; onSearch recognises it by the string "Delete", and getIconIds
     * gives its icon at the same index.
     */
    @Override
    public String[] getActions() {
        String[] actions = new String[1];
        actions[0] = "Delete";
        return actions;
    }

    @Override
    public int[] getIconIds() {
        int[] icons = new int[1];
        icons[0] = R.drawable.navigationbar_delete_button;
        return icons;
    }

    /**
     * On "Delete", removes every deal flagged true from DealStore, resets the selection count,
     * re-reads savedDeals, swaps the empty view to suit the new count and leaves edit mode by
     * collapsing the title bar.
     */
    @Override
    public void onSearch(String query) {
        if (query.equals("Delete")) {
            Iterator iterator = selectedDeals.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Boolean selected = (Boolean) entry.getValue();
                // Entries set to false by deselecting stay in the map and are skipped here.
                if (selected) {
                    DealStore.removeDeal((String) entry.getKey());
                }
            }

            selectedCount = 0;
            setTitleBarState(selectedCount);

            // Re-read after the removals so positions in savedList match DealStore again.
            savedDeals = DealStore.getDeals();

            savedAdapter.notifyDataSetChanged();
            if (savedDeals.size() == 0) {
                savedList.setEmptyView(null);
                ((ViewGroup) savedList.getParent()).removeView(noSavedView);
                ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
                ((ViewGroup) savedList.getParent()).addView(noSavedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                savedList.setEmptyView(noSavedView);
            } else {
                savedList.setEmptyView(null);
                ((ViewGroup) savedList.getParent()).removeView(noSavedView);
                ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
                ((ViewGroup) savedList.getParent()).addView(savedLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                savedList.setEmptyView(savedLoadingView);

            }

            collapseTitleBar();
        }
    }

    /**
     * Reloads the saved deals before the base class prepares the page.
     */
    @Override
    public void onPrepare() {
        loadSavedList();
        super.onPrepare();
    }

    /**
     * Leaves edit mode: re-enables the tabs that a long press disabled, drops every selection and
     * redraws the rows so their masks clear.
     */
    @Override
    public void onRelease() {
        tabIndicator.setEnabled(true);
        selectedDeals = new HashMap();
        savedAdapter.notifyDataSetChanged();
        super.onRelease();
    }

    /**
     * Selects all: the count becomes the number of saved deals and every dealID is flagged true.
     * For 4 saved deals the title bar shows 4.
     */
    @Override
    public void onRefresh() {
        selectedCount = savedDeals.size();
        setTitleBarState(selectedCount);
        for (int i = 0; i < savedDeals.size(); i++) {
            selectedDeals.put(savedDeals.get(i).dealID, true);
        }
        savedAdapter.notifyDataSetChanged();
        super.onRefresh();
    }

    /**
     * The title bar attaching is what first fills the pages with adapters and data.
     */
    @Override
    public void onAttachBar() {
        setupAdapters();
        super.onAttachBar();
    }

    /**
     * Builds the root view and the error contents, then initViews, and then handles a pending
     * jump. Each jump attaches adapters and, 50 ms later, moves the pager to the target page
     * through ScrollToPositionTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logDebug("DDD", "The dealsfragment oncreateview has been called!");
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.deals_ui, container, false);

        noDealsFoundView = layoutInflater.inflate(
                R.layout.deals_no_deals_found_content, null);
        connectionErrorView = layoutInflater.inflate(
                R.layout.deals_connection_error_content, null);
        ((TextView) noDealsFoundView.findViewById(R.id.textView1))
                .setTypeface(ScannerUtils.quinaryTypeface);
        ((TextView) connectionErrorView.findViewById(R.id.textView1))
                .setTypeface(ScannerUtils.quinaryTypeface);
        // Display Options for downloading images
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showStubImage(R.drawable.solid_white)
                .showImageForEmptyUri(R.drawable.barcode_scan_no_image)
                .showImageOnFail(R.drawable.barcode_scan_no_image).cacheInMemory(true).cacheOnDisc(true)
                .build();

        // The jump flags are one-shot, and each is cleared below after use. With no jump,
        // skipTabSelect makes the next hot-page selection skip showHotContent once.
        if (jumpToSave || jumpToHot) {
            skipTabSelect = false;
        } else {
            skipTabSelect = true;
        }
        initViews();

        if (jumpToSave) {
            Logger.logDebug("DDD", "The jumpToSave in oncreateview has been called!");
            jumpToSave = false;
            // Must follow initViews, since setupAdapters attaches adapters to the views it
            // creates.
            setupAdapters();

            ((MainActivity) getActivity()).slidingMenuFragment.updateSelection();
            // Posted with a 50 ms delay rather than run at once.
            this.handler.postDelayed(new ScrollToPositionTask(this, SubPage.SUBPAGE_SAVED.ordinal()), 50);

            Logger.logDebug("DDD", "The count of the tabPageIndicator is" + tabIndicator.getChildCount());
        } else {
            // Logged whenever the saved jump is not taken, including the hot jump case.
            HSAnalytics.getInstance().logSimpleEvent("Deals_TodayButton_Clicked");
        }
        if (jumpToHot) {
            jumpToHot = false;
            setupAdapters();

            this.handler.postDelayed(new ScrollToPositionTask(this, SubPage.SUBPAGE_HOT.ordinal()), 50);
        }
        return rootView;
    }

    /**
     * Inflates the four page views and their loading and empty views, wires the click, long-press,
     * pull and scroll listeners, and binds the pager to the two indicators. It must run before
     * anything reads these fields.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hotView = (RelativeLayout) inflater
                .inflate(R.layout.deals_subview_hot_ui, null);

        storeView = (LinearLayout) inflater.inflate(R.layout.deals_subview_store_ui, null);

        categoryView = (LinearLayout) inflater
                .inflate(R.layout.deals_subview_category_ui, null);
        savedView = (LinearLayout) inflater
                .inflate(R.layout.deals_subview_saved_ui, null);

        footerView = inflater.inflate(
                R.layout.deals_footer_view, null);

        noSavedView = (RelativeLayout) inflater.inflate(
                R.layout.deals_no_deals_saved, null);
        ((TextView) noSavedView.findViewById(R.id.textView1))
                .setTypeface(ScannerUtils.quinaryTypeface);

        savedList = (ListView) savedView.findViewById(R.id.savedList);

        savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.titleBar.isEditMode()) {
                    // A deal counts as unselected when it has no entry or its entry is false; a
                    // tap flips it, moves selectedCount by one and shows or hides the row's
                    // deal_mask.
                    if (selectedDeals.get(savedDeals.get(position).dealID) == null || (selectedDeals.get(savedDeals.get(position).dealID) != null && !selectedDeals.get(savedDeals.get(position).dealID))) {
                        selectedCount++;
                        setTitleBarState(selectedCount);
                        view.findViewById(R.id.deal_mask).setVisibility(View.VISIBLE);
                        selectedDeals.put(savedDeals.get(position).dealID, true);
                    } else {
                        selectedCount--;
                        setTitleBarState(selectedCount);
                        view.findViewById(R.id.deal_mask).setVisibility(View.GONE);
                        selectedDeals.put(savedDeals.get(position).dealID, false);
                    }
                } else {
                    // Outside edit mode a tap opens the deal's link through the activity's jump
                    // manager and logs the click with From=saved.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("From", "saved");
                    HSAnalytics.getInstance().logEvent("Deals_Item_Clicked", params);
                    Deal deal = savedDeals.get(position);
                    FragmentJumpTarget target = new FragmentJumpTarget();
                    target.url = deal.link;
                    target.title = deal.title;
                    ((MainActivity) getActivity()).fragJumpMgr.jumpTo(target);
                }
            }
        });

        // Only when onTitleBarAction accepts the size does edit mode begin: the selection restarts
        // with just the pressed row (count 0, then 1), the tabs lock and the options menu is
        // rebuilt.
        savedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logDebug("OUTPUT", "long press: size:" + savedDeals.size());
                if (onTitleBarAction(savedDeals.size())) {
                    selectedDeals = new HashMap();
                    tabIndicator.setEnabled(false);
                    selectedCount = 0;
                    selectedCount++;
                    setTitleBarState(selectedCount);
                    getActivity().invalidateOptionsMenu();
                    view.findViewById(R.id.deal_mask).setVisibility(View.VISIBLE);
                    selectedDeals.put(savedDeals.get(position).dealID, true);
                    savedAdapter.notifyDataSetChanged();
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

        hotPullList = (PullToRefreshListView) (hotView
                .findViewById(R.id.tableInHotDealScrollView));

        // Three loading views come from the same layout: hotLoadingView is placeholder content
        // inside dealsAdapter, while hotEmptyLoadingView and savedLoadingView are list empty
        // views.
        hotLoadingView = (LinearLayout) inflater.inflate(
                R.layout.deals_subview_loading_ui, null);
        ((TextView) hotLoadingView.findViewById(R.id.loadingLabel))
                .setTypeface(ScannerUtils.quinaryTypeface);
        savedLoadingView = (LinearLayout) inflater.inflate(
                R.layout.deals_subview_loading_ui, null);
        ((TextView) savedLoadingView.findViewById(R.id.loadingLabel))
                .setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) savedList.getParent()).addView(savedLoadingView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        hotEmptyLoadingView = (LinearLayout) inflater.inflate(
                R.layout.deals_subview_loading_ui, null);
        ((TextView) hotEmptyLoadingView.findViewById(R.id.loadingLabel))
                .setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) hotPullList.getParent()).addView(hotEmptyLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        savedList.setEmptyView(savedLoadingView);
        hotPullList.setEmptyView(hotEmptyLoadingView);

        // When the view is rebuilt while hotDeals is already loaded, the footer is added again. If
        // the last row is already visible, it is added only when the adapter's count differs from
        // the number of deals.
        if (hotDeals != null) {
            if (hotPullList.getRefreshableView().getLastVisiblePosition() >= hotPullList.getRefreshableView().getCount() - 1) {
                if (dealsAdapter.getCount() != hotDeals.size())
                    hotPullList.getRefreshableView().addFooterView(footerView);
            } else {
                hotPullList.getRefreshableView().addFooterView(footerView);
            }
        }

        // A pull calls loadDeals, which ignores the pull if a request is already running.
        hotPullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.logDebug("OUTPUT", "pullToRefresh on Refresh");

                loadDeals();
            }

        });

        hotPullList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Paging checks run only once scrolling stops.
                    if (dealsAdapter.getMode() == DealsGridAdapter.MODE_GRID) {
                        // Pages only in MODE_GRID, which showResult sets, and only once scrolling
                        // stops with the last row visible.
                        if (view.getLastVisiblePosition() >= view.getCount() - 1 && visibleCount <= hotDeals.size()) {
                            // With 75 deals and visibleCount 30, one page brings it to 60 (60 <
                            // 75). The next gives 90, which is not below 75, so it is capped at 75
                            // and the footer is removed.
                            if (visibleCount + pageSize < hotDeals.size()) {
                                visibleCount += pageSize;
                            } else {
                                visibleCount = hotDeals.size();
                                hotPullList.getRefreshableView().removeFooterView(footerView);
                            }

                            // show the next page after a short delay
                            TimerTask loadMore = new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = msgLoadMore;
                                    handler.sendMessage(msg);
                                }
                            };
                            // The task runs 1000 ms later on the Timer's own thread and only posts
                            // msgLoadMore, so the list redraw happens on the handler's thread.
                            Timer loadMoreTimer = new Timer();
                            loadMoreTimer.schedule(loadMore, 1000);
                        }
                    }
                }
            }
        });

        // Kept separately because setupAdapters attaches dealsAdapter to this inner list.
        hotList = hotPullList.getRefreshableView();

        // Category list view
        categoryList = (ListView) categoryView.findViewById(R.id.categoriesLst);

        // list view click event
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // getting values from selected ListItem
                String url = "";
                // The click position indexes the categories list read from Deals.plist.
                Map<String, Object> item = (Map<String, Object>) categories
                        .get(position);
                ArrayList<String> storeIds = (ArrayList<String>) item
                        .get("Stores");

                String stores = "";
                for (int i = 0; i < storeIds.size(); i++) {
                    // Joins the store ids with a trailing comma each, so ["a", "b"] becomes
                    // "a,b,".
                    stores += storeIds.get(i) + ",";
                }

                String categoryURL = "";
                // The URL template is read from the remote config under Data, Application,
                // DealAPIURL, CategoryURL. categoryURL stays "" when DealAPIURL is missing.
                Map<String, Object> dealsConfiguration = (Map<String, Object>) ((Map<String, Object>) RemoteConfig
                        .getInstance().getConfigData().get("Data")).get("Application");
                Map<String, String> dealURLs = (Map<String, String>) dealsConfiguration
                        .get("DealAPIURL");
                if (dealURLs != null) {
                    categoryURL = dealURLs.get("CategoryURL");
                }

                float latitude = (float) ScannerUtils.latitude;
                float longitude = (float) ScannerUtils.longitude;
                // A zero in either coordinate counts as no location. A location of 40.5 and -73.25
                // becomes "40.5,-73.25".
                if (latitude != 0 && longitude != 0) {
                    String location = latitude + "," + longitude;
                    url = String.format(categoryURL, (String) item.get("QueryKeyword"),
                            "YOUR_DEALS_API_KEY", "YOUR_DEALS_PUBLISHER_ID",
                            stores, location, ScannerUtils.getLocalIpAddress());
                } else {
                    // Without a location, the local IP address fills the slot the location would
                    // take, so the template still gets five trailing arguments.
                    url = String.format(categoryURL, (String) item.get("QueryKeyword"),
                            "YOUR_DEALS_API_KEY", "YOUR_DEALS_PUBLISHER_ID",
                            stores, ScannerUtils.getLocalIpAddress(),
                            ScannerUtils.getLocalIpAddress());
                }

                // Opens a filtered list page for this category, named after the category and
                // marked with source type "categories".
                DealsListFragment listFragment = new DealsListFragment();
                Logger.logDebug("OUTPUT", "title " + (String) item.get("Name"));
                Logger.logDebug("OUTPUT", "url " + url);
                listFragment.setFilterValue((String) item.get("Name"));
                listFragment.url = url;
                listFragment.sourceType = "categories";
                listFragment.filterId = (String) item.get("Name");

                MainActivity activity = (MainActivity) getActivity();
                activity.fragJumpMgr.jumpTo(listFragment);
            }
        });

        // stores
        storeGrid = (GridView) storeView.findViewById(R.id.storeGridView);
        // store click event
        storeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // getting values from selected ListItem
                Map<String, Object> item = (Map<String, Object>) storeGrid.getItemAtPosition(position);

                String url = "";

                // Same config path as the category click, but reads StoreURL, and the template
                // gets no store-id list.
                Map<String, Object> dealsConfiguration = (Map<String, Object>) ((Map<String, Object>) RemoteConfig
                        .getInstance().getConfigData().get("Data")).get("Application");
                Map<String, String> dealURLs = (Map<String, String>) dealsConfiguration
                        .get("DealAPIURL");
                String storeURL = "";
                if (dealURLs != null) {
                    storeURL = dealURLs.get("StoreURL");
                }

                float latitude = (float) ScannerUtils.latitude;
                float longitude = (float) ScannerUtils.longitude;
                if (latitude != 0 && longitude != 0) {
                    String location = latitude + "," + longitude;

                    url = String.format(storeURL, (String) item.get("QueryKeyword"),
                            "YOUR_DEALS_API_KEY", "YOUR_DEALS_PUBLISHER_ID", location,
                            ScannerUtils.getLocalIpAddress());
                } else {
                    // Without a location, the local IP address fills the location slot.
                    url = String.format(storeURL, (String) item.get("QueryKeyword"),
                            "YOUR_DEALS_API_KEY", "YOUR_DEALS_PUBLISHER_ID",
                            ScannerUtils.getLocalIpAddress(),
                            ScannerUtils.getLocalIpAddress());
                }

                // Opens a filtered list page for this store, marked with source type "stores".
                DealsListFragment listFragment = new DealsListFragment();
                listFragment.setFilterValue((String) item.get("Name"));
                listFragment.url = url;
                listFragment.sourceType = "stores";
                listFragment.filterId = (String) item.get("Name");
                MainActivity activity = (MainActivity) getActivity();
                activity.fragJumpMgr.jumpTo(listFragment);

            }
        });

        // The loading views stand as empty views until the adapters supply rows.
        categoryLoadingView = (LinearLayout) inflater.inflate(
                R.layout.deals_subview_loading_ui, null);
        ((TextView) categoryLoadingView.findViewById(R.id.loadingLabel))
                .setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) categoryList.getParent()).addView(categoryLoadingView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        storeLoadingView = (LinearLayout) inflater.inflate(
                R.layout.deals_subview_loading_ui, null);
        ((TextView) storeLoadingView.findViewById(R.id.loadingLabel))
                .setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) storeGrid.getParent()).addView(storeLoadingView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        categoryList.setEmptyView(categoryLoadingView);
        storeGrid.setEmptyView(storeLoadingView);

        loadingLabel = (TextView) hotLoadingView.findViewById(R.id.loadingLabel);
        loadingProgress = (ProgressBar) hotLoadingView
                .findViewById(R.id.loadingIndicator);

        // Starts Idle so that the first showHotContent begins a load.
        loadState = LoadState.Idle;

        // Find the view pager
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        underlineIndicator = (UnderlinePageIndicatorEx) rootView.findViewById(R.id.tabPageUnderlineIndicator);

        tabIndicator = (TabPageIndicatorEx) rootView.findViewById(R.id.tabPageIndicator);
        tabIndicator.setTypeFace(ScannerUtils.quinaryTypeface);
        tabIndicator.setTypeFaceColor(getResources().getColor(R.color.ui_sliding_menu_text_color));

        pagerAdapter = new DealsPagerAdapter(this);
        // Titles and views are given in the same order, and SubPage's constants have to follow it
        // too.
        pagerAdapter.setData(new String[]{"HOT", "STORE", "CATEGORIES", "SAVED"}, new View[]{hotView, storeView, categoryView, savedView});

        pager.setAdapter(pagerAdapter);
        // Bind the title indicator to the adapter
        tabIndicator.setViewPager(pager);

        // Bind the underline indicator to the adapter
        underlineIndicator.setViewPager(pager);
        underlineIndicator.setFades(false);
        // The tab indicator forwards page changes to the underline indicator, which passes them on
        // to the listener below.
        tabIndicator.setOnPageChangeListener(underlineIndicator);
        underlineIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.logDebug("OUTPUT", "onpage selected");
                // position indexes SubPage.values() directly, so SubPage needs a constant for each
                // page, in the same order as the pager titles.
                currentSubpage = SubPage.values()[position];

                // Any page change leaves edit mode first.
                collapseTitleBar();
                switch (currentSubpage.ordinal()) {
                    case 0: // hot
                        HSAnalytics.getInstance().logSimpleEvent("Deals_TodayButton_Clicked");
                        // Consumes the one-shot skip set in onCreateView; later selections of the
                        // hot page go through showHotContent.
                        if (skipTabSelect) {
                            skipTabSelect = false;
                        } else {
                            showHotContent();
                        }
                        break;

                    case 3: // saved
                        dealsType = DealsTab.Saved;

                        // Loaded only on the first visit; later changes come in through onPrepare
                        // and onSearch.
                        if (savedDeals == null) {
                            loadSavedList();
                        }
                        break;

                    case 1: // store
                        HSAnalytics.getInstance().logSimpleEvent("Deals_StoresButton_Clicked");
                        dealsType = DealsTab.Store;

                        // Stores are read again while the list is null or empty; categories below
                        // only while null.
                        if (stores == null || stores.size() == 0) {
                            Map<String, Object> configMap = PropertyList.loadAssetConfig("Deals.plist");
                            stores = (ArrayList) configMap.get("StoreList");
                        }

                        if (storeAdapter == null) {
                            loadStores();
                        } else {
                            if (storeGrid.getAdapter() == null) {
                                storeGrid.setAdapter(storeAdapter);
                            }
                        }

                        break;

                    case 2: // category
                        HSAnalytics.getInstance().logSimpleEvent("Deals_CategoriesButton_Clicked");
                        dealsType = DealsTab.Category;

                        if (categories == null) {
                            Map<String, Object> configMap = PropertyList.loadAssetConfig("Deals.plist");
                            categories = (ArrayList) configMap.get("CategoryList");
                        }

                        if (categoryAdapter == null) {
                            loadCategories();
                        }

                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Runs on every layout pass and copies the selected tab's width and left edge to the
        // underline so it stays under the tab.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineIndicatorTabWidth = tabIndicator.getTabWidth();
                int lineIndicatorTabLeft = tabIndicator.getTabLeft();
                underlineIndicator.setIndicatorBounds(lineIndicatorTabWidth, lineIndicatorTabLeft);
            }
        });
    }

    /**
     * Puts the private child manager back to null after detach, so the support Fragment creates a
     * new one if this instance is attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Logger.logError("OUTPUT", "Error setting mChildFragmentManager field");
            }
        }
    }


    @Override
    public void onResume() {

        // Reloads only when Idle and either the data is older than three minutes (180000 ms) or
        // there is none yet, and only while the hot page is current.
        if (((System.currentTimeMillis() - lastLoadTime > 3 * 60 * 1000) && loadState == LoadState.Idle)
                || (hotDeals == null && loadState == LoadState.Idle)) {
            if (pager.getCurrentItem() == SubPage.SUBPAGE_HOT.ordinal()) {
                if (hotDeals != null) {
                    Logger.logDebug("OUTPUT", "onResume setRefreshing");
                    hotPullList.setRefreshing();
                    // The library's setRefreshing only shows the header; it calls no listener.
                    loadDeals();
                } else {
                    if (dealsAdapter != null) {
                        // With no data yet, showHotContent shows the placeholder and starts the
                        // load. The null check covers a resume before setupAdapters has run.
                        showHotContent();
                    }
                }
            }
        }
        super.onResume();
    }

    /**
     * Attaches adapters and then moves to the hot page 50 ms later.
     */
    public void showHotTab() {
        setupAdapters();
        this.handler.postDelayed(new ScrollToPositionTask(this, SubPage.SUBPAGE_HOT.ordinal()), 50);
    }

    /**
     * Needs savedDeals to be non-null. It keeps an existing adapter, swaps the empty view to suit
     * the count and attaches the adapter again.
     */
    protected void refreshSavedList() {

        if (savedAdapter == null) {
            savedAdapter = new DealsAdapter(this);
        }
        if (savedDeals.size() == 0) {
            savedList.setEmptyView(null);
            ((ViewGroup) savedList.getParent()).removeView(noSavedView);
            ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
            ((ViewGroup) savedList.getParent()).addView(noSavedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            savedList.setEmptyView(noSavedView);
        } else {
            savedList.setEmptyView(null);
            ((ViewGroup) savedList.getParent()).removeView(noSavedView);
            ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
            ((ViewGroup) savedList.getParent()).addView(savedLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            savedList.setEmptyView(savedLoadingView);
        }

        savedList.setAdapter(savedAdapter);
    }

    /**
     * Attaches adapters, updates the sliding menu's selection and switches the pager to the saved
     * page at once.
     */
    public void showSavedTab() {
        setupAdapters();
        ((MainActivity) AppUtils.currentActivity).slidingMenuFragment.updateSelection();
        pager.setCurrentItem(SubPage.SUBPAGE_SAVED.ordinal());
    }

    /**
     * Picks the hot page's state. During a load it shows the placeholder unless a pull header
     * already shows progress. With no data and Idle it starts a load. With data it reloads if the
     * data is stale or empty and otherwise shows it. Data loaded four minutes ago reloads; data
     * loaded one minute ago with 12 deals shows them.
     */
    final void showHotContent() {

        Logger.logDebug("OUTPUT", "showHotContent()");

        dealsType = DealsTab.TodayDeal;
        if (loadState == LoadState.DealsLoading) {
            Logger.logDebug("OUTPUT", "DealsLoading");

            if (!hotPullList.isRefreshing()) {
                showLoading();
            }

        } else if (hotDeals == null && loadState == LoadState.Idle) {
            Logger.logDebug("OUTPUT", "DealsLoadingState Idle");

            // Any leftover pull header is closed so the placeholder alone shows the load.
            hotPullList.setMode(PullToRefreshBase.Mode.DISABLED);

            if (hotPullList.isRefreshing()) {
                hotPullList.onRefreshComplete();
            }
            showLoading();
            loadDeals();
        } else if (hotDeals != null) {
            if (((System.currentTimeMillis() - lastLoadTime > 3 * 60 * 1000) || (hotDeals.size() == 0))
                    && loadState == LoadState.Idle) {
                Logger.logDebug("OUTPUT", "pullToRefreshListview setRefreshing!!");

                hotPullList.setRefreshing();
                loadDeals();
            } else {
                Logger.logDebug("OUTPUT", "todayListArray!=null, showResult");
                showResult();
            }
        }
    }

    /**
     * Replaces the snapshot, the save listener and the adapter on every call, then sets the empty
     * view to suit the count.
     */
    final void loadSavedList() {
        Logger.logDebug("OUTPUT", "loadSavedListView");

        savedDeals = DealStore.getDeals();

        savedSaveListener = new DealSaveClickListener(savedDeals);
        savedAdapter = new DealsAdapter(this);

        if (savedDeals.size() == 0) {
            savedList.setEmptyView(null);
            ((ViewGroup) savedList.getParent()).removeView(noSavedView);
            ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
            ((ViewGroup) savedList.getParent()).addView(noSavedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            savedList.setEmptyView(noSavedView);
        } else {
            savedList.setEmptyView(null);
            ((ViewGroup) savedList.getParent()).removeView(noSavedView);
            ((ViewGroup) savedList.getParent()).removeView(savedLoadingView);
            ((ViewGroup) savedList.getParent()).addView(savedLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            savedList.setEmptyView(savedLoadingView);

        }

        savedList.setAdapter(savedAdapter);
    }

    //*************************************handler*******************************************************************//////
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created handler, where all the hot page's state changes
            // happen.
            switch (msg.what) {
                case msgLoadDone:
                    onHotLoaded();
                    break;
                case msgLoadFailed:
                    // Clearing the list and returning to Idle lets showHotContent or onResume
                    // start a new load.
                    hotDeals = null;
                    // Failure returns to Idle here so that showHotContent or onResume can start a
                    // new load.
                    onHotLoadFailed(msg.arg1);
                    loadState = LoadState.Idle;
                    break;
                case msgParsed:
                    // Stores the parsed list before onDealsParsed, since showResult reads
                    // hotDeals.
                    hotDeals = (ArrayList<Deal>) msg.obj;
                    onDealsParsed();
                    break;
                case msgLoadMore:
                    loadMoreCount++;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Number", String.valueOf(loadMoreCount));
                    HSAnalytics.getInstance().logEvent("Deals_LoadMoreButton_Clicked", params);
                    // Redraws the hot list after the scroll listener raised visibleCount.
                    dealsAdapter.notifyDataSetChanged();
                    break;
            }

            super.handleMessage(msg);
        }

    };

    private void showResult() {
        // hotDeals must be non-null here. showHotContent calls this only after checking that.
        if (loadState == LoadState.Idle) {
            // An empty result shows the no-deals view through code 2.
            if (hotDeals.size() > 0) {
                Logger.logDebug("OUTPUT", "showing Result");

                hotPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // Grid mode is what enables paging in the scroll listener.
                dealsAdapter.setMode(DealsGridAdapter.MODE_GRID, null);
                // Resets visibleCount to the first page before the redraw.
                prepareHotList(0);
                dealsAdapter.notifyDataSetChanged();
                hotPullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            } else { // deals.length == 0
                showError(2);
            }

        }
    }

    /**
     * Sets the first page to the smaller of pageSize and the number of deals. With 12 deals
     * visibleCount is 12 and the footer is removed; with 75 it is 30 and the footer stays.
     */
    private void prepareHotList(int length) {
        hotSaveListener = new RefreshClickListener(this,
                hotDeals);

        if (pageSize < hotDeals.size()) {
            visibleCount = pageSize;
        } else {
            visibleCount = hotDeals.size();
            hotPullList.getRefreshableView().removeFooterView(footerView);
        }
    }
}
