/*
 * Holds connection tuning values, each set to a fixed default in its field initializer. No method
 * here changes a field after construction, so a fresh instance and any copy of one hold the same
 * defaults. The getters read these values back for callers.
 */
package com.tormerio.connection;

public class ConnectionConfig {
    /**
     * 128*1024 evaluates to 131072, and the write buffer uses the same value.
     */
    private int readBufferSize = 128*1024;
    private int writeBufferSize = 128*1024;
    private boolean useCompression = false;
    private boolean reconnectEnabled = true;
    private int maxRetry = 200;
    private int pingInterval = 6000;
    private boolean autoReconnect = true;
    private boolean keepAliveEnabled = true;
    private int connectTimeout = 8000;
    /**
     * These products evaluate to 3,600,000 for the session timeout, 300,000 for the ping timeout
     * and 960,000 for the reconnect interval.
     */
    private int sessionTimeout = 60*60*1000;
    private int pingTimeout = 5*60*1000;
    private int reconnectInterval = 960*1000;
    
    public ConnectionConfig(){
    }
    
    /**
     * Copies all twelve fields one by one; a null config throws NullPointerException on the first
     * read.
     */
    public ConnectionConfig(ConnectionConfig config){
        this.readBufferSize = config.readBufferSize;
        this.writeBufferSize = config.writeBufferSize;
        this.useCompression = config.useCompression;
        this.reconnectEnabled = config.reconnectEnabled;
        this.maxRetry = config.maxRetry;
        this.pingInterval = config.pingInterval;
        this.autoReconnect = config.autoReconnect;
        this.keepAliveEnabled = config.keepAliveEnabled;
        this.connectTimeout = config.connectTimeout;
        this.sessionTimeout = config.sessionTimeout;
        this.pingTimeout = config.pingTimeout;
        this.reconnectInterval = config.reconnectInterval;
    }
    
    public boolean isUseCompression() {
        return useCompression ;
    }

    public int getReadBufferSize() {
        return readBufferSize ;
    }

    public int getWriteBufferSize() {
        return writeBufferSize ;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled ;
    }

    public int getMaxRetry() {
        return maxRetry ;
    }

    public int getPingInterval() {
        return pingInterval ;
    }

    public boolean isAutoReconnect() {
        return autoReconnect ;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled ;
    }

    public int getPingTimeout() {
        return pingTimeout ;
    }

    public int getReconnectInterval() {
        return reconnectInterval ;
    }

}
