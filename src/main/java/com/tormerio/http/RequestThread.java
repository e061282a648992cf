/*
 * Runs one request on a thread of its own by handing it to the client's engine with direct set to
 * false, so callbacks are posted through the handler instead of being called on this thread.
 */
package com.tormerio.http;

import android.os.Handler;

class RequestThread extends Thread {

    private String url;
    private RequestConfig request;
    private RequestCallback callback;
    private Handler handler;
    final HttpClient client;

    public RequestThread(HttpClient client, String url, RequestConfig request, RequestCallback callback, Handler handler) {
        this.client = client;
        this.url = url;
        this.request = request;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        client.engine.execute(url, request, callback, handler, false);
    }

}
