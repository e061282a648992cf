/*
 * Stand-in for the Google Analytics v2 SDK's GAServiceManager (obfuscated here as com.google.b.a.a.q):
 * getInstance and setDispatchPeriod only. Hits are written to the log at once, so the period is only kept.
 */
package com.google.b.a.a;

public class q {
    private static final q instance = new q();
    private int dispatchPeriod = 1800;

    /** getInstance() */
    public static q a() {
        return instance;
    }

    /** setDispatchPeriod(int seconds) */
    public void a(int seconds) {
        dispatchPeriod = seconds;
    }
}
