/*
 * Stand-in for Google Maps Android API v2's CameraUpdateFactory (only the call the app makes).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/**
	 * This works before MapsInitializer.initialize, unlike the Maps API, which throws until the
	 * maps are initialized.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
