/*
 * Checks that analytics events reach the Flurry and GA log outputs and that the download ping
 * reaches StubServer exactly once, even when a second session starts. pings reads the server's
 * running count over HTTP, log joins Robolectric's log lines for one tag, and count counts the
 * occurrences of a substring. The test waits for the served config before it shortens the session
 * timeout, ends the session, and then checks that the restart started a second Flurry session
 * without sending a second ping.
 */
package com.tormerio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.tormerio.alert.RateAlertTest;
import com.tormerio.session.FreshProcess;
import com.tormerio.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HSAnalyticsTest {
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        FreshProcess.reset();
        FreshProcess.listenForConfig();
    }

    private static int pings() throws Exception {
        // The count is compared with the value read before the test, not with a fixed number, so
        // pings from earlier tests do not matter.
        try (InputStream in = new URL("http://report-primary.example/track/count").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return Integer.parseInt(out.toString("UTF-8").trim());
        }
    }

    private static String log(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts, and
        // quote makes the text a literal. For example, "x session start\nsession start" splits
        // into 3 pieces, which gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void eventsReachTheStandInsAndTheDownloadPingIsSentOnce() throws Exception {
        int before = pings();
        // The third launch shows the rate alert, which produces the showed events checked below.
        RateAlertTest.launchedBefore(2);
        ActivityController<MainActivity> main = AppRun.start();
        AppRun.await(() -> PrefsUtils.getBoolean("HSAnalyticsAppOpenHasReportedKey")
                && log("GAv2").contains("ea=iHandyAlerts_RateAlert_Showed"));
        assertEquals(before + 1, pings());
        assertTrue(log("Flurry").contains("session start key=barcode-flurry"));
        assertTrue(log("Flurry").contains("event HSRateAlert_Showed {TestToken=-1, UserTest=NormalUser, UserType=OldUser}"));

        // A later session starts analytics again, without a second download ping.
        AppRun.await(() -> FreshProcess.configUpdated);
        // Set only after the config update, so the served timeout cannot overwrite the 100 ms.
        PrefsUtils.putLong("SessionEndTimeout", 100);
        main.pause().stop();
        AppRun.await(() -> log("Flurry").contains("session end"));
        // Waiting past the 100 ms timeout makes the restart count as a new session.
        Thread.sleep(150);
        main.restart().resume();
        assertEquals(2, count(log("Flurry"), "session start"));
        // Gives a second ping, if one were sent, time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(before + 1, pings());
    }
}
