/*
 * Tests launch counting in AppStats as sessions start and end under SessionManager's timeout and
 * end type, plus version comparison on start. Each test resets the singletons and listens for the
 * config, so it can wait until the served config has set the session timeout before it overrides
 * the value. sessionEnded detects a finished session through the "session end" line in the Flurry
 * log.
 */
package com.tormerio.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.tormerio.keys.AppKeys;
import com.tormerio.util.PrefsUtils;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStatsTest {
    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        FreshProcess.listenForConfig();
    }

    /** The session observer ends the analytics session after the stats (Flurry stand-in's log). */
    private static boolean sessionEnded() {
        // The Flurry log gets a "session end" line on every onEndSession call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) {
            if (item.msg.startsWith("session end")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void freshInstallCountsItsLaunchAndALaterStartIsNotFresh() throws Exception {
        ActivityController<MainActivity> main = AppRun.start();
        AppStats stats = AppStats.getInstance();
        assertTrue(stats.isFreshInstall());
        assertEquals(1, stats.getLaunchCount());

        // The remote config sets the session timeout; a short one lets the session end in the test.
        AppRun.await(() -> FreshProcess.configUpdated);
        // Set after the update, so the served value cannot replace the 100 ms.
        PrefsUtils.putLong("SessionEndTimeout", 100);
        main.pause().stop();
        AppRun.await(AppStatsTest::sessionEnded);
        // Waiting past the 100 ms timeout makes the restart a new launch.
        Thread.sleep(150);

        // The second session is counted on the same AppStats instance, so it is no longer a fresh
        // install and the count rises to 2.
        main.restart().resume();
        assertFalse(stats.isFreshInstall());
        assertEquals(2, stats.getLaunchCount());
    }

    @Test
    public void aQuickReturnStaysInTheSameSession() throws Exception {
        ActivityController<MainActivity> main = AppRun.start();
        AppRun.await(() -> FreshProcess.configUpdated);
        // The timeout is left at the served value, so an immediate stop and restart stays in the
        // first session; the sleep lets any pending work run before the asserts.
        main.pause().stop();
        main.restart().resume();
        Thread.sleep(200);
        assertTrue(AppStats.getInstance().isFreshInstall());
        assertEquals(1, AppStats.getInstance().getLaunchCount());
    }

    @Test
    public void inBackAndHomeKeyModeABackExitEndsTheSessionAtOnce() throws Exception {
        ActivityController<MainActivity> main = AppRun.start();
        AppRun.await(() -> FreshProcess.configUpdated);
        // With SessionEndType 1, destroying the activity ends the session at once, so no short
        // timeout is needed here.
        PrefsUtils.putInt("SessionEndType", 1);
        main.pause().stop().destroy();
        AppRun.await(AppStatsTest::sessionEnded);

        AppRun.start();
        assertFalse(AppStats.getInstance().isFreshInstall());
        assertEquals(2, AppStats.getInstance().getLaunchCount());
    }

    @Test
    public void aTwoPartVersionLaunchedAgainIsNoUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        // The installed version and the stored last-launch version are both the two-part "2.5", so
        // the start is neither fresh nor an upgrade.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        PrefsUtils.putString(AppKeys.lastLaunchVersionKey, "2.5");

        AppStats.init();

        assertFalse(AppStats.getInstance().isFreshInstall());
        assertFalse(AppStats.getInstance().isUpgrade());
    }
}
