/*
 * Only gives PushIntentService the service name APPPushReceiver; every part of receiving is
 * inherited from it.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.gcm.registration.PushIntentService;

/**
 * This app's push intake service: GCMBroadcastReceiver and the APlus service send every push,
 * token and registration result here by class name.
 */
public class APPPushReceiver extends PushIntentService {
    public APPPushReceiver() {
        super("APPPushReceiver");
    }
}
