/*
 * Record for one scheduled alarm: its tag, trigger time, request code and item strings, created
 * and kept by AlarmScheduler.
 */
package com.dranoria.deal;

import java.util.ArrayList;

class AlarmGroup {
    public String tag;
    public long triggerTime;
    public int requestCode;
    final AlarmScheduler scheduler;
    public ArrayList items;
    AlarmGroup(AlarmScheduler scheduler) {
        this.scheduler = scheduler;
        this.items = new ArrayList<String>();
    }
}
