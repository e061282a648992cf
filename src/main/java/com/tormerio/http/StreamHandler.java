/*
 * Moves request and response bytes for an engine and turns each step into a RequestCallback event.
 * writeRequest uploads either the in-memory body or the file, readResponse and readBody pass the
 * response on in chunks, and the dispatch methods report connection, response and failure. Each
 * event follows one rule: if direct is false, it is wrapped in a CallbackTask and posted to the
 * handler; otherwise it is called on the current thread after a cancellation check.
 */
package com.tormerio.http;

import android.os.Handler;
import android.os.Message;

import com.tormerio.net.util.IoUtils;
import com.tormerio.net.util.MessageSender;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

class StreamHandler {
    private Handler handler;
    private RequestCallback callback;
    /**
     * Chooses between calling the callback on the current thread and posting a CallbackTask to
     * handler.
     */
    private boolean direct;

    StreamHandler(RequestCallback callback, Handler handler, boolean direct) {
        this.handler = handler;
        this.callback = callback;
        this.direct = direct;
    }

    private void dispatchData(byte[] data, RequestConfig config) {
        if (!direct) {
            CallbackTask task = new CallbackTask(config.getClient(), EventType.DataDownloaded, callback);
            task.setBody(data);
            MessageSender.sendQuietly(Message.obtain(handler, task));
        } else {
            if (!config.getClient().isCancelled()) {
                callback.onDataDownloaded(config.getClient(), data);
            }
        }
    }

    public void dispatchResponse(int statusCode, String reason, Map headers, RequestConfig config) {
        if (!direct) {
            CallbackTask task = new CallbackTask(config.getClient(), EventType.ResponseReceived, callback);
            task.setResponse(statusCode, reason, headers);
            MessageSender.sendQuietly(Message.obtain(handler, task));
        } else {
            if (!config.getClient().isCancelled()) {
                callback.onResponseReceived(config.getClient(), statusCode, reason, headers);
            }
        }
    }

    public void dispatchConnected(RequestConfig config) {
        if (!direct) {
            CallbackTask task = new CallbackTask(config.getClient(), EventType.ConnectionSuccess, callback);
            MessageSender.sendQuietly(Message.obtain(handler, task));
        } else {
            if (!config.getClient().isCancelled()) {
                callback.onConnectionSuccess(config.getClient());
            }
        }
    }

    /**
     * Each chunk is copied into a new array of exactly readLen bytes, because buf is overwritten
     * by the next read while a posted task may still hold the data. For example, reads of 4096,
     * 4096 and 1808 bytes produce three arrays of those sizes.
     */
    public void readResponse(InputStream responseStream, RequestConfig config) {
        try {
            if (responseStream != null) {
                byte[] buf = new byte[config.readBufferSize];
                int readLen;
                while ((readLen = responseStream.read(buf)) != -1) {
                    // Cancellation is checked after a read returns but before dispatch, so the
                    // chunk just read is thrown away and an exception ends the loop.
                    if (config.getClient().isCancelled()) {
                        throw new Exception("canceled");
                    }
                    byte[] byteStream = new byte[readLen];
                    System.arraycopy(buf, 0, byteStream, 0, readLen);
                    dispatchData(byteStream, config);
                }
            }
        } catch (Throwable t) {
            // Checked exceptions, including the cancel exception, pass out unchanged although
            // readResponse declares none.
            throw rethrow(t);
        }
    }

    /**
     * Copies chunks the same way as readResponse, but never checks cancellation and declares
     * IOException instead of rethrowing.
     */
    public void readBody(InputStream in, RequestConfig request, HttpRequestBase requestBase) throws IOException {
        if (in != null) {
            byte[] buf = new byte[request.readBufferSize];
            int readLen;
            while ((readLen = in.read(buf)) != -1) {
                byte[] byteStream = new byte[readLen];
                System.arraycopy(buf, 0, byteStream, 0, readLen);
                dispatchData(byteStream, request);
            }
        }
    }

    public void writeRequest(OutputStream out, RequestConfig config) {
        try {
            if (out != null) {
                // If both are set, the in-memory body is used and the file is ignored. The body is
                // written in one call and reported as a single progress event of its full length.
                if (config.body != null) {
                    // The body has only this one cancellation check, made before any bytes are
                    // written.
                    if (config.getClient().isCancelled()) {
                        throw new Exception("canceled");
                    }
                    out.write(config.body);
                    out.flush();
                    if (!direct) {
                        CallbackTask task = new CallbackTask(config.getClient(), EventType.RequestSended, callback);
                        task.setBytesSent(config.body.length);
                        MessageSender.sendQuietly(Message.obtain(handler, task));
                    } else {
                        if (!config.getClient().isCancelled()) {
                            callback.onRequestSent(config.getClient(), config.body.length);
                        }
                    }

                } else if (config.file != null) {
                    int readLen;
                    FileInputStream inFile = new FileInputStream(config.file);
                    byte[] buf = new byte[config.uploadBufferSize];

                    // Cancellation is checked before each chunk is written, so a cancel stops the
                    // upload between chunks, not partway through one.
                    while ((readLen = inFile.read(buf)) != -1) {
                        if (config.getClient().isCancelled()) {
                            throw new Exception("canceled");
                        }
                        out.write(buf, 0, readLen);
                        if (!direct) {
                            CallbackTask task = new CallbackTask(config.getClient(), EventType.RequestSended, callback);
                            task.setBytesSent(readLen);
                            MessageSender.sendQuietly(Message.obtain(handler, task));
                        } else {
                            if (!config.getClient().isCancelled()) {
                                callback.onRequestSent(config.getClient(), readLen);
                            }
                        }
                    }
                    out.flush();
                    IoUtils.close(inFile);
                }
                // Reached after either upload branch, and also when neither a body nor a file is
                // set, so the output stream is closed in each of these cases.
                IoUtils.close(out);
            }
        } catch (Throwable t) {
            // Lets IOExceptions and the cancel exception reach the engine unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Reports the error with the same direct-or-posted rule as the other dispatch methods, so a
     * failure after cancellation is not delivered.
     */
    public void dispatchFailure(Exception error, RequestConfig config) {
        if (!direct) {
            CallbackTask task = new CallbackTask(config.getClient(), EventType.ConnectionFail, callback);
            task.setError(error);
            MessageSender.sendQuietly(Message.obtain(handler, task));
        } else {
            if (!config.getClient().isCancelled()) {
                callback.onConnectionFail(config.getClient(), error);
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
