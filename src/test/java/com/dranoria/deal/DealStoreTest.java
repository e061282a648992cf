/*
 * Tests how DealStore saves, orders, finds and removes deals, and the reminder alarm each saved
 * deal schedules. State lives in a static dealsMap cache and a plist file. setUp deletes the file
 * and clears the cache, and forgetCache runs between writes and reads so getDeals must rebuild
 * from the file. Expiry dates are set relative to today, so the tests hold on any day they run.
 */
package com.dranoria.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DealStoreTest {

    @Before
    public void setUp() throws Exception {
        AppUtils.currentActivity = Robolectric.setupActivity(Activity.class);
        AppUtils.appContext = AppUtils.currentActivity.getApplicationContext();
        AlarmScheduler.instance = new AlarmScheduler();
        // The file is deleted before the cache is cleared, so the first read in a test starts
        // empty.
        new java.io.File(AppUtils.appContext.getFilesDir(), "HSDealCollectionPlist.plist").delete();
        forgetCache();
    }

    /** What a new process sees: nothing cached, only the saved file. */
    static void forgetCache() throws Exception {
        // The cache is a private static, so reflection sets it to null and the store must fill it
        // again on next access.
        Field cache = DealStore.class.getDeclaredField("dealsMap");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    static Deal deal(String id, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysFromToday);
        Deal d = new Deal();
        d.dealID = id;
        d.title = "Save 20% on " + id;
        d.merchant = "Tech Depot";
        d.keyword = "20% OFF";
        // Month/day/year with a fixed US locale, the slashed form the feed parser produces.
        d.expDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.getTime());
        return d;
    }

    private static ArrayList<String> ids() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Object o : DealStore.getDeals()) {
            ids.add(((Deal) o).dealID);
        }
        return ids;
    }

    @Test
    public void savedDealsComeBackByExpiryWithExpiredOnesLastAfterARestart() throws Exception {
        DealStore.saveDeal(deal("late", 9), null);
        DealStore.saveDeal(deal("gone", -2), null);
        DealStore.saveDeal(deal("soon", 3), null);
        // Saving the same id twice leaves one entry.
        DealStore.saveDeal(deal("soon", 4), null);
        forgetCache();
        // Unexpired deals sort by nearest expiry, and the expired one is listed last even though
        // its date is the earliest.
        assertEquals(java.util.Arrays.asList("soon", "late", "gone"), ids());
        // Expired deals are still stored and found.
        assertTrue(DealStore.containsDeal("gone"));

        DealStore.removeDeal("soon");
        forgetCache();
        assertEquals(java.util.Arrays.asList("late", "gone"), ids());
        assertFalse(DealStore.containsDeal("soon"));
    }

    /** A feed deal may come without an expiry date; it never expires and lists after the dated ones. */
    @Test
    public void aDealWithoutAnExpiryDateIsSavedAndListed() throws Exception {
        DealStore.saveDeal(deal("gone", -2), null);
        Deal open = deal("open", 0);
        // An empty expiry string stands for a missing date; it sorts after the dated deals but
        // before the expired one.
        open.expDate = "";
        DealStore.saveDeal(open, null);
        DealStore.saveDeal(deal("soon", 3), null);
        forgetCache();
        assertEquals(java.util.Arrays.asList("soon", "open", "gone"), ids());
    }

    /** The reminder is due at 11:30 on the day before expiry; an expired deal gets none. */
    @Test
    public void aReminderIsSetForTheDayBeforeExpiryAndCancelledWithTheDeal() {
        DealStore.saveDeal(deal("old", -1), null);
        DealStore.saveDeal(deal("next", 2), null);
        AlarmManager am = (AlarmManager) AppUtils.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Only "next" gets an alarm, because "old" has already expired.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The deal expires in two days, so the reminder falls on tomorrow's day of the year.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(11, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));

        // Removing the deal cancels its alarm as well.
        DealStore.removeDeal("next");
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
