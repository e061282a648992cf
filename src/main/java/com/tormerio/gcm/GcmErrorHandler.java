/*
 * handleError is meant to be called once per failure. The delay used now and the backoff saved for
 * next time both come from the backoff that GcmRegistrar stores.
 */
package com.tormerio.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tormerio.gcm.registration.GcmRegistrar;
import com.tormerio.util.Logger;

import java.util.Random;

/**
 * Retries a GCM registration that failed with SERVICE_NOT_AVAILABLE: an alarm sends the RETRY
 * broadcast after half the saved backoff plus a random part of it, and the backoff doubles (up to
 * an hour) for the next failure. GcmRegistrar.register resets it.
 */
public final class GcmErrorHandler {
    /**
     * One hour in milliseconds; the saved backoff never grows past it.
     */
    private static final int MAX_BACKOFF_MS = 60 * 60 * 1000;
    private static final Random random = new Random();

    private GcmErrorHandler() {
    }

    public static void handleError(Context context, String error) {
        int backoff = GcmRegistrar.getBackoff(context);
        // The delay falls between half the backoff and one and a half times it. For example, a
        // backoff of 3000 gives between 1500 and 4499 ms.
        long delay = backoff / 2 + random.nextInt(backoff);
        Logger.logDebug("AcmeGCMRegistrar", error + ": retrying registration in " + delay + " ms");

        // The retry receiver is registered before the alarm is set, so the RETRY broadcast has a
        // receiver when it fires.
        GcmRegistrar.registerRetryReceiver(context);
        Intent retry = new Intent("com.google.android.gcm.intent.RETRY");
        retry.addCategory(context.getPackageName());
        retry.setPackage(context.getPackageName());
        // Request code 0 with no flags returns the same PendingIntent each time, so a new alarm
        // replaces the one still pending.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, retry, 0);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device; the broadcast
        // goes out at the next wake-up after the delay.
        alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pending);

        // For example, 3000 is saved as 6000 and 2400000 as 3600000. Once the hour is reached,
        // nothing more is saved.
        if (backoff < MAX_BACKOFF_MS) {
            GcmRegistrar.saveBackoff(context, Math.min(backoff * 2, MAX_BACKOFF_MS));
        }
    }
}
