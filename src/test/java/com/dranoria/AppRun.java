/*
 * Helpers shared by the Robolectric tests and Launcher that bring MainActivity up with StubServer
 * answering its network calls, drive the main looper until a condition holds, and fake touch and
 * device events. start() runs the server before building the activity, then blocks in await()
 * until RemoteConfig has data. await() alternates idling the main looper with real sleeps, so work
 * finished on other threads gets posted back and run. The push helpers must be called in the order
 * the app uses its services: runPushReceiver() handles the intake intent, then showPush() takes
 * the alert intent that it queued. requests() and tokens() read back what the server recorded.
 */
package com.dranoria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.apps.framework.sub.APPPushAlert;
import com.tormerio.apps.framework.sub.APPPushReceiver;
import com.tormerio.apps.framework.sub.HSPushActivitySub;
import com.tormerio.remote.RemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Test support: the app started as its launcher does, with the stand-in server running. */
public final class AppRun {

    /**
     * No instances; every member is static.
     */
    private AppRun() {
    }

    public static ActivityController<MainActivity> start() throws Exception {
        // The server is running before setup(), so the loads that the activity's creation sets off
        // find it answering.
        StubServer.start();
        // setup() runs create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns only once RemoteConfig holds config data, or throws once await's 20 s limit
        // passes.
        await(() -> RemoteConfig.getInstance().getConfigData() != null);
        return controller;
    }

    /**
     * Runs the main looper, with its clock moving on, until done holds; loaders and parse tasks
     * run on their own threads.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        // Wall-clock deadline of 20 s; past it the loop throws AssertionError rather than hanging
        // the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every message due now, including results that background threads posted since
            // the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                // Work the page posted for just after (a tab switch 50 ms on) runs too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Thread.sleep gives the other threads real time to work, while SystemClock.sleep
            // moves Robolectric's clock 40 ms so delayed main-looper messages come due; each pass
            // advances both clocks by 40 ms.
            Thread.sleep(40);
            SystemClock.sleep(40);
        }
    }

    /** A finger pulling the list down from its top and letting go, as for pull to refresh. */
    public static void pull(View list) {
        // All events share one downTime and eventTime t; only the y coordinate changes.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // 61 move events from y=30 to y=630 in 10 px steps, so the finger travels 610 px down from
        // y=20 before it lifts.
        for (int y = 30; y <= 630; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 630, 0));
    }

    /** How many requests the stand-in server has answered whose "host/path" contains part. */
    public static int requests(String part) throws Exception {
        int n = 0;
        // Every matching entry counts, so a repeated request counts each time it was made.
        List<String> all = StubServer.start().requests();
        for (String r : all) {
            // A substring match, so a part such as "/a" also counts requests to "/ab".
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** A device with Google's services: the gsf package is installed, so the app registers through GCM. */
    public static void installGsf(Application app) {
        // Only the package name is set, which is all the package manager shadow needs to list the
        // package as installed.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    /** The next intent the app started for its push intake service, handled there. */
    public static void runPushReceiver(Application app) {
        // Idles first so that a service start posted to the main looper is in the started-service
        // queue before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest queued service intent, which must be the one for APPPushReceiver.
        Intent intake = shadowOf(app).getNextStartedService();
        assertEquals(APPPushReceiver.class.getName(), intake.getComponent().getClassName());
        // The service is created and onHandleIntent is called directly on this thread, so its work
        // is done when the call returns.
        Robolectric.buildService(APPPushReceiver.class).create().get().onHandleIntent(intake);
    }

    /**
     * The push the intake service passed to the alert service, taken on to the app's screens as the
     * app does: HSPushActivitySub posts a notification (null is returned) or starts the alert dialog's
     * activity, whose intent is returned.
     */
    public static Intent showPush(Application app) {
        // Must follow runPushReceiver: the next started service has to be the alert intent that
        // the intake service queued.
        Intent alert = shadowOf(app).getNextStartedService();
        assertEquals(APPPushAlert.class.getName(), alert.getComponent().getClassName());
        Robolectric.buildService(APPPushAlert.class).create().get().onHandleIntent(alert);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(HSPushActivitySub.class.getName(), screen.getComponent().getClassName());
        // The activity's lifecycle is what makes it act on the push; when it posted a notification
        // instead, the started-activity queue read next is empty and null comes back.
        Robolectric.buildActivity(HSPushActivitySub.class, screen).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The push tokens the stand-in token server keeps for the app, a "platform token" line each. */
    public static String tokens(Application app) throws Exception {
        // The app's package name in the query selects which app's tokens are listed;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL("http://token-a.example/MobileAppServlet/tokens?AppName=" + app.getPackageName()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
