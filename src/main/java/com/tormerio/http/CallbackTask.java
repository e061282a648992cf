/*
 * Carries one request event and its data from a worker thread to a RequestCallback, so the event
 * can be posted as a handler message and delivered later. The code that creates it picks an
 * EventType, fills only the setter that event uses, and sends it. When run, it checks cancellation
 * and calls the matching callback method.
 */
package com.tormerio.http;

import java.util.Map;

class CallbackTask implements Runnable {
    private HttpClient client;
    private EventType event;
    private RequestCallback callback;
    private int bytesSent;
    private int statusCode;
    private Map headers;
    private String reason;
    private Exception error;
    private byte[] body;

    public CallbackTask(HttpClient client, EventType event, RequestCallback callback) {
        this.client = client;
        this.event = event;
        this.callback = callback;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setResponse(int statusCode, String reason, Map headers) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.reason = reason;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public void run() {
        // Checked when the task runs, not when it is created, so events already queued before a
        // cancel are dropped.
        if (!client.isCancelled()) {
            switch (event) {
                case ConnectionFail:
                    callback.onConnectionFail(client, error);
                    break;
                case ConnectionSuccess:
                    callback.onConnectionSuccess(client);
                    break;
                case DataDownloaded:
                    callback.onDataDownloaded(client, body);
                    break;
                case ResponseReceived:
                    callback.onResponseReceived(client, statusCode, reason, headers);
                    break;
                case RequestSended:
                    callback.onRequestSent(client, bytesSent);
                    break;
                default:
                    break;
            }
        }
    }
}
