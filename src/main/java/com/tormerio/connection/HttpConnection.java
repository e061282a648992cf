/*
 * Connection that reaches a socket directly or, for http(s) URLs, after RedirectResolver finds the
 * socket address. Socket events pass through an HttpConnectionListener, which uses parseHeaders
 * and sendAck before it calls the caller's listener.
 */
package com.tormerio.connection;

import java.util.HashMap;

public class HttpConnection extends SocketConnection {
    protected ConnectionListener listener;
    protected ConnectionListener defaultListener = new HttpConnectionListener(this);
    
    @Override
    public void connect(String urlString, String[] headers,
            Listener responseHandler, ConnectionConfig config)
            throws ConnectionException {
        state = ConnectionState.CONNECTING;
        // The handler must be a ConnectionListener, or this cast throws ClassCastException.
        listener = (ConnectionListener)responseHandler;

        callback = defaultListener ;
        
        if (urlString.startsWith("http://") || urlString.startsWith("https://")){
            this.headers = headers;
            // Kept so the resolver can call connect again with the resolved URL; a null config
            // throws here.
            this.config = new ConnectionConfig(config);
            new RedirectResolver(this).execute(new String[]{urlString});
        }else{
            super.connect(urlString, headers, defaultListener, config);
        }
    }
    
    /**
     * Splits at the first blank line. For example, "msg\nmessage-id: 7\n\nhi" gives command "msg",
     * header-message-id " 7" (the leading space is kept) and body "hi".
     */
    protected HashMap parseHeaders(String message){
        HashMap<String, String> headers = new HashMap<String, String>();
        
        int eof = message.indexOf("\n\n");
        // A frame that starts with a blank line gives eof 0, so it gets no body.
        if (eof > 0){
            headers.put("body", message.substring(eof+2));
        }else{
            eof = message.length();
        }
        String headerString = message.substring(0, eof);
        
        String[] heads = headerString.split("\n");
        String command = null;
        for (int i = 0 ; i < heads.length ; i++){
            String value = heads[i].trim();
            if (command == null && !value.equals("")){
                command = value ;
                headers.put("command", command);
                continue;
            }
            int index = value.indexOf(":");
            if (index > 0){
                headers.put("header-" + value.substring(0, index), value.substring(index + 1));
            }
        }
        return headers;
    }
    
    @Override
    public void disconnect(){
        super.disconnect();
        if (socketChannel != null){
            try {
                socketChannel.socket().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void sendAck(String message_id){
        StringBuffer sb = new StringBuffer();
        // The trailing blank line ends the headers, which matches the layout parseHeaders reads.
        sb.append("ack\n");
        sb.append("id: " + message_id).append("\n");
        sb.append("\n");
        send(sb.toString());
    }
}
