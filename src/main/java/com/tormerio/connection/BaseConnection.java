/*
 * Base Connection whose methods do nothing: the three status checks return false, and getState
 * returns the state field, which starts as UNKNOWN until a subclass changes it.
 */
package com.tormerio.connection;

public class BaseConnection implements Connection {
    protected ConnectionState state = ConnectionState.UNKNOWN;
    
    public void connect(String urlString, Listener responseHandler)
            throws ConnectionException {
    }

    public void send(String message) {
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isReconnecting() {
        return false;
    }

    public ConnectionState getState() {
        return state ;
    }
}
