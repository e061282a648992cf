/*
 * Relays every push broadcast it receives to the APPPushReceiver service. It logs the action,
 * re-targets the same intent (extras included) at that service and starts it, then sets RESULT_OK
 * for ordered broadcasts.
 */
package com.tormerio.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.util.Logger;

/**
 * 接收推送广播，只负责把消息转给APPPushReceiver服务处理
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.logDebug("iHSGCMBroadcastReceiver", "onReceive: " + intent.getAction());

		intent.setClassName(context, "com.tormerio.apps.framework.sub.APPPushReceiver");
		context.startService(intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
