package com.tormerio.alert;

/**
 * onAlertShown fires once config is applied; canShowAlert gates only the rate alert.
 */
public interface AlertListener
{
    void onAlertShown(AlertManager manager);

    void onAlertFailed(AlertManager manager, Exception e);

    boolean canShowAlert();
}
