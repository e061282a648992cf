/*
 * Pairs one HTTP request with a byte buffer and a SessionPool reference, and lets callers stop the
 * request.
 */
package com.dranoria.commons.analytics;

import com.tormerio.http.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ResponseSession {

    protected HttpClient request;
    protected ByteArrayOutputStream stream;
    public SessionPool listener;


    private void closeStream(){
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cancel(){
        if(request != null){
            request.cancel();
            // Clearing request makes a second cancel do nothing, so the stream is closed at most
            // once.
            request = null;
            closeStream();

        }
    }

}
