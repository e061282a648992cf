/*
 * Sits between the socket and the caller's listener on an HttpConnection. Connect, error and
 * disconnect events pass straight through. Text and binary frames are split into headers and body,
 * acknowledged through sendAck when a message-id header is present, and then only the body reaches
 * the caller. Each forward is skipped when the caller's listener is null.
 */
package com.tormerio.connection;

import java.util.HashMap;

class HttpConnectionListener implements ConnectionListener{
    final HttpConnection connection ;
    
    HttpConnectionListener(HttpConnection connection){
        this.connection = connection;
    }
    
    @Override
    public void onConnected() {
        if (connection.listener != null){
            connection.listener.onConnected();
        }
    }

    @Override
    public void onError(int code, String message) {
        if (connection.listener != null){
            connection.listener.onError(code, message);
        }
    }

    @Override
    public void onMessage(String data) {
        try{
            HashMap headers = connection.parseHeaders(data);
            
            // Present only when the frame held a "message-id: ..." line; the ack is sent even when
            // no listener is set.
            String message_id = (String)headers.get("header-message-id");
            if (message_id != null){
                connection.sendAck(message_id);
            }
            
            String body = (String)headers.get("body");
            // Frames that hold only headers have no body key, so they are not forwarded.
            if (connection.listener != null && body != null){
                 connection.listener.onMessage(body);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }

    @Override
    public void onBinaryMessage(byte[] frame) {
        try{
            int eof = -1;
            boolean lastIsNewline = false;
            // Finds the first two adjacent newlines, and eof is the index of the first one. For
            // "a\n\nxy", eof is 1, head is "a" and data is "xy".
            for (int i = 0 ; i < frame.length ; i++){
                if (frame[i] == '\n'){
                    if (lastIsNewline){
                        eof = i - 1;
                        break;
                    }else{
                        lastIsNewline = true;
                    }
                }else{
                    lastIsNewline = false;
                }
            }
            
            // With no blank line, eof stays -1, so this throws and the catch below prints it;
            // nothing is forwarded.
            byte[] head = new byte[eof];
            byte[] data = new byte[frame.length - eof - 2];
            
            System.arraycopy(frame, 0, head, 0, head.length);
            System.arraycopy(frame, eof+2, data, 0, data.length);
        
            HashMap headers = connection.parseHeaders(new String(head));
            
            String message_id = (String)headers.get("header-message-id");
            if (message_id != null){
                connection.sendAck(message_id);
            }
            
            
            if (connection.listener != null){
                 connection.listener.onBinaryMessage(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }

    @Override
    public void onBinaryMessageSent(byte[] data) {
        
    }

    @Override
    public void onDisconnected() {
        if (connection.listener != null){
            connection.listener.onDisconnected();
        }
    }
}
