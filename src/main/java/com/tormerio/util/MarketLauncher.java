/*
 * Keeps one MarketLauncher, configured from a named asset property list. That list holds a "Data"
 * map with a default market name and a "markets" map from market names to apppackage, appurl and
 * weburl strings. openApp and openMarket build an ACTION_VIEW intent from the store app's URL plus
 * a package name when that store app is installed. Otherwise they use the market's web URL.
 * getOrCreate loads or reloads the config, and any failed load drops the singleton, so getInstance
 * returns null until a load succeeds. The market active on the first successful load is kept in
 * shared preferences as the original market.
 */
package com.tormerio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import com.tormerio.keys.AppKeys;

public class MarketLauncher {
	
	private static final String TAG = MarketLauncher.class.getSimpleName();
	
	private static MarketLauncher instance = null;

	
	/**
	 * Returns null until getOrCreate has succeeded, or after a later load has failed.
	 */
	public static synchronized MarketLauncher getInstance() {
		return instance;
	}

	/**
	 * Example: getOrCreate(ctx, "a") loads "a". A second call with "a" returns the same object
	 * without reading the asset. A call with "b", or with force true, reloads into the same
	 * object. A failure at any point sets instance to null, and the next call starts with a new
	 * object.
	 */
	public static synchronized MarketLauncher getOrCreate(Context context, String configName_, boolean force) {
		
		if (instance == null) {
			instance = new MarketLauncher();
			if ( !instance.initialize( context, configName_)) {
				instance = null;
			}
		}
		else {
			if ( !instance.configName.equals(configName_) || force ) {
				if ( !instance.initialize( context, configName_)) {
					instance = null;
				}
			}
		}
		
		
		return instance;
	}
	
	public static synchronized MarketLauncher getOrCreate(Context context, String configName_) {
		
		return MarketLauncher.getOrCreate(context, configName_, false );
	}
	

	/**
	 * The default market matches ignoring case and returns the cached default fields. Any other
	 * name is looked up exactly in markets, and an unknown name gives null.
	 */
	private String getMarketPackageName(String name) {
		String result = null;
		
		if (defaultMarket.equalsIgnoreCase(name)) {
			result = defaultPackage;
		}
		else {
			Map map = (Map) markets.get(name);
			
			if ( map != null) {
				result = (String) map.get("apppackage");
			}
		}
		
		Logger.logDebug(TAG,  "getMarketPackageName(" + name + ") = " + result);
		
		return result;
	}

	private String getMarketAppUrl(String name) {
		String result = null;
		
		if (defaultMarket.equalsIgnoreCase(name)) {
			result = defaultAppUrl;
		}
		else {
			Map map = (Map) markets.get(name);
			
			if ( map != null) {
				result = (String) map.get("appurl");
			}
		}
		
		Logger.logDebug(TAG,  "getMarketAppUrl(" + name + ") = " + result);
		
		return result;
	}

	private String getMarketWebUrl(String name) {
		String result = null;
		
		if (defaultMarket.equalsIgnoreCase(name)) {
			result = defaultWebUrl;
		}
		else {
			Map map = (Map) markets.get(name);
			
			if ( map != null) {
				result = (String) map.get("weburl");
			}
		}
		
		
		Logger.logDebug(TAG,  "getMarketWebUrl(" + name + ") = " + result);
		
		return result;
	}
	
	/**
	 * Starts empty and is replaced by the config's markets map in initialize.
	 */
	private Map 	markets 	= new HashMap();
	private String 	configName;
	private String 	defaultMarket;
	private String 	defaultPackage;
	private String 	defaultAppUrl;
	private String 	defaultWebUrl;
	/**
	 * The default market of the first successful load ever. It is read from shared preferences
	 * named after the package under "original_market", so later configs do not change it.
	 */
	private String  originalMarket;
	
	private MarketLauncher() {
		
	}
	
	/**
	 * Any exception returns false, such as a missing Data or markets map or a default market that
	 * has no entry. Fields assigned before the failure keep their new values, but getOrCreate
	 * discards the instance anyway.
	 */
	private boolean initialize(Context context, String configName_) {
		
		Logger.logDebug(TAG, "initialize(" + configName_ + ")");
		
		Map map = PropertyList.loadAssetConfig(configName_);
		if ( map == null) {
		    
		    Logger.logError(TAG, AppKeys.marketPlistMissingMessage);		    
			
			return false;
		}
		
		try {
			Map data = (Map) map.get("Data");
			
			this.defaultMarket = (String) data.get("default"); //default to google if default market is missing
			if(this.defaultMarket==null)
				this.defaultMarket = "google";			
			this.defaultMarket.trim();
			this.markets = (Map) data.get("markets");			
			
			Map defaultMarketMap = (Map) this.markets.get(this.defaultMarket);	
			this.defaultPackage = (String) defaultMarketMap.get("apppackage");
			this.defaultAppUrl = (String) defaultMarketMap.get("appurl");
			this.defaultWebUrl = (String) defaultMarketMap.get("weburl");
			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			this.originalMarket = pref.getString("original_market", null);
			if(this.originalMarket==null) {
				this.originalMarket = this.defaultMarket;
				// commit writes synchronously, so the value is on disk before initialize returns.
				pref.edit().putString("original_market", this.defaultMarket).commit();
			}
			
			
			// Assigned last, so configName changes only when every earlier step succeeded.
			this.configName = configName_;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the text before the first "-", so "foo-beta" gives "foo". A name with no dash, or an
	 * empty or null name, gives null rather than the name itself.
	 */
	public String getMarketBaseName(String marketName) {
		String marketBaseName = null;
		if ( ! TextUtils.isEmpty(marketName) ) {
			int index = marketName.indexOf("-");
		
			if (index >= 0) {
				marketBaseName = marketName.substring(0, index);
			}
		}

		return marketBaseName;
	}
	
	public void openApp(Activity context) {
		openApp(context, context.getPackageName());
	}
	
	
	/**
	 * Always uses the default market. The configured URL is a prefix to which packageName is
	 * appended. If no activity handles the intent, startActivity throws ActivityNotFoundException.
	 */
	public void openApp(Activity context, String packageName) {
		
		if(AppUtils.isAppInstalled(context.getApplicationContext(), defaultPackage) ) {
			
			Uri uri = Uri.parse(defaultAppUrl + packageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		    goToMarket.setData(uri);
			context.startActivity(goToMarket);
		}
		else {
			Uri uri = Uri.parse(defaultWebUrl + packageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(goToMarket);
		}
	}
	
	/**
	 * Falls back to the web URL when the market's app URL or package is unknown or its store app
	 * is not installed. If the market has no web URL either, nothing is started.
	 */
	public void openMarket(Activity context, String market, String packageName) {
		String appUrl = this.getMarketAppUrl(market);
		String packName = this.getMarketPackageName(market);
		
		if ( appUrl != null && packName != null && AppUtils.isAppInstalled(context.getApplicationContext(), packName)) {	
			
			Uri uri = Uri.parse(appUrl + packageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		    goToMarket.setData(uri);
			context.startActivity(goToMarket);
		}
		else {
			String webUrl = this.getMarketWebUrl(market);
			
			if (webUrl != null) {
				Uri uri = Uri.parse(webUrl + packageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(goToMarket);
			}
		}
	}
	

	public String getDefaultMarket() {
		return this.defaultMarket;
	}
	
	/**
	 * True only when the market's store package is installed and an app URL is configured for it.
	 * A null market gives false.
	 */
	public boolean isMarketAvailable(Context context, String market ) {
		boolean result = false;
		
		if ( market != null) {
			market.trim();
			String packName = this.getMarketPackageName(market);
			
			if (packName != null &&
				AppUtils.isAppInstalled(context, packName) && 
				this.getMarketAppUrl(market) != null) {
				
				result = true;
			}
		}
		
		return result;
	}

	public String getOriginalMarket() {
		return this.originalMarket;
	}
}
