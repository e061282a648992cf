/*
 * Checked exception for Connection.connect, carrying only a message text.
 */
package com.tormerio.connection;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
