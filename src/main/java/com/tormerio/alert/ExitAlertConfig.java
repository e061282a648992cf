/*
 * Singleton holding exit alert thresholds, which AlertManager fills from the matched ExitAlert
 * condition. shouldShowExitAlert compares them with app usage stats to decide whether the alert is
 * due.
 */
package com.tormerio.alert;

import com.tormerio.session.AppStats;
import com.tormerio.util.PrefsUtils;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class ExitAlertConfig
{
    private static ExitAlertConfig instance;

    int minDaysSinceFirstUse;
    int daysFromFirstUse;
    double accumulatedUseTime;

    /**
     * These defaults apply until a matching condition sets them, and a probability of 0 keeps the
     * alert off.
     */
    int useCount = 5;
    int probability = 0;

    Map alertConfig;

    private ExitAlertConfig()
    {

    }

    public static synchronized ExitAlertConfig getInstance()
    {
        if (null == instance)
        {
            instance = new ExitAlertConfig();
        }
        return instance;
    }

    /**
     * Every check must pass: no permanent suppression, enough days, enough use time, enough
     * launches, and a roll from 0 to 99 below probability. For example, minDaysSinceFirstUse 3
     * needs 259200 seconds since install, accumulatedUseTime 10 needs a total duration of 600, and
     * probability 30 passes rolls 0 to 29.
     */
    public boolean shouldShowExitAlert()
    {
        AppStats stats = AppStats.getInstance();
        Date now = new Date();

        // elapsed time since first install, in seconds
        int secondsSinceFirstInstall = (int) ((now.getTime() - stats.getFirstInstallTime().getTime()) / 1000);

        boolean noPopUpForever = PrefsUtils.getBoolean("HSRateAlertNoPopUpForever");

        int rate = new Random().nextInt(100);

        return !noPopUpForever &&
                (secondsSinceFirstInstall >= minDaysSinceFirstUse * 24 * 60 * 60) &&
                stats.getTotalDuration() >= (accumulatedUseTime * 60) &&
                stats.getLaunchCount() >= useCount &&
                rate < probability;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
