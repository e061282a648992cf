/*
 * Decides whether an update alert applies. isUpdateAlertReady needs updateAlerts and a fresh
 * install. shouldShowUpdateAlert instead needs cachedAlerts, an upgraded app and a random roll
 * under showProbability.
 */
package com.tormerio.alert;

import java.util.Map;
import java.util.Random;

public class UpdateAlertManager {

    /**
     * A percentage chance per check; at the default of 0 the alert never shows, and 25 passes on
     * 25 of the 100 values from 0 to 99.
     */
    int showProbability;
    Map updateAlerts;
    Map cachedAlerts;

    private UpdateAlertManager() {}

    private static UpdateAlertManager instance = null;

    public static synchronized UpdateAlertManager getInstance() {
        if (instance == null) {
            instance = new UpdateAlertManager();
        }
        return instance;
    }

    public boolean isUpdateAlertReady() {
        if (updateAlerts == null || updateAlerts.isEmpty()) {
            return false;
        }
        return com.tormerio.session.AppStats.getInstance().isFreshInstall();
    }

    public boolean shouldShowUpdateAlert() {
        com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "update alert probablility is " + showProbability);
        if (cachedAlerts == null || cachedAlerts.isEmpty()) {
            return false;
        }
        // The random roll happens only on an upgrade launch, so other launches always return
        // false.
        if (com.tormerio.session.AppStats.getInstance().isUpgrade()) {
            final int randomvalue = new Random().nextInt(100);

            if (randomvalue < showProbability) { return true; }
        } else {
            com.tormerio.util.Logger.logDebug("ihsupdatealert", "not firsttimelaunchappsinceupdate ");
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
