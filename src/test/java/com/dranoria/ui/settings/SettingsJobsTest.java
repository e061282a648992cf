/*
 * Checks, through the running app under Robolectric, that switching off beep and vibrate on the
 * settings page clears the static ScannerUtils flags the scanner reads, and that a later start
 * applies the saved choices again. HistoryJobsTest supplies the start, idle and leave steps, and
 * tearDown puts both flags back to true because static fields outlive a single test.
 */
package com.dranoria.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.history.HistoryJobsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@After
	public void tearDown() {
		HistoryJobsTest.leave();
		// Both flags are static, so a test that turned them off would otherwise leave them off for
		// every later test in the same JVM.
		ScannerUtils.beepEnabled = true;
		ScannerUtils.vibrateEnabled = true;
	}

	@Test
	public void beepAndVibrateOffAreKeptAndReachTheScanner() {
		HistoryJobsTest.firstStart();
		MainActivity activity = HistoryJobsTest.start();
		activity.fragJumpMgr.jumpTo(activity.settingsFragment);
		HistoryJobsTest.idle();
		// The sound setting is toggled by clicking its whole row, while vibrate is toggled by
		// clicking the checkbox itself.
		activity.settingsFragment.getView().findViewById(R.id.setting_sound_layout).performClick();
		((CheckBox) activity.settingsFragment.getView().findViewById(R.id.Setting_Vibrate)).performClick();
		assertFalse(ScannerUtils.beepEnabled);
		assertFalse(ScannerUtils.vibrateEnabled);

		// a new process starts with the scanner's defaults; the saved settings turn them off again
		ScannerUtils.beepEnabled = true;
		ScannerUtils.vibrateEnabled = true;
		// Starting again must read the stored settings and clear both flags that were just set to
		// true.
		activity = HistoryJobsTest.start();
		assertFalse(ScannerUtils.beepEnabled);
		assertFalse(ScannerUtils.vibrateEnabled);
		activity.fragJumpMgr.jumpTo(activity.settingsFragment);
		HistoryJobsTest.idle();
		// A further click on the sound row turns beep on again, while the vibrate box still shows
		// the stored unchecked state.
		activity.settingsFragment.getView().findViewById(R.id.setting_sound_layout).performClick();
		assertTrue(ScannerUtils.beepEnabled);
		assertFalse(((CheckBox) activity.settingsFragment.getView().findViewById(R.id.Setting_Vibrate)).isChecked());
	}
}
