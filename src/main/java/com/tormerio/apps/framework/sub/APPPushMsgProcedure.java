/*
 * IntentService queues the intents and handles them one at a time on its worker thread. For each
 * push, the handler here logs the extras Bundle under the tag ihsPushReceiver.
 */
package com.tormerio.apps.framework.sub;

import android.app.IntentService;
import android.content.Intent;

import com.tormerio.util.Logger;

/**
 * This app's service for pushes without a GCMType (app data rather than an alert). The app defines
 * no such data, so the push is only logged.
 */
public class APPPushMsgProcedure extends IntentService {
    public APPPushMsgProcedure() {
        // IntentService uses this name for its worker thread.
        super("APPPushMsgProcedure");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logDebug("ihsPushReceiver", "app data push " + intent.getExtras());
    }
}
