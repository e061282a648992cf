/*
 * TimerTask that passes its stored message to its TimedListener when a Timer runs it, so the
 * listener must be non-null by then.
 */
package com.dranoria.commons.util.timer;

import java.util.TimerTask;

public class TimedNotifier extends TimerTask{

    TimedListener listener;
    String message;

    public TimedNotifier(TimedListener listener, String message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        listener.onTimeout(message);
    }
}
