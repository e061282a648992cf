/*
 * Schedules tasks with a randomized, doubling delay. The first call after a reset picks a random
 * delay below 5 minutes, each later call doubles it, and every scheduled delay is capped at 40
 * minutes.
 */
package com.tormerio.APlus;

import com.tormerio.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BackoffTimer extends Timer
{
    private final long maxDelay = 1000 * 60 * 40;
    private final long initialDelay = 1000 * 60 * 5; // upper bound of the first random delay, 5 min

    private long nextDelay = 0;

    public BackoffTimer()
    {
        super();
    }

    void resetDelay()
    {
        nextDelay = 0;
    }

    /**
     * Example: if the first draw is 120000 ms, the delays go 2, 4, 8, 16 and 32 minutes, and after
     * that every call waits 40 minutes. A draw that truncates to 0 stays 0 after doubling, so the
     * next call draws again. The usual Timer rules apply: a cancelled timer or an
     * already-scheduled task throws.
     */
    void scheduleWithBackoff(TimerTask task) {
        if(0 == nextDelay)
        {
            nextDelay = (long)(initialDelay * Math.random());
        }
        if(nextDelay > maxDelay)
            nextDelay = maxDelay;

        Logger.logDebug("ihsaplus", "schedule run time is "+nextDelay);
        schedule(task, nextDelay);
        // The delay doubles after it has been capped, so the next call starts from at most 80
        // minutes and is capped back to 40.
        nextDelay = nextDelay * 2;
    }
}
