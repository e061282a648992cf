package com.tormerio.alert;

/**
 * onAlertConfigLoaded fires once config is applied; canShowAlert gates only the rate alert.
 */
public interface AlertListener
{
    void onAlertConfigLoaded(AlertManager manager);

    void onAlertConfigFailed(AlertManager manager, Exception e);

    boolean canShowAlert();
}
