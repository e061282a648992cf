package com.tormerio.connection;

/**
 * What SocketConnection's reader thread hands to the main thread: TextMessage and BinaryMessage carry
 * frames, BooleanMessage the handshake result, ErrorMessage a failure, EmptyMessage the server's close.
 */
public class Message {
}
