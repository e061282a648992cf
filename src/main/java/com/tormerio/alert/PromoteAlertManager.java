/*
 * Chooses one promotional alert for a trigger by a weighted random draw. canShow gates on the time
 * since the last promote, read from preferences, and at app end on a flag from AlertManager.
 * pickWeightedAlert filters alerts through isEligibleToShow and draws among the rest in proportion
 * to each Weight. The winner's Market and URLScheme are kept in static fields.
 */
package com.tormerio.alert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PromoteAlertManager {

    /**
     * List of alert maps; it must be set before pickWeightedAlert reads it by index.
     */
    List alerts;
    int intervalMinutes; // interval btw two promote
    /**
     * Overwritten by each pick that finds an alert, and null until then.
     */
    public static String selectedUrlScheme = null, selectedMarket = null;

    private PromoteAlertManager() {}

    private static PromoteAlertManager instance = null;

    public static synchronized PromoteAlertManager getInstance() {
        if (instance == null) {
            instance = new PromoteAlertManager();
        }
        return instance;
    }

    /**
     * AppStart and AppEnd must both be present Booleans. The alert must be flagged for the given
     * trigger. An alert whose checks throw is not eligible.
     */
    private boolean isEligibleToShow(final Map alert, final AlertTrigger trigger) {
        if (alert == null) {
            return false;
        }

        com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "promote alert data is " + alert);
        try {
            final Object allowFirstLaunchPromoteObj = alert.get("AllowFirstLaunchPromote");
            final boolean allowFirstLaunchPromote = allowFirstLaunchPromoteObj != null ? ((Boolean) allowFirstLaunchPromoteObj).booleanValue() : false;

            // On a fresh install an alert shows only if AllowFirstLaunchPromote is true; a missing
            // value counts as false.
            if (com.tormerio.session.AppStats.getInstance().isFreshInstall() && !allowFirstLaunchPromote) {
                return false;
            }

            final boolean appStart = ((Boolean) alert.get("AppStart")).booleanValue();
            final boolean appEnd = ((Boolean) alert.get("AppEnd")).booleanValue();
            // For example, an alert with AppStart true and AppEnd false passes only for
            // ApplicationStart.
            if (!((trigger == AlertTrigger.ApplicationStart) && appStart || (trigger == AlertTrigger.ApplicationEnd) && appEnd)) {
                return false;
            }

            final java.util.Date startDate = (java.util.Date) alert.get("DateStart");
            final java.util.Date endDate = (java.util.Date) alert.get("DateEnd");
            final java.util.Date now = new java.util.Date();

            if (now.compareTo(startDate) < 0 ||
                now.compareTo(endDate) > 0) {
                return false;
            }

            final String currentRegion = java.util.Locale.getDefault().getCountry();
            final List filterRegions = (List) alert.get("RegionFilter");
            if (filterRegions != null && filterRegions.size() > 0) {
                if (!filterRegions.contains(currentRegion)) {
                    com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "regionfilterkey");
                    return false;
                }
            }
            final List exceptRegions = (List) alert.get("RegionException");
            if (exceptRegions != null && exceptRegions.size() > 0
                && exceptRegions.contains(currentRegion)) {
                com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "regionexceptionkey");
                return false;
            }

            // Skips alerts whose promoted app is already installed, found by its URL scheme.
            if (com.tormerio.util.AppUtils.isAppInstalled((String) alert.get("URLScheme"))) {
                com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "installed app");
                return false;
            }
            final String market = (String) alert.get("Market");
            // The alert's Market must be reported available for the app context, or the alert is
            // skipped.
            if (!com.tormerio.util.MarketLauncher.getInstance().isMarketAvailable(com.tormerio.util.AppUtils.appContext, market)) {
                com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "not market existed");
                return false;
            }

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "isAlertEligibleToShow return true");
        return true;
    }

    public boolean canShow(final AlertTrigger trigger) {

        final java.util.Date lastPromoteDate = new java.util.Date(com.tormerio.util.PrefsUtils.getLong("PromoteAlertLastShownDate"));

        if (lastPromoteDate != null) {
            // For example, intervalMinutes 30 adds 1,800,000 ms, so no promote shows until 30
            // minutes after the last one. At the field's default of 0, only the stored time itself
            // limits it.
            final java.util.Date allowDate = new java.util.Date(lastPromoteDate.getTime() + intervalMinutes * 60 * 1000);

            if (allowDate.compareTo(new java.util.Date()) > 0) {
                return false;
            }
        }

        // At app end, a promote is also held back once AlertManager reports actionTaken.
        if (trigger == AlertTrigger.ApplicationEnd && AlertManager.getInstance().actionTaken) {
            return false;
        }

        return true;

    }

    /**
     * Every eligible alert needs an Integer Weight; the method returns null when none qualifies or
     * the weights sum to zero.
     */
    public Map pickWeightedAlert(final AlertTrigger trigger) {
        final List weightalerts = new ArrayList();
        int totalweight = 0;

        for (int i = 0; i < alerts.size(); i++) {
            final Map alert = (Map) alerts.get(i);
            if (isEligibleToShow(alert, trigger)) {
                weightalerts.add(alert);
                totalweight += ((Integer) alert.get("Weight")).intValue();
            }
        }
        if (weightalerts.size() == 0 || totalweight == 0) {
            return null;
        }

        // selector lies in [0, totalweight), and each alert owns a run of values as long as its
        // weight. With weights 2, 3 and 5 the runs are [0,2), [2,5) and [5,10); selector 4 misses
        // the first run, maxvalue becomes 5, and index 1 is chosen.
        final int selector = new Random().nextInt(totalweight);
        int minvalue = 0;
        int maxvalue = ((Integer) ((Map) weightalerts.get(0)).get("Weight")).intValue();
        // falls back to the last alert when no earlier range contains the selector
        int selectindx = weightalerts.size() - 1;

        // The loop stops before the last alert, whose run is covered by the fallback index.
        for (int i = 0; i < weightalerts.size() - 1; i++) {
            if (selector >= minvalue && selector < maxvalue) {
                selectindx = i;
                break;
            }
            minvalue = maxvalue;
            maxvalue += ((Integer) ((Map) weightalerts.get(i + 1)).get("Weight")).intValue();
        }

        final Map selected = (Map) weightalerts.get(selectindx);
        if (selected != null) {
            // Records the winner's Market and URLScheme in the static fields for later use.
            selectedMarket = (String) selected.get("Market");
            selectedUrlScheme = (String) selected.get("URLScheme");
        }
        return selected;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
