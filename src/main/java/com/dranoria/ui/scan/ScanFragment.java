/*
 * Hosts the scan screen: it inflates the layout, wires the flashlight, image-picker and
 * barcode/QR/auto buttons, and keeps their highlight masks in step with the state fields. Each
 * mode button stops the current decode handler held by ScanActivity and installs a new
 * CaptureHandler built from the shared formats list. The flashlight runs through FlashlightManager
 * and is tracked by the sign of flashState, which onResume and refreshUi force back to off.
 * onCreateView must run first, because startScanning and the lifecycle callbacks use the views it
 * looks up. updateFramingRect passes the on-screen scan border to CameraManager as the framing
 * rectangle.
 */
package com.dranoria.ui.scan;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ihandysoft.barcode.R;
import com.tormerio.flashlight.FlashlightManager;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.Logger;
import com.dranoria.zxingscan.camera.CameraManager;
import com.dranoria.zxingscan.camera.ScanActivity;
import com.dranoria.zxingscan.camera.ScanFormat;
import com.dranoria.zxingscan.decode.BarcodeFormats;
import com.dranoria.zxingscan.decode.CaptureHandler;

import java.util.Vector;

/**
 * Button, mask and mode fields are public and are written both here and by setScanMode and the
 * lifecycle callbacks, so their values reflect the last call made.
 */
public class ScanFragment extends BaseFragment {

    public ImageButton openUpButton = null;
    public ImageButton flashlightButton = null;
    public ImageButton barButton = null;
    public ImageButton qrButton = null;
    public ImageButton autoButton = null;

    public boolean isBarcodeMode = false;
    public boolean isQrMode = false;
    public boolean isBothMode = false;
    public boolean isOpenUpActive = false;
    public boolean isScanPaused = false;
    
    public ImageView  borderUp;
    public ImageView  borderDown;
    
    public ImageView barMask = null;
    public ImageView qrMask = null;
    public ImageView autoMask = null;
    public ImageView flashlightMask = null;
    public ImageView openUpMask = null;
    public com.dranoria.zxingscan.scananime.ViewfinderView viewfinder;
    
    private Dialog optionsDialog;
    

    /**
     * Sentinel for the flashlight being off; the on state is its negation, 1, so one sign flip
     * toggles between the two.
     */
    public final int unset = -1;
    // -1 while the flashlight is off, 1 while it is on
    public int flashState = unset;
    
    /**
     * One list reused by all three mode buttons: each click clears it and refills it before
     * building the next CaptureHandler.
     */
    Vector formats = new Vector<Object>();
    
    String decodeHints;
    
    /**
     * Created once per fragment; startScanning gives it the listener, surface and camera it works
     * with.
     */
    public FlashlightManager cameraHelper = new FlashlightManager();
    
    @Override
    public String getPageName() {
        return "Scan";
    }
    
    public View rootView = null;
    /**
     * Needs rootView from onCreateView, because the flashlight button is looked up here; a null
     * surface is only logged and still passed on to the helper before open().
     */
    public void startScanning(SurfaceView surfaceView, Camera camera) {
        if (surfaceView == null) Log.d("FFF", "The surfaceview is none");
        cameraHelper.setListener(new FlashlightStateListener(this));
        cameraHelper.setSurfaceView(surfaceView);
        cameraHelper.setCamera(camera);
        cameraHelper.open();
        
        flashlightButton = (ImageButton) rootView.findViewById(R.id.flashlight);
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Worked toggle: flashState starts at -1, so the first click turns the flash on,
                // shows the mask and flips the state to 1; the next click turns it off, hides the
                // mask and flips it back to -1.
                if (flashState == unset) {
                    Log.d("FFF", "The light is opened");
                    cameraHelper.applyFlashMode();
                    flashlightMask.setVisibility(View.VISIBLE);
                }
                else {
                    Log.d("FFF", "The light is closed");
                    cameraHelper.turnOff();
                    flashlightMask.setVisibility(View.GONE);
                }
                flashState = -flashState;
            }
        });
    }
    
    /**
     * Keeps the three mode flags exclusive and shows exactly one of the bar, QR and auto masks;
     * any value outside the three listed falls through to the same result as BOTH_CODE.
     */
    public void setScanMode(ScanMode scanMode){
        switch (scanMode) {
            case ONLY_BARCODE:
                // Bar code
                isBarcodeMode = true;
                isQrMode = false;
                isBothMode = false;
                barMask.setVisibility(View.VISIBLE);
                qrMask.setVisibility(View.GONE);
                autoMask.setVisibility(View.GONE);
                break;
            case ONLY_QRCODE:
                isBarcodeMode = false;
                isQrMode = true;
                isBothMode = false;
                barMask.setVisibility(View.GONE);
                qrMask.setVisibility(View.VISIBLE);
                autoMask.setVisibility(View.GONE);
                break;
            case BOTH_CODE:
                isBarcodeMode = false;
                isQrMode = false;
                isBothMode = true;
                barMask.setVisibility(View.GONE);
                qrMask.setVisibility(View.GONE);
                autoMask.setVisibility(View.VISIBLE);
                break;
            default:
                isBarcodeMode = false;
                isQrMode = false;
                isBothMode = true;
                barMask.setVisibility(View.GONE);
                qrMask.setVisibility(View.GONE);
                autoMask.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * On the first attach the buttons are still null and are skipped; on a later re-attach this
     * re-enables the buttons that onDetach disabled.
     */
    @Override
    public void onAttach (Activity activity)
    {
        Logger.logDebug("OUTPUT", "The onAttach is called here!");
        if (openUpButton != null) {
            openUpButton.setEnabled(true);
        }
        if (flashlightButton != null) {
            flashlightButton.setEnabled(true);
        }
        if (barButton != null) {
            barButton.setEnabled(true);
        }
        if (qrButton != null) {
            qrButton.setEnabled(true);
        }
        if (autoButton != null) {
            autoButton.setEnabled(true);
        }
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment machinery adds the returned
        // view.
        rootView = inflater.inflate(R.layout.scan_ui, container, false);
        // Builds the options dialog, which needs getActivity(), so the fragment must already be
        // attached here.
        initOptionsDialog();
        
        viewfinder = (com.dranoria.zxingscan.scananime.ViewfinderView)rootView.findViewById(R.id.viewfinder_view);

        borderUp = (ImageView)rootView.findViewById(R.id.scan_bor_up);
        borderDown = (ImageView)rootView.findViewById(R.id.scan_bor_down);
        
        barMask = (ImageView)rootView.findViewById(R.id.bar_button_mask);
        qrMask = (ImageView)rootView.findViewById(R.id.qr_button_mask);
        autoMask = (ImageView)rootView.findViewById(R.id.auto_button_mask);
        // The auto mask is shown at creation, while the three mode flags stay false until
        // setScanMode is called.
        autoMask.setVisibility(View.VISIBLE);
        flashlightMask = (ImageView)rootView.findViewById(R.id.scan_flashlight_mask);
        openUpMask = (ImageView)rootView.findViewById(R.id.scan_openup_mask);
        flashlightMask.setVisibility(View.GONE);
        openUpMask.setVisibility(View.GONE);
        // Re-syncs the flash state with the hidden flashlight mask each time the view is created.
        flashState = unset;

        openUpButton = (ImageButton) rootView.findViewById(R.id.openup);
        openUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mask marks the picker as active; onStart and onResume hide it again once the
                // fragment comes back.
                openUpMask.setVisibility(View.VISIBLE);
                ((ScanActivity) getActivity()).startPickImage();
            }
        });
        
        barButton = (ImageButton) rootView.findViewById(R.id.bar);
        barButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScanMode(ScanMode.ONLY_BARCODE);
                ((ScanActivity) getActivity()).format_state = ScanFormat.BARCODE;
                // The running handler is stopped before being replaced, so two handlers never
                // decode at once; this relies on ScanActivity already holding one.
                ScanActivity.getHandler().quit();
                formats.clear();
                // Barcode mode accepts only the one-dimensional formats.
                formats.addAll(BarcodeFormats.oneDFormats);
                ScanActivity.handler = new CaptureHandler((ScanActivity) getActivity(), formats, decodeHints);
            }
        });
        
        qrButton = (ImageButton) rootView.findViewById(R.id.qr);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScanMode(ScanMode.ONLY_QRCODE);
                ((ScanActivity) getActivity()).format_state = ScanFormat.QRCODE;
                ScanActivity.getHandler().quit();
                formats.clear();
                // QR mode accepts only the QR formats.
                formats.addAll(BarcodeFormats.qrFormats);
                ScanActivity.handler = new CaptureHandler((ScanActivity) getActivity(), formats, decodeHints);
            }
        });
        
        autoButton = (ImageButton) rootView.findViewById(R.id.auto);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScanMode(ScanMode.BOTH_CODE);
                ((ScanActivity) getActivity()).format_state = ScanFormat.BOTH;
                ScanActivity.getHandler().quit();
                formats.clear();
                // Auto mode is the union: one-dimensional formats first, then QR formats.
                formats.addAll(BarcodeFormats.oneDFormats);
                formats.addAll(BarcodeFormats.qrFormats);
                ScanActivity.handler = new CaptureHandler((ScanActivity) getActivity(), formats, decodeHints);
            }
        });

        return rootView;
    }
    
    /**
     * Disables every button that has been created so clicks after detach do not reach the now
     * missing activity; null buttons are skipped.
     */
    @Override
    public void onDetach ()
    {
        Logger.logDebug("OUTPUT", "The detach is called here!");
        if (openUpButton != null) {
            openUpButton.setEnabled(false);
        }
        if (flashlightButton != null) {
            flashlightButton.setEnabled(false);
        }
        if (barButton != null) {
            barButton.setEnabled(false);
        }
        if (qrButton != null) {
            qrButton.setEnabled(false);
        }
        if (autoButton != null) {
            autoButton.setEnabled(false);
        }
        super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The flash and picker masks are hidden and flashState reset to off before ScanActivity
        // opens the camera again.
        flashlightMask.setVisibility(View.GONE);
        openUpMask.setVisibility(View.GONE);
        flashState = unset;
        Logger.logDebug("OUTPUT", "scan fragment onResume is called");
        
        ((ScanActivity) getActivity()).openCamera();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d("DDD", "The start is called here!");
        openUpMask.setVisibility(View.GONE);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void refreshUi() {
        super.refreshUi();
        // Only acts while the flash is on (flashState 1): turns it off, hides its mask and flips
        // the state back to -1; when already off, nothing changes.
        if (flashState != unset) {
            if (cameraHelper != null) {
                cameraHelper.turnOff();
            }
            flashlightMask.setVisibility(View.GONE);
            flashState = -flashState;
        }
    }
    
    public void initOptionsDialog() {
        this.optionsDialog = new Dialog(getActivity(), R.style.Dialog_notfullscreen);
        WindowManager.LayoutParams params = this.optionsDialog.getWindow().getAttributes();
        // With a dim amount of zero, FLAG_DIM_BEHIND is set but the content behind stays undimmed.
        params.dimAmount = 0;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog go through to the scan screen
        // behind it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        optionsDialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        optionsDialog.setCancelable(true);
        optionsDialog.setContentView(R.layout.scanoptions);
        Logger.logDebug("OUTPUT", "scanFragment init is finish");
    }
    
    /**
     * Delegates to the viewfinder, which drops any result image and redraws the idle frame.
     */
    public void resetViewfinder(){
        viewfinder.refresh();
    }
    
    /**
     * Only meaningful after layout, because getLocationOnScreen returns the current on-screen
     * positions of the border images.
     */
    public void updateFramingRect() {
        int[] upLocation = new int[2];
        borderUp.getLocationOnScreen(upLocation);
        int[] downLocation = new int[2];
        borderDown.getLocationOnScreen(downLocation);
        
        // Left, top and bottom are screen coordinates, while right comes from getRight(), which is
        // relative to the parent; for example, borderUp at screen (40, 300) with right 680 and
        // borderDown at screen y 900 give (40, 300, 680, 900).
        int left = upLocation[0];
        int top = upLocation[1];
        int right = borderUp.getRight();
        int bottom = downLocation[1];
        
        CameraManager.get().setFramingRect(left, top, right, bottom);
    }
    
}
