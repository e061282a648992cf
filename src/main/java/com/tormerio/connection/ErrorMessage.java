/*
 * Message that pairs a numeric error code with its text description.
 */
package com.tormerio.connection;

public class ErrorMessage extends Message {
    public int code;
    public String message;

    public ErrorMessage(int code, String message) {
        this.code = code ;
        this.message = message ;
    }
    
}
