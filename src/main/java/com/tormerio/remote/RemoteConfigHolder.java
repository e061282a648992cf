/*
 * Creates the single RemoteConfig when this class is first used; getInstance returns it.
 */
package com.tormerio.remote;

class RemoteConfigHolder {
	static RemoteConfig instance = new RemoteConfig();
}
