/*
 * Callback that EventBus.dispatch calls for each matching Event.
 */
package com.tormerio.events;

public interface EventListener {
	void onEvent(Event ev);
}
