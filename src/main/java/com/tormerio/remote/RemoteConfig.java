/*
 * Keeps the app's remote configuration map and tells registered listeners when it changes.
 * loadConfig first gets local data, from a bundled stream or asset on a fresh install or upgrade
 * and from the saved file otherwise, applies session settings and restricted-user rules from it,
 * then starts a PlistLoader for the server copy and a timer that reports failure if nothing
 * arrives in time. onPlistLoaded swaps in server data when it differs, recomputes the restricted
 * flag and notifies listeners. getConfigData returns the map, merging test sections with the main
 * Data section for sampled users.
 */
package com.tormerio.remote;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tormerio.keys.AppKeys;
import com.tormerio.session.AppStats;
import com.tormerio.util.AppUtils;
import com.tormerio.util.CipherCodec;
import com.tormerio.util.FileUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.PrefsUtils;
import com.tormerio.util.PropertyList;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteConfig implements PlistLoadListener {

    private Map configData;
    private PlistLoader plistLoader;
    private String configFileName;
    /**
     * Guarded by synchronizing on this list; each listener is added at most once.
     */
    private ArrayList listeners;
    /**
     * Cleared by onPlistLoaded, which cancels the pending failure report, or by its own task when
     * the timeout fires first.
     */
    Timer timeoutTimer = null;
    /**
     * Guards only the writes of configData in onPlistLoaded.
     */
    private Object dataLock = new Object();
    private boolean restricted = false;

    /**
     * Package-private; other code reaches the single instance through getInstance.
     */
    RemoteConfig() {
        listeners = new ArrayList();
    }

    public static RemoteConfig getInstance() {
        return RemoteConfigHolder.instance;
    }

    /**
     * Each listener gets onConfigReset before onConfigUpdated, with success true for server data
     * and false for load failure or timeout.
     */
    private void notifyListeners(boolean success) {
        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                Iterator listenerIterator = listeners.iterator();

                while (listenerIterator.hasNext()) {
                    RemoteConfigListener listener = (RemoteConfigListener) listenerIterator.next();
                    listener.onConfigReset();
                    listener.onConfigUpdated(success);
                }
            }
        }
    }

    /**
     * A rule matches only when all of its given conditions hold; a missing condition is ignored
     * and an empty rule never matches.
     */
    private boolean isRestrictedUser(Map restrictedUserMap) {
        boolean restrictedUser = false;
        if (!restrictedUserMap.isEmpty()) {
            restrictedUser = true;

            //判断时区
            String currentTimeZone = String.valueOf(TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
            // Language and country joined by an underscore, for example "en_US".
            String currentRegionFormat = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            String timeZone = (String) restrictedUserMap.get("TimeZone");
            String regionFormat = (String) restrictedUserMap.get("RegionFormat");

            if (timeZone != null && !currentTimeZone.equalsIgnoreCase(timeZone)) {
                restrictedUser = false;
            }

            if (regionFormat != null && !currentRegionFormat.equalsIgnoreCase(regionFormat)) {
                restrictedUser = false;
            }

            //判断UrlScheme
            ArrayList urlScheme = (ArrayList) restrictedUserMap.get("UrlScheme");
            if (urlScheme != null && !urlScheme.isEmpty()) {
                boolean existAllApps = true;

                List<ApplicationInfo> existApps = AppUtils.appContext.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                Iterator urlSchemeIterator = urlScheme.iterator();

                while (urlSchemeIterator.hasNext()) {

                    existAllApps = false;

                    String targetApp = (String) urlSchemeIterator.next();

                    Iterator iter = existApps.iterator();
                    while(iter.hasNext()) {
                        ApplicationInfo item = (ApplicationInfo)iter.next();
                        if (item.packageName.equalsIgnoreCase(targetApp)) {
                            existAllApps = true;
                            break;
                        }
                    }

                    if (!existAllApps) {
                        break;
                    }
                }

                if (!existAllApps) {
                    restrictedUser = false;
                }
            }

            Logger.logDebug("ihscommonsRemote", "is restricted user?=" + restrictedUser);
        }

        return restrictedUser;
    }

    /**
     * The first matching rule sets restricted to true and stops the loop; with no match it ends
     * false from the last rule. Data is read through getConfigData, so test sections apply for
     * sampled users.
     */
    private void updateRestrictedUser() {
        Map configData = getConfigData();
        if (configData != null) {
            Map dataMap = (Map) configData.get(AppKeys.dataKey);
            if (dataMap != null) {
                List restrictedUsers = (List) dataMap.get("RestrictedUser");
                // A missing or empty RestrictedUser list clears the flag.
                if (restrictedUsers != null && restrictedUsers.size() >= 1) {
                    try {
                        Iterator iter = restrictedUsers.iterator();
                        while (iter.hasNext()) {
                            Map rule = (Map) iter.next();
                            restricted = isRestrictedUser(rule);
                            if (restricted) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    restricted = false;
                }
            } else {
                restricted = false;
            }

            Logger.logDebug("ihsCommonsRemote", "restricted user = " + restricted);
        } else {
            restricted = false;
        }
    }

    private void notifyConfigChanged() {
        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                Iterator listenerIterator = listeners.iterator();

                while (listenerIterator.hasNext()) {
                    RemoteConfigListener listener = (RemoteConfigListener) listenerIterator.next();
                    listener.onConfigReady();
                }
            }
        }
    }

    /**
     * Copies settings from Data/System into preferences, only when System has a SessionEndConfig
     * entry: MaxOSVersionOfHomeKeyDetect for HomeKeyReceiver, Timeout as SessionEndTimeout, and
     * EndType as SessionEndType.
     */
    private void applySystemConfig() {
        if (configData != null && !configData.isEmpty()) {
            if (configData.containsKey("Data")) {
                Map dataNode = (Map) configData.get("Data");
                if (dataNode != null && !dataNode.isEmpty()) {
                    if (dataNode.containsKey("System")) {

                        Map system =  (Map)dataNode.get("System");

                        if (!system.isEmpty() && system.containsKey("SessionEndConfig")) {
                            if (system.containsKey("MaxOSVersionOfHomeKeyDetect")) {
                                int maxOsVersion = (int) system.get("MaxOSVersionOfHomeKeyDetect");
                                PrefsUtils.putInt("MaxOSVersionOfHomeKeyDetect", maxOsVersion);
                            }

                            Map sessionEndConfig = (Map) system.get("SessionEndConfig");
                            if (!sessionEndConfig.isEmpty()) {

                                if (sessionEndConfig.containsKey("Timeout")) {
                                    // Timeout is given in seconds and stored in milliseconds, so
                                    // 600 becomes 600000, the same as SessionManager's default.
                                    long duration = (long) ((int) sessionEndConfig.get("Timeout") * 1000);
                                    PrefsUtils.putLong("SessionEndTimeout", duration);
                                }

                                if (sessionEndConfig.containsKey("EndType")) {
                                    int endType = (int) sessionEndConfig.get("EndType");
                                    PrefsUtils.putInt("SessionEndType", endType);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPlistLoaded(final PlistLoader loader) {
        if (null != loader) {
            Map latestConfigData = loader.getData();
            if (null != latestConfigData) {

                // Cancelling the timer stops the timeout task from also reporting failure.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                timeoutTimer = null;

                // Listeners get onConfigReady only when there was no data or the server map
                // differs by equals; system settings are reapplied and onConfigUpdated(true) is
                // sent either way.
                if (null == RemoteConfigHolder.instance.configData) {
                    Logger.logDebug("ihsremote", "local data is null");
                    synchronized (dataLock) {
                        RemoteConfigHolder.instance.configData = latestConfigData;
                    }
                    updateRestrictedUser();
                    notifyConfigChanged();
                } else if (!latestConfigData.equals(RemoteConfigHolder.instance.configData)) {
                    synchronized (dataLock) {
                        RemoteConfigHolder.instance.configData = latestConfigData;
                    }
                    updateRestrictedUser();
                    notifyConfigChanged();
                }
                applySystemConfig();
                notifyListeners(true);
            }
        }
    }


    @Override
    public void onPlistLoadFailed(PlistLoader loader, Exception exception) {
        // Load failures reach listeners as onConfigUpdated(false), which the timeout task may also
        // send.
        notifyListeners(false);
    }

    public void addListener(RemoteConfigListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    /**
     * The listener is added before the name check, so it stays registered even when an empty name
     * makes this return early.
     */
    public void loadConfig(String configUrl, String configName, InputStream configStream, final long timeout, RemoteConfigListener listener) {
        addListener(listener);
        configFileName = configName;
        
        if (TextUtils.isEmpty(configFileName)) {
            Logger.logDebug("remote configure file name is inavlide");
            return;
        }
        
        AppStats appStats = AppStats.getInstance();
        // On a fresh install or upgrade the bundled config replaces the saved copy: the given
        // stream when present, else the asset of the same name.
        if (appStats.isFreshInstall() || appStats.isUpgrade()) {
            Logger.logDebug("ihsremotefile", "first time run app");
            
            boolean fileNeedCipher = FileUtils.isNotPlistFile(configFileName);
            
            if (null != configStream) {
                FileUtils.saveStream(AppUtils.appContext, configFileName, configStream, fileNeedCipher);
                // Saving drained the stream, so the saved copy is read back.
                configStream = FileUtils.openFile(fileNeedCipher ? FileUtils.getPaFilePath(AppUtils.appContext, configFileName) : FileUtils.getFilePath(AppUtils.appContext, configFileName));
                if (fileNeedCipher) {
                    InputStream dataStream = null;
                    try {
                        dataStream = CipherCodec.decryptAndInflate(configStream);
                        configData = PropertyList.parsePlist(dataStream);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    
                    
                } else {
                    configData = PropertyList.parsePlist(configStream);
                } 
            } else {
                FileUtils.copyAssetToFile(AppUtils.appContext, configFileName, fileNeedCipher);

                //process applicaiton first start
                configData = PropertyList.loadConfig(configFileName);
            }
        } else {
            Logger.logDebug("ihsremotefile", "not first time run app");
            //get config data from local file
            configData = PropertyList.loadConfig(configFileName);
            
        }

        // Settings and the restricted flag come from local data first, so they hold before the
        // server answers.
        applySystemConfig();

        updateRestrictedUser();

        //get latest config data from server
        plistLoader = new PlistLoader(configFileName, configUrl, this);
 
        timeoutTimer = new Timer();
        try {
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    timeoutTimer = null;
                    //fail
                    notifyListeners(false);
                }
            }, timeout * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * If no data is held yet, the asset copy is loaded lazily; an empty or failed load gives null.
     */
    public Map getConfigData() {
        if (null == configData) {
            try {
                configData = PropertyList.loadAssetConfig(configFileName);
            } catch (Exception e) {
                return null;
            }
        }

        if (null == configData || configData.isEmpty()) {
            return null;
        }

        HashMap mainMap = (HashMap) configData.get("Data");

        AppStats appStats = AppStats.getInstance();

        // For sampled users, Data is merged with DataTest and then with the bucket section, so
        // bucket 3 reads DataTest3; the result holds only a Data key, not the whole map.
        if (appStats.isSampled()) {
            HashMap testMap = (HashMap) configData.get("DataTest");
            String currentTestId = String.format("%s%d", "DataTest", appStats.getSampleBucket());
            HashMap testIdMap = (HashMap) configData.get(currentTestId);
            
             // Merge all data
            HashMap mergedData = MapUtils.deepMerge(mainMap, testMap);
            mergedData = MapUtils.deepMerge(mergedData, testIdMap);

            HashMap resultData = new HashMap();
            resultData.put("Data", mergedData);
            return resultData;

        } else {
        	return configData;
        }

    }

    /**
     * Computed by updateRestrictedUser after the local load and after each changed server load.
     */
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Cloning always throws, so no copy can be made through clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
