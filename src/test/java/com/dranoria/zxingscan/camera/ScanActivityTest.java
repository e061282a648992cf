/*
 * Runs ScanActivity under Robolectric with native graphics, so that real bitmaps can be drawn,
 * compressed and decoded. Barcodes are made with ZXing's MultiFormatWriter and drawn black on
 * white. They then reach the activity either as a gallery pick served through the shadow content
 * resolver, or as NV21 preview frames that ScanRun builds and hands to the shadow camera. Results
 * are read from static ScannerUtils fields, so setUp resets them and records every MediaPlayer
 * created, which lets the beep be counted. The first test follows the result back into
 * MainActivity to the result page and the product page.
 */
package com.dranoria.zxingscan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.detail.ProductDetailFragment;
import com.dranoria.ui.helper.ResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    private static final String QR = "http://example.com/scanned";
    private static final String EAN = "5901234123457";
    /**
     * JUnit makes a new instance for each test, so this list only holds the players created during
     * the current test.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // hasScanResult is static and ends ScanRun.show's loop once it is true, so it must start
        // false or no frame would be handed over.
        ScannerUtils.hasScanResult = false;
        ScannerUtils.beepEnabled = true;
        ScannerUtils.vibrateEnabled = true;
        // Robolectric calls this listener for each player it creates, so players.size() counts
        // every beep sound set up.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that UI work the activity has posted
        // happens before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws Exception {
        // The width and height are chosen per format, for example square for QR and 300 by 100 for
        // the wide EAN-13.
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    private static ScanActivity open() {
        // Starting with a null intent launches the scanner without anything passed in.
        return ScanRun.start(null).get();
    }

    /** Picks an image from the gallery: the openup button, then the picker's answer. */
    private static void pick(ScanActivity activity, BitMatrix matrix) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so every module reaches the decoder with its exact black or white
        // pixels.
        bitmap(matrix).compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(activity, png.toByteArray());
    }

    /** Picks a file holding these bytes; null picks one that is gone. */
    private static void pick(ScanActivity activity, final byte[] bytes) {
        // With null bytes the file URI has nothing registered behind it, so opening it fails.
        // Otherwise the content URI's stream is served from the given bytes.
        Uri uri = Uri.parse(bytes == null ? "file:///sdcard/DCIM/gone.png" : "content://media/external/images/media/7");
        if (bytes != null)
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        // The openup button must start a GET_CONTENT picker for images. The test answers that
        // picker with RESULT_OK and the URI as a picker would, then idles so the decode and what
        // it shows can run.
        activity.findViewById(R.id.openup).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static Bitmap bitmap(BitMatrix matrix) {
        // One pixel per module: set bits become black and the rest white, giving the contrast a
        // decoder expects.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    private static byte[] frame(Camera camera, BitMatrix code) {
        return ScanRun.frame(camera, bitmap(code));
    }

    private static void show(Camera camera, byte[]... frames) throws Exception {
        assertTrue(ScanRun.show(camera, frames));
    }

    private static Camera surface(ScanActivity activity, boolean shown) {
        return ScanRun.surface(activity, shown);
    }

    @Test
    public void pickedQrAndEanReachTheResultAndProductPages() throws Exception {
        // setup() takes MainActivity through create, start and resume, so its menu and fragments
        // exist.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity home = main.get();

        ListView menu = (ListView) home.findViewById(R.id.sliding_menu_list);
        // Row 0 of the sliding menu starts ScanActivity. The intent it started is then used to
        // launch the scanner under the test's control.
        menu.performItemClick(null, 0, 0);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        ScanActivity activity = ScanRun.start(scan).get();
        pick(activity, code(QR, BarcodeFormat.QR_CODE, 200, 200));
        // A decoded pick closes the scanner.
        assertTrue(activity.isFinishing());
        // Pausing and resuming MainActivity makes it take the result. After that the current page
        // is the QR result page, the history's first entry holds the text, and hasScanResult has
        // been cleared again.
        main.pause().resume();
        idle();
        ResultFragment page = (ResultFragment) home.fragJumpMgr.currentFragment();
        assertEquals(QR, home.qr_source_code);
        assertEquals(QR, ((ScanResult) BarcodeHistory.results.get(0)).rawText);
        ListView rows = (ListView) page.getView().findViewById(R.id.qrcode_result_listview);
        assertEquals(QR, ((Map) rows.getAdapter().getItem(0)).get("url"));
        assertFalse(ScannerUtils.hasScanResult);

        activity = open();
        // An EAN pick leads instead to the shared product detail fragment in Scan mode.
        pick(activity, code(EAN, BarcodeFormat.EAN_13, 300, 100));
        main.pause().resume();
        idle();
        ProductDetailFragment product = (ProductDetailFragment) home.fragJumpMgr.currentFragment();
        assertSame(product, home.productDetail_fragment);
        assertEquals(DetailMode.Scan, product.detailMode);
    }

    @Test
    public void pickedImageWithoutCodeOrUnreadableFileShowsScanError() throws Exception {
        ScanActivity activity = open();
        // A matrix with no set bits draws a plain white image, so decoding finds nothing. An error
        // dialog is shown and the activity stays open.
        pick(activity, new BitMatrix(120, 120));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Scan Error", shadowOf(dialog).getTitle());
        assertFalse(ScannerUtils.hasScanResult);
        assertFalse(activity.isFinishing());

        // Then a file that is gone and one that is no image.
        for (byte[] file : new byte[][] { null, "not an image".getBytes() }) {
            // The previous dialog is remembered, so assertNotSame proves that each failing file
            // showed a dialog of its own.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            pick(activity, file);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(before, dialog);
            assertEquals("Scan Error", shadowOf(dialog).getTitle());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraFramesWithQrAndEanAreDecoded() throws Exception {
        ScanActivity activity = open();
        // The surface appearing opens the camera and starts decoding; ScanRun returns the camera
        // that is now active.
        Camera camera = surface(activity, true);
        show(camera, frame(camera, code(QR, BarcodeFormat.QR_CODE, 110, 110)));
        assertTrue(ScannerUtils.isQrCodeResult);
        assertEquals(QR, ScannerUtils.lastValue);
        assertTrue(activity.isFinishing());
        // When the surface goes, no camera is left active and the one used has been released.
        assertNull(surface(activity, false));
        assertTrue(shadowOf(camera).isReleased());

        // The previous result flag is still set, and show() would stop at once without a frame
        // unless it is cleared.
        ScannerUtils.hasScanResult = false;
        activity = open();
        camera = surface(activity, true);
        show(camera, frame(camera, code(EAN, BarcodeFormat.EAN_13, 200, 60)));
        assertFalse(ScannerUtils.isQrCodeResult);
        assertEquals(EAN, ScannerUtils.lastValue);
        surface(activity, false);
    }

    @Test
    public void modeButtonsChangeWhatIsDecoded() throws Exception {
        ScanActivity activity = open();
        Camera camera = surface(activity, true);
        // Both frames are built once from the same camera's preview size and reused in either
        // mode.
        byte[] qr = frame(camera, code(QR, BarcodeFormat.QR_CODE, 110, 110));
        byte[] ean = frame(camera, code(EAN, BarcodeFormat.EAN_13, 200, 60));

        // QR mode sets format_state to QRCODE and shows the QR mask. show() keeps passing the last
        // frame, so two EAN frames go first and then QR frames. A result of QR means the EAN
        // frames gave no result.
        activity.findViewById(R.id.qr).performClick();
        assertEquals(ScanFormat.QRCODE, activity.format_state);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_button_mask).getVisibility());
        show(camera, ean, ean, qr);
        assertEquals(QR, ScannerUtils.lastValue);

        ScannerUtils.hasScanResult = false;
        // Barcode mode hides the mask. Here the QR frames must be passed over until the EAN frame
        // is read.
        activity.findViewById(R.id.bar).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.qr_button_mask).getVisibility());
        show(camera, qr, qr, ean);
        assertEquals(EAN, ScannerUtils.lastValue);
        surface(activity, false);
    }

    @Test
    public void flashlightButtonSwitchesTheCameraFlash() {
        ScanActivity activity = open();
        Camera camera = surface(activity, true);
        View mask = activity.findViewById(R.id.scan_flashlight_mask);
        // Each click toggles the flash: the first sets FLASH_MODE_ON and shows the mask, and the
        // second sets FLASH_MODE_OFF and hides it.
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(View.VISIBLE, mask.getVisibility());
        activity.findViewById(R.id.flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(View.GONE, mask.getVisibility());
        surface(activity, false);
    }

    @Test
    public void beepAndVibrateFollowTheSettings() throws Exception {
        // With beep off, a decoded pick vibrates for 200 ms and creates no media player.
        ScannerUtils.beepEnabled = false;
        ScanActivity activity = open();
        pick(activity, code(QR, BarcodeFormat.QR_CODE, 200, 200));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
        assertTrue(players.isEmpty());

        ScannerUtils.beepEnabled = true;
        ScannerUtils.vibrateEnabled = false;
        activity = open();
        // The shadow vibrator is reset before the second pick, so isVibrating reflects only that
        // pick.
        shadowOf(vibrator).reset();
        pick(activity, code(QR, BarcodeFormat.QR_CODE, 200, 200));
        // With beep on, exactly one player is created and started; with vibrate off, the vibrator
        // stays still.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
