/*
 * Snapshot of one library launch: the current version and language, next to the values the
 * previous launch saved.
 */
package com.tormerio.library;

/**
 * Class to store the library launch version information
 * 
 *
 */
final class LaunchRecord {
    
    int firstVersion;
    int lastVersion;
    int currentVersion;
    
    String lastLanguage;
    String currentLanguage;
    
    
    /**
     * Construct an empty LaunchRecord instance
     */
    LaunchRecord() {
        
    }
}
