/*
 * Tests the push service against StubServer, which each test starts and whose HTTP endpoints
 * report and drive connections per token: status, send and drop. http() calls those endpoints, and
 * waitFor polls a condition for up to 15 s while idling the main looper. A push travels from the
 * stub's send to the service, which starts APPPushReceiver with an MSG intent. The test then runs
 * that receiver itself, and AppRun.showPush carries the result on to a screen or a notification.
 * Other tests check the reconnect backoff with a recording timer, the bundling of null and list
 * values, and that an alert opens only once.
 */
package com.tormerio.APlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dranoria.AppRun;
import com.tormerio.apps.framework.sub.APPPushReceiver;
import com.tormerio.apps.framework.sub.HSPushActionActivitySub;
import com.tormerio.push.PushNotificationActivity;
import com.tormerio.util.AppUtils;
import com.tormerio.util.InstallationId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APlusServiceTest {
    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The static context is pointed at Robolectric's application, so code that reads
        // AppUtils.appContext has one.
        AppUtils.appContext = app;
        // The stub's status, send and drop paths are keyed by this token, which is built from the
        // package name and the installation id.
        token = app.getPackageName() + "_a_" + new InstallationId().getInstallationId(app);
    }

    static String http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // A body turns on output and is sent before the response is read; a null body sends
            // nothing.
            c.getOutputStream().write(body);
        }
        // The whole response is read as UTF-8. HttpURLConnection throws from getInputStream on an
        // error status, so a failing stub call ends the test with an exception.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private JSONObject status() throws Exception {
        return new JSONObject(http("GET", "http://push.example/push/status/" + token, null));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s from the first check; each round idles the main looper so that
        // posted service work can move on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Intent nextServiceIntent(String action) {
        // Each getNextStartedService call takes the next recorded start in order. Starts with
        // other actions are consumed and skipped, and null means none matched.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** The message the app got through the socket, taken on to its screens as the app does. */
    private Intent showPushed(String file) throws Exception {
        byte[] message = Files.readAllBytes(StubServer.data("push/" + file).toPath());
        // The stub answers a send with the message id, and the wait lasts until that id appears in
        // the token's acked list, which shows the app acknowledged it.
        final int id = new JSONObject(http("POST", "http://push.example/push/send/" + token, message)).getInt("id");
        waitFor(() -> status().getJSONArray("acked").toString().contains(String.valueOf(id)));
        Intent pushed = nextServiceIntent("com.tormerio.APlus.Received.MSG");
        assertNotNull(pushed);
        assertEquals(APPPushReceiver.class.getName(), pushed.getComponent().getClassName());
        // Robolectric only records service starts, so the receiver is built and handed the intent
        // directly.
        Robolectric.buildService(APPPushReceiver.class).create().get().onHandleIntent(pushed);
        return AppRun.showPush(app);
    }

    @Test
    public void connectsThroughDirectorShowsPushesAcksAndReconnectsWhenDropped() throws Exception {
        APlusService service = Robolectric.buildService(APlusService.class).create().get();
        // The backoff delay is replaced by 0, so a reconnect after a drop is attempted at once.
        service.reconnectTimer = new BackoffTimer() {
            @Override
            void scheduleWithBackoff(TimerTask task) {
                schedule(task, 0);
            }
        };
        service.onStartCommand(new Intent(), 0, 1);
        // The elapsed reconnect delay starts a connection attempt, and the stub must then report
        // exactly one open connection.
        new ReconnectReceiver(service).onDelayElapsed();
        waitFor(() -> status().getInt("connected") == 1);

        // alert.json leads to HSPushActionActivitySub, which shows a dialog titled "New deals".
        Intent action = showPushed("alert.json");
        assertEquals(HSPushActionActivitySub.class.getName(), action.getComponent().getClassName());
        Robolectric.buildActivity(HSPushActionActivitySub.class, action).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New deals", shadowOf(dialog).getTitle().toString());

        // notification.json leads to no screen, so showPush returns null, but one notification is
        // posted.
        assertEquals(null, showPushed("notification.json"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // The stub drops the connection, and the service must connect a second time and be
        // connected again.
        http("POST", "http://push.example/push/drop/" + token, new byte[0]);
        waitFor(() -> status().getInt("connects") == 2 && status().getInt("connected") == 1);
        service.onDestroy();
    }

    @Test
    public void failedConnectsBackOffLongerUntilAConnectionOpens() throws Exception {
        APlusService service = Robolectric.buildService(APlusService.class).create().get();
        final List<Long> delays = new ArrayList<Long>();
        service.reconnectTimer = new BackoffTimer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                delays.add(delay);
            }
        };
        service.onStartCommand(new Intent(), 0, 1);
        APlusWebSocketHandler handler = new APlusWebSocketHandler(service);
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each round resets the state and reports a refused close, as three failed attempts in
            // a row.
            handler.resetConnectionState();
            handler.onClose(2, "refused");
        }
        // Each failure doubles the delay: a first delay of 1000 ms would be followed by 2000 and
        // 4000. The first delay is at most five minutes.
        long first = delays.get(0);
        assertTrue(first <= 5 * 60 * 1000);
        assertEquals(2 * first, (long) delays.get(1));
        assertEquals(4 * first, (long) delays.get(2));

        // A connection that opened ends the run of failures, so the next close does not continue
        // the doubling to 8 times the first delay.
        handler.onOpen();
        handler.onClose(3, "lost");
        assertTrue(delays.get(3) <= 5 * 60 * 1000 && delays.get(3) != 8 * first);
        service.onDestroy();
    }

    @Test
    public void aPushWithANullOrAListValueStillReachesTheApp() throws Exception {
        APlusService service = Robolectric.buildService(APlusService.class).create().get();
        // The data object carries the app's bundleID, a null Sound and a Tags array, and the
        // handler must still forward it to the app.
        new APlusWebSocketHandler(service).onMessage(("{\"data\":{\"bundleID\":\"" + app.getPackageName()
                + "\",\"Title\":\"New deals\",\"Sound\":null,\"Tags\":[\"fruit\"]}}").getBytes("UTF-8"));

        // The null value comes through as a missing string, and the array is kept as its JSON
        // text.
        Bundle pushed = nextServiceIntent("com.tormerio.APlus.Received.MSG").getExtras();
        assertEquals("New deals", pushed.getString("Title"));
        assertNull(pushed.getString("Sound"));
        assertEquals("[\"fruit\"]", pushed.getString("Tags"));
    }

    @Test
    public void aPushAlertOpensOnceThoughItsScreenResumesAgain() throws Exception {
        // Every push field is a string, and the activity receives the bundle under the iHSPushTag
        // extra.
        Bundle push = new Bundle();
        for (String[] kv : new String[][] {{"GCMType", "1"}, {"AlertType", "1"}, {"Title", "New deals"},
                {"Actions", "0"}, {"ActionOK", "Later"}}) {
            push.putString(kv[0], kv[1]);
        }
        Intent intent = new Intent(app, PushNotificationActivity.class).putExtra("iHSPushTag", push);
        // Pausing and resuming after setup makes the screen resume a second time. Only one start
        // of HSPushActionActivitySub is recorded, and the next recorded start is null.
        Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().pause().resume();

        assertEquals(HSPushActionActivitySub.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
