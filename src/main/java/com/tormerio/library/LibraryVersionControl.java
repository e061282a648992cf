/*
 * Tracks launch history per library in preferences, under keys of the form
 * Library_<name>_<suffix>. recordLaunch reads the values the previous launch saved and then
 * overwrites them. It keeps the result as a LaunchRecord in memory, keyed by library name.
 * isFirstLaunch, isUpgraded and isLanguageChanged read only that record, so they describe the
 * state seen at recordLaunch and must be called after it. A single shared instance comes from
 * LibraryVersionControlHolder.
 */
package com.tormerio.library;

import com.tormerio.util.Logger;
import com.tormerio.util.PrefsUtils;

import java.util.HashMap;
import java.util.Locale;

public class LibraryVersionControl {

    /**
     * Holds all the records
     */
    private HashMap versions = new HashMap();

    /**
     * Construct a LibraryVersionControl object
     */
    LibraryVersionControl() {

    }
    
    public static LibraryVersionControl getInstance() {
        return LibraryVersionControlHolder.INSTANCE;
    }


    /**
     * The key for retrieving the last launched version number
     * of the library.
     */
    private String getLastLaunchVersionKey(VersionedLibrary entry) {
        // For a library named Ads this gives Library_Ads_LastLaunchVersion.
        return LIBRARY_PREFIX + "_" + entry.getName() 
            + "_" +LAST_LAUNCHED_VERSION_PREFIX;
    }

    /**
     * The key for retrieving the first launched version number
     * of the library.
     */
    private String getFirstLaunchVersionKey(VersionedLibrary entry) {
        return LIBRARY_PREFIX + "_" + entry.getName() 
            + "_" + FIRST_LUNCHED_VERSION_PREFIX;
    }
    
    private String getLastLaunchLanguageKey(VersionedLibrary entry) {
        return LIBRARY_PREFIX + "_" + entry.getName() + "_" + LAST_LUNCHED_LANGUAGE_PREFIX;
    }
    
    
    /**
     * Returns null for a library that has had no recordLaunch in this process.
     */
    private LaunchRecord getRecord(VersionedLibrary entry) {
        return (LaunchRecord)versions.get(entry.getName());
    }
    

    /**
     * Writes the current version and language of the library. The method should be
     * called once and only once for each version launch instance 
     * per library.
     */
    public void recordLaunch(VersionedLibrary entry) {
        String name = entry.getName();
        int version = entry.getVersion();
        // This only logs: the record below is still built and stored.
        if (name == null
        || name.trim().length() == 0
        || version <= 0 ) {
            Logger.logError("HSLibraryVersionControl", "Invalid library version or name");
        }
        
        LaunchRecord record = new LaunchRecord();
        record.currentVersion = version;
        // Saved values are read before the writes below replace them; writing first would make
        // lastVersion equal the current version.
        record.lastVersion = PrefsUtils.getInt(getLastLaunchVersionKey(entry));
        record.firstVersion = PrefsUtils.getInt(getFirstLaunchVersionKey(entry));
        record.lastLanguage = PrefsUtils.getString(getLastLaunchLanguageKey(entry));
        record.currentLanguage = Locale.getDefault().getLanguage();
        
        PrefsUtils.putInt(getLastLaunchVersionKey(entry),record.currentVersion);
        PrefsUtils.putString(getLastLaunchLanguageKey(entry), record.currentLanguage);
        
        // Stored before isFirstLaunch, which looks this record up; the first version is written
        // only when no earlier last version was saved, so it keeps the first version ever
        // launched.
        versions.put(name, record);
        if (isFirstLaunch(entry)) {
            PrefsUtils.putInt(getFirstLaunchVersionKey(entry), record.currentVersion);
        }
    }


    /**
     * Tests if the version represents the first launch of the library upon installing
     * 
     * @param entry
     * @return true if the last version does not exist.
     */
    public boolean isFirstLaunch(VersionedLibrary entry) {
        LaunchRecord record = getRecord(entry);
        // With no record yet, the library counts as a first launch.
        return (record != null) ? 
                record.lastVersion <= 0
                : true;
    }


    /**
     * Tests if this library's version represents the first launch of the library
     * upon each time a new version is installed. Should be called after recordLaunch and 
     * no effect if isFirstLaunch is true.
     */
    public boolean isUpgraded(VersionedLibrary entry) {
        LaunchRecord record = getRecord(entry);
        // Last 3 and current 4 gives true; last 0 (first launch) or a drop from 4 to 3 gives
        // false.
        return (record.lastVersion > 0 && record.currentVersion > record.lastVersion);
    }

    /**
     * Return true if the language has been changed since last launch
     */
    public boolean isLanguageChanged(VersionedLibrary entry) {
        LaunchRecord record = getRecord(entry);
        // A language never saved counts as changed; otherwise language codes such as en and zh are
        // compared.
        return record.lastLanguage == null || !record.lastLanguage.equals(record.currentLanguage);
    }

    // --------------------------- STATIC ----------------------------
    private static final String LIBRARY_PREFIX = "Library";
    private static final String LAST_LAUNCHED_VERSION_PREFIX = "LastLaunchVersion";
    private static final String FIRST_LUNCHED_VERSION_PREFIX = "FirstLaunchVersion";
    private static final String LAST_LUNCHED_LANGUAGE_PREFIX = "LastLaunchLanguage";

}
