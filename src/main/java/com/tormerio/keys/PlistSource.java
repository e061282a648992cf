/*
 * Tells whether PlistLoader's data came from a saved file or the server.
 */
package com.tormerio.keys;

public enum PlistSource {
	HSPlistLoaderSourceLocalFile,
	HSPlistLoaderSourceServer      
}
