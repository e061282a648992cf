/*
 * Keeps a sticky background service holding one push connection open for the app, and reopens that
 * connection when the network comes back. Each start command lazily creates the shared
 * collaborators (backoff timer, connection, network receiver, installation token, socket handler).
 * It then registers the connectivity receiver once, forwards any token update request, and
 * reconnects if the connection reports it is reconnecting. The receiver and the scheduled backoff
 * tasks both call back into connect, which is synchronized so two connects cannot run at once.
 * Destroying the service or removing its task releases everything, so a later start command must
 * rebuild it all through initialize.
 */
package com.tormerio.APlus;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.connection.BaseConnection;
import com.tormerio.connection.ConnectionState;
import com.tormerio.connection.HttpConnection;
import com.tormerio.util.AppUtils;
import com.tormerio.util.InstallationId;
import com.tormerio.util.Logger;

import java.util.TimerTask;

public class APlusService extends Service {
    private final String logTag = "ihsAPlus";
    private ReconnectReceiver networkReceiver;
    private String appToken;
    BaseConnection connection;
    BackoffTimer reconnectTimer;
    private boolean receiverRegistered;
    private APlusWebSocketHandler socketHandler;
    
    /**
     * Returns UNKNOWN when there is no active network, so callers comparing against CONNECTED
     * treat that case as offline.
     */
    NetworkInfo.State getNetworkState(Context context) {
    	NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
    	ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netinfo = connectMgr.getActiveNetworkInfo();
    	if (null != netinfo) {
    		state = netinfo.getState();
    	}
    	return state;
    }
    
    /**
     * Only CONNECTED maps to "available"; CONNECTING, SUSPENDED, UNKNOWN and every other state
     * report "unavailable".
     */
    private String getNetworkStateName(NetworkInfo.State state) {
    	String name = "unavailable";
    	switch (state) {
			case CONNECTED:
				name = "available";
				break;
				
			default:
				name = "unavailable";
				break;
		}
    	
    	return name;
    }
    
    /**
     * Acts only on intents carrying update=true. The same intent object is rewritten and sent on
     * as a service start to the receiver class inside the package named by its bundleID extra.
     */
    private void sendTokenBroadcast(Intent intent) {
        if (null == intent) {
        	return;
        }
        
        boolean updateToken = intent.getBooleanExtra("update", false);
        if (updateToken) {
        	String refreshedToken;
        	String bundleID = intent.getStringExtra("bundleID");
        	intent.addCategory(bundleID);
        	// The token has the same form buildConnectUrl uses: bundleID "com.x" and appToken
        	// "abc" give "com.x_a_abc". initialize must already have set appToken.
        	refreshedToken = bundleID + "_a_" + appToken;
        	intent.putExtra("token", refreshedToken);
        	intent.setAction("com.tormerio.APlus.Token.Received.ACTION");
        	intent.setClassName(bundleID, "com.tormerio.apps.framework.sub.APPPushReceiver");
            Logger.logDebug(logTag, "send new token to receiver service");
            startService(intent);
        }
    }
    
	/**
	 * Opens a connection only when its state is DISCONNECTED or UNKNOWN. With doNotCheckConnected
	 * false, it also requires isConnected to return false. Any exception is printed and swallowed,
	 * so the caller never sees a failed attempt.
	 */
	final synchronized void connect(boolean doNotCheckConnected) {
	    try {
		    // The handler is reset before the state check, so it starts clean even when no connect
		    // follows.
		    socketHandler.resetConnectionState();
		    if ((ConnectionState.DISCONNECTED == connection.getState() || ConnectionState.UNKNOWN == connection.getState())
	    			&& (doNotCheckConnected || !connection.isConnected())) {
	    		connection.connect(buildConnectUrl(), socketHandler);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Each field is created only when null, so repeated start commands reuse the same timer,
	 * connection, receiver, token and handler. After releaseResources nulls them, the next call
	 * builds fresh ones.
	 */
	private void initialize() {
        // Set the shared application context if it is missing
        if (null == AppUtils.appContext) {
            AppUtils.appContext = this.getApplicationContext();
        }
        if (null == reconnectTimer) {
        	this.reconnectTimer = new BackoffTimer();
        }
        if (null == connection) {
        	this.connection = new HttpConnection();
        }
        if (null == networkReceiver) {
        	this.networkReceiver = new ReconnectReceiver(this);
        }
        
        if (null == appToken) {
            appToken = new InstallationId().getInstallationId(this.getApplicationContext());
        }
        
        if (null == socketHandler) {
        	socketHandler = new APlusWebSocketHandler(this);
        }
        // Init analytics
        HSAnalytics.getInstance().initTracker(this.getApplicationContext());
	}
	
	/**
	 * The flag keeps repeated start commands from registering the same receiver twice;
	 * releaseResources clears it.
	 */
	private void registerNetworkReceiver() {
        if (receiverRegistered) {
        	return;
        }
        
        try {
            receiverRegistered = true;
            IntentFilter filter=new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
        
	/**
	 * The receiver's pending delay is cancelled before it is unregistered, so it cannot fire
	 * connect afterwards. The connection and backoff timer are stopped next. Nulling every field
	 * lets initialize recreate them on the next start.
	 */
	private void releaseResources() {
        if (null != networkReceiver) {
            networkReceiver.cancelTimer();
            unregisterReceiver(networkReceiver);
            
	        networkReceiver = null;
	        receiverRegistered = false;
        }
        
        if (null != connection) {
	        connection.disconnect();
	        connection = null;
        }
        
    	if (null != reconnectTimer) {
    		reconnectTimer.cancel();
	        reconnectTimer = null;
        }
    	
        socketHandler = null;
	}

	/**
	 * The URL is the chosen base followed by "<package>_a_<installation token>/". A debuggable
	 * build selects the test host instead of the production host.
	 */
	private String buildConnectUrl() {
		String appid = getPackageName();
		String baseURL = Logger.isDebuggable() ?
								"http://push-test.example:9000/director/websocket/connect/" : "http://push.example:80/director/websocket/connect/";
		StringBuffer url = new StringBuffer();
    	url.append(baseURL);
		String compoundToken = appid + "_a_" + appToken;
	    url.append(compoundToken).append("/");
	    Log.d(logTag, url.toString());
		return url.toString();
	}
	
	public void resetReconnectDelay() {
		// Reset the reconnection delay
		this.reconnectTimer.resetDelay();
	}
	
	/**
	 * schedule to reconnect
	 */
	void scheduleReconnect(final boolean doNotCheckConnected) {
		// Scheduling is skipped while offline; once connectivity returns, ReconnectReceiver starts
		// a connect itself.
		NetworkInfo.State state = getNetworkState(getApplicationContext());
    	if (NetworkInfo.State.CONNECTED != state) {
    		return;
    	}
    	
        Logger.logDebug(logTag, "reconnect now, mark is " + doNotCheckConnected);
        if (null != reconnectTimer) {
        	// The task runs on the timer's thread, so connect's synchronization is what serialises
        	// it with connects started by the receiver.
        	reconnectTimer.scheduleWithBackoff(new TimerTask() {
        		public void run() {
        			connect(doNotCheckConnected);
                }
            });
        }
    }
	
    /**
     * Produces a fragment such as "; Network:available", using the same lookup as getNetworkState.
     */
    public String getNetworkInfo() {
        StringBuilder info = new StringBuilder();
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
    	ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netinfo = connectMgr.getActiveNetworkInfo();
    	if (null != netinfo) {
    		state = netinfo.getState();
    	}
        info.append("; Network:").append(getNetworkStateName(state));

        return info.toString();
    }

	/**
	 * Returning null refuses binding, so the service can only be started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        Log.d(logTag, "service oncreate entrance.....");
        receiverRegistered = false;
	}
    
    @Override
    public void onDestroy() {
        Log.d(logTag, "Service destroy entrance.....");
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "Service start command entrance.....");
        initialize();
        registerNetworkReceiver();
        sendTokenBroadcast(intent);
        // Only a connection flagged as reconnecting is pushed here, and it bypasses the
        // isConnected check. Otherwise connects come from the receiver or from the backoff
        // schedule.
        if (connection.isReconnecting()) {
        	connect(true);
        }
        
        // START_STICKY lets the system recreate the service after it is killed. A null intent
        // redelivered then is ignored by sendTokenBroadcast.
        return START_STICKY;
    }
    
    @SuppressLint("NewApi")
    @Override  
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(logTag, "Service task removed entrance.....");
        super.onTaskRemoved(rootIntent);
        // Resources are released here as well as in onDestroy. A later onStartCommand
        // re-initialises them, because every field was nulled.
        releaseResources();
    }
}
