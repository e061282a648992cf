/*
 * SocketConnection moves through CONNECTING, CONNECTED and DISCONNECTED; UNKNOWN is never set
 * there.
 */
package com.tormerio.connection;

public enum ConnectionState {
    UNKNOWN,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
