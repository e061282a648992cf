/*
 * Detects presses of the home key by listening for the system broadcast that closes system dialogs
 * and checking its reason extra. A caller registers it, later asks whether the home key was
 * pressed, and unregisters it; each register clears the flag. Detection only runs on devices whose
 * SDK level is at or below a limit read from preferences.
 */
package com.tormerio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tormerio.util.PrefsUtils;

public class HomeKeyReceiver extends BroadcastReceiver {
    private IntentFilter filter;
    private Context context;
    private boolean homeKeyPressed;
    private final String maxOsVersionKey = "MaxOSVersionOfHomeKeyDetect";
    private final int defaultMaxOsVersion = Build.VERSION_CODES.KITKAT;

    public HomeKeyReceiver(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * A stored value of zero or less falls back to KITKAT, so a stored 23 enables detection up to
     * API level 23.
     */
    private int getMaxOsVersion() {
        int maxOsVersion = PrefsUtils.getInt(maxOsVersionKey);
        if (maxOsVersion > 0) {
            return maxOsVersion;
        } else {
            return defaultMaxOsVersion;
        }
    }

    public void register() {
        this.homeKeyPressed = false;
        this.context.registerReceiver(this, this.filter);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    public boolean isHomeKeyPressed() {
        return homeKeyPressed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(filter.getAction(0))) {
            if (Build.VERSION.SDK_INT <= getMaxOsVersion()) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    homeKeyPressed = true;
                }
            }
        }
    }
}
