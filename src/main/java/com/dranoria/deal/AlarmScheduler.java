/*
 * Groups string items under a tag and keeps one AlarmManager wake-up alarm per group, which
 * broadcasts to NotificationReceiver with the group's item count as "expNumber" and its request
 * code as "index". scheduleAlarm either creates a group and sets its alarm, or adds to an existing
 * group and re-arms it with the new count. removeItem drops an item and then cancels or re-arms
 * the alarm in the same way. Both reach the system through AppUtils.currentActivity, which must be
 * non-null when they run. Groups stay in the list even after their last item goes.
 */
package com.dranoria.deal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tormerio.util.AppUtils;
import com.dranoria.commons.NotificationReceiver;

import java.util.ArrayList;

public class AlarmScheduler {
    /**
     * Shared instance from getInstance. The constructor is still public, but nextIndex is static,
     * so request codes stay distinct across instances.
     */
    public static AlarmScheduler instance = new AlarmScheduler();

    public ArrayList groups = new ArrayList();

    /**
     * Next request code, starting at 1 and incremented once per new group, so the first group gets
     * 1 and the next new tag gets 2. The request code is what tells each group's PendingIntent
     * apart, since Intent matching ignores extras.
     */
    public static int nextIndex = 1;

    public static AlarmScheduler getInstance() {
        return AlarmScheduler.instance;
    }

    public AlarmScheduler() {}

    public void scheduleAlarm(String item, String tag, long triggerTime) {
        // A null item or tag, or a negative trigger time, does nothing. The trigger time is
        // wall-clock milliseconds for RTC_WAKEUP.
        if (item == null || tag == null || triggerTime < 0) {
            return;
        }
        AlarmGroup group = null;
        // Tags are unique in the list because a group is created only when no tag matched, so at
        // most one group takes the item.
        for (AlarmGroup ag : (ArrayList<AlarmGroup>) this.groups) {
            if (ag.tag.equals(tag)) {
                for (int i = 0; i < ag.items.size(); i++) {
                    // An item already in the group returns early and leaves the alarm untouched.
                    if (((String) ag.items.get(i)).equals(item)) {
                        return;
                    }
                }
                Log.d("FFF", "The ideal item is appear" + item);
                ag.items.add(item);
                group = ag;
            }
        }
        if (group == null) {
            group = new AlarmGroup(this);
            group.tag = tag;
            group.requestCode = nextIndex;
            group.triggerTime = triggerTime;
            group.items.add(item);
            this.groups.add(group);
            nextIndex++;
            AlarmManager am = (AlarmManager)AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("alarm", "alarm");
            bundle.putInt("expNumber", group.items.size());
            bundle.putInt("index", group.requestCode);
            intent.putExtras(bundle);
            // Flags 0 create or reuse the broadcast PendingIntent for this request code, carrying
            // an "expNumber" of 1.
            PendingIntent sender = PendingIntent.getBroadcast(AppUtils.currentActivity, group.requestCode, intent, 0);
            Log.d("FFF", "The first current index is " + group.requestCode);
            // Schedule the alarm!
            am.set(AlarmManager.RTC_WAKEUP, group.triggerTime, sender);
        } else {
            // For an existing group the original trigger time is kept and the triggerTime argument
            // is ignored; only the count changes.
            Log.d("FFF", "More notificaion has been called!");
            AlarmManager am = (AlarmManager)AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
            // FLAG_NO_CREATE makes getBroadcast return null when no PendingIntent exists for this
            // request code, which the null check below handles.
            PendingIntent sender = PendingIntent.getBroadcast(AppUtils.currentActivity, group.requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
            Log.d("FFF", "The more current index is " + group.requestCode);

            if (sender != null) {
                am.cancel(sender);
            }

            Intent updatedIntent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
            updatedIntent.setClass(AppUtils.currentActivity, NotificationReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("alarm", "alarm");
            bundle.putInt("expNumber", group.items.size());
            bundle.putInt("index", group.requestCode);
            updatedIntent.putExtras(bundle);

            Log.d("FFF", "The size of the expNumber is " + group.items.size());
            // FLAG_UPDATE_CURRENT replaces the extras of the matching PendingIntent, so the
            // receiver sees the new count, e.g. a group with two items gets "expNumber" 3 after a
            // third is added.
            sender = PendingIntent.getBroadcast(AppUtils.currentActivity, group.requestCode, updatedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, group.triggerTime, sender);
        }
    }

    /**
     * Removes only the first occurrence of the item across all groups and then returns; an unknown
     * item changes nothing.
     */
    public void removeItem(String item) {
        for (AlarmGroup ag : (ArrayList<AlarmGroup>) this.groups) {
            for (int i = 0; i < ag.items.size(); i++) {
                if (((String) ag.items.get(i)).equals(item)) {
                    // With one item left the alarm is cancelled, but the now empty group keeps its
                    // tag in the list. A later scheduleAlarm for that tag therefore re-arms it
                    // with the old trigger time.
                    if (ag.items.size() == 1){
                        // last item of the group: just cancel its alarm
                        ag.items.remove(i);
                        AlarmManager am = (AlarmManager)AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
                        PendingIntent sender = PendingIntent.getBroadcast(AppUtils.currentActivity, ag.requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
                        if (sender != null) {
                            am.cancel(sender);
                        }
                        return;
                    }
                    // Otherwise the alarm is cancelled and set again at the same trigger time with
                    // the reduced count, e.g. 3 items become an "expNumber" of 2.
                    ag.items.remove(i);
                    AlarmManager am = (AlarmManager)AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
                    PendingIntent sender = PendingIntent.getBroadcast(AppUtils.currentActivity, ag.requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
                    if (sender != null) {
                        am.cancel(sender);
                    }
                    Intent updatedIntent = new Intent(AppUtils.currentActivity, NotificationReceiver.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("alarm", "alarm");
                    bundle.putInt("expNumber", ag.items.size());
                    bundle.putInt("index", ag.requestCode);
                    updatedIntent.putExtras(bundle);
                    sender = PendingIntent.getBroadcast(AppUtils.currentActivity, ag.requestCode, updatedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.set(AlarmManager.RTC_WAKEUP, ag.triggerTime, sender);
                    return;
                }
            }
        }
    }
}
