package com.dranoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.zxingscan.camera.ScanActivity;
import com.dranoria.zxingscan.camera.ScanRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command of the README, not a test (surefire runs it only when named with -Dtest):
 * Robolectric is the host that starts MainActivity, with the stand-in server of stubs/ answering
 * the app's hosts. It prints the texts the screen shows and saves a PNG of it; an activity that
 * the app starts (the first-run mask) is started and shown the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		StubServer.start();
		File out = new File(System.getProperty("screen.dir", "target"));
		out.mkdirs();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = main.get();
		settle();
		show(activity, new File(out, "main-screen.png"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			Class<?> started = Class.forName(next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity second = Robolectric.buildActivity((Class<Activity>) started, next).setup().get();
			settle();
			show(second, new File(out, started.getSimpleName() + ".png"));
		}
		if (System.getProperty("scan.image") != null) {
			scan(main, System.getProperty("scan.image"), out);
		}
	}

	/**
	 * -Dscan.image=FILE: the drawer's Scan entry starts ScanActivity, whose camera (Robolectric's
	 * shadow camera) hands the picture to the app as a preview frame; the page that the scanned
	 * code opens is shown and saved as scan-result.png
	 * (the scan screen as ScanActivity.png).
	 */
	private static void scan(ActivityController<MainActivity> main, String image, File out) throws Exception {
		((ListView) main.get().findViewById(R.id.sliding_menu_list)).performItemClick(null, 0, 0);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<ScanActivity> scan = ScanRun.start(next);
		Camera camera = ScanRun.surface(scan.get(), true);
		show(scan.get(), new File(out, "ScanActivity.png"));
		System.out.println("== scanned: " + ScanRun.show(camera, ScanRun.frame(camera, BitmapFactory.decodeFile(image))));
		ScanRun.surface(scan.get(), false);
		scan.pause().stop().destroy();
		main.pause().resume();
		settle();
		show(main.get(), new File(out, "scan-result.png"));
	}

	/** Runs the main thread's messages while the background loads answer, for a few seconds. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream stream = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
