/*
 * Receives push payloads on a background worker. When the extras carry a GCMType string, it opens
 * a fixed activity class and passes the whole extras bundle under iHSPushTag.
 */
package com.tormerio.alert;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class PushMsgAlertService extends IntentService {

    private final String logTag = "ihsPushMsgAlert";

    /**
     * Protected, so a subclass must supply the worker's name.
     */
    protected PushMsgAlertService(final String name) {
        super(name);
    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();

        com.tormerio.util.Logger.logDebug(logTag, "receive push data is " + extras);
        if ((extras != null) &&
            (extras.getString("GCMType") != null)) {

            final Intent newIntent = new Intent();
            newIntent.setClassName(getApplicationContext(), "com.tormerio.apps.framework.sub.HSPushActivitySub");
            newIntent.putExtra("iHSPushTag", extras);
            // This flag is required because the activity is started from a service, not from an
            // activity task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);

        }

    }
}
