/*
 * Names the five kinds of event that CallbackTask routes to RequestCallback.
 */
package com.tormerio.http;

public enum EventType {
    ConnectionFail, ConnectionSuccess, DataDownloaded, ResponseReceived, RequestSended
}
