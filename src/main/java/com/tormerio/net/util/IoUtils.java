/*
 * A class of static helpers only; its private constructor keeps it from being instantiated.
 */
package com.tormerio.net.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers of the HTTP transport.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Closes quietly; null is ignored. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is swallowed, so callers can use this in cleanup code
                // without a try.
                closeable.close();
            } catch (IOException e) {
                // nothing to do for a stream that is done with
            }
        }
    }
}
