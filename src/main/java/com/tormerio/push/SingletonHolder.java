package com.tormerio.push;

// Holder of the EventNotifier singleton
class SingletonHolder {
/**
 * The JVM initializes this once, on first access to the holder, so no locking is needed.
 */
static final EventNotifier instance = new EventNotifier();
}
