/*
 * Tracks app sessions and foreground/background state from activity lifecycle calls. The first
 * start of a run of activities cancels pending timers, marks the app in foreground and may begin a
 * session; the last stop records the time, schedules a background notice one second later and
 * schedules the session end. Timer tasks report through EventBus events, EventNotifier and
 * app-scoped broadcasts, and the SessionEndHelper type decides whether back or home key exits end
 * the session at once.
 */
package com.tormerio.push;

import android.content.Intent;

import com.tormerio.events.Event;
import com.tormerio.events.EventBus;
import com.tormerio.events.EventType;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PrefsUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    /**
     * Number of activities between start and stop; a stop that takes it below zero resets it to
     * zero.
     */
    private int activityCount = 0;

    boolean inBackground = true;

    /**
     * Zero until the first last-stop, so the first start always passes the elapsed-time check and
     * begins a session.
     */
    private long lastStopTime = 0;

    private Timer endTimer = null;
    private Timer backgroundTimer = null;

    /**
     * Counts create minus destroy calls; zero or less is treated as leaving via the back key.
     */
    private int createCount = 0;
    private KeyEventType lastEndType = KeyEventType.UNKNOWN;

    private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver(AppUtils.appContext);

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Cancels any pending end first, so at most one end timer is kept; a timeout of zero ends the
     * session right away on the timer thread.
     */
    private void scheduleSessionEnd(long timeout) {
        cancelSessionEnd();

        endTimer = new Timer();

        try {
            endTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventNotifier.getInstance().notifyChange(System.currentTimeMillis());
                    EventBus.getInstance().dispatch(new Event(EventType.SESSION_END));
                }
            }, timeout);
        } catch (Exception e) {
            Logger.logError("ihssession", e.getMessage());
        }

    }

    private void sendAppBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(AppUtils.appContext.getPackageName());
        AppUtils.appContext.sendBroadcast(intent);
    }

    /**
     * Waits one second before announcing background, so a start within that second cancels it and
     * no background notice is sent for a quick stop and start.
     */
    private void scheduleBackgroundCheck() {
        cancelBackgroundCheck();

        backgroundTimer = new Timer();

        try {
            backgroundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    inBackground = true;

                    sendAppBroadcast("com.tormerio.app_in_background");
                    EventBus.getInstance().dispatch(new Event(EventType.APP_IN_BACKGROUND));
                }
            }, 1000);
        } catch (Exception e) {
            Logger.logError("ihssession", e.getMessage());
        }
    }

    private void cancelBackgroundCheck() {
        if (null != backgroundTimer) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    private void cancelSessionEnd() {
        if (null != endTimer) {
            endTimer.cancel();
            endTimer = null;
        }
    }

    /**
     * Reads the timeout in milliseconds as RemoteConfig stores it (config seconds times 1000); an
     * unset value of zero gives the 600000 ms default.
     */
    private long getSessionEndTimeout() {
        long interval = PrefsUtils.getLong("SessionEndTimeout");
        if (0L == interval) {
            interval = 10 * 60 * 1000; // default timeout is 10 mins
        }

        return interval;
    }

    public synchronized void onLifecycleEvent(String name, String lifeState) {


        if (null == lifeState) {
            return;
        }

        if (lifeState.equalsIgnoreCase("create")) {
            createCount++;
        } else if (lifeState.equalsIgnoreCase("destroy")) {
            createCount--;
            if (createCount <= 0) {
                EventBus.getInstance().dispatch(new Event(EventType.EXIT_BY_BACK_KEY));

                if (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper.getSessionEndType()) {
                    lastEndType = KeyEventType.KEY_BACK;
                    // With back-and-home ending, a back-key exit ends the session at once instead
                    // of after the timeout.
                    scheduleSessionEnd(0);
                }
            }
        } else if (lifeState.equalsIgnoreCase("start")) {
            cancelBackgroundCheck();

            cancelSessionEnd();

            if (0 == activityCount) {

                homeKeyReceiver.register();

                if (inBackground) {
                    sendAppBroadcast("com.tormerio.app_in_foreground");
                    EventBus.getInstance().dispatch(new Event(EventType.APP_IN_FOREGROUND));
                    inBackground = false;
                }

                boolean ifStart = (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper.getSessionEndType());

                // A new session starts at once only after a back or home key end under
                // back-and-home ending; otherwise the elapsed-time rule below decides.
                ifStart &= (lastEndType == KeyEventType.KEY_BACK || lastEndType == KeyEventType.KEY_HOME);


                if (!ifStart) {
                    long sessionEndtimeout = getSessionEndTimeout();
                    Logger.logDebug("start session, the interval = " + sessionEndtimeout);
                    // Example: with a 600000 ms timeout, a start 300000 ms after the last stop
                    // keeps the old session, since its pending end was cancelled above; a start
                    // 700000 ms after begins a new one.
                    if (System.currentTimeMillis() > lastStopTime + sessionEndtimeout) {
                        ifStart = true;
                    }
                }
                if (ifStart) {
                    EventNotifier.getInstance().notifyUpdate(0L);
                    EventBus.getInstance().dispatch(new Event(EventType.SESSION_START));
                }
            }

            activityCount++;

            lastEndType = KeyEventType.UNKNOWN;

            Logger.logDebug("ihssession", "start, activityCount = " + activityCount);
        } else if (lifeState.equalsIgnoreCase("stop")) {
            activityCount--;
            Logger.logDebug("ihssession", "stop, activityCount = " + activityCount);
            // The receiver is unregistered before its flag is read; the flag still holds what was
            // set while registered.
            if (activityCount <= 0) {
                homeKeyReceiver.unregister();
                activityCount = 0;

                lastStopTime = System.currentTimeMillis();

                scheduleBackgroundCheck();

                if (homeKeyReceiver.isHomeKeyPressed()) {
                    EventBus.getInstance().dispatch(new Event(EventType.EXIT_BY_HOME_KEY));
                    if (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper.getSessionEndType()) {
                        lastEndType = KeyEventType.KEY_HOME;
                        scheduleSessionEnd(0);
                        return;
                    }
                }

                lastEndType = KeyEventType.OTHER;
                long sessionEndtimeout = getSessionEndTimeout() ;
                Logger.logDebug("end session, the interval = " + sessionEndtimeout);
                scheduleSessionEnd(sessionEndtimeout );

            }
        }

    }
}
