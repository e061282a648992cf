/*
 * connect gets a Listener that receives the results. The state queries read the ConnectionState
 * kept by the implementation.
 */
package com.tormerio.connection;

/**
 * A message connection to a server: connect with a listener, send text, disconnect, and report its state.
 */
public interface Connection {

    /** What connect() reports to; ConnectionListener is the one the connections call. */
    interface Listener {
    }

    void connect(String urlString, Listener responseHandler) throws ConnectionException;

    void send(String message);

    boolean isConnected();

    void disconnect();

    boolean isConnecting();

    boolean isReconnecting();

    ConnectionState getState();
}
