/*
 * Sets up the statics the whole app reads, builds the custom title bar, the drawer and the root
 * pages, then sends scans, notifications and menu actions to pages through fragJumpMgr. startUp
 * runs before any view or page exists, so the image loader, usage stats, remote config, parsers,
 * DataSaver lists, typefaces and location are ready when pages first draw. ScanActivity hands its
 * result back through ScannerUtils flags that onResume reads. Notifications arrive through the
 * launch intent or onNewIntent. Remote-config and alert callbacks come from other threads and
 * reach the UI through runOnUiThread.
 */
package com.dranoria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ihandysoft.barcode.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.alert.AlertListener;
import com.tormerio.alert.AlertManager;
import com.tormerio.alert.MessageAlertManager;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.gcm.registration.GcmRegistrar;
import com.tormerio.gcm.registration.RegistrationMode;
import com.tormerio.push.BaseFragment;
import com.tormerio.push.BaseSherlockActivity;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.remote.RemoteConfigListener;
import com.tormerio.session.AppStats;
import com.tormerio.push.EventNotifier;
import com.tormerio.util.AppUtils;
import com.tormerio.util.MarketLauncher;
import com.dranoria.barcode.parser.BestBuyParser;
import com.dranoria.barcode.parser.EbayParser;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.parsed.ParsedResult;
import com.dranoria.parsed.QrResultParser;
import com.dranoria.ui.contact.QrGeneratorFragment;
import com.dranoria.ui.deals.DealsFragment;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.detail.ProductDetailFragment;
import com.dranoria.ui.helper.FragmentType;
import com.dranoria.ui.helper.ResultFragment;
import com.dranoria.ui.helper.SlidingMenuFragment;
import com.dranoria.ui.helper.TitleBar;
import com.dranoria.ui.history.HistoryFragment;
import com.dranoria.ui.home.HomeFragment;
import com.dranoria.ui.popular.PopularFragment;
import com.dranoria.ui.settings.SettingsFragment;
import com.dranoria.ui.titlesearch.TitleSearchFragment;
import com.dranoria.ui.wishlist.WishListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The main screen: the title bar in the action bar, the drawer with the menu page, and the root
 * pages that fragJumpMgr shows in main_f_layout. It also does the start-up that the rest of the
 * program reads from statics.
 */
public class MainActivity extends BaseSherlockActivity implements RemoteConfigListener, LocationListener {

	/**
	 * Address and cache name given to RemoteConfig.loadConfig; BaseParser and its subclasses read
	 * their query formats and weights from the config loaded here.
	 */
	static final String REMOTE_CONFIG_URL = "https://config.example/barcode/android/client/HSRemoteConfig.pa";
	static final String REMOTE_CONFIG_NAME = "HSRemoteConfig.pa";

	/**
	 * Built in onCreate and installed as the action bar's only view; onBackPressed and
	 * onCreateOptionsMenu ask it about its expanded and search states.
	 */
	public TitleBar titleBar;
	public SlidingMenuFragment slidingMenuFragment;

	/**
	 * Each page is created once in onCreate and reused by every later jump, so a page keeps its
	 * state between visits.
	 */
	public HistoryFragment history_fragment;
	public BaseFragment homeFragment;
	public DealsFragment dealsFragment;
	public QrGeneratorFragment qr_ge_fragment;
	public WishListFragment wishListFragment;
	public PopularFragment popularFragment;
	public SettingsFragment settingsFragment;
	public TitleSearchFragment titleSearchFragment;
	/**
	 * Filled in onCreate in this order: home, history, wish list, deals, popular, QR generator,
	 * settings; titleSearchFragment is not added.
	 */
	public List<BaseFragment> rootFragment = new ArrayList<BaseFragment>();

	/**
	 * Replaced by a fresh instance on every dealBarCode call.
	 */
	public ProductDetailFragment productDetail_fragment;
	/**
	 * Read by dealBarCode and never reset afterwards: consumeScanResult sets Scan and
	 * dealBarCode_FromWishList sets Favourite, so a later direct dealBarCode call reuses whichever
	 * mode was set last.
	 */
	public DetailMode productDetailFrom = DetailMode.Enter;
	/**
	 * Raw content of the QR result that showQRResult most recently opened.
	 */
	public String qr_source_code;

	DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView and before the pages are created, so every static it fills
		// exists by the time any page reads it.
		startUp();
		setContentView(R.layout.main);

		titleBar = new TitleBar(this);
		ActionBar actionBar = getSupportActionBar();
		// DISPLAY_SHOW_CUSTOM alone hides the standard title and home icon, so the title bar view
		// fills the whole action bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.start_title_bar));
		actionBar.setCustomView(titleBar.view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The menu page refreshes each time the drawer opens, so it reflects changes made since it
		// was last shown.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				slidingMenuFragment.refresh();
			}
		});

		history_fragment = new HistoryFragment();
		homeFragment = new HomeFragment();
		dealsFragment = new DealsFragment();
		qr_ge_fragment = new QrGeneratorFragment();
		wishListFragment = new WishListFragment();
		popularFragment = new PopularFragment();
		settingsFragment = new SettingsFragment();
		titleSearchFragment = new TitleSearchFragment();
		rootFragment.add(homeFragment);
		rootFragment.add(history_fragment);
		rootFragment.add(wishListFragment);
		rootFragment.add(dealsFragment);
		rootFragment.add(popularFragment);
		rootFragment.add(qr_ge_fragment);
		rootFragment.add(settingsFragment);
		// Applied before any page is shown; GetSettings returns null when no settings file has
		// been saved yet.
		settingsFragment.applySettings(DataSaver.GetSettings());

		slidingMenuFragment = new SlidingMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.sliding_menu_frame, slidingMenuFragment).commit();
		// Home is the first page shown, after the menu page has been placed in its own frame.
		fragJumpMgr.jumpTo(homeFragment);

		// The overlay is shown until MaskActivity has written files/firsttime.
		if (!new File(getFilesDir(), "firsttime").exists()) {
			startActivity(new Intent(this, MaskActivity.class));
		}
		// The launch intent is also checked, so a tap on a notification that starts the app opens
		// the deals page directly.
		openNotification(getIntent());
	}

	/**
	 * The statics that the pages, parsers and loaders read. AppStats must be initialised before
	 * the remote config is loaded, because loadConfig asks it whether this is a fresh install.
	 */
	private void startUp() {
		// The image loader belongs to the process, so a re-created activity skips a second init.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		AppStats.init();
		RemoteConfig.getInstance().loadConfig(REMOTE_CONFIG_URL, REMOTE_CONFIG_NAME, null, 30, this);
		MarketLauncher.getOrCreate(getApplicationContext(), "market.plist");
		// Each parser registers itself as a price source.
		new BestBuyParser().register();
		new EbayParser().register();
		startPushAndAlerts();
		// Loads the saved lists before any page reads them.
		DataSaver.initialize();
		ScannerUtils.assets = getAssets();
		// Typefaces are created once per process; the five slots share two font files, with the
		// first two bold and the other three regular.
		if (ScannerUtils.primaryTypeface == null) {
			Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans-Bold.ttf");
			Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
			ScannerUtils.primaryTypeface = bold;
			ScannerUtils.secondaryTypeface = bold;
			ScannerUtils.tertiaryTypeface = regular;
			ScannerUtils.quaternaryTypeface = regular;
			ScannerUtils.quinaryTypeface = regular;
		}
		startLocation();
	}

	/**
	 * locationEnabled tells whether any provider is on; isReady, latitude and longitude follow the
	 * first fix (the last known one, else the next update).
	 */
	private void startLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			List<String> providers = manager.getProviders(true);
			// getProviders(true) returns only enabled providers, so an empty list means location
			// is off.
			ScannerUtils.locationEnabled = !providers.isEmpty();
			for (String provider : providers) {
				// The first provider with a cached fix wins, and in that case no updates are
				// requested at all.
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					return;
				}
			}
			// Otherwise every enabled provider is asked for updates at most once a minute or every
			// 100 metres; the first fix from any of them ends all requests in onLocationChanged.
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 100, this);
			}
		} catch (SecurityException e) {
			ScannerUtils.locationEnabled = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		ScannerUtils.latitude = location.getLatitude();
		ScannerUtils.longitude = location.getLongitude();
		ScannerUtils.isReady = true;
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Only the enabled callback changes the flag; onProviderDisabled leaves it as it was.
		ScannerUtils.locationEnabled = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that getIntent returns it rather than the launch intent.
		setIntent(intent);
		openNotification(intent);
	}

	/**
	 * A deal alarm's notification (NotificationReceiver) opens the saved tab of the deals page.
	 */
	private void openNotification(Intent intent) {
		// The extra named "Notification" must hold the same text; any other intent is ignored.
		if (intent == null || !"Notification".equals(intent.getStringExtra("Notification"))) {
			return;
		}
		// If the deals page already has a view, the jump carries the Save command. Otherwise the
		// jumpToSave flag is set on the page and a plain jump is used.
		if (dealsFragment.getView() != null) {
			fragJumpMgr.jumpTo(dealsFragment, FragmentType.Save);
		} else {
			dealsFragment.jumpToSave = true;
			fragJumpMgr.jumpTo(dealsFragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again whenever ScanActivity finishes and this activity comes back to the front.
		consumeScanResult();
	}

	/**
	 * ScanActivity leaves its result in ScannerUtils and finishes: a QR code is parsed, kept in the
	 * scan history and shown; a product code opens its product page.
	 */
	private void consumeScanResult() {
		if (!ScannerUtils.hasScanResult) {
			return;
		}
		// Cleared before handling, so a later resume does not show the same result twice.
		ScannerUtils.hasScanResult = false;
		if (ScannerUtils.isQrCodeResult) {
			QrResultParser parser = new QrResultParser();
			parser.parse(ScannerUtils.lastValue);
			// Only QR results go into the scan history here; product codes go straight to their
			// product page.
			BarcodeHistory.addResult(new ScanResult(parser.result));
			showQRResult(parser.result);
		} else {
			productDetailFrom = DetailMode.Scan;
			dealBarCode(ScannerUtils.lastValue);
		}
	}

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * The back key closes the drawer, then the edit bar, then the search field of a page other than
	 * the title search, then goes back from a pushed page. On a root page it leaves the program.
	 */
	@Override
	public void onBackPressed() {
		BaseFragment current = fragJumpMgr.currentFragment();
		if (isSlidingMenuOpened()) {
			closeSlidingMenu();
		} else if (titleBar.isExpanded()) {
			titleBar.collapse();
		} else if (titleBar.isSearchMode() && current != titleSearchFragment) {
			titleBar.exitSearchMode();
		} else if (current != null && !fragJumpMgr.isRootFragment(current)) {
			// Pushed pages pop themselves off the stack.
			current.popFragment();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The page's first N actions (menu id N) become buttons that show the icon getIconIds gives at
	 * the same index and call onSearch with the action's title; its sub-menu (title res 1)
	 * becomes an icon spinner whose choice calls onTitleChanged.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseFragment page = fragJumpMgr.currentFragment();
		// With no page on screen, the menu is left empty.
		if (page == null) {
			return true;
		}
		String[] actions = page.getActions();
		int[] icons = page.getIconIds();
		if (actions != null) {
			// Both the action count and getMenuId cap the loop. For example, three actions with
			// getMenuId 2 produce buttons with ids 1 and 2 only, and a missing icon index leaves
			// that button without an icon.
			for (int i = 0; i < actions.length && i < page.getMenuId(); i++) {
				// The item id is the index plus one, which onOptionsItemSelected reverses; the
				// index also serves as the display order.
				MenuItem item = menu.add(Menu.NONE, i + 1, i, actions[i]);
				if (icons != null && i < icons.length) {
					item.setIcon(icons[i]);
				}
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		String[] items = page.getMenuItems(0);
		int[] ids = page.getIds();
		if (page.getTitleRes() == 1 && items != null && ids != null) {
			// Placed after the action buttons; its action view is built from the page's first item
			// list and ids[0].
			MenuItem more = menu.add(Menu.NONE, Menu.NONE, actions == null ? 0 : actions.length, "More");
			more.setActionView(titleBar.subMenuView(page, items, ids[0]));
			more.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseFragment page = fragJumpMgr.currentFragment();
		String[] actions = page == null ? null : page.getActions();
		// Only ids from 1 to actions.length are page actions; the "More" item has id Menu.NONE
		// (0), so it falls through to the superclass.
		if (actions != null && item.getItemId() >= 1 && item.getItemId() <= actions.length) {
			page.onSearch(actions[item.getItemId() - 1]);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the wish lists as a pushed page that adds the given barcodes to the list the user picks.
	 */
	public void callWishListForAdd(Vector barcodes) {
		// The items and the adding mode are set before the jump, so the page opens already in
		// adding mode.
		wishListFragment.setPendingItems(barcodes);
		wishListFragment.setAddingToList(true);
		fragJumpMgr.jumpTo(wishListFragment);
	}

	/**
	 * Opens the product page of the barcode in the mode productDetailFrom names; a scanned code
	 * gets the ScanFragment command ("Searching for ...").
	 */
	public void dealBarCode(String barcode) {
		productDetail_fragment = new ProductDetailFragment();
		productDetail_fragment.setBarcode(barcode);
		productDetail_fragment.detailMode = productDetailFrom;
		// Only a scan uses the ScanFragment command; every other mode uses NullCommend.
		fragJumpMgr.jumpTo(productDetail_fragment,
				productDetailFrom == DetailMode.Scan ? FragmentType.ScanFragment : FragmentType.NullCommend);
	}

	public void dealBarCode_FromWishList(String barcode) {
		productDetailFrom = DetailMode.Favourite;
		dealBarCode(barcode);
	}

	public void showQRResult(ParsedResult result) {
		qr_source_code = result.rawContent;
		ResultFragment resultFragment = new ResultFragment();
		resultFragment.setResult(result);
		fragJumpMgr.jumpTo(resultFragment);
	}

	public void EnablePlayBeep() {
		ScannerUtils.beepEnabled = true;
	}

	public void DisablePlayBeep() {
		ScannerUtils.beepEnabled = false;
	}

	public void EnableVibrate() {
		ScannerUtils.vibrateEnabled = true;
	}

	public void DisableVibrate() {
		ScannerUtils.vibrateEnabled = false;
	}

	public boolean isSlidingMenuOpened() {
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public void openSlidingMenu() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void closeSlidingMenu() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	static final String ALERT_CONFIG_URL = "https://config.example/barcode/android/client/HSAlert.plist";
	static final String ALERT_CONFIG_NAME = "HSAlert.plist";
	static final String FLURRY_KEY = "barcode-flurry";
	static final String GCM_SENDER_ID = "barcode-gcm-sender";

	/**
	 * SessionManager's session start (0) and end (its time): the usage stats and the analytics
	 * sessions follow them.
	 */
	static final Observer SESSION_OBSERVER = new Observer() {
		// Called with 0 when a session starts and with the end time when it ends. Stats and
		// analytics sessions are opened or closed to match.
		@Override
		public void update(Observable notifier, Object time) {
			// The value passed must be a Long; the cast unboxes it before the compare.
			if ((Long) time == 0L) {
				AppStats.init();
				HSAnalytics.getInstance().startHSAnalytics(AppUtils.appContext, FLURRY_KEY);
			} else {
				AppStats.endSession((Long) time);
				HSAnalytics.getInstance().endHSAnalytics(AppUtils.appContext);
			}
		}
	};

	/** The alert config arrives on a loader thread; the next alert is shown on the main thread. */
	private final AlertListener alertListener = new AlertListener() {
		@Override
		public void onAlertConfigLoaded(AlertManager manager) {
			// Success and failure both lead to showNextAlert, so a failed config load does not
			// stop the next alert from showing.
			showNextAlert();
		}

		@Override
		public void onAlertConfigFailed(AlertManager manager, Exception e) {
			showNextAlert();
		}

		@Override
		public boolean canShowAlert() {
			// No alert is shown once the activity is finishing.
			return !isFinishing();
		}
	};

	private void showNextAlert() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertManager.getInstance().showNextAlert();
			}
		});
	}

	/** Session observer, the remote-configured alerts and push registration (GCM, else APlus). */
	private void startPushAndAlerts() {
		// SESSION_OBSERVER is static, so a re-created activity passes the same object.
		EventNotifier.getInstance().addObserver(SESSION_OBSERVER);
		// Storage key and icon are set before initialize starts loading the alert config.
		MessageAlertManager.storageKey = "HSMessageAlert.plist";
		AlertManager.getInstance().setIconResId(R.drawable.barcode_icon);
		AlertManager.getInstance().initialize(ALERT_CONFIG_URL, ALERT_CONFIG_NAME, alertListener);
		// Registers for push through GCM, falling back to APlus per RegistrationMode.GCM_OR_APLUS.
		GcmRegistrar.registerWithMode(getApplicationContext(), RegistrationMode.GCM_OR_APLUS, GCM_SENDER_ID);
	}

	@Override
	public void onConfigReady() {
	}

	@Override
	public void onConfigReset() {
	}

	/**
	 * Arrives on a loader thread; the page on top redraws with the new config on the main thread.
	 */
	@Override
	public void onConfigUpdated(boolean isSuccess) {
		// isSuccess is ignored, and the top page redraws either way.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseFragment current = fragJumpMgr.currentFragment();
				// A page without a view has not been built yet, and it reads the current config
				// when it is.
				if (current != null && current.getView() != null) {
					current.refreshUi();
				}
			}
		});
	}
}
