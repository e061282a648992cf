/*
 * reset puts SessionManager, AppStats, SessionFlags and HSAnalytics back into their start state
 * through reflection, after first cancelling SessionManager's pending session-end and background
 * checks. Tests call reset before AppRun.start. listenForConfig, called after reset, adds a
 * RemoteConfig listener that raises configUpdated so tests can wait for the served config.
 */
package com.tormerio.session;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.HomeKeyReceiver;
import com.tormerio.push.SessionFlags;
import com.tormerio.push.SessionManager;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.remote.RemoteConfigListener;
import com.tormerio.util.AppUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric keeps one class loader for many tests, so the process-wide singletons
 * that a new app process starts with fresh are set back to that state here.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() throws Exception {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        // Both pending tasks are cancelled before the counters are zeroed, so a task scheduled in
        // an earlier test cannot fire into the reset state.
        for (String pending : new String[] {"cancelSessionEnd", "cancelBackgroundCheck"}) {
            java.lang.reflect.Method cancel = SessionManager.class.getDeclaredMethod(pending);
            cancel.setAccessible(true);
            cancel.invoke(SessionManager.getInstance());
        }
        set(SessionManager.getInstance(), "activityCount", 0);
        set(SessionManager.getInstance(), "createCount", 0);
        set(SessionManager.getInstance(), "lastStopTime", 0L);
        set(SessionManager.getInstance(), "inBackground", true);
        set(SessionManager.getInstance(), "homeKeyReceiver", new HomeKeyReceiver(AppUtils.appContext));
        set(AppStats.getInstance(), "initialized", false);
        SessionFlags.enabled = false;
        set(HSAnalytics.getInstance(), "started", false);
        set(HSAnalytics.getInstance(), "configured", false);
    }

    /** Set once RemoteConfig reports an update after the last listenForConfig(). */
    public static volatile boolean configUpdated;

    public static void listenForConfig() {
        // Cleared before registering; each call adds another listener, and all of them write this
        // same static flag.
        configUpdated = false;
        RemoteConfig.getInstance().addListener(new RemoteConfigListener() {
            public void onConfigReady() {
            }

            public void onConfigReset() {
            }

            public void onConfigUpdated(boolean isSuccess) {
                configUpdated = true;
            }
        });
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there. The value must also fit the field's type, which is why
        // lastStopTime is given 0L.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
