package com.dranoria.commons.util.http;

import com.tormerio.http.HttpClient;
import com.tormerio.http.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Collects a response body as bytes when useStream is set, or as text otherwise. It reports
 * completion or failure to the listener.
 */
public class BufferedResponseHandler implements RequestCallback {

    public ByteArrayOutputStream output;
    StringBuffer text;
    ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
    HttpClient request;
    boolean useStream;
    ResponseListener listener;

    public void cancel(){
        request.cancel();
    }

    @Override
    public void onRequestSent(HttpClient client, int availableDataLength) {

    }

    @Override
    public void onDataDownloaded(HttpClient client, byte[] downloadedData) {
        // If useStream is set, output must be non-null; if not, text must be. Text chunks are kept
        // as bytes and decoded together with the platform charset once the body is complete, so a
        // character split between two chunks stays whole.
        if(useStream) {
            try {
                output.write(downloadedData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            textBytes.write(downloadedData, 0, downloadedData.length);
        }
    }

    @Override
    public void onResponseReceived(HttpClient client, int statusCode, String reasonPhrase,
                                   Map responseHeaders) {

    }

    /**
     * Completion is reported only after the connection succeeds, so the buffered body is complete
     * when the listener reads it.
     */
    @Override
    public void onConnectionSuccess(HttpClient client) {
        if(!useStream) {
            text.append(new String(textBytes.toByteArray()));
        }
        listener.onComplete(this);
    }


    @Override
    public void onConnectionFail(HttpClient client, Exception exception) {
        listener.onFailure(this, exception);
    }
}
