/*
 * Ends a remote config fetch that ran too long and runs on the thread of the Timer it was
 * scheduled on. It cancels and unregisters that timer under the library's name, so the load
 * callbacks in RemoteConfigManager no longer call onTimeout, then notifies the library itself.
 */
package com.tormerio.library;

import java.util.Timer;
import java.util.TimerTask;

class FetchTimeoutTask extends TimerTask {

    final RemoteConfigManager owner;

    private VersionedLibrary library;

    public FetchTimeoutTask(RemoteConfigManager manager, VersionedLibrary library) {
        this.owner = manager;
        this.library = library;
    }

    @Override
    public void run() {
        System.out.println(Thread.currentThread().getId());
        String name = library.getName();
        Timer timer = (Timer) owner.timers.get(name);
        timer.cancel();
        owner.timers.remove(name);
        library.onTimeout();
    }

}
