/*
 * Holds process-wide Activity and Context references and checks whether a package is installed.
 * isAppInstalled walks every package the PackageManager lists, including uninstalled ones whose
 * data was kept, and compares names ignoring case.
 */
package com.tormerio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppUtils {

	/**
	 * Static holders set elsewhere. isAppInstalled(String) needs appContext, and Logger stays silent
	 * while it is null.
	 */
	public static Activity currentActivity = null;
	
	public static Context appContext = null;

	public static boolean isAppInstalled( Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages =
            packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        boolean ret = false;
        final int nPacks = packages.size();
        for (int i = 0; i < nPacks; ++i) {
        	PackageInfo pInfo = packages.get(i);
            // Stops at the first match. With no match, or an empty list, the result is false.
            if (pInfo.packageName.equalsIgnoreCase(packageName)) {
                ret = true;
                break;
            }
        }
        
        Logger.logDebug("iHSCommonLibrary", "isAppInstalled("+packageName+") = "+ret);
        
        return ret;
	}
	
	/**
	 * Uses the static appContext, so it must be set before this call. While it is null,
	 * getPackageManager throws a NullPointerException.
	 */
	public static boolean isAppInstalled(String packageName) {
		return AppUtils.isAppInstalled(AppUtils.appContext, packageName);
	}	
}
