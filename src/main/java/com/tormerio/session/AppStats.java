package com.tormerio.session;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tormerio.keys.AppKeys;
import com.tormerio.util.AppUtils;
import com.tormerio.util.PrefsUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Launch and usage statistics for this process, loaded from and saved to PrefsUtils. The single
 * instance is held by InstanceHolder.
 */
public class AppStats {
	int sampleBucket ;
	private String savedVersion;
	private String currentVersion;
	private String lastVersion = AppKeys.defaultVersion;
	private String savedOsVersion;
	private String storedOsVersion;
	private String osVersion;
	private long firstInstallTime = 0;
	private long lastLaunchTime = 0;
	private long currentTime = 0;
	long totalDuration = 0;
	int launchCount = 0;
	boolean sampled = false;
	
	private boolean initialized = false;
	
	AppStats() {
	}
	
	static public AppStats getInstance() {
		return InstanceHolder.instance;
	}
	
	//------------------------------------------------------------------
	// Interfaces
	//------------------------------------------------------------------

	public static void endSession(long eventTime) {
		// Saves this run's exit time, version and OS version, so the next init() reads them as
		// last-launch values.
		InstanceHolder.instance.lastLaunchTime = eventTime;
		PrefsUtils.putLong(AppKeys.lastExitDateKey, InstanceHolder.instance.lastLaunchTime);
		PrefsUtils.putString(AppKeys.lastLaunchVersionKey, InstanceHolder.instance.currentVersion);
		
		PrefsUtils.putString(AppKeys.lastLaunchOsVersionKey, InstanceHolder.instance.osVersion);

		// Time since init() is added only when eventTime is later than it, so a clock set backward
		// never lowers the total.
		if(InstanceHolder.instance.lastLaunchTime > InstanceHolder.instance.currentTime)
		{
			InstanceHolder.instance.totalDuration += (InstanceHolder.instance.lastLaunchTime - InstanceHolder.instance.currentTime);
		}
		PrefsUtils.putLong(AppKeys.accumulatedUseTimeKey, InstanceHolder.instance.totalDuration);
		
		// Clearing the flag lets the next init() reload prefs and count one more launch.
		InstanceHolder.instance.initialized = false;
	}
	
	public static void init() {
		// Repeated calls within one session count a single launch.
		if (!InstanceHolder.instance.initialized) {
			InstanceHolder.instance.initialized = true;
			InstanceHolder.instance.savedVersion = PrefsUtils.getString(AppKeys.firstLaunchVersionKey);
			InstanceHolder.instance.lastVersion = PrefsUtils.getString(AppKeys.lastLaunchVersionKey);
			// A missing last-launch version becomes defaultVersion, which isFreshInstall() reads
			// as a first run. lastVersion is never null after this.
			if (InstanceHolder.instance.lastVersion == null) {
				InstanceHolder.instance.lastVersion = AppKeys.defaultVersion;
			}
			InstanceHolder.instance.currentVersion = getAppVersionName();
			
			InstanceHolder.instance.savedOsVersion = PrefsUtils.getString(AppKeys.firstLaunchOsVersionKey);
			InstanceHolder.instance.storedOsVersion = PrefsUtils.getString(AppKeys.lastLaunchOsVersionKey);
			InstanceHolder.instance.osVersion = getOsVersion();
			
			InstanceHolder.instance.firstInstallTime = PrefsUtils.getLong(AppKeys.firstLaunchDateKey);
			InstanceHolder.instance.lastLaunchTime = PrefsUtils.getLong(AppKeys.lastExitDateKey);
			InstanceHolder.instance.currentTime = getCurrentTime();
			InstanceHolder.instance.totalDuration = PrefsUtils.getLong(AppKeys.accumulatedUseTimeKey);
			InstanceHolder.instance.launchCount = PrefsUtils.getInt(AppKeys.useCountKey);
			
			InstanceHolder.instance.sampleBucket = PrefsUtils.getInt(AppKeys.testUserTokenKey);
			// Only buckets 0 through 9 mark the user as sampled. Any other stored value does not.
			InstanceHolder.instance.sampled = (InstanceHolder.instance.sampleBucket >=0) && (InstanceHolder.instance.sampleBucket <= 9);
			
			// Depends on lastVersion having been read above, so it must come after that read.
			if (InstanceHolder.instance.isFreshInstall()) {
				InstanceHolder.instance.launchCount = 0;
				
				InstanceHolder.instance.savedVersion = InstanceHolder.instance.currentVersion;
				InstanceHolder.instance.savedOsVersion = InstanceHolder.instance.osVersion;
				
				InstanceHolder.instance.firstInstallTime = InstanceHolder.instance.currentTime;
				
				PrefsUtils.putString(AppKeys.firstLaunchVersionKey, InstanceHolder.instance.savedVersion);
				PrefsUtils.putString(AppKeys.firstLaunchOsVersionKey, InstanceHolder.instance.savedOsVersion);
				PrefsUtils.putLong(AppKeys.firstLaunchDateKey, InstanceHolder.instance.firstInstallTime);
				
				// Assign test user on 5th, 15th and 25th of every month
				Calendar c = Calendar.getInstance();
				int date = c.get(Calendar.DAY_OF_MONTH);
				// nextInt(100) yields 0..99, and only 0..9 are kept. About 10% of fresh installs
				// on these days get sampled. For example, 7 becomes bucket 7.
				if (date == 5 || date == 15 || date == 25) {
					Random rand = new Random(System.currentTimeMillis());
					int randBucket = rand.nextInt(100);
					if ((randBucket >= 0) && (randBucket <= 9)) {					
						InstanceHolder.instance.sampleBucket = randBucket;
						InstanceHolder.instance.sampled = true;
					}
				}

				//
				// Re-assign the value, to make sure test bucket was randomly set only upon first launch.
				//
				PrefsUtils.putInt(AppKeys.testUserTokenKey, InstanceHolder.instance.sampleBucket);
			}
			
			// A stored count of -1 is reset to 0, so the increment below stores 1.
			if ( -1 == InstanceHolder.instance.launchCount) {
				InstanceHolder.instance.launchCount = 0;				
			}
			
			++InstanceHolder.instance.launchCount;
			
			PrefsUtils.putInt(AppKeys.useCountKey, InstanceHolder.instance.launchCount);
		}		
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
	/**
	 * Returns null when there is no context, the package lookup fails, or versionName is empty.
	 */
	private static String getAppVersionName() {
		String appVersion = null;
		if (AppUtils.appContext == null) {
			return null;
		}

		PackageManager manager = AppUtils.appContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(AppUtils.appContext.getPackageName(), 0);
			appVersion = info.versionName;
			if (appVersion == null || appVersion.length() <= 0) {
				appVersion = null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = null;
		}
		
		return appVersion;
	}
	
	/**
	 * Compares versions made of exactly three dot-separated integer parts, major part first. It
	 * returns oneValue if newVersion is greater, zeroValue if equal and invalidValue if lesser.
	 * For example, "1.2.10" vs "1.2.9" gives oneValue, because the parts compare as numbers. Any
	 * other part count gives zeroValue for the same text and oneValue otherwise. A non-numeric part
	 * throws NumberFormatException, and a null argument throws NullPointerException.
	 */
	public int compareVersions(String newVersion, String oldVersion) {
		int retVal = 0;
		String[] newVerSevSubSev = newVersion.split("[.]");
		String[] oldVerSevSubSev = oldVersion.split("[.]");
		if((newVerSevSubSev.length == 3) && (oldVerSevSubSev.length == 3)) {			

			if(Integer.parseInt(newVerSevSubSev[0]) > Integer.parseInt(oldVerSevSubSev[0])) {
				retVal = AppKeys.oneValue; //newversion is greater
			} else if (Integer.parseInt(newVerSevSubSev[0]) == Integer.parseInt(oldVerSevSubSev[0])) {
				if(Integer.parseInt(newVerSevSubSev[1]) > Integer.parseInt(oldVerSevSubSev[1])) {
					retVal = AppKeys.oneValue; //newversion is greater					
				} else if(Integer.parseInt(newVerSevSubSev[1]) == Integer.parseInt(oldVerSevSubSev[1])) {
					if(Integer.parseInt(newVerSevSubSev[2]) > Integer.parseInt(oldVerSevSubSev[2])) {
						retVal = AppKeys.oneValue; //newversion is greater;
					} else if(Integer.parseInt(newVerSevSubSev[2]) == Integer.parseInt(oldVerSevSubSev[2])) {
						retVal = AppKeys.zeroValue; //versions are same						
					} else {
						retVal = AppKeys.invalidValue; //newversion is lesser							
					}
				} else {
					retVal = AppKeys.invalidValue; //newversion is lesser
				}			

			} else {
				retVal = AppKeys.invalidValue; //newversion is lesser
			}		
		} else {
			retVal = newVersion.equals(oldVersion) ? AppKeys.zeroValue : AppKeys.oneValue; //version format is different or invalid
		}		
		return retVal;								
	}

	/**
	 * True when no last-launch version was stored.
	 */
	public boolean isFreshInstall() {
		return this.lastVersion.equalsIgnoreCase(AppKeys.defaultVersion);
	}

	/**
	 * Refuses cloning, so the holder's instance stays the only copy made this way.
	 */
	@Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); 
    }

	/**
	 * Requires a stored previous version and a current version that compareVersions reports as
	 * greater. A different version format also counts, unless the text is unchanged.
	 */
	public boolean isUpgrade() {
		return (!isFreshInstall() && (AppKeys.oneValue == compareVersions(this.currentVersion, this.lastVersion)));
	}
		
	public boolean isSampled() {
		return this.sampled;
	}
	
	public int getSampleBucket() {
		return this.sampleBucket;
	}
	
	public String getPackageName() {
		return (AppUtils.appContext == null) ? null : AppUtils.appContext.getPackageName();
	}
		
	public String getCurrentVersion() {
		return this.currentVersion;
	}
	
	public Date getFirstInstallTime() {
		return (new Date(this.firstInstallTime));
	}
	
	/**
	 * Milliseconds to seconds. For example, 90500 becomes 90.5.
	 */
	public float getTotalDuration() {
		return this.totalDuration*1.f/1000; // in secs
	}
	
	public int getLaunchCount() {
		return this.launchCount;
	}

	/** Analytics dimension 4: the app version of the first launch. */
	public String getFourthDimensionValue() {
		return this.savedVersion;
	}

	/** Analytics dimension 5: the OS version of the first launch. */
	public String getFifthDimensionValue() {
		return this.savedOsVersion;
	}
}
