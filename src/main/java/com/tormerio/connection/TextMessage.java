/*
 * Message that carries one text string, set by a package-private constructor.
 */
package com.tormerio.connection;

public class TextMessage extends Message {
    public String text;

    TextMessage(String text){
        this.text = text ;
    }
    
}
