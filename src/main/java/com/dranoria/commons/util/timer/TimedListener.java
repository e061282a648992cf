/*
 * Receives the message that a TimedNotifier was built with, when its timer fires.
 */
package com.dranoria.commons.util.timer;

public interface TimedListener {

    void onTimeout(String message);

}
