package com.dranoria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.remote.RemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Test support: the app started as its launcher does, with the stand-in server running. */
public final class AppRun {

    private AppRun() {
    }

    public static ActivityController<MainActivity> start() throws Exception {
        StubServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> RemoteConfig.getInstance().getConfigData() != null);
        return controller;
    }

    /**
     * Runs the main looper, with its clock moving on, until done holds; loaders and parse tasks
     * run on their own threads.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                // Work the page posted for just after (a tab switch 50 ms on) runs too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(40);
            SystemClock.sleep(40);
        }
    }

    /** A finger pulling the list down from its top and letting go, as for pull to refresh. */
    public static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int y = 30; y <= 630; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 630, 0));
    }

    /** How many requests the stand-in server has answered whose "host/path" contains part. */
    public static int requests(String part) throws Exception {
        int n = 0;
        List<String> all = StubServer.start().requests();
        for (String r : all) {
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }
}
