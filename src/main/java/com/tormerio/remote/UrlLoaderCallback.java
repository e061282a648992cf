/*
 * Receives a UrlLoader's result on its worker thread: success, or the failing exception.
 */
package com.tormerio.remote;

public interface UrlLoaderCallback {
	void onLoaded(UrlLoader loader);

	void onLoadFailed(UrlLoader loader, Exception ex);
}
