/*
 * The activity finishes right after the parent's onResume has run, so it never stays on screen.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.push.PushNotificationActivity;

/**
 * This app's push activity without UI: PushNotificationActivity posts the notification or opens
 * HSPushActionActivitySub, then this closes.
 */
public class HSPushActivitySub extends PushNotificationActivity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
