package com.tormerio.library;

/**
 * Represents a versioned library.
 * 
 * Used by LibraryVersionControl and RemoteConfigManager to track launch versions
 * and to fetch remote configuration.
 */
public interface VersionedLibrary {
    
    /**
     * Return the name that uniquely identifies the library.
     */
    public String getName();
    
    
    /**
     * Return the version integer for this library. 
     */
    public int getVersion();
    
    
    /**
     *  Called by RemoteConfigManager if fetched data differs from the current config.
     * 
     */
    public void onDataChanged();
    
    
    /**
     * Called by RemoteConfigManager when a pending fetch ends: on timeout, on failure,
     * or when the data arrives before the timeout.
     */
    public void onTimeout();
    
    
}
