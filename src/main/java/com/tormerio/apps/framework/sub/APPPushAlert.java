/*
 * Only passes the service name APPPushAlert to PushMsgAlertService; all handling is inherited.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.alert.PushMsgAlertService;

/**
 * This app's service for pushes with a GCMType: opens HSPushActivitySub with the push data.
 */
public class APPPushAlert extends PushMsgAlertService {
    public APPPushAlert() {
        super("APPPushAlert");
    }
}
