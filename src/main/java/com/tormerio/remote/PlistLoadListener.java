/*
 * Callbacks PlistLoader makes when its config data is ready or loading fails.
 */
package com.tormerio.remote;

public interface PlistLoadListener {
	
    void onPlistLoaded(PlistLoader loader);
    
    void onPlistLoadFailed(PlistLoader loader, Exception error);
    
}
