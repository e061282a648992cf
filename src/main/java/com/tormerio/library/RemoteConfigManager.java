/*
 * Keeps one remote config per library name for this session. It uses maps keyed by name (entries,
 * requests, timers) and one keyed by loader (pendingRequests). requestConfig calls fetchConfig,
 * which picks a starting config from the default or the cache file using LibraryVersionControl,
 * which needs recordLaunch first. It then starts a PlistLoader that reports through onPlistLoaded
 * or onPlistLoadFailed, plus a Timer whose FetchTimeoutTask ends a slow fetch. Both callbacks call
 * onTimeout only while the timer is still registered, and the timer task removes it, so a load
 * that arrives after the timeout does not call it again.
 */
package com.tormerio.library;

import com.tormerio.keys.AppKeys;
import com.tormerio.remote.PlistLoadListener;
import com.tormerio.remote.PlistLoader;
import com.tormerio.util.PropertyList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use this class to fetch remote configuration for your app. The fetched configuration will be cached
 * locally to the device for future use. Do NOT create instances of this class directly, but by using the 
 * getInstance method. 
 * 
 * 
 */
public class RemoteConfigManager implements PlistLoadListener {
    
    /* The entries for storing the fetched configurations */
    private ConcurrentHashMap entries = new ConcurrentHashMap();
    
    /* Records the ongoing requests */
    private ConcurrentHashMap requests = new ConcurrentHashMap();
    
    /* Timeout timers of the ongoing fetches */
    ConcurrentHashMap timers = new ConcurrentHashMap();
    
    /**
     * The requests pending to be finished. 
     */
    private ConcurrentHashMap pendingRequests = new ConcurrentHashMap();

    
  /**
   * Construct a remote config manager. 
   */
  RemoteConfigManager() {
  }
  
  /**
   * The singleton accessor
   */
  public static RemoteConfigManager getInstance() {
      // Returns the one instance held by RemoteConfigManagerHolder.
      return RemoteConfigManagerHolder.INSTANCE;
  }
  

  /**
   * Sets up the session entry, starts the load and arms the timeout, in that order.
   */
  private void fetchConfig(String inURLStr, Map defaultConfig, int inTimeoutMS, VersionedLibrary entry) {
      ConfigEntry currEntry = new ConfigEntry();
      String savedPath = getCacheFileName(entry);

      // If first launch or upgraded, save default config.
      // If the language changed, load the saved config or save the default one.
      // Otherwise load saved config.
      LibraryVersionControl vc = LibraryVersionControl.getInstance();
      // On a first launch or an upgrade the default config replaces whatever was cached, saved
      // under dataKey with a minimum update interval of 0.
      if (vc.isFirstLaunch(entry) || vc.isUpgraded(entry)) {

          currEntry.config = defaultConfig;

          HashMap dataMap = new HashMap();
          dataMap.put(AppKeys.minimumUpdateIntervalKey, 0);
          dataMap.put(AppKeys.dataKey, defaultConfig);
          PropertyList.savePlist(dataMap, savedPath);
      } else if(LibraryVersionControl.getInstance().isLanguageChanged(entry)){
          Map cached = PropertyList.loadSavedConfig(savedPath);
          if (cached==null) {
              cached = new HashMap();
              cached.put(AppKeys.minimumUpdateIntervalKey, 0);
              cached.put(AppKeys.dataKey, defaultConfig);
              PropertyList.savePlist(cached, savedPath);
          }
          currEntry.config = (Map) cached.get(AppKeys.dataKey);
      }
      else {
          // With no cache file, config stays null until a load arrives.
          Map result = PropertyList.loadSavedConfig(savedPath);
          if (result!=null) {
              currEntry.config = (Map) result.get(AppKeys.dataKey);
          }    
      }
      
      // Registered before the load starts, so hasEntry is already true and the callbacks find this
      // entry.
      entries.put(entry.getName(), currEntry);
      
      
      synchronized (this) { // the loader may call back before its constructor returns
      // The load callbacks are synchronized on this manager too, so they wait until both maps hold
      // the loader.
      PlistLoader req = new PlistLoader(savedPath, inURLStr, this);
      pendingRequests.put(req, entry);
      requests.put(entry.getName(), req);
      }
      
      
      Timer timer = new Timer();
      // Each fetch gets its own Timer, e.g. the 60000 ms default from requestConfig.
      timer.schedule(new FetchTimeoutTask(this, entry), inTimeoutMS);
      timers.put(entry.getName(), timer);
      
  }
  
 
  
  private void removeLibrary(VersionedLibrary entry) {
      String name = entry.getName();
      getRequest(entry);
      entries.remove(name);
      requests.remove(name);
      // Cancelling stops an old timeout from firing for a library whose entry was just dropped.
      if (timers.containsKey(name)) {
          Timer timer = (Timer)timers.get(name);
          timer.cancel();
          timers.remove(name);
      }
  }
  
  private ConfigEntry getEntry(VersionedLibrary entry) {
      return (entries != null) ? (ConfigEntry)entries.get(entry.getName()) : null;
  }
  
  private PlistLoader getRequest(VersionedLibrary entry) {
      return (requests != null) ? (PlistLoader)requests.get(entry.getName()) : null;
  }
  
  private String getCacheFileName(VersionedLibrary entry) {
      // A library named Ads in English gives Library_Ads_RemoteConfig_en.pa.
      return (LIBRARY_PREFIX + "_" + entry.getName() + "_" + REMOTE_CONFIG_PREFIX + "_" + Locale.getDefault().getLanguage() + ".pa");
  }
  
  
 
  /**
   * Request a remote configuration for the passed entry. By default the timeout period is 
   * 60s. Use requestConfig(VersionedLibrary, String, Map, int) method to set a different timeout period.
   * 
   * @param entry the versioned entry to request configuration for.
   * @param urlStr the config file's url
   * @param defaultConfig if it is a new app version, the defaultConfig will be used as 
   * the config data instead of the cached config data.
   *
   */
  public void requestConfig(VersionedLibrary entry, String urlStr, Map defaultConfig) {
      requestConfig(entry, urlStr, defaultConfig, 60000);
  }
  
  /**
   * Request a remote configuration for the passed entry. If it is a new app version, defaultConfig
   * will be used as the config data instead of the cached config data. The onTimeout callback will be
   * run when the request ends or the timeoutMS has passed, whichever comes first. 
   * 
   * @param entry the versioned entry to request configuration for.
   * @param urlStr the url of the config file.
   * @param defaultConfig if it is a new app version, the defaultConfig will be used as 
   * the config data instead of the cached config data.
   * @param timeoutMS the timeout period.  If insterested in the fetched data, this value should be large.
   * 
   *
   */
  public void requestConfig(VersionedLibrary entry, String urlStr, Map defaultConfig, int timeoutMS) {
      
     if (hasEntry(entry)) {
         // If currently in the process of fetching the config, return.
         if (requests.containsKey(entry.getName())) {
             return;
         }
         // A finished fetch is cleared so each later call starts a new one.
         removeLibrary(entry);
     }
     
     fetchConfig(urlStr, defaultConfig, timeoutMS, entry);
  }
  
  

  
  /**
   * Test if the remote config for a versioned entry has been loaded or not for this session.
   */
  public boolean hasEntry(VersionedLibrary entry) {
      // True from fetchConfig until removeLibrary, including while the load is still running.
      return entries.containsKey(entry.getName());
  }
  
  /**
   * Return the data for a entry. The fresh server data or the cached data will be 
   * returned with higher priority for the fresh data. 
   * 
   * @param entry
   * @return the remote/cached data. 
   */
  public Map getConfig(VersionedLibrary entry) {
      ConfigEntry config = getEntry(entry);
      // Null when no request was made, or when there was no cache file and no load has arrived
      // yet.
      return (config != null) ? config.config : null;
  }
  
  
  
  /**
   * PlistLoadListener callback
   * 
   * Stores the fetched data, stops the pending timer and notifies the library
   * if the data has changed. 
   * 
   */
  @Override
  public synchronized void onPlistLoaded(PlistLoader req) {
      VersionedLibrary library = (VersionedLibrary)pendingRequests.get(req);
      String name = library.getName();
      System.out.println(Thread.currentThread().getId());
      Map result = req.getData();
      Map data = (Map)result.get(AppKeys.dataKey);
      // Map equality compares contents; when the old config was null, any loaded data counts as
      // changed.
      boolean changed = !data.equals(getEntry(library).config);
      getEntry(library).config = data;
      
      // A timer still registered means the load beat the timeout, so the fetch ends here with
      // onTimeout.
      if (timers.containsKey(name)) {
          Timer timer = (Timer)timers.get(name);
          timer.cancel();
          timers.remove(name);
          library.onTimeout();
      }
      
      // onDataChanged runs after onTimeout and sees the new config.
      if (changed) {
          library.onDataChanged();
      }
     
      // Only request tracking is cleared; the entry stays so getConfig returns the fresh data and
      // the next requestConfig refetches.
      pendingRequests.remove(req);
      requests.remove(name);
      
  }
  

  @Override
  public synchronized void onPlistLoadFailed(PlistLoader req, Exception e) {
      VersionedLibrary entry = (VersionedLibrary)pendingRequests.get(req);
      
      pendingRequests.remove(req);
      requests.remove(entry.getName());
      // A failure keeps the starting config and ends the fetch with onTimeout only if the timeout
      // has not fired yet.
      if (timers.containsKey(entry.getName())) {
          entry.onTimeout();
          Timer timer = (Timer)timers.get(entry.getName());
          timer.cancel();
          timers.remove(entry.getName()); 
      }
      
  }


  // --------------------------- CONSTANT ----------------------------
  private static final String LIBRARY_PREFIX = "Library";
  private static final String REMOTE_CONFIG_PREFIX = "RemoteConfig";

}
