/*
 * Stand-in for Google Maps Android API v2's MapsInitializer (the Play services that a registry
 * serves has no MapView.getMap(), which the app's map page calls). Like the old API, it throws
 * when the Play services package is not installed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		try {
			context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new GooglePlayServicesNotAvailableException(1);
		}
	}
}
