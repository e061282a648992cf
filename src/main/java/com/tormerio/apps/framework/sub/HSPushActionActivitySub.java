/*
 * Shows the dialog from onResume once the parent reports an alert, and passes itself as the
 * listener. It finishes as soon as an action is selected or done.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.push.ActionListener;
import com.tormerio.push.PushActionActivity;
import com.tormerio.push.PushAlertHandler;

/**
 * This app's push action activity: shows a push alert (type 1) as a dialog whose buttons run the
 * push's actions, and closes once an action is done.
 */
public class HSPushActionActivitySub extends PushActionActivity implements ActionListener {
    /**
     * onResume runs again after every pause, so this flag keeps a second dialog from opening over
     * the first.
     */
    private boolean dialogShown = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (isAlertShown() && !dialogShown) {
            dialogShown = true;
            new PushAlertHandler().showAlert(this, alertBundle, this);
        }
    }

    @Override
    public void onActionSelected(int actionType) {
        super.onActionSelected(actionType);
        // The parent handles the selected action first; then the activity closes.
        finish();
    }

    @Override
    protected void onActionDone() {
        finish();
    }
}
