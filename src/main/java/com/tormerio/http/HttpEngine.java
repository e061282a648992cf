package com.tormerio.http;

import android.os.Handler;

/**
 * HttpClient reads started to allow one run per client and cancelled to suppress callbacks.
 */
public abstract class HttpEngine {
    protected boolean cancelled = false;
    protected boolean started = false;

    protected abstract void execute(String url, RequestConfig request, RequestCallback callback, Handler handler, boolean direct);

    protected abstract void cancel();

}
