package com.tormerio.http;

import java.util.Map;

/**
 * Request events. With a handler they run on the handler's thread and are skipped once the client
 * is cancelled.
 */
public interface RequestCallback {
    void onConnectionFail(HttpClient2 client, Exception error);

    void onConnectionSuccess(HttpClient2 client);

    void onDataDownloaded(HttpClient2 client, byte[] bytes);

    void onResponseReceived(HttpClient2 client, int statusCode, String reason, Map headers);

    void onRequestSent(HttpClient2 client, int bytesSent);
}
