/*
 * Stand-in for Google's push service on the device (the GCM part of the com.google.android.gsf
 * package), a Google sign-in service that can't be had here. It answers an app's REGISTER with a
 * registration id (the same id again for the same app and senders; INVALID_SENDER without senders),
 * UNREGISTER with "unregistered", and deliver() sends a push to an app as the RECEIVE broadcast.
 * The answers go to the app's receivers that hold <app>.permission.C2D_MESSAGE, as Google's do.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

public class GcmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handle(this, intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Answers a REGISTER or UNREGISTER service intent of an app. */
    public static void handle(Context context, Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        if (app == null) {
            return;
        }
        String pkg = app.getCreatorPackage();
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        if ("com.google.android.c2dm.intent.UNREGISTER".equals(request.getAction())) {
            registrations(context).edit().remove(pkg).commit();
            answer.putExtra("unregistered", pkg);
        } else {
            String senders = request.getStringExtra("sender");
            if (senders == null || senders.trim().length() == 0) {
                answer.putExtra("error", "INVALID_SENDER");
            } else {
                answer.putExtra("registration_id", registrationId(context, pkg, senders));
            }
        }
        send(context, pkg, answer);
    }

    /** Delivers a push (string extras) to an app, as a message from the given sender. */
    public static void deliver(Context context, String pkg, String sender, Bundle data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtras(data);
        message.putExtra("from", sender);
        message.putExtra("collapse_key", "do_not_collapse");
        send(context, pkg, message);
    }

    private static String registrationId(Context context, String pkg, String senders) {
        SharedPreferences prefs = registrations(context);
        String key = pkg + "|" + senders;
        String id = prefs.getString(key, null);
        if (id == null) {
            // The id is made on the device from a random UUID and kept in local preferences, with
            // no server behind it, unlike GCM, whose registration ids come from Google's servers.
            id = "APA91" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    private static SharedPreferences registrations(Context context) {
        return context.getSharedPreferences("gsf_gcm_registrations", Context.MODE_PRIVATE);
    }

    private static void send(Context context, String pkg, Intent intent) {
        intent.setPackage(pkg);
        intent.addCategory(pkg);
        context.sendBroadcast(intent, pkg + ".permission.C2D_MESSAGE");
    }
}
