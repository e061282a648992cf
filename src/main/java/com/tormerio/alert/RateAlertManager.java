/*
 * Decides whether to show a rate prompt from install age, total session time, launch count, a
 * never-again preference and a random percentage roll.
 */
package com.tormerio.alert;

import java.util.Map;
import java.util.Random;

public class RateAlertManager {

    int shownCount;
    int minLaunchCount = 5;
    double minSessionMinutes;
    int minDays;
    /**
     * A percentage from 0 to 100; at its default of 0 the roll never passes.
     */
    int showPercent = 0;
    Map alertData;

    private RateAlertManager() {}

    private static RateAlertManager instance = null;

    public static synchronized RateAlertManager getInstance() {
        if (instance == null) {
            instance = new RateAlertManager();
        }
        return instance;
    }

    public boolean shouldShowRate() {
        final com.tormerio.session.AppStats appStats = com.tormerio.session.AppStats.getInstance();
        // seconds elapsed since first install
        final int secondsSinceInstall = (int) ((new java.util.Date().getTime() - appStats.getFirstInstallTime().getTime()) / 1000L);
        // Once this preference is true, the prompt never shows.
        final boolean disable = com.tormerio.util.PrefsUtils.getBoolean("HSRateAlertNoPopUpForever");
        // randomvalue runs from 0 to 99, so a showPercent of 30 passes on 30 of 100 values, and
        // 100 always passes.
        final int randomvalue = new Random().nextInt(100);
        // minDays is scaled to seconds to match. For example, 3 days becomes 259200.
        // The session total is compared with minutes scaled by 60.
        if (!disable && secondsSinceInstall >= minDays * 24 * 3600 && appStats.getTotalDuration() >= minSessionMinutes * 60.0
            && appStats.getLaunchCount() >= minLaunchCount && randomvalue < showPercent) {
            return true;
        }

        return false;

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
