/*
 * Message that carries a single on/off flag set at construction.
 */
package com.tormerio.connection;

public class BooleanMessage extends Message {
    public boolean enabled;

    public BooleanMessage(boolean enabled){
        this.enabled = enabled ;
    }
    
}
