/*
 * Builds and runs the library's standard alert dialog from a config map. Its Title and Body may be
 * plain strings or per-language maps, and its Actions list supplies up to three buttons. A
 * constructor fills in the title, message, icon and buttons and records whether content is
 * missing, and the manager checks isContentValid before calling show. show tags each button with
 * its action index, and onClick reads that tag back. performAction then runs the action's Type
 * against the shared AlertManager flags and analytics, naming events after the static current
 * alert type.
 */
package com.tormerio.alert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Button;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.MarketLauncher;

import java.util.List;
import java.util.Map;

public class AlertDialogView extends AlertDialog implements DialogInterface.OnClickListener
{
    /**
     * Dialog button id for each action index. The two constructors fill it in different orders, so
     * the tags set in show are what turn a clicked button back into its action.
     */
    private int[]   buttonIds       = new int [3];
    /**
     * Action maps from the config's Actions entry, each read for Text and Type and, for GoToURL,
     * URL; null when the config has no Actions.
     */
    private List    actions;
    /**
     * Set when Title or Body gives null from getLocalizedValue, meaning the key is absent, not a
     * string or map, or has no entry for the language or "en".
     */
    private boolean hasMissingContent = false;

    /**
     * Default-themed dialog that showAlert uses below Ice Cream Sandwich.
     */
    public AlertDialogView(Context context, Map alertData, AlertHost managerObject)
    {
        super(context);

        String alertTitle = AlertManager.getLocalizedValue(alertData, "Title");
        if (null == alertTitle)
        {
            hasMissingContent = true;
        }
        String alertMsg = AlertManager.getLocalizedValue(alertData, "Body");
        if (null == alertMsg)
        {
            hasMissingContent = true;
        }
        // Without Actions no button is set, and isContentValid rejects the alert.
        List actionList = (List) alertData.get("Actions");

        // 0 shows no icon.
        this.setIcon(AlertManager.getInstance().getIconResId());
        this.setTitle(alertTitle);
        this.setMessage(alertMsg);
        // Not cancellable, so the back key does not close it and the user must pick a button.
        this.setCancelable(false);

        this.actions = actionList;

        // Action 0 goes to the negative slot, action 1 to the neutral slot and action 2 to the
        // positive slot. Actions past the third get no button.
        buttonIds[0] = DialogInterface.BUTTON2;
        buttonIds[1] = DialogInterface.BUTTON3;
        buttonIds[2] = DialogInterface.BUTTON1;

        // Stops at the smaller of the action count and three, and a null list sets no buttons; for
        // example, five actions give three buttons and the last two are never reachable.
        for (int i = 0; null != actions && i < actions.size() && i < buttonIds.length; i++)
        {
            String alertButtonTitle = AlertManager.getLocalizedValue((Map) actions.get(i), "Text");
            Logger.logDebug("iHSAlertLibrary", "button title=" + alertButtonTitle);
            // Every button shares this dialog as its listener, and onClick tells them apart by
            // their tags.
            this.setButton(buttonIds[i], alertButtonTitle, this);
        }

        Logger.logDebug("iHSAlertLibrary", "hsalertview create end");

    }

    /**
     * Holo dark dialog that showAlert uses from Ice Cream Sandwich up.
     */
    @SuppressLint("InlinedApi")
    public AlertDialogView(Context context, Map alertData, AlertHost managerObject, String version)
    {
        super(context, AlertDialog.THEME_HOLO_DARK);

        String alertTitle = AlertManager.getLocalizedValue(alertData, "Title");
        
        if (null == alertTitle)
        {
            hasMissingContent = true;
        }
        String alertMsg = AlertManager.getLocalizedValue(alertData, "Body");
        if (null == alertMsg)
        {
            hasMissingContent = true;
        }
        List actionList = (List) alertData.get("Actions");

        this.setIcon(AlertManager.getInstance().getIconResId());
        this.setTitle(alertTitle);
        this.setMessage(alertMsg);
        this.setCancelable(false);

        this.actions = actionList;

        Logger.logDebug("iHSAlertLibrary", "os version=" + Build.VERSION.SDK_INT + ", icecream="
                + Build.VERSION_CODES.ICE_CREAM_SANDWICH);

        // Reverses the other constructor's order: action 0 becomes the positive button, action 1
        // the neutral one and action 2 the negative one.
        buttonIds[0] = DialogInterface.BUTTON1;
        buttonIds[1] = DialogInterface.BUTTON3;
        buttonIds[2] = DialogInterface.BUTTON2;

        Logger.logDebug("iHSAlertLibrary", "new order");

        for (int i = 0; null != actions && i < actions.size() && i < buttonIds.length; i++)
        {
            String alertButtonTitle = AlertManager.getLocalizedValue((Map) actions.get(i), "Text");
            Logger.logDebug("iHSAlertLibrary", "button title=" + alertButtonTitle);
            this.setButton(buttonIds[i], alertButtonTitle, this);
        }

        Logger.logDebug("iHSAlertLibrary", "hsalertview create end");

    }

    // perform actions
    public static void performAction(Map buttonAction)
    {
        // Type is the action's AlertButtonAction ordinal, given as a number or a numeric string.
        // Type 3 gives values()[3], Rate, and "6" gives HateAndEmailTo; text that is not a number,
        // or a value outside 0 to 6, throws.
        final AlertButtonAction action = AlertButtonAction.values()[Integer.valueOf(
                String.valueOf(buttonAction.get("Type"))).intValue()];

        AlertManager hsAlertManager = AlertManager.getInstance();

        // Any button, OK and Cancel included, clears the pending rate and promote flags before its
        // own action runs.
        hsAlertManager.rateAlertPending = false;
        hsAlertManager.promoteAlertShown = false;

        String alertName = "";
        String actionStr = "";
        // Event names follow the alert that showAlert or showCustomRateAlert stored before the
        // dialog opened. The custom rate alert reports under the same names as the plain rate
        // alert.
        switch (AlertManager.currentAlertType)
        {
        case HSRateAlert:
        case HSCustomRateAlert:
            alertName = "HSRateAlert";
            actionStr = "RateAlert";
            break;
        case HSUpdateAlert:
            alertName = "HSUpdateAlert";
            actionStr = "UpdateAlert";
            break;
        case HSFirstLauncherAlert:

            alertName = "HSFirstLauncherAlert";
            actionStr = "FirstLauncherAlert";
            break;
        case HSMessageAlert:
            alertName = "HSMessageAlert";
            actionStr = "MessageAlert";
            break;
        case HSPromoteAlert:
            alertName = "HSPromoteAlert";
            actionStr = "PromoteAlert";
            break;
        case HSExitAlert:
            alertName = "HSExitAlert";
            actionStr = "ExitAlert";
            break;
        default:
            break;
        }

        HSAnalytics analytics = HSAnalytics.getInstance();

        switch (action)
        {
        case GoToURL:
            analytics.logSimpleEvent(alertName + "_GoToURLButton_Clicked");
            analytics.sendEvent("iHandyAlerts_Events", "iHandyAlerts_" + actionStr + "_GoToURLButton_Clicked",
                    AppUtils.appContext.getPackageName(), null);

            // go to URL
            hsAlertManager.openUrl((String) buttonAction.get("URL"));
            hsAlertManager.actionTaken = true;
            break;
        case Rate:
            analytics.logSimpleEvent(alertName + "_RateButton_Clicked");
            analytics.sendEvent("iHandyAlerts_Events", "iHandyAlerts_" + actionStr + "_RateButton_Clicked",
                    AppUtils.appContext.getPackageName(), null);

            // Rate opens this app's store page and then stores the permanent no-popup flag, which
            // ExitAlertConfig also checks, so the exit alert stops as well.
            MarketLauncher.getInstance().openApp(AppUtils.currentActivity);
            hsAlertManager.actionTaken = true;
            hsAlertManager.exitAlertPending = false;
            hsAlertManager.suppressRateAlert();
            break;

        case DoNotRate:
            // do not rate alert for forever
            hsAlertManager.exitAlertPending = false;
            hsAlertManager.suppressRateAlert();
            break;

        case Download:

            analytics.logSimpleEvent(alertName + "_DownloadButton_Clicked");
            analytics.sendEvent("iHandyAlerts_Events", "iHandyAlerts_" + actionStr + "_DownloadButton_Clicked",
                    AppUtils.appContext.getPackageName(), null);

            // Market and URL scheme are read from PromoteAlertManager's static fields.
            MarketLauncher.getInstance().openMarket(AppUtils.currentActivity, PromoteAlertManager.selectedMarket,
                    PromoteAlertManager.selectedUrlScheme);
            hsAlertManager.actionTaken = true;
            break;

        case HateAndEmailTo:
            analytics.logSimpleEvent(alertName + "_HateAndEmailToButton_Clicked");
            analytics.sendEvent("iHandyAlerts_Events", "iHandyAlerts_" + actionStr + "_HateAndEmailToButton_Clicked",
                    AppUtils.appContext.getPackageName(), null);

            Logger.logDebug("ihsinit", "start hate email now...");

            // sendHateEmail reads the address, title and contents itself from the remote config.
            hsAlertManager.sendHateEmail(AppUtils.appContext, hsAlertManager.getEmailAddress(),
                    hsAlertManager.getEmailTitle(), hsAlertManager.getEmailContents());
            hsAlertManager.actionTaken = true;
            hsAlertManager.exitAlertPending = false;
            hsAlertManager.suppressRateAlert();
            break;

        // OK and Cancel end here, so they only clear the flags above.
        default:
            break;
        }
    }

    /**
     * True only when Title and Body both resolved and at least one action exists; showAlert opens
     * nothing otherwise.
     */
    public boolean isContentValid()
    {
        return !hasMissingContent &&
                null != actions &&
                actions.size() >= 1;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // The tag is the action index stored in show, so the same lookup works under either
        // constructor's button order.
        Button button = (Button) this.getButton(whichButton);
        int actionIndex = (Integer) button.getTag();

        Map theAction = (Map) actions.get(actionIndex);
        performAction(theAction);
    }

    @Override
    public void show()
    {
        // Buttons exist only once super.show has created the dialog, since getButton returns null
        // before that, so the tags are set afterwards. actions must be non-null here, which
        // isContentValid ensures on the showAlert path.
        super.show();

        // each button remembers the index of its action
        for (int i = 0; i < actions.size() && i < buttonIds.length; i++)
        {
            Button alertButton = getButton(buttonIds[i]);
            alertButton.setTag(i);
        }

    }

}
