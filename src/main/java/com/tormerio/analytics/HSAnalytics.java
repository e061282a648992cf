/*
 * Singleton front end for three reporting paths: Google Analytics events and custom dimensions,
 * Flurry events, and a one-time server-side report of encrypted device identifiers.
 * startHSAnalytics sets these up in order: it starts the Flurry session, configures the GA
 * tracker, then sends the identifier report. That report is sent once and is marked done in
 * preferences only after the request succeeds. The started and configured flags stop repeated
 * setup, and endHSAnalytics clears both so a later start sets everything up again.
 */
package com.tormerio.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.tormerio.remote.UrlLoader;
import com.tormerio.remote.UrlLoaderCallback;
import com.tormerio.session.AppStats;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PrefsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

public class HSAnalytics
{
    public static String trackingId;

    public static String logTag = "iHSAnalyticsLibrary";

    private String  analyticsTrackerId;
    
    /**
     * Preference key for the flag that marks the identifier report as done. It is only set in the
     * success callback.
     */
    private final String appOpenReportedKey = "HSAnalyticsAppOpenHasReportedKey";
	//////////////////////////////////////////////////////////////////////////////
	// 
	// Private
	// 
	//////////////////////////////////////////////////////////////////////////////
	

    private final String encryptedKeySeed   = "AES_KEY_SEED_16B";
	
    //below is the field names sent to server
    private final String appIdParam = "a";
	private final String deviceIdParam = "d";
	private final String macParam = "m";
	private final String androidIdParam = "i";
	private final String platformParam = "p";
	
	private final String primaryUrl = "https://report-primary.example/track";
	private final String secondaryUrl = "https://report-secondary.example/track";
	
	/**
	 * AES-encrypts input under a key built from the seed's UTF-8 bytes, then Base64-encodes the
	 * result. Any exception, including a key of the wrong length, is printed and makes the method
	 * return null. android.util.Base64 DEFAULT output can contain line breaks. Below API 8 the
	 * local Base64Encoder is used with the same flag value.
	 */
	@SuppressLint("InlinedApi")
	private String encryptAndEncode(String seed, byte[] input) {
		String encodedStr = null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
			c.init(Cipher.ENCRYPT_MODE, createAesKey(seed.getBytes("UTF-8")));
			byte[] encryptedbyte = c.doFinal(input);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			   encodedStr = Base64.encodeToString(encryptedbyte, Base64.DEFAULT);
			else{
				
				encodedStr = Base64Encoder.encodeToString(encryptedbyte, Base64.DEFAULT);
				
			}
				
			

		} catch (Exception ex) {
			  ex.printStackTrace();
		}
		return encodedStr;

	}
	
	private  Key createAesKey(final byte[] key) {
		return new SecretKeySpec(key, "AES");
	}
	
	/**
	 * Reorders the four 4-char blocks as 3, 1, 0, 2, so "ABCDEFGHIJKLMNOP" becomes
	 * "MNOPEFGHABCDIJKL". The input needs at least 16 chars or subSequence throws.
	 */
	private String shuffleKey(String encryptedKey) {
		StringBuffer encryptedBuffer = new StringBuffer();
		encryptedBuffer.append(encryptedKey.subSequence(12, 16));
		encryptedBuffer.append(	encryptedKey.subSequence(4, 8));
		encryptedBuffer.append(	encryptedKey.subSequence(0, 4));
		encryptedBuffer.append(	encryptedKey.subSequence(8, 12));
		return encryptedBuffer.toString();
	}
	
	private void reportServerSideDownload(Context context, String appID) {
		
		// Returns early once a report has succeeded. A failed request leaves the flag unset, so
		// the report is retried on the next start.
		if (PrefsUtils.getBoolean(appOpenReportedKey)) {
			Logger.logDebug(logTag,"Already sent successful Server-Side download tracking. App ID " + appID);
			return;
		}
		
		
		
		 
		String seed = shuffleKey(encryptedKeySeed);
		
		String encyptedApplicationID = encryptAndEncode(seed, appID.getBytes());
		
		
		
		String deviceId = "";
		
		try {
			
			// getDeviceId can throw without the phone-state permission. The catch leaves deviceId
			// empty, so an empty value is still encrypted and sent.
			TelephonyManager tm =  (TelephonyManager)AppUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    		String tmDevice = tm.getDeviceId();
    		if (!TextUtils.isEmpty(tmDevice)) {
    			deviceId = tmDevice;
    		}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		String encryptedDeviceId = encryptAndEncode(seed, deviceId.getBytes());
		   
		
		WifiManager wifiManager = (WifiManager)AppUtils.appContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		
		// An empty or null MAC becomes "" so that getBytes below has a string to work on.
		String macAddress = info.getMacAddress();
		if (TextUtils.isEmpty(macAddress))
			macAddress = "";

		String encryptedMac = encryptAndEncode(seed, macAddress.getBytes()) ;
		
		
		String android_id = Settings.Secure.getString(AppUtils.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    	if (TextUtils.isEmpty(android_id)) {
    		android_id = "";
    	}
    	
    	String encryptedAndroidID = encryptAndEncode(seed, android_id.getBytes());
    	
    	String platform = "Android";
    	
    	String encyptedPlatform = encryptAndEncode(seed, platform.getBytes());
    	
    	Logger.logDebug(logTag, "appid =" + encyptedApplicationID + ",deviceID = " + encryptedDeviceId );
    	Logger.logDebug(logTag," macAddress = " + encryptedMac);
    	Logger.logDebug(logTag, ",androidID = " + encryptedAndroidID );
		
		
	    // The query is built in the order d, i, a, m, p. Each value is URL-encoded because Base64
	    // text can contain +, /, = and line breaks.
	    StringBuffer params = new StringBuffer();
	    
	    params.append(deviceIdParam);
	    params.append("=");
	    try {
	    	params.append(URLEncoder.encode(encryptedDeviceId, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	    params.append("&");
	    
	    params.append(androidIdParam);
	    params.append("=");
	    try {
	    	params.append(URLEncoder.encode(encryptedAndroidID, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    params.append("&");
	    
	    params.append(appIdParam);
	    params.append("=");
	    try {
	    	params.append(URLEncoder.encode(encyptedApplicationID, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    params.append("&");
	    
	    params.append(macParam);
	    params.append("=");
	    try {
	    	params.append(URLEncoder.encode(encryptedMac, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    params.append("&");
	    
	    params.append(platformParam);
	    params.append("=");
	    try {
	    	params.append(URLEncoder.encode(encyptedPlatform, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    String mainUrl =  appID.startsWith("com.ihandysoft.") ? primaryUrl : secondaryUrl; //use the secondary server for packages outside that prefix
	    StringBuffer url = new StringBuffer().append(mainUrl)
				   .append("?")
				   .append(params.toString());
	   
		UrlLoaderCallback urlLoaderCallback = new UrlLoaderCallback() {
			@Override
			public void onLoaded(UrlLoader loader)
			{
				// Only a successful load marks the report as done.
				Logger.logDebug(logTag, "update finsihed");	
				//mark server app open has been done
			    PrefsUtils.putBoolean(appOpenReportedKey, true);
			}

			@Override
			public void onLoadFailed(UrlLoader loader, Exception error)
			{
				Logger.logDebug(logTag, "update failed, error msg is:" + error.getMessage());
			}
		};
		UrlLoader urlLoader = new UrlLoader(urlLoaderCallback); 
		urlLoader.load(url.toString());
			
	}
    
	
	//////////////////////////////////////////////////////////////////////////////
	// 
	// Public
	// 
	//////////////////////////////////////////////////////////////////////////////
	
	public void setCustomDimension(int index, String value) {

		// Looks up the tracker by analyticsTrackerId, so this relies on initTracker having run
		// first.
		Tracker tracker = GoogleAnalytics.getInstance(AppUtils.appContext).getTracker(analyticsTrackerId);
		Logger.logDebug(logTag, "=======================================");
		Logger.logDebug(logTag, "HSAnalytics Library Set Custom Dimension: " + index + " with value: " + value);
		Logger.logDebug(logTag, "=======================================");
		tracker.setCustomDimension(index, value);
	}

	public void initTracker(Context context) {
		// Runs only once until endHSAnalytics clears started. Debuggable builds use a separate
		// tracker id with GA debug mode on. The dispatch period is in seconds. The global
		// dimensions are set after the id is assigned because setCustomDimension looks the tracker
		// up by that id.
		if (!started) {
			started = true;
			analyticsTrackerId = "UA-00000000-1";
			if (Logger.isDebuggable()) {
				analyticsTrackerId = "UA-00000000-2";
				GoogleAnalytics.getInstance(context).setDebug(true);
			}
			GAServiceManager.getInstance().setDispatchPeriod(3);
			Logger.logDebug(logTag, "***********************************************");
			setGlobalCustomDimensions();
		}
	}

	public void startHSAnalytics(Context context, String flurryKey) {
		Logger.logDebug(logTag, "***********************************************");
		// Flurry is started before the tracker, and the identifier report is sent last, keyed on
		// this app's package name.
		startFlurrySession(context, flurryKey);
		initTracker(context);
		reportServerSideDownload(context, context.getPackageName());
	}

	public void logSimpleEvent(String eventId) {
		if (eventId != null) {
			// Passes an empty map, so only the global user-type and test params are sent.
			logEvent(eventId, new HashMap<String, String>());
		}
	}

	public void sendEvent(String category, String action, String label, Long value) {
		// Uses the tracker id set by initTracker. The value may be null, as APlusWebSocketHandler
		// passes.
		Tracker tracker = GoogleAnalytics.getInstance(AppUtils.appContext).getTracker(this.analyticsTrackerId);
		Logger.logDebug(logTag, "=======================================");
		Logger.logDebug(logTag,
				"HSAnalytics Library Sent Event: Category with:" + category + ", action with: " + action + ", with label" + label
				+ ", with value: " + value);
		Logger.logDebug(logTag, "=======================================");
		tracker.sendEvent(category, action, label, value);
	}

	public void logEvent(String eventId, Map<String, String> params) {
		if (eventId != null) {
			// Global params are built first: user type, and test group with its bucket (or "-1"
			// when not sampled).
			Map<String, String> eventParams = new HashMap<String, String>();
			AppStats stats = AppStats.getInstance();
			if (stats.isFreshInstall()) {
				eventParams.put("UserType", "NewUser");
			} else {
				eventParams.put("UserType", "OldUser");
			}
			if (stats.isSampled()) {
				eventParams.put("UserTest", "TestUser");
				eventParams.put("TestToken", String.valueOf(stats.getSampleBucket()));
			} else {
				eventParams.put("UserTest", "NormalUser");
				eventParams.put("TestToken", "-1");
			}
			if (Logger.isDebuggable()) {
				Logger.logDebug(logTag, "***********************************************");
				Logger.logDebug(logTag, "logEvent: eventID = " + eventId);
				for (Map.Entry<String, String> entry : eventParams.entrySet()) {
					Logger.logDebug(logTag,
							"\tparam key = " + entry.getKey() + ", value = " + entry.getValue());
				}
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						Logger.logDebug(logTag,
								"\tparam key = " + entry.getKey() + ", value = " + entry.getValue());
					}
					Logger.logDebug(logTag, "***********************************************");
					// In debuggable builds, more than 10 params in total always fails this
					// assertion and throws.
					if (eventParams.size() + params.size() > 10) {
						Logger.logError(logTag, "params > 10. too many params");
						Assert.assertEquals("Flurry Event params >10", 1, 2);
					}
				}
			}
			// Flurry accepts at most 10 params; the global ones take precedence
			if (params != null && params.size() > 0) {
				// With 4 global params, at most 6 caller params are added, in the map's iteration
				// order; the rest are dropped. Because put replaces existing values, a caller key
				// that matches a global key overwrites it.
				int remaining = 10 - eventParams.size();
				Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
				for (; iterator.hasNext() && remaining > 0; remaining--) {
					Map.Entry<String, String> entry = iterator.next();
					eventParams.put(entry.getKey(), entry.getValue());
				}
			}
			FlurryAgent.logEvent(eventId, eventParams);
		}
	}

	public void setGlobalCustomDimensions() {
		AppStats stats = AppStats.getInstance();
		Logger.logDebug(logTag, "***********************************************");
		Logger.logDebug(logTag, "setLibraryGlobalCustomDimensions:");
		setCustomDimension(1, stats.isFreshInstall() ? "NewUser" : "OldUser");
		setCustomDimension(2, stats.isSampled() ? "TestUser" : "NormalUser");
		// Dimension 3 is set only for sampled users, so unsampled users keep whatever value it
		// already holds.
		if (stats.isSampled()) {
			setCustomDimension(3, String.valueOf(stats.getSampleBucket()));
		}
		setCustomDimension(4, stats.getFourthDimensionValue());
		setCustomDimension(5, stats.getFifthDimensionValue());
		Logger.logDebug(logTag, "***********************************************");
	}

	public void endHSAnalytics(Context context) {
		Logger.logDebug(logTag, "***********************************************");
		Logger.logDebug(logTag, "endHSAnalytics: Flurry Analytics");
		FlurryAgent.onEndSession(context);
		Logger.logDebug(logTag, "***********************************************");
		// Clearing both flags lets the next startHSAnalytics start Flurry and configure the
		// tracker again.
		started = false;
		configured = false;
	}

	public void startFlurrySession(Context context, String flurryKey) {
		// Guarded by configured, so a second start without endHSAnalytics does not open a second
		// Flurry session.
		if (!configured) {
			configured = true;
			FlurryAgent.c(true);
			FlurryAgent.onStartSession(context, flurryKey);
			FlurryAgent.a(true);
			FlurryAgent.b(true);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Request a singleton.
	 */
    public static HSAnalytics getInstance()
    {
        // The single instance is created when HSAnalyticsHolder is first initialized.
        return HSAnalyticsHolder.instance;
    }

    private boolean initialized =  false;
    private boolean started = false;
    private boolean configured = false;

    /**
     * Package-private, so that HSAnalyticsHolder can create the only instance.
     */
    HSAnalytics()
    {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Refusing to clone keeps the holder's instance the only one.
        throw new CloneNotSupportedException();
    }
	
	
}
