/*
 * Kinds of alert; the current one chooses analytics names, and HSCustomRateAlert reports under the
 * rate alert names.
 */
package com.tormerio.alert;

public enum AlertType
{
	HSRateAlert,
	HSUpdateAlert,
	HSFirstLauncherAlert,
	HSMessageAlert,
	HSPromoteAlert,
	HSExitAlert,
	HSCustomRateAlert
}
