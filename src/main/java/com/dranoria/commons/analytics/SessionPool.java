/*
 * Tracks sessions in two raw lists. cancelAll empties both lists but cancels only the pending
 * sessions.
 */
package com.dranoria.commons.analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionPool {

    private List active = new ArrayList(), pending = new ArrayList();

    public void cancelAll(){
        active.clear();
        if(pending.size() > 0) {
            for (Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
                ResponseSession session = (ResponseSession) iterator.next();
                session.cancel();
                // Detaching the listener after cancel leaves the session with no link back to this
                // pool.
                session.listener = null;
            }
            pending.clear();
        }
    }

}
