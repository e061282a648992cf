/*
 * HttpClient fills these fields through its setters. The package-private fields are read directly
 * by the rest of the package.
 */
package com.tormerio.http;

import java.io.File;
import java.io.InputStream;

/**
 * The settings of one HttpClient request, read by the engines and the StreamHandler.
 */
class RequestConfig {
    private final HttpClient owner;

    String url;
    HttpMethod method = HttpMethod.GET;
    /**
     * The timeouts are in milliseconds; setTimeout sets both to the same value.
     */
    int connectTimeout = 30000;
    int readTimeout = 30000;
    /**
     * Null means the setting was never made, unlike an explicit false.
     */
    Boolean followRedirects;
    Boolean useCaches;
    final HeaderMap headers = new HeaderMap();

    /** Request body: a byte array, else a file, else a stream (POST and PUT only). */
    byte[] body;
    File file;
    InputStream inputStream;

    /**
     * All three buffers default to 8192 bytes.
     */
    int bufferSize = 8192;
    int readBufferSize = 8192;
    int uploadBufferSize = 8192;

    RequestConfig(HttpClient owner) {
        this.owner = owner;
    }

    HttpClient getClient() {
        return owner;
    }

    HttpClient getOwner() {
        return owner;
    }

    void setTimeout(int timeout) {
        connectTimeout = timeout;
        readTimeout = timeout;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }
}
