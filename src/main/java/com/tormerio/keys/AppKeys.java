/*
 * Gathers static constants shared across the program: record keys for first and last launch
 * versions, OS versions, dates, accumulated use time and use count, a default version string,
 * small integer sentinels, names and keys used when loading the remote config plist, and an error
 * message for a required assets file.
 */
package com.tormerio.keys;

public class AppKeys {
    public static String firstLaunchVersionKey = "iHandySoftVersionControlFirstLaunchVersion";
    public static String lastLaunchVersionKey = "iHandySoftVersionControlLastLaunchVersion";
    public static String firstLaunchOsVersionKey = "iHandySoftVersionControlFirstLaunchOSVersion";
    public static String lastLaunchOsVersionKey = "iHandySoftVersionControlLastLaunchOSVersion";
    public static String firstLaunchDateKey = "iHSRateAlertFirstLaunchDate";
    public static String lastExitDateKey = "iHandySoftVersionControlLastExitDate";
    public static String accumulatedUseTimeKey = "iHSRateAlertAccumulatedUseTime";
    public static String useCountKey = "iHSRateAlertUseCount";
    public static String testUserTokenKey = "iHandySoftVersionControlTestUserToken";
    public static String defaultVersion = "0.0.0";
    public static String bundleVersionKey = "CFBundleVersion";
    public static int invalidValue = -1;
    public static int zeroValue = 0;
    public static int oneValue = 1;
    
    //远程配置配置文件相关参数
    public static String remoteConfigName = "HSRemoteConfig";
    public static String remoteConfigLoadedNotification = "HSRemoteConfigDidFinishLoadingNotification";
    public static String remoteConfigFailedNotification = "HSRemoteConfigDidFailWithErrorNotification";
    /**
     * RemoteConfig reads the config section under this top-level key, for example when applying
     * system settings and restricted-user rules.
     */
    public static String dataKey = "Data";
    /**
     * PlistLoader reads this integer as a count of days during which a saved config file is used
     * without asking the server.
     */
    public static String minimumUpdateIntervalKey = "MinimumUpdateInterval";
    public static String plistsDirectory = "Plists";
    public static String plistExtension = "plist";
    public static String pathPrefix = "pa";
    public static String urlErrorDomain = "HSURLErrorDomain";
    
    //工程完善性检查参数
    //assets目录下的market.plist文件不存在
    public static String marketPlistMissingMessage = "工程下assets目录下的market.plist文件不存在或者有问题，请检查！ market.plist文件属于必需文件。";

}
