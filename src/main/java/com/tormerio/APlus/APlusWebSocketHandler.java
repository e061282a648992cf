/*
 * Turns push-channel WebSocket callbacks into analytics events, reconnect decisions and messages
 * forwarded to other apps. onOpen records the start time and clears the close state. onClose
 * reports how long the connection lasted and why it closed, then asks APlusService to schedule a
 * reconnect, passing a flag that says whether reconnecting should stop. onMessage parses each
 * frame as JSON and either counts it as a check message or forwards its "data" object to the
 * package named in it. lastCloseCode, stopReconnect and connectStartTime carry state between these
 * callbacks, and onOpen is the only callback that resets them.
 */
package com.tormerio.APlus;

import android.content.Intent;
import android.os.Bundle;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.util.BundleUtils;
import com.tormerio.util.Logger;
import com.tormerio.websocket.WebSocketHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class APlusWebSocketHandler extends WebSocketHandler
{

    private final String tag = "APlusWebSocketHandler";

    private final String dataKey = "data";
    private final String msgCheckKey = "msgCheck";
    private final String bundleIdKey = "bundleID";

    private final String eventCategory = "iHandyPush_Events";
    private final String directorySuccessEvent = "APlus_WebSocket_Directory_Success";
    private final String connectionSuccessEvent = "APlus_WebScoket_Connection_Success";

    private final String connectionDurationEvent = "APlus_WebSocket_Connection_Duration";
    private final String connectionDurationDetailEvent = "APlus_WebSocket_Connection_Duration_Detail";

    private final String messageReceivedEvent = "APlus_WebSocket_Message_Received";
    private final String messageCheckReceivedEvent = "APlus_WebSocket_Message_Check_Received";


    private APlusService service;

    private long connectStartTime;

    /**
     * Maps a duration in milliseconds to a coarse label for analytics. Each upper bound is
     * inclusive: 1000 gives "<=1s", 4500 gives "3~5s", and anything over 960000 (16 minutes) keeps
     * the ">16m" default.
     */
    private String formatDuration(long timeDiff) {
        String timeText = ">16m";
        if (timeDiff <= 1000) {
            timeText = "<=1s";
        } else if (timeDiff <= 1000 * 3) {
            timeText = "1~3s";
        } else if (timeDiff <= 1000 * 5) {
            timeText = "3~5s";
        } else if (timeDiff <= 1000 * 10) {
            timeText = "5~10s";
        } else if (timeDiff <= 1000 * 30) {
            timeText = "10~30s";
        } else if (timeDiff <= 1000 * 60) {
            timeText = "30~60s";
        } else if (timeDiff <= 1000 * 60 * 3) {
            timeText = "1~3m";
        } else if (timeDiff <= 1000 * 60 * 5) {
            timeText = "3~5m";
        } else if (timeDiff <= 1000 * 60 * 10) {
            timeText = "5~10m";
        } else if(timeDiff <= 1000 * 60 * 16) {
            timeText = "10~16m";
        }
        return  timeText;
    }


    APlusWebSocketHandler(APlusService _service )
    {
        // Starts in the same state resetConnectionState leaves, so the first onClose is always
        // handled.
        lastCloseCode = 0;
        stopReconnect = false;
        service = _service;
        connectStartTime = 0;
    }

    /**
     * Builds an explicit intent for a fixed receiver class inside the target package, with the
     * package name as its category and a fixed action. It is delivered with startService, so the
     * target component has to be a service.
     */
    private void sendMessageToApp(String appPackageName, Bundle data)
    {
        Intent intentReceiver = new Intent();
        String receiver = "com.tormerio.apps.framework.sub.APPPushReceiver";
        intentReceiver.setClassName(appPackageName, receiver);
        intentReceiver.addCategory(appPackageName);
        intentReceiver.setAction("com.tormerio.APlus.Received.MSG");
        intentReceiver.putExtras(data);
        service.startService(intentReceiver);
    }


    /**
     * Codes with no case here, such as 7, are reported under "unknown". The label is the reason
     * followed directly by the service's network info, with no separator; a null reason is
     * appended as the text "null".
     */
    private void reportCloseEvent(int code, String reason) {
        String eventName = "unknown";
        switch (code) {
            case 1:
                eventName = "APlus_WebSocket_Server_Close";
                break;
            case 2:
                eventName = "APlus_WebSocket_Connection_Fail";
                break;
            case 3:
                eventName = "APlus_WebSocket_Connection_Lost";
                break;
            case 4:
                eventName = "APlus_WebSocket_Protocol_Error";
                break;
            case 5:
                eventName = "APlus_WebSocket_Internal_Error";
                break;
            case 6:
                eventName = "APlus_WebSocket_Server_Error";
                break;
            case 8:
                eventName = "APlus_WebSocket_Directory_Fail";
                break;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(reason).append(service.getNetworkInfo());

        HSAnalytics.getInstance().sendEvent(eventCategory, eventName, builder.toString(), null);
    }

    private boolean stopReconnect = false;
    private int lastCloseCode = 0;

    @Override
    public void onDirectorySuccess()
    {
        HSAnalytics.getInstance().sendEvent(eventCategory, directorySuccessEvent, service.getPackageName(), null);

    }

    @Override
    public void onClose(int code, String reason)
    {
        Logger.logDebug(tag, "onClose entrance....., reason is "+ reason);

        // After a close with code 1 has been handled, later onClose calls are ignored until onOpen
        // resets lastCloseCode. Without this guard, a server close would be reported and
        // rescheduled more than once.
        if(lastCloseCode != 1) {

            // connectStartTime is set only in onOpen and zeroed here, so a duration is reported at
            // most once per opened connection. A close with no open before it, such as a failed
            // connect, skips the duration events.
            if (connectStartTime > 0) {
                long timeDiff = System.currentTimeMillis() - connectStartTime;
                String timeText = formatDuration(timeDiff);
                // log connection duration
                HSAnalytics.getInstance().sendEvent(eventCategory, connectionDurationEvent, timeText, null);
                HSAnalytics.getInstance().sendEvent(eventCategory, connectionDurationDetailEvent, timeText + " : " + reason, null);
                connectStartTime = 0;
            }

            lastCloseCode = code;

            reportCloseEvent(code, reason);

            // Codes 1 and 8 ask the service to stop reconnecting. Every other code passes whatever
            // stopReconnect already holds.
            if( 1 == code || 8 == code) {
                stopReconnect = true;
            }

            service.scheduleReconnect(stopReconnect);
            // Once one close has been handled, any further close before the next onOpen passes
            // true to scheduleReconnect.
            stopReconnect = true;
        }
    }

    @Override
    public void onMessage(byte[] data) {
        try{

            // new String(data) decodes with the platform default charset. getJSONObject throws if
            // "data" is missing or is not an object; the catch below swallows that, and the
            // received event is still sent.
            JSONObject msgJson = new JSONObject(new String(data));
            JSONObject jsonData = msgJson.getJSONObject(dataKey);
            Bundle msgData = BundleUtils.toBundle(jsonData);
            // Bundle.getString returns null for a missing key. A present msgCheck key counts only
            // as a check message and returns early, so the plain received event is not sent for
            // it.
            if(msgData.getString(msgCheckKey) != null)
            {
                HSAnalytics.getInstance().sendEvent(eventCategory, messageCheckReceivedEvent, service.getPackageName(), null);
                return;
            }
            else {
                String bundleId = msgData.getString(bundleIdKey);

                // A message with no bundleID is forwarded nowhere, but it is still counted as
                // received below.
                if(bundleId != null) {
                    sendMessageToApp(bundleId, msgData);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HSAnalytics.getInstance().sendEvent(eventCategory, messageReceivedEvent, service.getPackageName(), null);
    }


    @Override
    public void onOpen() {
        // The start time is recorded first so that the next onClose can measure the connection's
        // duration. The close state is reset so that the next onClose is not skipped by the code-1
        // guard.
        connectStartTime = System.currentTimeMillis();
        HSAnalytics.getInstance().sendEvent(eventCategory, connectionSuccessEvent, service.getPackageName(), null);
        resetConnectionState();
        service.resetReconnectDelay();
    }


    /**
     * Clears the close guard and the stop flag, so the next onClose is handled and may reconnect.
     */
    public void resetConnectionState()
    {
        lastCloseCode = 0;
        stopReconnect = false;
    }

}
