/*
 * Callbacks that BufferedResponseHandler invokes once a request succeeds or fails.
 */
package com.dranoria.commons.util.http;

public interface ResponseListener {


    public void onComplete(BufferedResponseHandler responseHandler);

    public void onFailure(BufferedResponseHandler responseHandler, Exception exception);
}
