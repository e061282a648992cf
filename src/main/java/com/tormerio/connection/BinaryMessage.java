/*
 * Message that carries a raw byte array, stored as given.
 */
package com.tormerio.connection;

public class BinaryMessage extends Message {
    public byte[] data;
    
    BinaryMessage(byte[] data) {
        this.data = data ;
    }
}
