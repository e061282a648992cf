/*
 * Handles push registration for the app. It checks the device and the manifest for GCM support,
 * sends the GCM REGISTER intent, and starts or stops a local APlus service according to a
 * RegistrationMode. Apart from lastRegisterTimeMs, all state lives in the SharedPreferences file
 * named after the package: per-tag tokens and trans_state flags, the backoff delay, the joined
 * sender ids, and the app version, OS release and locale recorded by saveRegistrationInfo.
 * registerWithMode is the entry point. Its helper registerOrFallback runs isSupported before
 * register, and startAPlusService uses getTransState and isRegistrationValid to choose its update
 * flag.
 */
package com.tormerio.gcm.registration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.gcm.GCMBroadcastReceiver;
import com.tormerio.util.Logger;
import com.tormerio.util.PrefsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helper class for GCM registration on the device and for the APlus push service.
 */
public final class GcmRegistrar {

    /**
     * register sets this to 0 and sendRegisterIntent then sets it to the wall-clock time, so after
     * a send it holds the moment of the last REGISTER request. It is shared across the process and
     * is not persisted.
     */
    public static long lastRegisterTimeMs = 0;

    /**
     * Reads the key tag plus "_token", so tag "APlus" reads "APlus_token". Returns null when
     * nothing was saved or when the preference read throws.
     */
    public static String getToken(Context context, String tag) {
        String token = null;
        try {
            token = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(tag + "_token", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Stores the delay in milliseconds under "backoff_ms". commit writes synchronously, so
     * getBackoff sees the new value right away.
     */
    public static void saveBackoff(Context context, int backoff) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putInt("backoff_ms", backoff);
        editor.commit();
    }

    /**
     * Dispatches on the mode. GCM_ONLY tries GCM and stops APlus whatever the result. APLUS_ONLY
     * only starts APlus. GCM_OR_APLUS stops APlus if the GCM checks pass and starts it otherwise.
     * GCM_AND_APLUS does both. UNKNOWN and any other value only stop APlus. A null mode throws
     * NullPointerException at the switch.
     */
    public static void registerWithMode(Context context, RegistrationMode registrationMode, String... senderIds) {
        switch (registrationMode) {
            case GCM_ONLY: {
                registerOrFallback(context, senderIds);
                stopAPlusService(context);
                break;
            }
            case APLUS_ONLY:
                startAPlus(context);
                break;
            case GCM_OR_APLUS:
                // true here means the support checks passed and a REGISTER intent was sent, not
                // that GCM has answered.
                if (registerOrFallback(context, senderIds)) {
                    stopAPlusService(context);
                } else {
                    startAPlus(context);
                }
                break;
            case GCM_AND_APLUS: {
                registerOrFallback(context, senderIds);
                startAPlus(context);
            }
            break;
            case UNKNOWN:
            default:
                stopAPlusService(context);
        }
    }

    /**
     * Counterpart of getToken, writing under tag plus "_token". Putting a null regId is treated by
     * SharedPreferences as removing the key.
     */
    public static void saveToken(Context context, String tag, String regId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(tag + "_token", regId);
        editor.commit();
    }

    /**
     * Stored under tag plus "_trans_state". startAPlusService reads it back through getTransState
     * with tag "APlus".
     */
    public static void saveTransState(Context context, String tag, boolean state) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(tag + "_trans_state", state);
        editor.commit();
    }

    /**
     * Resolves every receiver in this package for the action. Throws IllegalStateException if
     * there are none, or if any of them is missing from allowedReceivers, the set of receivers
     * declared with the SEND permission.
     */
    private static void checkReceivers(Context context, Set<String> allowedReceivers, String action) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers =
                pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " +
                    action);
        }
        Logger.logVerbose("AcmeGCMRegistrar",
                "Found " + receivers.size() + " receivers for action " +
                        action);
        // make sure receivers match
        for (ResolveInfo receiver : receivers) {
            String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                throw new IllegalStateException("Receiver " +
                        name + " is not set with permission " + "com.google.android.c2dm.permission.SEND");
            }
        }
    }

    /**
     * Initiate registration to GCM (don't wait for response)
     */
    public static void register(Context context, String... senderIds) {
        // A null or empty sender list is logged and ignored here, whereas sendRegisterIntent
        // throws for it.
        if (null == senderIds || senderIds.length == 0) {
            Logger.logDebug("AcmeGCMRegistrar", "sender id is null");
            return;
        }
        // Resets timing state before sending. The backoff goes back to 3000 ms, and
        // sendRegisterIntent sets lastRegisterTimeMs again.
        lastRegisterTimeMs = 0;
        resetBackoff(context);
        sendRegisterIntent(context, senderIds);
    }

    /**
     * 是否支持GCM服务
     */
    public static boolean isSupported(Context context) {
        // Returns false for a null context and for any exception thrown by checkPlatform or
        // checkManifest, so callers get a yes/no answer instead of the exception.
        try {
            if (null != context) {
                GcmRegistrar.checkPlatform(context);
                GcmRegistrar.checkManifest(context);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks that the device runs at least API Level 8 and has the
     * {@code com.google.android.gsf} package installed.
     *
     * @param context application context.
     * @throws UnsupportedOperationException if any of the conditions above is not met.
     */
    public static void checkPlatform(Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        // FROYO is API level 8, so any SDK_INT below 8 fails.
        if (apiLevel < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + apiLevel + ")");
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the presence of the package matters. Its info is discarded, and
            // NameNotFoundException is turned into UnsupportedOperationException.
            packageManager.getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    /**
     * Initiate messaging registration for the current application
     */
    public static void sendRegisterIntent(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // Joins the ids with commas, e.g. {"111", "222"} becomes "111,222".
        StringBuilder builder = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            builder.append(',').append(senderIds[i]);
        }
        lastRegisterTimeMs = System.currentTimeMillis();
        String sendersVal = builder.toString();
        // kept for the retry after SERVICE_NOT_AVAILABLE (GcmErrorHandler, PushIntentService)
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("sender_ids", sendersVal).commit();
        Logger.logDebug("AcmeGCMRegistrar", "Registering app " + context.getPackageName() +
                " of senders " + sendersVal);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", sendersVal);
        // Starts the service addressed to the com.google.android.gsf package. The reply is not
        // awaited here.
        context.startService(intent);
    }

    /**
     * Defaults to false when the tag has never been saved.
     */
    public static boolean getTransState(Context context, String tag) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(tag + "_trans_state", false);
    }

    /**
     * Checks that the application manifest is properly configured.
     *
     * <p>A proper configuration means:
     *
     * <ol>
     * <li>It creates a custom permission called
     * {@code PACKAGE_NAME.permission.C2D_MESSAGE}.
     * <li>At least one {@link android.content.BroadcastReceiver} uses the
     * permission {@code com.google.android.c2dm.permission.SEND}.
     * <li>The {@link android.content.BroadcastReceiver}(s) handling the 2 actions
     * {@code com.google.android.c2dm.intent.RECEIVE} and
     * {@code com.google.android.c2dm.intent.REGISTRATION} use that permission.
     * </ol>
     *
     * @param context application context.
     * @throws IllegalStateException if any of the conditions above is not met.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // e.g. package com.example.app needs the permission com.example.app.permission.C2D_MESSAGE
        // to be defined.
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        // check permission
        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }

        PackageInfo receiversInfo;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }
        Logger.logDebug("AcmeGCMRegistrar", "number of receivers for " + packageName + ": " + receivers.length);
        Set<String> allowedReceivers = new HashSet<String>();
        for (ActivityInfo receiver : receivers) {
            // Collects only receivers whose declared permission is exactly the SEND permission.
            // Both GCM actions checked below must then resolve to receivers in this set.
            if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                allowedReceivers.add(receiver.name);
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + "com.google.android.c2dm.permission.SEND");
        }
        checkReceivers(context, allowedReceivers, "com.google.android.c2dm.intent.REGISTRATION");
        checkReceivers(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
    }

    /**
     * Returns whether registration was started. When the checks fail, it broadcasts the
     * unsupported action instead of registering.
     */
    private static boolean registerOrFallback(Context context, String... senderIds) {
        boolean hasRegister;
        if (isSupported(context)) {
            register(context, senderIds);
            hasRegister = true;
        } else {
            context.sendBroadcast(new Intent("com.tormerio.gcm_unsupported_action"));
            hasRegister = false;
        }
        return hasRegister;
    }

    /**
     * The intent is limited to this package and carries the package name both as the bundleID
     * extra and as a category.
     */
    public static void startAPlusService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.tormerio.APlus.Service");
        intent.setPackage(context.getPackageName());
        intent.putExtra("bundleID", context.getPackageName());

        intent.addCategory(context.getPackageName());
        try {
            Logger.logDebug("acmeAPlus", "prepare to start APlus service");
            // update is false only when the "APlus" trans state is true and isRegistrationValid
            // passes. In every other case the service is started with update true.
            if (getTransState(context, "APlus") && isRegistrationValid(context)) {
                intent.putExtra("update", false);
            } else {
                intent.putExtra("update", true);
            }
            // Any exception from startService is printed and logged, not rethrown.
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug("acmeAPlus", "start APlus service exception......");
        }
    }

    /**
     * Clears aplus_start before stopping, the reverse of startAPlus, which sets it. The intent
     * matches by action and package only and carries no extras.
     */
    public static void stopAPlusService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.tormerio.APlus.Service");
        intent.setPackage(context.getPackageName());
        try {
            PrefsUtils.putBoolean("aplus_start", false);
            Logger.logDebug("acmeAPlus", "prepare to stop APlus service");
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug("acmeAPlus", "stop APlus service exception......");
        }
    }

    // Single receiver for the GCM RETRY intent, registered only once
    private static GCMBroadcastReceiver receiver = null;

    /**
     * The synchronized null check means concurrent calls register at most one receiver per
     * process. The filter matches the RETRY action with the package name as category, and only
     * senders holding the app's C2D_MESSAGE permission can deliver to it.
     */
    public static synchronized void registerRetryReceiver(final Context context) {
        if (null == receiver) {
            receiver = new GCMBroadcastReceiver();
            String packageName = context.getPackageName();
            IntentFilter filter = new IntentFilter("com.google.android.gcm.intent.RETRY");
            filter.addCategory(packageName);
            String permission = packageName + ".permission.C2D_MESSAGE";
            Logger.logDebug("AcmeGCMRegistrar", "Registering receiver, permission is " + permission);
            context.registerReceiver(receiver, filter, permission, null);
        }
    }

    /**
     * Returns false when any stored value differs from the current device: app version name,
     * Android release string, or the language_country string saved under "timezone". A
     * never-written file fails on the first or second check, because appVersion defaults to
     * "0.0.0" and push_OSVersion defaults to empty.
     */
    public static boolean isRegistrationValid(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Check if app was updated
        final String registeredVersion = prefs.getString("appVersion", "0.0.0");
        final String currentVersion = getAppVersion(context);
        // If getAppVersion returns null, equalsIgnoreCase(null) is false, so the registration
        // counts as stale.
        if (!registeredVersion.equalsIgnoreCase(currentVersion)) {
            Logger.logDebug("AcmeGCMRegistrar", "App version changed from " + registeredVersion + " to " + currentVersion + "; resetting registration id");
            return false;
        }

        // Check the version of android os
        final String registerOSVer = prefs.getString("push_OSVersion", "");
        if ("".equalsIgnoreCase(registerOSVer) || !Build.VERSION.RELEASE.equalsIgnoreCase(registerOSVer)) {
            return false;
        }

        // check timezone and locale
        final String registeredLocale = prefs.getString("timezone", "");
        if ("".equalsIgnoreCase(registeredLocale)) {
            return false;
        }

        // e.g. English in the United States gives "en" and "US", so "en_US". The comparison
        // ignores case.
        String currentLocale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        if (!currentLocale.equalsIgnoreCase(registeredLocale)) {
            return false;
        }
        return true;
    }

    /**
     * Records the values that isRegistrationValid compares against. Until it has run, that check
     * returns false because push_OSVersion is empty.
     */
    public static void saveRegistrationInfo(Context context) {
        // Save current app version
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String appVersion = getAppVersion(context);
        Logger.logDebug("AcmeGCMRegistrar", "Saving regId on app version " + appVersion);
        // getRawOffset is in milliseconds and ignores daylight saving, e.g. UTC+8 gives 28800000 /
        // 1000 = "28800".
        String utcOffsetSeconds = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appVersion", appVersion);
        // The UTC offset is stored under "locale" and the language_country string under
        // "timezone". isRegistrationValid reads only "timezone", for its locale check.
        editor.putString("locale", utcOffsetSeconds);
        editor.putString("timezone", locale);
        editor.putString("push_OSVersion", Build.VERSION.RELEASE);
        editor.commit();
    }

    /**
     * 3000 ms is also the default that getBackoff returns when nothing was saved, so a reset value
     * and a never-set value look the same to readers.
     */
    public static void resetBackoff(Context context) {
        Logger.logDebug("AcmeGCMRegistrar", "resetting backoff for " + context.getPackageName());
        saveBackoff(context, 3000);
    }

    public static int getBackoff(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("backoff_ms", 3000);
    }

    /**
     * get application version
     */
    public static String getAppVersion(Context context) {
        // Returns null for a null context, an empty versionName, or a failed package lookup, so
        // callers comparing versions must handle null.
        if (context == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            String packageName = context.getPackageName();
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            String version = info.versionName;
            if (TextUtils.isEmpty(version)) {
                return null;
            }
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets aplus_start before the start attempt, so the flag is true even if startService then
     * fails.
     */
    private static void startAPlus(Context context) {
        PrefsUtils.putBoolean("aplus_start", true);
        startAPlusService(context);
    }
}
