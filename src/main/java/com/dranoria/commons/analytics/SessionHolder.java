/*
 * Cancels every session in its pool by delegating to SessionPool.cancelAll, so pool must be
 * assigned before cancel is called.
 */
package com.dranoria.commons.analytics;

public class SessionHolder {

    SessionPool pool;


    public void cancel(){

        pool.cancelAll();

    }
}
