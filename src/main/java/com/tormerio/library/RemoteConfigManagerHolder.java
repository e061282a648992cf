/*
 * Holds the shared RemoteConfigManager, created when this class is first used.
 */
package com.tormerio.library;

class RemoteConfigManagerHolder {
    static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
}
