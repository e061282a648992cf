/*
 * Entry screen for an incoming push: onResume takes the bundle under "iHSPushTag" once, logs
 * receipt, normalizes the data with copyAlertData, then branches on the AlertType ordinal. A
 * notification (0) posts a status bar entry whose tap opens the action screen, with the data
 * parked in PushActionActivity.pendingOpenBundle. An alert (1) or redirect (2) plays sound or
 * vibrates as asked, then starts the action screen directly with the bundle under the
 * package-prefixed key. The integer AlertType written here is what PushActionActivity.onResume
 * switches on, and SessionFlags.enabled is set per type.
 */
package com.tormerio.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;
import com.tormerio.alert.AlertManager;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;

public class PushNotificationActivity extends BaseActivity
{
	/**
	 * Emptied at the start of each onResume and refilled by copyAlertData.
	 */
	private Bundle alertBundle = new Bundle();

	/**
	 * One player shared by all instances and reused for every default-sound playback.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();
	
	private int resolveIcon(String icon)
	{
		// The result is AlertManager's icon resource whether the name is null, "default" or
		// anything else.
		int resId = AlertManager.getInstance().getIconResId();
		if (icon != null)
		{
			if ("default".equalsIgnoreCase(icon))
				resId = AlertManager.getInstance().getIconResId();
		}
		return resId;
	}
	
	private void playDefaultSound(Context context)
	{
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		try
		{
			// the shared player must be idle before a new data source is set
			mediaPlayer.reset();
			mediaPlayer.setDataSource(context, notification);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Playback is skipped when the ring stream is muted; the sound then plays once on that
			// same stream.
			if (am.getStreamVolume(AudioManager.STREAM_RING) != 0)
			{
				Logger.logDebug("ihsgcm", "start play default notification sound");
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void showNotification(Context context, Bundle bundle)
	{
		String message = bundle.getString("Body");
		String title = bundle.getString("Title");
		// A null body or title is shown as empty text.
		if (message == null)
			message = "";
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(bundle.getInt("Icon"), message, System.currentTimeMillis());
		// AUTO_CANCEL removes the entry from the status bar once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		String sound = bundle.getString("Sound");
		if (sound != null)
		{
			// "default" in any case uses the system notification sound; any other value is taken
			// as a sound URI.
			if ("default".equalsIgnoreCase(sound))
			{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			else
			{
				try
				{
					notification.sound = Uri.parse(sound);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if (bundle.getBoolean("Vibrate"))
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		Intent intent = new Intent();
        // The tap intent carries no extras, so the action screen reads this static copy instead,
        // and a newer notification's data replaces the older one's.
        PushActionActivity.pendingOpenBundle.clear();
        PushActionActivity.pendingOpenBundle.putAll(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Logger.logDebug("ihsgcmpart", "notification:budnle data is " + PushActionActivity.pendingOpenBundle.toString());
		intent.setClassName(getApplicationContext(), "com.tormerio.apps.framework.sub.HSPushActionActivitySub");
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		if (title == null)
			title = "";
		notification.setLatestEventInfo(context, title, message, contentIntent);
		// The fixed id 0 means each new push notification replaces the previous one instead of
		// adding another.
		nm.notify(0, notification);
	}
	
	private void copyAlertData(Context context, Bundle bundle, Bundle destBundle)
	{
		// Copies only the keys the action screen reads, turning Icon into a resource id and
		// Vibrate from text into a boolean: Boolean.valueOf gives true only for "true" in any
		// case, and a missing value gives false.
		destBundle.putInt("Icon", resolveIcon(bundle.getString("Icon")));
		destBundle.putString("Title", bundle.getString("Title"));
		destBundle.putString("Body", bundle.getString("Body"));
		destBundle.putString("Sound", bundle.getString("Sound"));
		String vibrate = bundle.getString("Vibrate");
		destBundle.putBoolean("Vibrate", vibrate != null ? Boolean.valueOf(vibrate).booleanValue() : false);
		String actionTypes = bundle.getString("Actions");
		destBundle.putString("Actions", actionTypes);
		
		try
		{
			// Label keys are copied only for listed actions, e.g. "1,4" copies ActionCancel and
			// ActionRate; a bad entry stops the copying there, but the parameters below are still
			// copied.
			for (String actionType : actionTypes.split(","))
			{
				Logger.logDebug("iHSSession", "action type is " + actionType);
				ActionType type = ActionType.values()[(Integer.valueOf(actionType))];
				switch (type)
				{
					case ActionOK:
						destBundle.putString("ActionOK", bundle.getString("ActionOK"));
						break;

					case ActionCancel:
						destBundle.putString("ActionCancel", bundle.getString("ActionCancel"));
						break;

					case ActionURL:
						destBundle.putString("ActionURL", bundle.getString("ActionURL"));
						break;

					case ActionNotRate:
						destBundle.putString("ActionNotRate", bundle.getString("ActionNotRate"));
						break;

					case ActionRate:
						destBundle.putString("ActionRate", bundle.getString("ActionRate"));
						break;

					case ActionDownload:
						destBundle.putString("ActionDownload", bundle.getString("ActionDownload"));
						break;

					case ActionMailTo:
						destBundle.putString("ActionMailTo", bundle.getString("ActionMailTo"));
						break;

					case ActionOpen:
						destBundle.putString("ActionOpen", bundle.getString("ActionOpen"));
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Action parameters are copied whether or not an action uses them, and absent keys are
		// stored as null.
		destBundle.putString("URL", bundle.getString("URL"));
		destBundle.putString("Market", bundle.getString("Market"));
		destBundle.putString("Package", bundle.getString("Package"));
		destBundle.putString("Activity", bundle.getString("Activity"));
		destBundle.putString("IntentFilter", bundle.getString("IntentFilter"));
		destBundle.putString("Mailto", bundle.getString("Mailto"));
		destBundle.putString("MailSubject", bundle.getString("MailSubject"));
		destBundle.putString("MailBody", bundle.getString("MailBody"));
		destBundle.putString("OpenView", bundle.getString("OpenView"));
	}
	
	private void startAlertActivity(Bundle bundle)
	{
		Intent intent = new Intent();
		// The key is prefixed with the package name, which matches what
		// PushActionActivity.onResume reads.
		intent.putExtra(this.getPackageName() + "iHSPushTag", bundle);
		intent.setClassName(getApplicationContext(), "com.tormerio.apps.framework.sub.HSPushActionActivitySub");
		startActivity(intent);
	}
	
	private void logReceived(String gcmType, String alertType)
	{
		try
		{
			HSAnalytics.getInstance().logSimpleEvent("HSPushAlert_Message_Received");
			// The event name embeds both raw type strings, e.g. GCMType "x" and AlertType "1" give
			// iHandyAlerts_PushAlert_GCMType_x_AlertType_1_Received.
			HSAnalytics.getInstance().sendEvent(
					"iHandyAlerts_Events", 
					"iHandyAlerts_PushAlert_GCMType_" + gcmType + "_AlertType_" + alertType + "_Received", 
					AppUtils.appContext.getPackageName(), null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void vibrate(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A single buzz of 1000 ms.
		vibrator.vibrate(1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getIntent().removeExtra(this.getPackageName() + "iHSPushTag");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		alertBundle.clear();
		Intent intent = getIntent();
		
		// Unlike the prefixed key written for the action screen, the incoming push uses the plain
		// key.
		Bundle bundle = intent.getBundleExtra("iHSPushTag");
		// Taken once: a later resume, e.g. back from the alert, shows the push no more.
		intent.removeExtra("iHSPushTag");
		if (bundle != null)
		{
			String gcmType = bundle.getString("GCMType");
			// Both type strings must be present; otherwise the push is silently ignored.
			if (gcmType != null)
			{
				String alertType = bundle.getString("AlertType");
				if (alertType != null)
				{
					logReceived(gcmType, alertType);
					try
					{
						copyAlertData(this.getApplicationContext(), bundle, alertBundle);
						// The AlertType text is a NotificationType ordinal: "0" notification, "1"
						// alert, "2" redirect. A bad value throws into the catch after
						// copyAlertData has already run and receipt has been logged.
						NotificationType type = NotificationType.values()[(Integer.valueOf(alertType))];
						switch (type)
						{
							case HSPUSH_NOTIFICATION:
								SessionFlags.enabled = false;
								// The integer stored here is the one PushActionActivity switches
								// on, with the same 0, 1, 2 meaning.
								alertBundle.putInt("AlertType", 0);
								showNotification(this.getApplicationContext(), alertBundle);
								break;

							case HSPUSH_ALERT:
								SessionFlags.enabled = true;
								alertBundle.putInt("AlertType", 1);
								String sound = alertBundle.getString("Sound");
								// Only the default sound is played on this path; a custom sound
								// URI is not used.
								if (sound != null && "default".equalsIgnoreCase(sound))
									playDefaultSound(this.getApplicationContext());
								if (alertBundle.getBoolean("Vibrate"))
									vibrate(this.getApplicationContext());
								startAlertActivity(alertBundle);
								break;

							case HSPUSH_REDIRECT:
								SessionFlags.enabled = false;
								alertBundle.putInt("AlertType", 2);
								String sound1 = alertBundle.getString("Sound");
								if (sound1 != null && "default".equalsIgnoreCase(sound1))
									playDefaultSound(this.getApplicationContext());
								if (alertBundle.getBoolean("Vibrate"))
									vibrate(this.getApplicationContext());
								startAlertActivity(alertBundle);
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
			}
		}
	}
}
