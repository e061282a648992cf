/*
 * Sends an android.os.Message to its target, printing and swallowing any exception instead of
 * passing it on.
 */
package com.tormerio.net.util;

import android.os.Message;

/**
 * quiet failure message dispatch
 */
public final class MessageSender {

	public static void sendQuietly(Message msg) {
		try {
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
