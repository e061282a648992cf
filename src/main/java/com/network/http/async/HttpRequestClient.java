package com.network.http.async;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The name under which BarcodeSearch uses android-async-http's client.
 */
public class HttpRequestClient extends AsyncHttpClient {
}
