/*
 * Runs the app for a person to look at rather than to assert on. start() builds MainActivity, lets
 * background work finish with settle(), then show() prints the visible texts through printTexts()
 * and draws the window into a PNG. Any activity that MainActivity starts is built from its own
 * intent and shown in the same way. System properties switch on the extra paths: push=gcm installs
 * the gsf package before launch and afterwards runs gcm(), which feeds each message through the
 * app's push services; scan.image hands a picture to the scanner. screen.dir names the output
 * folder and defaults to target.
 */
package com.dranoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gsf.GcmService;
import com.ihandysoft.barcode.R;
import com.tormerio.apps.framework.sub.HSPushActionActivitySub;
import com.tormerio.gcm.registration.GcmRegistrar;
import com.dranoria.zxingscan.camera.ScanActivity;
import com.dranoria.zxingscan.camera.ScanRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command of the README, not a test (surefire runs it only when named with -Dtest):
 * Robolectric is the host that starts MainActivity, with the stand-in server of stubs/ answering
 * the app's hosts. It prints the texts the screen shows and saves a PNG of it; an activity that
 * the app starts (the first-run mask) is started and shown the same way. With -Dpush=gcm the device
 * has Google's services (see gcm()); without it the app falls back to APlus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		StubServer.start();
		// Read once and used twice: gsf has to be installed before MainActivity is built, and
		// gcm() runs only after the screens have been saved.
		boolean gcm = "gcm".equals(System.getProperty("push"));
		if (gcm) {
			AppRun.installGsf(RuntimeEnvironment.getApplication());
		}
		File out = new File(System.getProperty("screen.dir", "target"));
		// mkdirs does nothing when the folder already exists.
		out.mkdirs();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = main.get();
		settle();
		show(activity, new File(out, "main-screen.png"));
		// Only the first started activity is followed; when none was started (the first-run mask
		// already seen, for example), this step is skipped.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			// The class comes from the intent's component, so any activity MainActivity starts can
			// be built without naming it here; the cast is unchecked because Class.forName returns
			// Class<?>.
			Class<?> started = Class.forName(next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity second = Robolectric.buildActivity((Class<Activity>) started, next).setup().get();
			settle();
			// Saved under the activity's simple class name, for example MaskActivity.png for the
			// first-run mask.
			show(second, new File(out, started.getSimpleName() + ".png"));
		}
		if (gcm) {
			gcm(out);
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
		// Position 0 of the drawer list is the Scan entry, and ScanRun.start builds ScanActivity
		// from the intent that the click queued.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<ScanActivity> scan = ScanRun.start(next);
		// The Camera returned here is the one that frame() and show() are given below, with the
		// decoded image file as its picture.
		Camera camera = ScanRun.surface(scan.get(), true);
		show(scan.get(), new File(out, "ScanActivity.png"));
		System.out.println("== scanned: " + ScanRun.show(camera, ScanRun.frame(camera, BitmapFactory.decodeFile(image))));
		ScanRun.surface(scan.get(), false);
		// The scan activity is torn down first; MainActivity's pause and resume then bring it back
		// to the front as returning from the scanner would, so the opened page is the one that
		// gets drawn.
		scan.pause().stop().destroy();
		main.pause().resume();
		settle();
		show(main.get(), new File(out, "scan-result.png"));
	}

	/**
	 * -Dpush=gcm: what a device with Google's services does and Robolectric leaves out. MainActivity's
	 * REGISTER goes to the gsf stand-in GcmService, whose answer reaches the app's receiver and push
	 * intake service (the token upload). Then the launcher stands in for the device's link to Google's
	 * servers: each message queued at the stand-in server for the registration id (its websocket, as for
	 * APlus) is handed to GcmService as a push and acked, and the dialog or notification it brings is
	 * shown; it waits until 60 s pass without a push.
	 */
	private static void gcm(File out) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent register = shadowOf(app).getNextStartedService();
		// Started services queue up in order, and anything started before the REGISTER intent is
		// skipped; the loop expects a REGISTER to be in the queue.
		while (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction())) {
			register = shadowOf(app).getNextStartedService();
		}
		// handle must come before runPushReceiver, which needs the push intake intent to be the
		// next started service.
		GcmService.handle(app, register);
		AppRun.runPushReceiver(app);
		// The token is stored off the main thread, so await polls for it while running the looper;
		// the "Android" key is the same one read on the next line.
		AppRun.await(() -> GcmRegistrar.getToken(app, "Android") != null);
		String id = GcmRegistrar.getToken(app, "Android");
		System.out.println("== GCM registration id: " + id);
		System.out.print("== token server lists:\n" + AppRun.tokens(app));
		BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
		// The socket path ends in the registration id, so only messages queued for this
		// registration arrive.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://push.example:9001/websocket/" + id), new WebSocket.Listener() {
					// Collects the fragments of one message: a text message can arrive over
					// several onText calls, and only the call with last set completes it.
					private final StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						text.append(data);
						if (last) {
							pushes.add(text.toString());
							text.setLength(0);
						}
						// Asks for the next message, since the socket delivers nothing more until
						// asked; returning null lets it reclaim the data at once.
						ws.request(1);
						return null;
					}
				}).join();
		System.out.println("== waiting for pushes to " + id + " (until 60 s pass without one)");
		// poll returns null once 60 s pass with no message, which ends the loop; every push
		// restarts the 60 s wait.
		for (String frame = pushes.poll(60, TimeUnit.SECONDS); frame != null; frame = pushes.poll(60, TimeUnit.SECONDS)) {
			// A frame is a header block and a JSON body split at the first blank line; limit 2
			// keeps any later blank lines inside the body. Only the body's data object is passed
			// on.
			String[] parts = frame.split("\n\n", 2);
			JSONObject data = new JSONObject(parts[1]).getJSONObject("data");
			Bundle extras = new Bundle();
			// getString turns non-string values into their text, so every extra goes into the
			// Bundle as a string.
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				extras.putString(key, data.getString(key));
			}
			// The sender is taken from the REGISTER intent's extras, so the push comes from the
			// sender the app registered with.
			GcmService.deliver(app, app.getPackageName(), register.getStringExtra("sender"), extras);
			// The ack id is the header text after its first colon, trimmed: a header "id: 7" gives
			// "ack\nid: 7\n\n". It is sent before the app handles the push.
			socket.sendText("ack\nid: " + parts[0].substring(parts[0].indexOf(':') + 1).trim() + "\n\n", true).join();
			AppRun.runPushReceiver(app);
			Intent dialog = AppRun.showPush(app);
			settle();
			// A null from showPush means the push became a notification, so the notification
			// manager's first notification is printed.
			if (dialog == null) {
				NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification shown = shadowOf(nm).getAllNotifications().get(0);
				System.out.println("== notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
			} else {
				// Building the activity from the intent that HSPushActivitySub started is what
				// raises the AlertDialog drawn below.
				Robolectric.buildActivity(HSPushActionActivitySub.class, dialog).setup();
				settle();
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				show("push dialog", alert.getWindow().getDecorView(), new File(out, "push-dialog.png"));
			}
		}
		// abort closes the socket at once, without a close handshake.
		socket.abort();
	}

	/** Runs the main thread's messages while the background loads answer, for a few seconds. */
	private static void settle() throws InterruptedException {
		// 30 passes of idle plus a 100 ms real sleep, about 3 s, give background loads time to
		// answer; the final idle runs whatever they posted during the last sleep. Unlike
		// AppRun.await, this waits a fixed time and never moves Robolectric's clock itself.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity, File png) throws Exception {
		// The whole window is drawn, decor included, and the activity's class name labels the
		// output.
		show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), png);
	}

	private static void show(String name, View root, File png) throws Exception {
		System.out.println("== " + name + " shows:");
		printTexts(root);
		// The bitmap takes the root's laid-out size, so the view must already be measured and laid
		// out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream stream = new FileOutputStream(png);
		// PNG is lossless and ignores the quality argument.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view, or one with no part on screen, is skipped along with its whole subtree,
		// so only texts the user could see are printed.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// Empty texts are skipped; the walk is depth-first in child order.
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
