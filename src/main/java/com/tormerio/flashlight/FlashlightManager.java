/*
 * Drives a camera's flash through Camera.Parameters flash modes and reports each change to a
 * FlashlightListener. It prefers torch mode and falls back to the plain on mode. Callers pass in
 * the camera, surface view and listener through the setters, then call open() to pick the mode,
 * applyFlashMode() to light the flash and turnOff() to switch it off. In torch mode the manager
 * registers itself as the SurfaceHolder callback, so the preview starts when the surface is
 * created or changed. Most camera failures are caught and printed rather than thrown.
 */
package com.tormerio.flashlight;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class FlashlightManager extends FlashlightBase implements SurfaceHolder.Callback {
	private Camera camera = null;
	private SurfaceView surfaceView = null;	
	private FlashlightListener listener;
	/**
	 * Set by open(). true makes applyFlashMode use FLASH_MODE_TORCH and false makes it use
	 * FLASH_MODE_ON. It stays true until open() picks a mode.
	 */
	private boolean useTorch = true;	//true 高级方式, false 普通方式
	
	/*
	 * 打开flashlight，并将mode设置为"torch"模式
	 * */
	private void enableTorch(){
		// With no camera this does nothing, and the listener is not notified.
		if(camera != null){
            try {
                Camera.Parameters params = camera.getParameters();
                if(params != null){
                    List<String> supportedFlashModes = params.getSupportedFlashModes();
                    // The mode is set only if the device lists torch among its supported flash
                    // modes. Otherwise the call ends quietly without notifying anyone.
                    if(supportedFlashModes != null &&
                       supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) ){
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        if(listener != null)
                            listener.onFlashEnabled();
                        Log.d("Flahslightmanager", "set parameters.......");
                    }
                }
            }catch (Exception e){
                // Any camera failure is only printed, and the listener hears nothing.
                e.printStackTrace();
            }
    	}
	}
	
	/*
	 * 打开flashlight，并将mode设置为"on"模式
	 * */	
	private void enableFlashOn(){
        try {
            // Reached from applyFlashMode. With a null camera this call throws, and the catch
            // below prints the error.
            Camera.Parameters params = camera.getParameters();
            if(params != null){
                List<String> supportedFlashModes = params.getSupportedFlashModes();
                if(supportedFlashModes != null &&
                   supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)){
	                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	                camera.setParameters(params);
	                if(listener != null)
	                	listener.onFlashEnabled();
					
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}	
	
	
	/*
	 * 关闭flashlight，并将mode设置为"off"模式
	 * */
	private void disableFlash() {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				if (params != null){
                    List<String> supportedFlashModes = params.getSupportedFlashModes();
                    // Off is applied only when the device lists FLASH_MODE_OFF. onFlashDisabled
                    // fires only after setParameters has accepted the new mode.
                    if (supportedFlashModes != null &&
                        supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)){
	                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	                    camera.setParameters(params);
	                    if (listener != null)
	                        listener.onFlashDisabled();
                    }
                }
            } catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	
	private void initSurfaceView(){
		// Registering this object makes surfaceCreated and surfaceChanged start the camera preview
		// on this view's holder.
		surfaceView.getHolder().addCallback(this);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Log.d("Flahslightmanager", "initsurfaceview end");
	}
	
	public void setCamera(Camera cam){
		camera = cam;
	}
	
	public void setSurfaceView(SurfaceView sfView){
		surfaceView = sfView;
	}
	
	public void setListener(FlashlightListener ls){
		listener = ls;
	}
	
	/**
	 * Returns false when the camera or surface view is missing, or when the device supports
	 * neither torch nor on mode. Example: a camera that reports [off, on, auto] fails the torch
	 * check, so useTorch becomes false and open() still returns true without touching the surface
	 * view.
	 */
	public boolean open(){
        if(camera != null && surfaceView != null){
            if(isTorchSupported()){
				// Only the torch path hooks up the surface callback, so only torch mode starts a
				// preview.
				initSurfaceView();
                useTorch = true;
                Log.d("Flashlight", "open camera successfully....");
            }else if(isFlashOnSupported()){
                useTorch = false;
			}
			else{
                return false;
            }
		}else
            return false;

        return true;
	}

    /**
     * Returns true even when the chosen mode could not be set. Success shows only through
     * listener.onFlashEnabled.
     */
    public boolean applyFlashMode(){
		if(useTorch){
			enableTorch();
			Log.d("Flahslightmanager", "set torch mode end.......");
		}
		else
			enableFlashOn();
        return true;
    }
	
	/**
	 * Returns true in every case. Whether the flash really went off is reported only by
	 * onFlashDisabled.
	 */
	public boolean turnOff(){
		disableFlash();
		return true;
	}

    /**
     * With a null camera the call inside the try throws, so this method returns false.
     */
    public boolean isTorchSupported(){
        try{
            Camera.Parameters params = camera.getParameters();
            if(params != null){
                List<String> supportedFlashModes = params.getSupportedFlashModes();
                if(supportedFlashModes != null &&
                        supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean isFlashOnSupported(){
        // This call is not inside a try, so a getParameters failure reaches the caller. open()
        // calls this method only after checking that a camera is set.
        Camera.Parameters params = camera.getParameters();
        if(params != null){
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            if(supportedFlashModes != null &&
                    supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                return true;

        }
        return false;
    }	
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// stop preview before making changes
		try {
			// The preview is stopped before the holder is rebound. A failure here is only logged,
			// and the restart below is still attempted.
			camera.stopPreview();
		} catch (Exception e){
			Log.d("Flahslightmanager", "Error stopping camera preview: " + e.getMessage());
		}

		// start preview with new settings
		try {
			// The holder is rebound and the preview restarted after each format or size change.
			// onSurfaceChanged fires only if both calls succeed.
			camera.setPreviewDisplay(holder);
			camera.startPreview();

			Log.d("Flahslightmanager", "surfaceChanged ................... ");
			if (listener != null)
				listener.onSurfaceChanged();

		} catch (Exception e){
			Log.d("Flahslightmanager", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Log.d("Flahslightmanager", "surfaceCreated ................... ");
			// This only binds the holder and starts the preview. The flash mode itself is applied
			// separately through applyFlashMode.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			
			if(listener != null)
				listener.onSurfaceCreated();
		} catch (Exception e) {
			Log.d("Flahslightmanager", "surfaceCreated failed, error msg = " + e.getLocalizedMessage());
			e.printStackTrace();
		}		
			
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
        Log.d("Flahslightmanager", "surfaceDestroyed ................... ");
		// This only notifies the listener. The preview is not stopped and the camera is not
		// released here.
		if(listener != null)
			listener.onSurfaceDestroyed();	
	}
}
