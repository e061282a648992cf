/*
 * Stand-in for the Google Analytics v2 SDK's GAServiceManager: getInstance and setDispatchPeriod only.
 * Hits are written to the log at once, so the period is only kept.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private int dispatchPeriod = 1800;

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }
}
