/*
 * Receives the events of one request: connection result, bytes uploaded per chunk, status line and
 * headers, and each downloaded chunk of the body.
 */
package com.tormerio.http;

import java.util.Map;

public interface RequestCallback {
    void onConnectionFail(HttpClient client, Exception error);

    void onConnectionSuccess(HttpClient client);

    void onDataDownloaded(HttpClient client, byte[] bytes);

    void onResponseReceived(HttpClient client, int statusCode, String reason, Map headers);

    void onRequestSent(HttpClient client, int bytesSent);
}
