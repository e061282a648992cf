/*
 * Base event that carries the EventType chosen at construction.
 */
package com.tormerio.events;

public class Event {
	protected EventType type;
	
	public Event(EventType type) {
		this.type = type;
	}
	
	public EventType getType() {
		return type;
	}
}
