/*
 * Callbacks RemoteConfig sends: ready on new data, reset then updated on each outcome.
 */
package com.tormerio.remote;

public interface RemoteConfigListener {
	public void onConfigUpdated(boolean isSuccess);
	public void onConfigReady();
		
	@Deprecated
	public void onConfigReset();
}
