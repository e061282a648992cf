/*
 * Robolectric tests of the rate alert, driven by the launch statistics stored in preferences, plus
 * direct checks of AlertDialogView and PromoteAlertManager built from hand-made maps. setUp resets
 * the process singletons and drops the cached alert data, so each test loads its alerts anew.
 * launchedBefore writes the preference values that make the next AppRun.start count as a given
 * launch. rateAlert starts the app, waits for a dialog and checks its title. Tests then click a
 * button, idle the main looper and read the resulting preferences or started activities.
 */
package com.tormerio.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dranoria.AppRun;
import com.tormerio.keys.AppKeys;
import com.tormerio.session.FreshProcess;
import com.tormerio.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rate alert of stubs/server/data/config/HSAlert.plist: from the 3rd launch, always. */
@RunWith(RobolectricTestRunner.class)
public class RateAlertTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        // Cleared so that secondLaunchShowsNoRateAlert's wait on alertData != null waits for this
        // run's load and not for data left by an earlier test.
        RateAlertManager.getInstance().alertData = null;
    }

    /** The app was launched this many times before (what AppStats keeps). */
    public static void launchedBefore(int launches) {
        // A stored last-launch version makes the start look like a repeat launch of the same
        // version rather than a fresh install.
        PrefsUtils.putString(AppKeys.lastLaunchVersionKey, "1.0.0");
        PrefsUtils.putLong(AppKeys.firstLaunchDateKey, System.currentTimeMillis() - 60000);
        // The count of earlier launches; with 2 stored, the AppRun.start that follows is the third
        // launch, the first one that shows the alert.
        PrefsUtils.putInt(AppKeys.useCountKey, launches);
    }

    private static AlertDialog rateAlert() throws Exception {
        AppRun.start();
        // The dialog appears only after start returns, so this polls until Robolectric has
        // recorded one.
        AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title check makes sure the latest dialog is the rate alert and not some other
        // dialog.
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void thirdLaunchShowsTheRateAlertAndRateOpensTheStorePage() throws Exception {
        launchedBefore(2);
        rateAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Click handling may be posted to the main looper, so it is run before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = null;
        // Several activities can be started during the run; the loop drains them all and keeps the
        // last ACTION_VIEW one. If there is none, store stays null and the next line fails with a
        // NullPointerException.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            store = Intent.ACTION_VIEW.equals(i.getAction()) ? i : store;
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.ihandysoft.barcode", store.getDataString());
        // Rating sets the never-again flag, so shouldShowRate is false from then on.
        assertTrue(PrefsUtils.getBoolean("HSRateAlertNoPopUpForever"));
        assertFalse(RateAlertManager.getInstance().shouldShowRate());
    }

    @Test
    public void secondLaunchShowsNoRateAlert() throws Exception {
        launchedBefore(1);
        AppRun.start();
        AppRun.await(() -> RateAlertManager.getInstance().alertData != null);
        // Once the alert data has loaded, the sleep and the idle give any scheduled dialog time to
        // show, so a null latest dialog means none was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RateAlertManager.getInstance().shouldShowRate());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterAsksAgainNextTimeAndNeverStopsIt() throws Exception {
        launchedBefore(2);
        rateAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Later" leaves the never-again flag unset, so the alert is still due on the next launch.
        assertFalse(PrefsUtils.getBoolean("HSRateAlertNoPopUpForever"));

        FreshProcess.reset();
        // Without clearing Robolectric's dialog record, rateAlert would return the old, dismissed
        // dialog at once and its isShowing check would fail.
        ShadowAlertDialog.reset();
        rateAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefsUtils.getBoolean("HSRateAlertNoPopUpForever"));
        assertFalse(RateAlertManager.getInstance().shouldShowRate());
    }

    /**
     * Returns a mutable one-entry HashMap, so callers can add further keys.
     */
    private static Map entry(String key, Object value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    @Test
    public void anAlertWithoutActionsIsNotShownAndOneWithFourShowsThree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map alert = entry("Title", "News");
        alert.put("Body", "Read on");
        // The map has a title and a body but no "Actions" list, and that alone makes the content
        // invalid.
        assertFalse(new AlertDialogView(activity, alert, AlertManager.getInstance(), "high").isContentValid());

        List actions = new ArrayList();
        for (String text : new String[] {"One", "Two", "Three", "Four"}) {
            actions.add(entry("Text", text));
        }
        alert.put("Actions", actions);
        AlertDialogView dialog = new AlertDialogView(activity, alert, AlertManager.getInstance(), "high");
        dialog.show();
        // An AlertDialog has only three button slots; the first action goes to the positive button
        // and the third to the negative one, so the fourth action is not shown.
        assertEquals("One", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Three", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void aPromoteAlertMissingAnEntryIsNotPicked() {
        Map alert = entry("AllowFirstLaunchPromote", true);
        alert.put("Weight", 1);
        List alerts = new ArrayList();
        alerts.add(alert);
        // The list is set directly, so no loading takes place; the single alert has only a flag
        // and a weight, and pickWeightedAlert gives null for it.
        PromoteAlertManager.getInstance().alerts = alerts;
        assertNull(PromoteAlertManager.getInstance().pickWeightedAlert(AlertTrigger.ApplicationStart));
    }
}
