/*
 * Streams a request body from an InputStream into the Apache HTTP connection and reports each
 * chunk written as upload progress. Chunks are reported either straight to the callback on the
 * writing thread or, when not direct, as CallbackTask messages posted to the handler. The entity
 * is meant to be written once: it is not repeatable, and it stops reporting itself as streaming
 * after a complete write.
 */
package com.tormerio.http;

import android.os.Handler;
import android.os.Message;

import com.tormerio.net.util.MessageSender;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ProgressEntity extends AbstractHttpEntity {
    private final InputStream source;
    private final long contentLength;
    private RequestCallback callback;
    /**
     * Set only after writeTo finishes without an exception; isStreaming reads it.
     */
    private boolean written = false;
    private boolean direct;
    private Handler handler;
    private RequestConfig request;

    public ProgressEntity(InputStream source, long contentLength, RequestCallback callback, boolean direct, Handler handler, RequestConfig request) {
        if (source == null) {
            throw new IllegalArgumentException("Source input stream may not be null");
        } else {
            this.source = source;
            this.contentLength = contentLength;
            this.callback = callback;
            this.direct = direct;
            this.handler = handler;
            this.request = request;
        }
    }

    @Override
    public InputStream getContent() {
        return this.source;
    }

    @Override
    public long getContentLength() {
        return this.contentLength;
    }

    /**
     * The first write consumes the source stream, so the body cannot be replayed.
     */
    public boolean isRepeatable() {
        return false;
    }

    public boolean isStreaming() {
        return !this.written;
    }

    @Override
    public void writeTo(OutputStream outputStream) {
        try {
            if (outputStream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            } else {
                InputStream inputStream = this.source;
                byte[] buf = new byte[2048];
                int readLen;
                // A negative length means the length is unknown, so the loop copies until the
                // source reaches end of stream and reports each chunk of up to 2048 bytes.
                if (this.contentLength < 0L) {
                    while ((readLen = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, readLen);
                        // Non-direct mode posts one task per chunk, and cancellation is checked
                        // when that task runs. Direct mode checks cancellation now and calls the
                        // callback on this thread.
                        if (!direct) {
                            CallbackTask task = new CallbackTask(request.getClient(), EventType.RequestSended, callback);
                            task.setBytesSent(readLen);
                            MessageSender.sendQuietly(Message.obtain(handler, task));
                        } else {
                            if (!request.getClient().isCancelled()) {
                                callback.onRequestSent(request.getClient(), readLen);
                            }
                        }
                    }
                } else {
                    long remaining;
                    // With a known length, at most contentLength bytes are copied even if the
                    // source holds more. For example, a length of 5000 gives reads of at most
                    // 2048, 2048 and 904 bytes.
                    for (remaining = this.contentLength; remaining > 0L; remaining -= (long) readLen) {
                        readLen = inputStream.read(buf, 0, (int) Math.min(2048L, remaining));
                        // If the source ends early, the loop stops without an error, and fewer
                        // bytes than the declared length are written.
                        if (readLen == -1) {
                            break;
                        }

                        outputStream.write(buf, 0, readLen);
                        if (!direct) {
                            CallbackTask task = new CallbackTask(request.getClient(), EventType.RequestSended, callback);
                            task.setBytesSent(readLen);
                            MessageSender.sendQuietly(Message.obtain(handler, task));
                        } else {
                            if (!request.getClient().isCancelled()) {
                                callback.onRequestSent(request.getClient(), readLen);
                            }
                        }
                    }
                }

            }
            this.written = true;
        } catch (Throwable t) {
            // Passes IOExceptions from read or write on unchanged, even though writeTo declares no
            // checked exception.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown as it is. The return
        // type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
