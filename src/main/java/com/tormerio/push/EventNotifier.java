package com.tormerio.push;

import java.util.Observable;
import java.util.Observer;

/**
 * A notifier, which can broadcast any cross module events to other
 * modules. Singleton, held by a static holder class so it is created
 * lazily without locks.
 */
public class EventNotifier extends Observable{
	
    /**
     * Every caller gets the same instance, created on first use by SingletonHolder.
     */
    public static EventNotifier getInstance() {
    	return SingletonHolder.instance;
    }
    
    /**
     * Without setChanged, Observable.notifyObservers does nothing.
     */
    public void notifyChange(Long e){
    	  // Indicates that this object has changed.
    	  super.setChanged();
    	  // Notifies all observers that this object has changed.
    	  notifyObservers(e);
    	  // Clears the changed flag for this object.
    	  clearChanged();    	  
    	}
    
    
    @Override
    public void addObserver (Observer o) {
    	// Observable rejects a null observer and ignores one that is already added.
    	super.addObserver(o);
    }
    
    /**
     * Behaves the same as notifyChange.
     */
    public void notifyUpdate(Long e) {
  	  // Indicates that this object has changed.
    	  super.setChanged();
    	  // Notifies all observers that this object has changed.
    	  notifyObservers(e);
    	  // Clears the changed flag for this object.
    	  clearChanged();    	  
	 }
}
