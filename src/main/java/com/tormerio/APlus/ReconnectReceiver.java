/*
 * Watches connectivity broadcasts for APlusService and, when the network is up but the push
 * connection is neither connected nor connecting, waits before forcing a connect. At most one
 * delay timer is pending at a time, and losing the network cancels it. When the delay ends, the
 * service's backoff is reset so later retries start from scratch. The service cancels any pending
 * timer when it releases its resources.
 */
package com.tormerio.APlus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.tormerio.connection.ConnectionState;
import com.tormerio.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reconnection broadcast receiver inside plus service.
 *
 */
class ReconnectReceiver extends BroadcastReceiver {
    Timer delayTimer;
    final APlusService service;
    /**
     * 30 * 1000 = 30000 ms, a 30-second wait.
     */
    final long delayMs = 30* 1000;

    ReconnectReceiver(APlusService s) {
        service = s;
    }

    /**
     * Runs on the Timer's own thread. Cancelling the timer after its single task ends that thread,
     * and nulling it lets a later broadcast schedule a new wait.
     */
    final void onDelayElapsed() {
    	if (null != service.reconnectTimer) {
    		service.reconnectTimer.resetDelay();
    	}
    	
        service.connect(true);
        if (null != delayTimer) {
            delayTimer.cancel();
        }
        
        delayTimer = null;
    }

    public void cancelTimer() {
        if (null != delayTimer) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("ihsAPlus","aplus inner receiver received action is:"+intent.getAction());
        NetworkInfo.State state = service.getNetworkState(context);
        if (NetworkInfo.State.CONNECTED != state) {
        	if (null != delayTimer) {
        		delayTimer.cancel();
        		delayTimer = null;
        	}
            return;
        }

        Logger.logDebug("ihsAPlus", "network is connected....");
        // A connection that is already open or in progress is left alone, so no second connect is
        // queued.
        if (ConnectionState.CONNECTED == service.connection.getState()
        		|| ConnectionState.CONNECTING == service.connection.getState()) {
            return;
        }

        Logger.logDebug("ihsAPlus", "aplus websocket prepare to start to connect....");
        // Repeated connectivity broadcasts during the wait do not restart or stack the 30-second
        // delay.
        if (null == delayTimer) {
            delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                public void run() {
                    onDelayElapsed();
                }
            }, delayMs);

            Logger.logDebug("ihsAPlus", "after delay time, start connect ......");
        }
    }
}
