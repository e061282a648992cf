/*
 * Keeps one shared map of message alerts, keyed by alert key, that is loaded from stored
 * configuration when the single instance is first created. updateAlerts merges a remote map into
 * it, keeping each alert's shown state, and saves it. getTopAlert filters the map through
 * isEligible, ranks the survivors with comparePriority, marks the winner as shown and saves again.
 * Both methods mutate and persist the same map.
 */
package com.tormerio.alert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageAlertManager {

    /**
     * Maps each alert key to that alert's own field map; getInstance sets it to a HashMap, which
     * the save calls rely on when they cast it.
     */
    Map alerts;

    private static MessageAlertManager instance;

    /**
     * Must be set before the first getInstance call, because the stored map is read under this key
     * only once; later changes only redirect saves.
     */
    public static String storageKey = null;

    private MessageAlertManager() {
    }

    /**
     * A positive result means alert1 ranks above alert2. For example, priorities 5 and 3 give 2,
     * so the first wins; on equal priority the later DateStart ranks higher, so both alerts then
     * need a DateStart.
     */
    private int comparePriority(final Map alert1, final Map alert2) {
        final int priority1 = (Integer) alert1.get("Priority");
        final int priority2 = (Integer) alert2.get("Priority");
        if (priority1 == priority2) {
            final java.util.Date start1 = (java.util.Date) alert1.get("DateStart");
            final java.util.Date start2 = (java.util.Date) alert2.get("DateStart");

            return start1.compareTo(start2);
        } else {
            return priority1 - priority2;
        }
    }

    public static synchronized MessageAlertManager getInstance() {
        if (MessageAlertManager.instance == null) {
            MessageAlertManager.instance = new MessageAlertManager();

            // With no stored config the manager starts empty, and getTopAlert then returns that
            // empty map.
            if (com.tormerio.util.PropertyList.loadConfig(MessageAlertManager.storageKey) != null) {
                MessageAlertManager.instance.alerts = new HashMap(com.tormerio.util.PropertyList.loadConfig(MessageAlertManager.storageKey));
            } else {
                MessageAlertManager.instance.alerts = new HashMap();
            }
        }
        return MessageAlertManager.instance;
    }

    private boolean isEligible(final Map alertData) {
        if (alertData == null) {
            return false;
        }

        if (!alertData.containsKey("ID")) {
            return false;
        }

        // An alert already shown stays eligible only while AlwaysShow is true.
        boolean hasShown = alertData.containsKey("HasShown") && ((Boolean) alertData.get("HasShown")).equals(true);
        final boolean alwaysShow = alertData.containsKey("AlwaysShow") && ((Boolean) alertData.get("AlwaysShow")).equals(true);

        if (hasShown && !alwaysShow)
            return false;

        // Both dates must be present Dates; the window includes its two ends.
        final java.util.Date startDate = (java.util.Date) alertData.get("DateStart");
        final java.util.Date endDate = (java.util.Date) alertData.get("DateEnd");
        final java.util.Date now = new java.util.Date();

        if (now.compareTo(startDate) < 0 ||
            now.compareTo(endDate) > 0) {
            return false;
        }

        // Region lists must hold codes in the form Locale.getCountry returns for the default
        // locale.
        final String currentRegion = java.util.Locale.getDefault().getCountry();

        final List filterRegions = (List) alertData.get("RegionFilter");
        // A missing or empty filter allows every region; a non-empty one allows only those listed.
        if (filterRegions != null && filterRegions.size() > 0) {
            if (!filterRegions.contains(currentRegion)) {
                return false;
            }
        }

        final List exceptRegions = (List) alertData.get("RegionException");
        if (exceptRegions != null && exceptRegions.size() > 0
            && exceptRegions.contains(currentRegion)) {
            return false;
        }

        return true;
    }

    public Map updateAlerts(final Map alerts) {
        com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "message alert local alerts data is " + this.alerts);
        com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "message alert remot alerts data is " + alerts);
        // A null or empty remote map leaves local alerts untouched and unsaved.
        if (alerts == null || alerts.isEmpty()) {
            return this.alerts;
        }
        // cut off outdated local alert first
        for (final Iterator i = this.alerts.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            if (!alerts.containsKey(entry.getKey())) {
                i.remove();
            }
        }

        for (final Iterator keySetIter = alerts.keySet().iterator(); keySetIter.hasNext();) {
            final String key = (String) keySetIter.next();
            com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "alert key is " + key);
            final Map itemMap = (Map) alerts.get(key);
            final Map oldAlert = (Map) this.alerts.get(key);
            // The copy is stored, so HasShown changes made later touch only the local map, not the
            // caller's.
            final Map targetItem = new HashMap(itemMap);
            com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "local alert data is " + oldAlert);
            com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "remot alert data is " + itemMap);
            // A known alert keeps its local shown state, and a new key starts as not shown; if the
            // local alert lacks HasShown, the remote value is kept.
            if (oldAlert != null) {
                if (oldAlert.containsKey("HasShown")) {
                    targetItem.put("HasShown", oldAlert.get("HasShown"));
                    com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "SET has show TRUE ");
                }
            } else {
                targetItem.put("HasShown", false);
                com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "SET has show FALSE ");
            }
            this.alerts.put(key, targetItem);

        }
        com.tormerio.util.PropertyList.savePlist((HashMap) this.alerts, MessageAlertManager.storageKey);

        return this.alerts;
    }

    /**
     * Returns null when alerts exist but none is eligible.
     */
    public Map getTopAlert() {
        if (alerts.isEmpty()) {
            return alerts;
        }
        final Map tempAlert = new HashMap();
        for (final Iterator iter = alerts.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final Map value = (Map) entry.getValue();
            if (isEligible(value)) {
                tempAlert.put(key, value);
            }
        }

        Map topAlert = null;

        // An alert replaces the current best only when comparePriority ranks it strictly higher,
        // so among exact ties the first in the HashMap's unspecified order wins.
        for (final Iterator iter = tempAlert.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final Map value = (Map) entry.getValue();
            if (topAlert != null) {
                final int compare = comparePriority(topAlert, value);
                if (compare >= 0) {
                    continue;
                }
            }
            topAlert = value;
        }
        if (topAlert != null) {
            // topAlert is the same map object held in alerts, so this flag is saved too and stops
            // the alert from being picked again unless AlwaysShow is set.
            topAlert.put("HasShown", true);
            com.tormerio.util.PropertyList.savePlist((HashMap) this.alerts, MessageAlertManager.storageKey);
            com.tormerio.util.Logger.logDebug("iHSAlertLibrary", "Top message alert data is " + topAlert.toString());
        }
        return topAlert;

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
