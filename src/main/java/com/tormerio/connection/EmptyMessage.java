/*
 * Message subtype that carries no payload at all.
 */
package com.tormerio.connection;

public class EmptyMessage extends Message {
    public EmptyMessage() {
    };
}
