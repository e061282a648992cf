/*
 * Event of type GCM_TOKEN_RECEIVED that holds a token string and a sender id.
 */
package com.tormerio.events;

public class GcmTokenEvent extends Event {
	private String token;
	private String senderId;
	
	public GcmTokenEvent(String token, String senderId) {
		super(EventType.GCM_TOKEN_RECEIVED);
		this.token = token;
		this.senderId = senderId;
	}
}
