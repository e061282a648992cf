/*
 * Singleton that loads the alert configuration, merges remote data over the bundled asset, hands
 * each section to the per-type managers and decides which alert to show. initialize resets state,
 * stores the listener and plist name, then creates a PlistLoader whose results come back to
 * onPlistLoaded or onPlistLoadFailed. Both callbacks end in applyRemoteConfig, after which
 * showNextAlert picks at most one alert by a fixed priority and opens an AlertDialogView or a
 * RateDialog. Button presses reach performAction in AlertDialogView, which reads currentAlertType
 * and updates the flags held here.
 */
package com.tormerio.alert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.keys.AppKeys;
import com.tormerio.push.SessionFlags;
import com.tormerio.remote.PlistLoadListener;
import com.tormerio.remote.PlistLoader;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.PrefsUtils;
import com.tormerio.util.PropertyList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertManager implements AlertHost, PlistLoadListener
{

    private static AlertManager instance;

    /**
     * Type of the alert most recently opened; static so that the static performAction can name its
     * analytics events.
     */
    public static AlertType                     currentAlertType;

    PlistLoader                                 plistLoader;

    /**
     * Standard dialog last opened. dismissAll uses its presence as the sign that an alert was
     * shown and that the per-type data should be cleared.
     */
    AlertDialogView                             dialog;
    RateDialog                                  exitDialog;

    String                                      plistName;
    /**
     * While true, showNextAlert does nothing. It is set just before a dialog opens and cleared
     * only by dismissAll and reset.
     */
    boolean                                     alertShowing;

    /**
     * Set when a button opened a URL, the store or a mail app; cleared by reset.
     */
    boolean                                     actionTaken;
    /**
     * Device SDK level up to which the custom rate dialog is used. It is 0 after reset, so until a
     * config is applied the standard dialog is used.
     */
    private int                                 customUiVersion;

    /**
     * Set when a rate alert is due, even if the listener declines it; any button press or
     * dismissAll clears it.
     */
    boolean                                     rateAlertPending;
    /**
     * Set when the exit alert is due. Rate, DoNotRate and HateAndEmailTo clear it.
     */
    boolean                                     exitAlertPending;
    boolean                                     promoteAlertShown;

    private String                              emailAddress;
    private String                              emailTitle;
    private String                              emailContents;

    boolean                                     neverShowOnBack;

    private int                                 iconResId;

    AlertListener                               listener;

    private AlertManager()
    {
    }

    /**
     * A string value is returned as is. A map is looked up by the default locale's language code
     * and falls back to "en". For example, {"Title": {"fr": "Salut", "en": "Hello"}} gives "Hello"
     * under a German locale. A missing key, another value type or a map with neither language
     * gives null.
     */
    public static String getLocalizedValue(Map localizedMap, String key)
    {
        String value = null;
        if (localizedMap.containsKey(key))
        {
            Object o = localizedMap.get(key);

            if (o instanceof String)
            {
                value = (String) o;
            }
            else if (o instanceof Map)
            {
                Map localizedValues = (Map) o;
                String languageKey = Locale.getDefault().getLanguage();

                if (localizedValues.containsKey(languageKey))
                {
                    value = (String) localizedValues.get(languageKey);
                }
                else
                {
                    value = (String) localizedValues.get("en");
                }
            }
        }
        return value;
    }

    /**
     * Builds a new map rather than changing either input: local entries first, then remote entries
     * on top.
     */
    private Map mergeAlertConfigs(Map remote, Map local)
    {
        Map config = new HashMap();

        config.putAll(local);

        for (Iterator it = remote.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            // When both sides hold a map for a section, the two are merged one level deep with
            // remote keys winning. For example, local RateAlert {Alert: A, Conditions: C} and
            // remote {Alert: B} give {Alert: B, Conditions: C}; maps nested deeper are replaced
            // whole, not merged.
            if (e.getValue() instanceof Map && config.containsKey(e.getKey()))
            {
                Map value = new HashMap();
                Map origin = (Map) config.get(e.getKey());
                Map update = (Map) e.getValue();

                value.putAll(origin);
                value.putAll(update);

                config.put((String) e.getKey(), value);
            }
            else
            {
                config.put((String) e.getKey(), e.getValue());
            }
        }
        return config;
    }

    /**
     * Pushes each section of the merged config into its manager. A missing section either keeps
     * that manager's earlier values or empties them, depending on the section as noted below.
     */
    @SuppressWarnings("unchecked")
    private void applyRemoteConfig(Map config)
    {
        // Both of these keys must be present. Unboxing a missing value throws, and none of the
        // sections below is applied.
        customUiVersion = (Integer) config.get("CustomUISupportedVersion");

        neverShowOnBack = (Boolean) config.get("NeverShowWhenClickBackButton");

        Map alertConfig = (Map) config.get("MessageAlert");
        if (null != alertConfig)
        {
            MessageAlertManager msgManager = MessageAlertManager.getInstance();
            msgManager.updateAlerts(alertConfig);
        }
        else
        {
            // A missing section passes an empty map, so earlier message alerts are replaced rather
            // than kept.
            MessageAlertManager.getInstance().updateAlerts(new HashMap());
        }

        // Without this section the previous first-launch alert data stays.
        alertConfig = (Map) config.get("FirstLaunchAlert");
        if (null != alertConfig)
        {
            UpdateAlertManager updateManager = UpdateAlertManager.getInstance();
            updateManager.updateAlerts = (Map) alertConfig.get("Alert");
        }

        alertConfig = (Map) config.get("UpdateAlert");
        if (null != alertConfig)
        {
            UpdateAlertManager updateManager = UpdateAlertManager.getInstance();

            Map matchedCondition = findMatchingCondition(alertConfig);

            if (null != matchedCondition)
            {
                updateManager.showProbability = (Integer) matchedCondition.get("Probability");
            }
            else
            {
                // With no matching condition, probability never holds the update alert back.
                updateManager.showProbability = 100;
            }

            updateManager.cachedAlerts = (Map) alertConfig.get("Alert");
        }

        alertConfig = (Map) config.get("RateAlert");
        if (null != alertConfig)
        {
            RateAlertManager rateManager = RateAlertManager.getInstance();

            Map matchedCondition = findMatchingCondition(alertConfig);
            // Without a matching condition the rate thresholds keep their earlier values, and only
            // the alert content is replaced.
            if (null != matchedCondition)
            {
                rateManager.showPercent = (Integer) matchedCondition.get("Probability");
                rateManager.minDays = (Integer) matchedCondition.get("DaysFromFirstUse");
                rateManager.minSessionMinutes = (Integer) matchedCondition.get("AccumulatedUseTime");
                rateManager.minLaunchCount = (Integer) matchedCondition.get("UseCount");
            }

            rateManager.alertData = (Map) alertConfig.get("Alert");
            Logger.logDebug("testing", "rate alert = " + rateManager.alertData.toString());
        }

        alertConfig = (Map) config.get("PromoteAlert");
        if (null != alertConfig)
        {
            PromoteAlertManager promoteAlertManager = PromoteAlertManager.getInstance();
            promoteAlertManager.intervalMinutes = (Integer) alertConfig.get("MinimumShowInterval");
            promoteAlertManager.alerts = (List) alertConfig.get("Alerts");
        }
        else
        {
            // A missing section empties the promote list rather than keeping earlier entries.
            PromoteAlertManager.getInstance().alerts = new ArrayList();
        }

        alertConfig = (Map) config.get("ExitAlert");
        if (null != alertConfig)
        {
            ExitAlertConfig exitAlertConfig = ExitAlertConfig.getInstance();

            Map matchedCondition = findMatchingCondition(alertConfig);

            // As with the rate alert, thresholds change only when a condition matches.
            if (null != matchedCondition)
            {
                exitAlertConfig.probability = (Integer) matchedCondition.get("Probability");
                exitAlertConfig.minDaysSinceFirstUse = (Integer) matchedCondition.get("DaysFromFirstUse");
                exitAlertConfig.accumulatedUseTime = (Integer) matchedCondition.get("AccumulatedUseTime");
                exitAlertConfig.useCount = (Integer) matchedCondition.get("UseCount");
            }

            exitAlertConfig.alertConfig = (Map) alertConfig.get("Alert");
        }
    }

    /**
     * currentAlertType is stored before the dialog exists, so that performAction names the right
     * alert.
     */
    private void showAlert(Map data, AlertType type)
    {
        currentAlertType = type;
        // Below Ice Cream Sandwich the default-themed constructor is used. From there up the Holo
        // dark one is used, which also reverses the button order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            dialog = new AlertDialogView(AppUtils.currentActivity, data, this);
        }
        else
        {
            dialog = new AlertDialogView(AppUtils.currentActivity, data, this, "high");
        }
        // Missing Title, Body or actions open nothing.
        if (dialog.isContentValid())
            dialog.show();
    }

    /**
     * Creates the single instance on first use; synchronized so two threads cannot each create
     * one.
     */
    public static synchronized AlertManager getInstance()
    {
        if (null == instance)
        {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * Picks the first Regional entry whose Regions list contains the default locale's country
     * code, then Default, then null. For example, Regional [{Regions: ["US", "CA"], Probability:
     * 50}] with Default {Probability: 10} gives the first entry for en_US and Default for fr_FR.
     */
    private Map findMatchingCondition(Map alertConfig)
    {
        String regionalName = Locale.getDefault().getCountry();
        if (alertConfig.containsKey("Conditions"))
        {
            Map conditionMap = (Map) alertConfig.get("Conditions");
            List array = (List) conditionMap.get("Regional");
            if (null != array)
            {
                for (Iterator it = array.iterator(); it.hasNext();)
                {
                    Map regional = (Map) it.next();
                    List regionArray = (List) regional.get("Regions");
                    if (null != regionArray && regionArray.contains(regionalName))
                    {
                        return regional;
                    }
                }
            }
            if (conditionMap.containsKey("Default"))
            {
                return (Map) conditionMap.get("Default");
            }
        }
        return null;
    }

    /**
     * The custom rate dialog is kept in exitDialog so that dismissAll can close it, and its
     * content is not checked before showing.
     */
    private void showCustomRateAlert(Map data, AlertType type)
    {
        currentAlertType = type;
        exitDialog = new RateDialog(AppUtils.currentActivity, data, this);
        exitDialog.show();
    }

    public int getIconResId()
    {
        return iconResId;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    /**
     * Opens a mail app with the hate email address, title and contents taken from the remote config.
     */
    public void sendHateEmail(Context context, String emailTo, String emailTitle, String emailContents)
    {
        // The address, title and contents passed in are replaced by the values under
        // Data.Application.HateEmail in the remote config. If a level along that path is missing,
        // the lookup throws NullPointerException, which the catch prints.
        try
        {
            /** get remote config obj map **/
            Map remoteConfig = RemoteConfig.getInstance().getConfigData();
            Logger.logDebug("ihsinit", "remot data is " + remoteConfig.toString());
            Map dataObj = (Map) remoteConfig.get("Data");
            Map appObj = (Map) dataObj.get("Application");
            Map hateObj = (Map) appObj.get("HateEmail");

            /** get the email address & email title & contents from map **/
            emailTo = (String) hateObj.get("EmailAddress");

            // Without an address no mail app is started.
            if (null != emailTo)
            {
                final Uri emailto = Uri.parse("mailto:" + emailTo);
                final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, emailto);

                emailTitle = (String) hateObj.get("EmailTitle");
                // A missing title or body is sent as an empty string.
                if (null == emailTitle)
                {
                    emailTitle = "";
                }
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);

                emailContents = (String) hateObj.get("EmailContents");
                if (null == emailContents)
                {
                    emailContents = "";
                }
                intent.putExtra(android.content.Intent.EXTRA_TEXT, emailContents);

                Logger.logDebug("ihsinit", "emailTo(url) email to is " + emailto.toString());
                // NEW_TASK lets the application context passed by performAction start the mail
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setListener(AlertListener listener)
    {
        this.listener = listener;
    }

    /**
     * Builds the config when the remote plist arrives: remote data merged over the bundled
     * defaults. The listener hears onAlertConfigLoaded only after the config is applied. A null loader or
     * null data does nothing, and an exception skips the listener.
     */
    @Override
    public void onPlistLoaded(PlistLoader loader)
    {

        Logger.logDebug("iHSAlertLibrary", "plistLoaderFinished entrance........");
        if (null != loader && null != loader.getData())
        {
            Logger.logDebug("iHSAlertLibrary", "Plist Loader Finished");
            try
            {
                // Restricted users read DataRestrictedUser laid over the normal data section, and
                // this is done for both the remote copy and the bundled copy.
                String dataKey = RemoteConfig.getInstance().isRestricted() ? "DataRestrictedUser"
                        : AppKeys.dataKey;
                HashMap tempRemoteData = (HashMap) loader.getData().get(dataKey);

                if (RemoteConfig.getInstance().isRestricted())
                {
                    /** apply default setting then apply restricted setting **/
                    tempRemoteData = MapUtils.deepMerge(
                            (HashMap) loader.getData().get(AppKeys.dataKey),
                            tempRemoteData);
                }
                Logger.logDebug("iHSAlertLibrary", "remote data is " + tempRemoteData.toString());

                // The bundled asset is named by plistName, so loadPlist must have stored it before
                // this callback runs.
                HashMap localDefaultData = (HashMap) PropertyList.loadAssetConfig(plistName).get(dataKey);
                if (RemoteConfig.getInstance().isRestricted())
                {
                    localDefaultData = MapUtils.deepMerge((HashMap) PropertyList.loadAssetConfig(plistName).get(
                            AppKeys.dataKey), localDefaultData);
                }
                Logger.logDebug("iHSAlertLibrary", "local data is " + localDefaultData.toString());
                // Remote values win over local ones, with per-section merging one level deep.
                Map mergedConfig = mergeAlertConfigs(tempRemoteData, localDefaultData);
                Logger.logDebug("iHSAlertLibrary", "merged alert data is " + mergedConfig.toString());
                applyRemoteConfig(mergedConfig);
                if (null != listener)
                {
                    listener.onAlertConfigLoaded(this);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPlistLoadFailed(PlistLoader loader, Exception e)
    {
        // Falls back to the bundled asset alone, applies it, then passes the original load error
        // to the listener. An exception here is printed and the listener is not called.
        try
        {
            Logger.logDebug("iHSAlertLibrary", "plistLoaderFailed entrance........");
            HashMap data;

            String dataKey = RemoteConfig.getInstance().isRestricted() ? "DataRestrictedUser" : AppKeys.dataKey;
            HashMap localDefaultData = (HashMap) PropertyList.loadAssetConfig(plistName).get(dataKey);
            if (RemoteConfig.getInstance().isRestricted())
            {
                localDefaultData = MapUtils.deepMerge((HashMap) PropertyList.loadAssetConfig(plistName).get(AppKeys.dataKey),
                        localDefaultData);
            }
            data = localDefaultData;

            applyRemoteConfig(data);

            if (null != listener)
            {
                listener.onAlertConfigFailed(this, e);
            }

            Logger.logDebug("iHSAlertLibrary", "Plist Loader Failed");

        }
        catch (Exception eLoad)
        {
            eLoad.printStackTrace();
        }
    }

    /**
     * Starts the view intent from the current activity, which must be set.
     */
    public void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AppUtils.currentActivity.startActivity(intent);
        actionTaken = true;
    }

    /**
     * plistName is kept because both load callbacks reread the bundled asset from it.
     */
    public void loadPlist(String url, String plistName)
    {
        this.plistName = plistName;
        // This manager is the loader's listener, so results return through onPlistLoaded or
        // onPlistLoadFailed.
        this.plistLoader = new PlistLoader(plistName, url, this);
    }

    public void initialize(String url, String plistName, AlertListener listener)
    {
        // reset clears the listener and plistName, so it must run before they are set again here.
        reset();
        setListener(listener);
        loadPlist(url, plistName);
    }

    /**
     * Leaves open dialogs, iconResId, neverShowOnBack and the other managers' data untouched.
     */
    public void reset()
    {
        customUiVersion = 0;

        this.listener = null;
        this.alertShowing = false;
        this.actionTaken = false;
        this.dialog = null;

        this.plistName = null;
        this.plistLoader = null;

        this.rateAlertPending = false;
        this.exitAlertPending = false;
        this.promoteAlertShown = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so clone cannot make a second instance.
        throw new CloneNotSupportedException();
    }

    /**
     * Shows at most one alert per call, the first that is due in this order: message,
     * first-launch, update, promote, rate. If none opens, the exit alert may only be flagged.
     * Exceptions are printed and nothing further happens.
     */
    public void showNextAlert()
    {
        try
        {
            // Nothing is shown while an alert is up or while the session flag is enabled.
            if (!alertShowing && !SessionFlags.enabled)
            {
                Map messageAlert = MessageAlertManager.getInstance().getTopAlert();
                if (null != messageAlert && !messageAlert.isEmpty())
                {
                    /* message alert */

                    HSAnalytics.getInstance().logSimpleEvent("HSMessageAlert_Showed");
                    HSAnalytics.getInstance().sendEvent("iHandyAlerts_Events", "iHandyAlerts_MessageAlert_Showed",
                            AppUtils.appContext.getPackageName(), null);

                    alertShowing = true;
                    showAlert(messageAlert, AlertType.HSMessageAlert);
                }
                else if (UpdateAlertManager.getInstance().isUpdateAlertReady())
                {
                    /** first launch alert **/

                    alertShowing = true;

                    HSAnalytics.getInstance().logSimpleEvent("HSFirstLaunchAlert_Showed");
                    HSAnalytics.getInstance().sendEvent("iHandyAlerts_Events", "iHandyAlerts_FirstLaunchAlert_Showed",
                            AppUtils.appContext.getPackageName(), null);

                    showAlert(UpdateAlertManager.getInstance().updateAlerts, AlertType.HSFirstLauncherAlert);
                }
                else if (UpdateAlertManager.getInstance().shouldShowUpdateAlert())
                {
                    /** update alert **/

                    alertShowing = true;

                    HSAnalytics.getInstance().logSimpleEvent("HSUpdateAlert_Showed");
                    HSAnalytics.getInstance().sendEvent("iHandyAlerts_Events", "iHandyAlerts_UpdateAlert_Showed",
                            AppUtils.appContext.getPackageName(), null);

                    showAlert(UpdateAlertManager.getInstance().cachedAlerts, AlertType.HSUpdateAlert);
                }
                else
                {
                    // A promote alert needs both canShow and a non-null weighted pick.
                    if (PromoteAlertManager.getInstance().canShow(AlertTrigger.ApplicationStart))
                    {
                        /** promote alert **/

                        Map data = PromoteAlertManager.getInstance().pickWeightedAlert(AlertTrigger.ApplicationStart);
                        // A null pick falls through to the rate check. A shown alert stores the
                        // current time in epoch milliseconds and ends the call.
                        if (null != data)
                        {
                            HSAnalytics.getInstance().logSimpleEvent("HSPromoteAlert_Showed");
                            HSAnalytics.getInstance().sendEvent("iHandyAlerts_Events", "iHandyAlerts_PromoteAlert_Showed",
                                    AppUtils.appContext.getPackageName(), null);

                            alertShowing = true;
                            showAlert(data, AlertType.HSPromoteAlert);
                            PrefsUtils.putLong("PromoteAlertLastShownDate", new Date().getTime());
                            return;
                        }
                    }

                    if (RateAlertManager.getInstance().shouldShowRate())
                    {
                        /** rate alert **/

                        this.rateAlertPending = true;

                        // The listener gates only this alert and must be set; a null listener
                        // throws into the catch and nothing is shown. A refusal leaves
                        // rateAlertPending set and falls through to the exit check.
                        if (this.listener.canShowAlert())
                        {
                            alertShowing = true;

                            HSAnalytics.getInstance().logSimpleEvent("HSRateAlert_Showed");
                            HSAnalytics.getInstance().sendEvent("iHandyAlerts_Events", "iHandyAlerts_RateAlert_Showed",
                                    AppUtils.appContext.getPackageName(), null);

                            // The custom dialog is used when the configured version is at least
                            // the device SDK level. For example, 21 on an SDK 19 device gives the
                            // custom dialog, and 0 always gives the standard one.
                            if (customUiVersion >= Build.VERSION.SDK_INT)
                            {
                                showCustomRateAlert(RateAlertManager.getInstance().alertData, AlertType.HSCustomRateAlert);
                            }
                            else
                            {
                                showAlert(RateAlertManager.getInstance().alertData, AlertType.HSRateAlert);
                            }
                            return;
                        }
                    }

                    Logger.logDebug("iHSAlertLibrary", "can show exit alert now...");

                    // The exit alert is only flagged here; this method never shows it.
                    if (ExitAlertConfig.getInstance().shouldShowExitAlert())
                    {
                        /** exit alert **/
                        this.exitAlertPending = true;
                    }
                }
            }
            else
            {
                Logger.logDebug("iHSAlertLibrary", "alertview shown is " + alertShowing + ", session show alert is "
                        + SessionFlags.enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the permanent flag that ExitAlertConfig also reads, so it stops the exit alert too.
     */
    public void suppressRateAlert()
    {
        PrefsUtils.putBoolean("HSRateAlertNoPopUpForever", true);
    }

    /**
     * Closes any open dialog. Only when a standard dialog was open are the flags and the per-type
     * data reset.
     */
    public void dismissAll()
    {
        if (null != this.dialog)
        {
            try
            {
                dialog.dismiss();
                dialog = null;
                rateAlertPending = false;
                alertShowing = false;
                customUiVersion = 0;

                // Clears the per-type alert data so that nothing is shown again until a config is
                // applied. If one of these is null, the throw skips the clears after it, but the
                // flags above are already reset.
                PromoteAlertManager.getInstance().alerts.clear();
                RateAlertManager.getInstance().alertData.clear();
                UpdateAlertManager.getInstance().cachedAlerts.clear();
                UpdateAlertManager.getInstance().updateAlerts.clear();
                MessageAlertManager.getInstance().alerts.clear();
            }
            catch (Exception e)
            {
                Logger.logDebug(e.getLocalizedMessage());
            }
        }

        // The custom rate dialog is closed whether or not a standard dialog was open.
        if (null != this.exitDialog)
        {
            try
            {
                exitDialog.dismiss();
                exitDialog = null;
            }
            catch (Exception e)
            {
                Logger.logDebug(e.getLocalizedMessage());
            }
        }
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getEmailTitle()
    {
        return emailTitle;
    }

    public String getEmailContents()
    {
        return emailContents;
    }

}
