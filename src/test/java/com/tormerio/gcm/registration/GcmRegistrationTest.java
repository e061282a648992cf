package com.tormerio.gcm.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gsf.GcmService;
import com.tormerio.apps.framework.sub.APPPushReceiver;
import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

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

    private void installGsf() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    /** The next intent the app started for its push intake service, handled there. */
    private void runPushReceiver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intake = shadowOf(app).getNextStartedService();
        assertEquals(APPPushReceiver.class.getName(), intake.getComponent().getClassName());
        Robolectric.buildService(APPPushReceiver.class).create().get().onHandleIntent(intake);
    }

    @Test
    public void registrationThroughTheStandInUploadsTheToken() throws Exception {
        installGsf();
        GcmRegistrar.registerWithMode(app, RegistrationMode.GCM_ONLY, "1234", "5678");
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("1234,5678", register.getStringExtra("sender"));

        GcmService.handle(app, register);
        runPushReceiver();

        long end = System.currentTimeMillis() + 15000;
        while (GcmRegistrar.getToken(app, "Android") == null) {
            assertTrue("token upload timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        String token = GcmRegistrar.getToken(app, "Android");
        assertTrue(token.startsWith("APA91"));
        try (InputStream in = new URL("http://token-a.example/MobileAppServlet/tokens?AppName=" + app.getPackageName()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(out.toString("UTF-8").contains("Android " + token));
        }
    }
}
