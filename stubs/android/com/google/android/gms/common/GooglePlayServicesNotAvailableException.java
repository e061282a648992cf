/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the Play services
 * that a registry serves has no MapView.getMap(), which the app's map page calls). Thrown by the
 * Maps stand-in's MapsInitializer.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
		this.errorCode = errorCode;
	}
}
