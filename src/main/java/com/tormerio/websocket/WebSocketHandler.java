/*
 * The directoryDone flag tracks which of the two connects comes next. Every close and error resets
 * it, so the next connection starts again with the director step. The subclass implements the four
 * abstract events; messages already sent are ignored.
 */
package com.tormerio.websocket;

import com.tormerio.connection.ConnectionListener;

import java.io.UnsupportedEncodingException;

/**
 * Turns a director-based connection's callbacks into websocket events: the first onConnected (the
 * director answered) is onDirectorySuccess, the next (the socket is open) onOpen; errors and the
 * server's close (code 1) are onClose; text and binary frames both arrive as bytes.
 */
public abstract class WebSocketHandler implements ConnectionListener {
    /**
     * False means the next onConnected is the director's answer; true means it is the socket
     * opening.
     */
    private boolean directoryDone = false;

    public abstract void onDirectorySuccess();

    public abstract void onOpen();

    public abstract void onClose(int code, String reason);

    public abstract void onMessage(byte[] data);

    @Override
    public void onConnected() {
        if (!directoryDone) {
            directoryDone = true;
            onDirectorySuccess();
        } else {
            // After onOpen the flag is cleared, so a later connect again begins with
            // onDirectorySuccess.
            directoryDone = false;
            onOpen();
        }
    }

    @Override
    public void onError(int code, String message) {
        directoryDone = false;
        onClose(code, message);
    }

    @Override
    public void onMessage(String data) {
        try {
            // Text frames are re-encoded as UTF-8 bytes so subclasses get one kind of message.
            onMessage(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        onMessage(data);
    }

    @Override
    public void onBinaryMessageSent(byte[] data) {
    }

    @Override
    public void onDisconnected() {
        directoryDone = false;
        // A close by the server is passed to subclasses as onClose with code 1.
        onClose(1, "closed by the server");
    }
}
