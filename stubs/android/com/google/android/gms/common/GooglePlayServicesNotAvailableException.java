/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (Play services is not
 * served by a registry). Thrown by the Maps stand-in's MapsInitializer.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
		this.errorCode = errorCode;
	}
}
