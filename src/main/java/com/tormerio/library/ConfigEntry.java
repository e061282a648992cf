/*
 * Holds the config map that RemoteConfigManager currently serves for one library.
 */
package com.tormerio.library;

import java.util.Map;

final class ConfigEntry {
    
    Map config;

    ConfigEntry() {
        
    }

}
