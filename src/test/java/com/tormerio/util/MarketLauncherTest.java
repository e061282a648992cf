package com.tormerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String openApp() {
        AppUtils.appContext = activity.getApplicationContext();
        MarketLauncher.getOrCreate(activity, "market.plist").openApp(activity, "com.example.app");
        // Reads the intent that openApp started; if none was started this throws a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void opensTheStoreAppWhenItIsInstalled() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);

        assertEquals("market://details?id=com.example.app", openApp());
    }

    @Test
    public void aMissingMarketConfigGivesNoLauncher() {
        AppUtils.appContext = activity.getApplicationContext();
        assertNull(MarketLauncher.getOrCreate(activity, "missing.plist"));
    }
}
