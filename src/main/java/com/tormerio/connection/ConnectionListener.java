/*
 * SocketConnection calls onConnected after the handshake and onMessage or onBinaryMessage per
 * frame. It calls onError on failure and onDisconnected when the server closes.
 */
package com.tormerio.connection;

/**
 * Callbacks of a connection, on the main thread. Error codes: 2 cannot connect, 3 connection lost,
 * 4 protocol error, 5 internal error, 6 server error, 8 director lookup failed.
 */
public interface ConnectionListener extends Connection.Listener {
    void onConnected();

    void onError(int code, String message);

    void onMessage(String data);

    void onBinaryMessage(byte[] data);

    void onBinaryMessageSent(byte[] data);

    void onDisconnected();
}
