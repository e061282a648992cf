/*
 * Starts the push service through GcmRegistrar on any broadcast it receives, but only while the
 * "aplus_start" preference is true. It first fills in the shared application context if that is
 * still unset.
 */
package com.tormerio.APlus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.gcm.registration.GcmRegistrar;
import com.tormerio.util.AppUtils;
import com.tormerio.util.PrefsUtils;

public class Receiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the shared application context if it is missing
        if (null == AppUtils.appContext) {
            AppUtils.appContext = context;
        }
        if (PrefsUtils.getBoolean("aplus_start")) {
            GcmRegistrar.startAPlusService(context);
        }
    }
}
