/*
 * Checks that AlarmScheduler groups deals by a day key into one system alarm and keeps that
 * alarm's count in step with additions and removals. setUp makes a real activity the current one
 * and installs a new scheduler instance, so no grouping from an earlier test remains. The alarm
 * manager is read through its Robolectric shadow to inspect what was set.
 */
package com.dranoria.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        AppUtils.currentActivity = Robolectric.setupActivity(Activity.class);
        AlarmScheduler.instance = new AlarmScheduler();
        alarms = shadowOf((AlarmManager) AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE));
    }

    private int expNumber() {
        // Reads the count carried as "expNumber" in the intent of the next alarm; -1 means the
        // extra is missing.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("expNumber", -1);
    }

    /** Deals with the same reminder day share one alarm whose count follows additions and removals. */
    @Test
    public void dealsOfOneDayShareAnAlarmThatCountsThem() {
        long at = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        AlarmScheduler.getInstance().scheduleAlarm("a", "day1", at);
        AlarmScheduler.getInstance().scheduleAlarm("b", "day1", at + 5);
        // "b" is scheduled twice for day1 and counted once, so day1 has a count of 2 and its
        // trigger time is at.
        AlarmScheduler.getInstance().scheduleAlarm("b", "day1", at);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(2, expNumber());

        // A different day key gets its own alarm.
        AlarmScheduler.getInstance().scheduleAlarm("c", "day2", at + DateUtils.DAY_IN_MILLIS);
        assertEquals(2, alarms.getScheduledAlarms().size());

        AlarmScheduler.getInstance().removeItem("a");
        // Removing "a" leaves "b" alone on day1, so the count drops to 1.
        assertEquals(1, expNumber());
        AlarmScheduler.getInstance().removeItem("b");
        AlarmScheduler.getInstance().removeItem("c");
        // Removing the last deal of each day cancels that day's alarm, leaving none.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
