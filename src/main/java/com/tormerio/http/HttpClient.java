/*
 * The builder methods fill one RequestConfig and return the client so calls can be chained.
 * execute then starts a single RequestThread with that config. started and cancelled live on the
 * engine, and both execute and cancel check them.
 */
package com.tormerio.http;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

public class HttpClient {
    HttpEngine engine;
    /**
     * One config per client, owned by this client and passed by reference to the request thread.
     */
    private RequestConfig request = new RequestConfig(this);
    /**
     * Set only by the one execute call that succeeds.
     */
    private RequestThread thread;

    /**
     * The API level picks the engine: GINGERBREAD and later get UrlConnectionRequest, older
     * versions get HttpClientRequest.
     */
    public HttpClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            engine = new UrlConnectionRequest();
        } else {
            engine = new HttpClientRequest();
        }
    }

    public HttpClient setTimeout(int timeout) {
        request.setTimeout(timeout);
        return this;
    }

    public HttpClient setUrl(String url) {
        request.setUrl(url);
        return this;
    }

    public HttpClient addHeader(String key, String value) {
        request.headers.addHeader(key, value);
        return this;
    }

    public HttpClient setFollowRedirects(boolean followRedirects) {
        request.setFollowRedirects(followRedirects);
        return this;
    }

    /**
     * Forwards to the engine only while not yet cancelled, so repeated calls do nothing.
     */
    public void cancel() {
        if (!engine.cancelled) {
            engine.cancel();
        }
    }

    public boolean execute(String url, Handler handler, RequestCallback callback) {
        // A client runs at most one request, because started is set before the thread starts. An
        // empty url or a null callback or handler also returns false.
        if (!engine.started && !engine.cancelled && !TextUtils.isEmpty(url) && callback != null && handler != null) {
            // started is set before the thread starts, so a second execute on this client always
            // returns false.
            engine.started = true;
            thread = new RequestThread(this, url, request, callback, handler);
            thread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports the engine's flag, which is the one cancel sets.
     */
    boolean isCancelled() {
        return engine.cancelled;
    }

}
