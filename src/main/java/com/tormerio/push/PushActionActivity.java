/*
 * Carries out the action a push message asks for once the message reaches this screen. Data
 * arrives either as a bundle extra under the package name plus "iHSPushTag" (alert and redirect
 * pushes) or, for tapped notifications, through the static pendingOpenBundle. onResume reads it
 * and either marks a dialog as due or runs handleActions at once; a dialog choice comes back
 * through onActionSelected. An ActionOpen choice sets openViewPending, and onStop then broadcasts
 * the requested view name while this screen is being covered.
 */
package com.tormerio.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import com.tormerio.alert.AlertManager;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.MarketLauncher;

public class PushActionActivity extends BaseActivity
{
	/**
	 * Set to the newest instance in onCreate and reset to null once a dialog choice has been
	 * handled in onActionSelected.
	 */
	protected static PushActionActivity current;
	/**
	 * Push data of the current intent, kept after onResume so that onActionSelected and onStop can
	 * read the action parameters later.
	 */
	protected Bundle alertBundle;
	private boolean alertShown = false;
	/**
	 * True only after an ActionOpen has been handled and before the next onStop or onDestroy; it
	 * gates the open-view broadcast in onStop.
	 */
	private boolean openViewPending = false;
	
	/**
	 * Shared with PushNotificationActivity, which replaces its contents with the data of the
	 * latest notification; read here when the intent carries no push bundle, and emptied in
	 * onDestroy.
	 */
	public static Bundle pendingOpenBundle = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PushActionActivity.current = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();
		// These flags let the screen appear over the lock screen and wake the display, so a push
		// can be handled while the device is locked.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the flag means no open-view broadcast follows destruction; the clears below
		// empty both data sources that onResume reads.
		openViewPending = false;
		super.onDestroy();
		if (alertBundle != null)
			alertBundle.clear();
		getIntent().removeExtra(this.getPackageName() + "iHSPushTag");
		pendingOpenBundle.clear();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		alertShown = false;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra(this.getPackageName() + "iHSPushTag");
		
		if (bundle != null)
		{
			alertBundle = bundle;
			// Bundle.getInt yields 0 when the key is absent, so a missing type takes the default
			// branch. Type 1 (alert) only records that a dialog is due, type 2 (redirect) runs the
			// first action immediately, and anything else just ends the action.
			int type = bundle.getInt("AlertType");
			switch (type)
			{
				case 1:
					alertShown = true;
					break;
				case 2:
					Logger.logDebug("ihsgcmpart","received bundle data is " + bundle.toString());
					handleActions(this.getApplicationContext(), bundle);
					onActionDone();
					break;
				default: onActionDone();
					break;
			}
		}
		else
		{
			// The notification intent built in PushNotificationActivity carries no extra, so its
			// data comes from pendingOpenBundle; if that is empty, handleActions finds no Actions
			// string and the failure is caught inside it.
			if (pendingOpenBundle != null)
			{
				handleActions(this.getApplicationContext(), pendingOpenBundle);
			}
			onActionDone();
		}
	}
	
	@Override
	protected void onStop() 
	{
		// The view name comes from the intent's push bundle when there was one, else from the
		// notification data; an empty or missing name sends nothing.
		if (openViewPending)
		{
			String openView;
			if (alertBundle != null)
				openView = alertBundle.getString("OpenView");
			else
				openView = pendingOpenBundle.getString("OpenView");
			
			Logger.logDebug("ihsPushOpenView", "start activity, open view = " + openView);
			
			if (!TextUtils.isEmpty(openView))
			{
				// Receivers must match both this action string and a category equal to this app's
				// package name to get the view name.
				Intent intent = new Intent("com.tormerio.open.view.ACTION");
				intent.addCategory(this.getPackageName());
				intent.putExtra("OpenView", openView);
				sendBroadcast(intent);
			}
			openViewPending = false;
		}
		
		super.onStop();
		
	}
	
	private void handleActions(Context context, Bundle bundle)
	{
		// Reset first so that only an ActionOpen handled in this call can request the open-view
		// broadcast.
		openViewPending = false;
		String actionsStr = bundle.getString("Actions");
		try
		{
			// Only the first entry of the comma list is acted on, e.g. "5,1" runs ActionDownload
			// and ignores 1. A null Actions string, a non-number or an index past the last
			// ActionType throws here and is swallowed by the catch below.
			String[] actions = actionsStr.split(",");
			Logger.logDebug("ihsgcmpart", "zero action is  " + actions[0]);
			// The number is an ActionType ordinal: 2 is ActionURL and 7 is ActionOpen, while 0
			// (ActionOK) and 1 (ActionCancel) fall to the default branch and do nothing.
			ActionType actionType = ActionType.values()[(Integer.valueOf(actions[0]))];
			Logger.logDebug("ihsgcmpart", "action type is " + actionType);
			switch (actionType)
			{
				case ActionURL:
					String url = bundle.getString("URL");
					if (url != null)
						openUrl(url);
					break;

				case ActionNotRate:
					AlertManager.getInstance().suppressRateAlert();
					break;

				case ActionRate:
					String market = bundle.getString("Market");
					String packageName = bundle.getString("Package");
					openMarket(market, packageName);
					AlertManager.getInstance().suppressRateAlert();
					break;

				case ActionDownload:
					// start market to download
					String market1 = bundle.getString("Market");
					String packageName1 = bundle.getString("Package");
					openMarket(market1, packageName1);
					break;

				case ActionMailTo:
					// send mail
					String mailTo = bundle.getString("Mailto");
					String mailSubject = bundle.getString("MailSubject");
					String mailBody = bundle.getString("MailBody");
					// The mail body is preceded by three blank lines before it is handed to the
					// mail app.
					sendMail(this, mailTo, mailSubject, new StringBuffer().append("\n").append("\n").append("\n").append(mailBody).toString());
					break;

				case ActionOpen:
					// start activity by component or by intent filter
					String packageName2 = bundle.getString("Package");
					String activityName = bundle.getString("Activity");
					String intentFilter = bundle.getString("IntentFilter");
					// An explicit component is used only when the package name is longer than 3
					// characters and the activity name longer than 4; otherwise the intent filter
					// action, if any, is tried.
					if (packageName2 != null && packageName2.length() > 3 && activityName != null && activityName.length() > 4)
						startComponent(this, packageName2, activityName);
					else if (intentFilter != null)
						startActivityForAction(this, intentFilter);
					// Set even when neither launch happened, so onStop still broadcasts any
					// OpenView value.
					openViewPending = true;
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void startActivityForAction(Context context, String action)
	{
		if (action != null)
		{
			try
			{
				Logger.logDebug("ihsgcmpart", "use intent filter to start activity, action is " + action);
				trackAction(context, "StartActivity");
				Intent intent = new Intent();
				intent.setAction(action);
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void startComponent(Context context, String packageName, String activityName)
	{
		if (packageName != null && activityName != null)
		{
			try
			{
				trackAction(context, "StartActivity");
				Intent intent = new Intent();
				intent.setClassName(packageName, activityName);
				// NEW_TASK starts the target in its own task, and CLEAR_TOP brings an already
				// running instance of it forward instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void sendMail(Context context, String mailTo, String subject, String content)
	{
		if (mailTo != null)
		{
			try
			{
				trackAction(context, "SendEmail");

				Uri uri = Uri.parse("mailto:" + mailTo);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				if (subject != null)
					it.putExtra(Intent.EXTRA_SUBJECT, subject);
				if (content != null)
					it.putExtra(Intent.EXTRA_TEXT, content);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(it);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void openUrl(String url)
	{
		try
		{
			trackAction(this.getApplicationContext(), "GotoUrl");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void openMarket(String marketName, String packageName)
	{
		// Nothing is launched unless both the market name and the package name are non-empty.
		if (!TextUtils.isEmpty(marketName) && !TextUtils.isEmpty(packageName))
			MarketLauncher.getInstance().openMarket(this, marketName, packageName);
	}

	
	private void trackAction(Context context, String type)
	{
		// Each click is reported twice, as a simple event and as a categorized event labelled with
		// the app's package name; e.g. type "GotoUrl" gives HSPushAlert_Message_GotoUrl_Clicked.
		HSAnalytics.getInstance().logSimpleEvent("HSPushAlert_Message_" + type + "_Clicked");
		HSAnalytics.getInstance().sendEvent(
				"iHandyAlerts_Events",
				"iHandyAlerts_PushAlert_MarketingType_" + type + "_Invoked", 
				AppUtils.appContext.getPackageName(), 
				null);
	}
	
	
	/**
	 * Handles a button chosen in the alert dialog with the same per-action behaviour as
	 * handleActions, but reads its parameters from alertBundle, which onResume must have filled
	 * first.
	 */
	protected void onActionSelected(int actionType)
	{
		// actionType must be a valid ActionType ordinal; unlike in handleActions there is no catch
		// here, so an out-of-range value throws to the caller.
		ActionType type = ActionType.values()[actionType];
		openViewPending = false;
		switch (type)
		{
			case ActionURL:
				String url = alertBundle.getString("URL");
				if (url != null)
					openUrl(url);
				break;

			case ActionNotRate:
				AlertManager.getInstance().suppressRateAlert();
				break;

			case ActionRate:
				String market = alertBundle.getString("Market");
				String packageName = alertBundle.getString("Package");
				openMarket(market, packageName);
				AlertManager.getInstance().suppressRateAlert();
				break;

			case ActionDownload:
				// start market to download
				String market1 = alertBundle.getString("Market");
				String packageName1 = alertBundle.getString("Package");
				openMarket(market1, packageName1);
				break;

			case ActionMailTo:
				// send mail
				String mailTo = alertBundle.getString("Mailto");
				String mailSubject = alertBundle.getString("MailSubject");
				String mailBody = alertBundle.getString("MailBody");
				sendMail(this, mailTo, mailSubject, new StringBuffer().append("\n").append("\n").append("\n").append(mailBody).toString());
				break;

			case ActionOpen:
				// start activity by component or by intent filter
				String packageName2 = alertBundle.getString("Package");
				String activityName = alertBundle.getString("Activity");
				String intentFilter = alertBundle.getString("IntentFilter");
				if (packageName2 != null && packageName2.length() > 3 && activityName != null && activityName.length() > 4)
					startComponent(this, packageName2, activityName);
				else if (intentFilter != null)
					startActivityForAction(this, intentFilter);
                openViewPending = true;
				break;

			default:
				break;
		}
		// Cleared after every choice, including ActionOK and ActionCancel, which otherwise do
		// nothing.
		PushActionActivity.current = null;
	}
	
	/**
	 * Empty hook that onResume calls whenever no dialog is due; a subclass can override it.
	 */
	protected void onActionDone()
	{

	}
	
	/**
	 * True only between an onResume that saw AlertType 1 and the next onResume.
	 */
	public boolean isAlertShown()
	{
		return alertShown;
	}

}
