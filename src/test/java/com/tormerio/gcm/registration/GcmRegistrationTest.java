/*
 * Tests GCM registration and message routing. GcmRegistrar sends a REGISTER service intent,
 * GcmService answers it, and the app's push receiver stores the token and uploads it. Registration
 * errors either schedule a RETRY alarm with a growing backoff or broadcast a failure. Pushed
 * bundles are routed by their extras to APPPushAlert or to APPPushMsgProcedure. setUp starts
 * StubServer and sets the static AppUtils.appContext, which the code under test reads.
 */
package com.tormerio.gcm.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dranoria.AppRun;
import com.google.android.gsf.GcmService;
import com.tormerio.apps.framework.sub.APPPushAlert;
import com.tormerio.apps.framework.sub.APPPushMsgProcedure;
import com.tormerio.apps.framework.sub.APPPushReceiver;
import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppUtils.appContext = app;
    }

    @Test
    public void registrationThroughTheStandInUploadsTheToken() throws Exception {
        // Installs the services package, so registration takes the GCM path.
        AppRun.installGsf(app);
        GcmRegistrar.registerWithMode(app, RegistrationMode.GCM_ONLY, "1234", "5678");
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        // The two sender ids are joined with a comma into a single "sender" extra.
        assertEquals("1234,5678", register.getStringExtra("sender"));

        // GcmService answers the REGISTER intent and AppRun runs the app's push receiver on the
        // result; the token is stored asynchronously, hence the await below.
        GcmService.handle(app, register);
        AppRun.runPushReceiver(app);

        AppRun.await(() -> GcmRegistrar.getToken(app, "Android") != null);
        String token = GcmRegistrar.getToken(app, "Android");
        assertTrue(token.startsWith("APA91"));
        // The token upload is recorded as "<platform> <token>".
        assertTrue(AppRun.tokens(app).contains("Android " + token));
    }

    @Test
    public void unavailableServiceRetriesWithGrowingBackoffAndOtherErrorsAreReported() throws Exception {
        GcmRegistrar.register(app, "1234");
        // The first REGISTER intent is drained here, so the next getNextStartedService returns the
        // one sent by the retry.
        shadowOf(app).getNextStartedService();
        APPPushReceiver receiver = Robolectric.buildService(APPPushReceiver.class).create().get();

        receiver.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // After one SERVICE_NOT_AVAILABLE error the stored backoff is 6000 ms.
        assertEquals(6000, GcmRegistrar.getBackoff(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // triggerAtTime counts in elapsed realtime, so subtracting elapsedRealtime gives the delay
        // still to wait.
        long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        // The test accepts any delay in [1500, 4500), that is 3000 plus or minus 1500, so the
        // exact alarm time may vary.
        assertTrue(delay >= 1500 && delay < 4500);
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.google.android.gcm.intent.RETRY", retry.getAction());
        // Handing the alarm's RETRY intent back to the receiver makes it send REGISTER again with
        // the same sender.
        receiver.onHandleIntent(retry);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", again.getAction());
        assertEquals("1234", again.getStringExtra("sender"));

        receiver.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "INVALID_SENDER"));
        // The newest broadcast is the last one in Robolectric's list.
        Intent failed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.tormerio.gcm_get_token_failed_action", failed.getAction());
        assertEquals("INVALID_SENDER", failed.getStringExtra("errorinfo"));
        // A non-retryable error only broadcasts the failure; the backoff stays at 6000.
        assertEquals(6000, GcmRegistrar.getBackoff(app));
    }

    @Test
    public void gcmPushesGoToTheAlertServiceOrTheAppDataService() throws Exception {
        Bundle alert = new Bundle();
        // GCMType "1" routes the push to APPPushAlert with the bundle's values as extras, as the
        // Title check shows.
        alert.putString("GCMType", "1");
        alert.putString("AlertType", "0");
        alert.putString("Title", "Saved deals");
        GcmService.deliver(app, app.getPackageName(), "1234", alert);
        AppRun.runPushReceiver(app);
        Intent shown = shadowOf(app).getNextStartedService();
        assertEquals(APPPushAlert.class.getName(), shown.getComponent().getClassName());
        assertEquals("Saved deals", shown.getStringExtra("Title"));

        Bundle data = new Bundle();
        // A bundle without GCMType goes to APPPushMsgProcedure instead.
        data.putString("OpenView", "DealMod");
        GcmService.deliver(app, app.getPackageName(), "1234", data);
        AppRun.runPushReceiver(app);
        assertEquals(APPPushMsgProcedure.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
