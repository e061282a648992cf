/*
 * Handles queued push intents one at a time on the IntentService worker thread. onHandleIntent
 * tags each intent with a platform extra ("APlus" or "Android") chosen from its action, then
 * routes it to registration, token, message or retry handling. A new token goes through
 * handleTokenReceived in three steps. It is uploaded to a token server with device details unless
 * it is unchanged and still valid, broadcast inside the app, and posted on the EventBus. Messages
 * are re-targeted to one of two services, and upload and registration state is kept through
 * GcmRegistrar.
 */
package com.tormerio.gcm.registration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.events.EventBus;
import com.tormerio.events.GcmTokenEvent;
import com.tormerio.gcm.GcmErrorHandler;
import com.tormerio.remote.UrlLoader;
import com.tormerio.remote.UrlLoaderCallback;
import com.tormerio.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PushIntentService extends IntentService {
	protected PushIntentService(String name) {
		super(name);
	}

	/**
	 * Reads the token and platform extras, which onHandleIntent or handleRegistration set earlier,
	 * and passes them to uploadToken.
	 */
	private void handleToken(final Context context, final Intent intent) {
		final String token = intent.getStringExtra("token");
		final String platform = intent.getStringExtra("platform");
		uploadToken(context, platform, token);
	}

	private void uploadToken(final Context context, final String platform, final String token) {
		final String oldToken = GcmRegistrar.getToken(context, platform);

		// Skips the upload only when GcmRegistrar reports the saved registration valid and the
		// token equals the one saved for this platform; a first token or a changed one is always
		// sent.
		if ( !( GcmRegistrar.isRegistrationValid(context) && token.equals(oldToken) ) ) {
			final String pkgName = context.getPackageName();

			UrlLoader loader = new UrlLoader(new UrlLoaderCallback() {
				@Override
				public void onLoadFailed(UrlLoader loader, Exception exception) {
					Logger.logDebug("ihsPushReceiver", "update to server failed, error =" + exception.getMessage());
					// Failure records only the transfer state and leaves the saved token as it
					// was.
					GcmRegistrar.saveTransState(context, platform, false);
				}

				@Override
				public void onLoaded(UrlLoader loader) {
					Logger.logDebug("ihsPushReceiver", "update to server successful");
					GcmRegistrar.saveRegistrationInfo(context);
					GcmRegistrar.saveTransState(context, platform, true);
					// The token is saved only after the server accepted it, so after a failed
					// upload the next call still sees a different or missing old token and uploads
					// again.
					GcmRegistrar.saveToken(context, platform, token);
				}
			});

			StringBuffer url = new StringBuffer();

			// The debug server is used whenever Logger.isDebuggable() is true, whatever the
			// package; otherwise the package name prefix picks one of three servers.
			if (Logger.isDebuggable()) {
				url.append("http://debug.token-server.example:8080/MobileAppServlet/MobileAppServlet?Token=");
			}
			else if ( (pkgName.startsWith("com.ihandysoft.")) ) {
				url.append("http://token-a.example/MobileAppServlet?Token=");
			}
			else if ((pkgName.startsWith("com.moplus."))){
				url.append("http://token-b.example/token?Token=");
			}
			else {
				url.append("http://token-c.example/token?Token=");
			}

			// Every query value passes through encodeParam except the time zone, which is a plain
			// integer.
			url.append(encodeParam(token));
			url.append("&AppName=");
			url.append(encodeParam(pkgName));
			url.append("&Version=");
			url.append(encodeParam(String.valueOf(GcmRegistrar.getAppVersion(context))));
			url.append("&TimeZone=");
			// Raw offset in milliseconds divided by 1000 gives seconds east of UTC, without
			// daylight saving; a UTC+8 zone sends 28800000 / 1000 = 28800.
			url.append(String.valueOf((TimeZone.getDefault().getRawOffset() / 1000)));
			url.append("&Locale=");
			// Language and country are joined by an underscore, so en and US give en_US.
			url.append(encodeParam(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
			url.append("&Platform=");
			url.append(encodeParam(platform));
			url.append("&OSVersion=");
			url.append(encodeParam(Build.VERSION.RELEASE));

			// Old_Token is added only when an earlier token exists and differs from the new one
			// ignoring case.
			if (oldToken != null && ! oldToken.equalsIgnoreCase(token)) {
				url.append("&Old_Token=");
				url.append(encodeParam(oldToken));
			}

			// The outcome arrives later through the callback above, not here.
			loader.load(url.toString());
			Logger.logDebug("ihsPushReceiver", "send to server end, url is " + url.toString());
		}
	}

	private static String encodeParam(final String value) {
		// String.valueOf turns a null argument into the text "null", so a missing value is sent as
		// that word instead of throwing.
		String text = String.valueOf(value);
		try {
			// Every Java platform must support UTF-8, so the fallback that returns the raw text is
			// not expected to run.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private void handleTokenReceived(final Intent intent) {
		// Upload, app broadcast and EventBus event run in this order, and all three read the same
		// token and platform extras.
		handleToken(getApplicationContext(), intent);
		broadcastTokenUpdated(getApplicationContext(), intent);
		reportToken(intent);
	}

	private void broadcastTokenUpdated(final Context context, final Intent intent) {

		Intent tokenIntent = new Intent("com.tormerio.push.token.updated.ACTION");
		// The package name as category limits delivery to receivers whose filter lists that
		// category; all extras, token and platform included, are copied over.
		tokenIntent.addCategory(context.getPackageName());
		tokenIntent.putExtras(intent.getExtras());
		context.sendBroadcast(tokenIntent);
	}

	private void handleMessage(final Intent intent) {
		final Bundle bundle = intent.getExtras();
		final String type = intent.getStringExtra("GCMType");
		Logger.logDebug("ihsPushReceiver", "msg bundle is " + bundle + ", type is " + type);

		// A message with no extras is dropped. If its extras hold GCMType it goes to the alert
		// service, otherwise to the message service, and both reuse this intent with only its
		// target class changed.
		if (bundle != null) {
			if (bundle.getString("GCMType") != null) {
				forwardToAlert(getApplicationContext(), intent);
			}
			else {
				forwardToMsgProcedure(getApplicationContext(), intent);
			}
		}
	}

	private void forwardToMsgProcedure(final Context context, final Intent intent) {
		intent.setClassName(context, "com.tormerio.apps.framework.sub.APPPushMsgProcedure");
		context.startService(intent);
	}

	private void handleRegistration(final Intent intent) {
		final String token = intent.getStringExtra("registration_id");
		final String error = intent.getStringExtra("error");
		final String removed = intent.getStringExtra("unregistered");
		Logger.logDebug("ihsPushReceiver", "handle GCM token, token is " + token + ", error is " + error);
		if (token != null) {
			// A token arrived: the retry receiver is registered and the wait since
			// GcmRegistrar.lastRegisterTimeMs is logged, e.g. a request at 1000 ms and a reply at
			// 4500 ms logs 3500ms.
			GcmRegistrar.registerRetryReceiver(getApplicationContext());
			long tokenWaitMs = System.currentTimeMillis() - GcmRegistrar.lastRegisterTimeMs;
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("Time Used", String.valueOf(tokenWaitMs)+"ms");
			HSAnalytics.getInstance().logEvent("GCM_Get_Token_Time", paramMap);
			// Copied to the token extra because handleToken and reportToken read that key, not
			// registration_id.
			intent.putExtra("token", token);
			handleTokenReceived(intent);
		}
		else if (removed != null) {
			// An unregistration marks the Android transfer state as not sent.
			GcmRegistrar.saveTransState(getApplicationContext(), "Android", false);
		}
		// SERVICE_NOT_AVAILABLE goes to GcmErrorHandler, other errors are broadcast
		else if (error != null){
			// Every error is logged to analytics before it is routed.
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("Error Msg", error);
			HSAnalytics.getInstance().logEvent("GCM_Get_Token_Failed", paramMap);
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				GcmErrorHandler.handleError(getApplicationContext(), error);
			}
			else {
				Intent failedIntent = new Intent("com.tormerio.gcm_get_token_failed_action");
				failedIntent.addCategory(getPackageName());
				failedIntent.putExtra("errorinfo", error);
				getApplicationContext().sendBroadcast(failedIntent);
			}
		}	
	}

	private void forwardToAlert(final Context context, final Intent intent) {
		intent.setClassName(context, "com.tormerio.apps.framework.sub.APPPushAlert");
		context.startService(intent);
	}

	private void reportToken(final Intent intent) {
		final String token = intent.getStringExtra("token");
		final String platform = intent.getStringExtra("platform");
		GcmTokenEvent tokenEvent = new GcmTokenEvent(token, platform);
		EventBus.getInstance().dispatch(tokenEvent);
	}


	/**
	 * This method will be called for every intent that has been enqueued, sequentially.
	 * The intent is dispatched by its action.
	 */
	@Override
	public final void onHandleIntent(final Intent intent) {

		Logger.logDebug("ihsPushReceiver", "handle intent entrance," );
		String action = intent.getAction();
		Logger.logDebug("ihsPushReceiver", "handle intent entrance, action is " + action );
		// Action names match ignoring case, and an action that matches none of the branches is
		// ignored.
		if (action.equalsIgnoreCase("com.tormerio.APlus.Token.Received.ACTION")) {
			intent.putExtra("platform", "APlus");
			handleTokenReceived(intent);
		}
		else if (action.equalsIgnoreCase("com.tormerio.APlus.Received.MSG")) {
			intent.putExtra("platform", "APlus");
			handleMessage(intent);
		}
		else if (action.equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
			intent.putExtra("platform", "Android");
			handleMessage(intent);
		}
		else if (action.equalsIgnoreCase("com.google.android.c2dm.intent.REGISTRATION")) {
			intent.putExtra("platform", "Android");
			handleRegistration(intent);
		}
		else if (action.equalsIgnoreCase("com.google.android.gcm.intent.RETRY")) {
			// Sender IDs are kept as one comma-separated string in the preferences file named
			// after the package, so "a,b" re-registers with [a, b]; with nothing stored the retry
			// does nothing.
			String senders = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("sender_ids", null);
			if (senders != null) {
				GcmRegistrar.sendRegisterIntent(getApplicationContext(), senders.split(","));
			}
		}
	}
}
