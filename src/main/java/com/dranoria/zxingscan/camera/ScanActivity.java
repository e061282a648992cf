/*
 * Drives barcode scanning from both the live camera and a picked gallery image. openCamera sets up
 * the camera manager, the decode formats, the beep and vibration. If a surface already exists the
 * camera driver opens at once; otherwise it opens on the first surfaceChanged callback, which also
 * starts the preview. initCamera creates the shared static CaptureHandler once and hands the
 * surface to the fragment, while picked images are downsampled to fit free memory and decoded here
 * with a MultiFormatReader. Every successful decode ends in handleDecode, which beeps, logs
 * analytics, stores the result in ScannerUtils static fields and finishes the activity.
 */
package com.dranoria.zxingscan.camera;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseSherlockActivity;
import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.scan.ScanFragment;
import com.dranoria.zxingscan.decode.BarcodeFormats;
import com.dranoria.zxingscan.decode.CaptureHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ScanActivity extends BaseSherlockActivity implements SurfaceHolder.Callback {

    private static final long VIBRATE_DURATION = 200L;
    /**
     * Shared across instances and read by the decode thread through getHandler. initCamera creates
     * it only while it is null, and closeCamera quits it and clears it, so each camera session
     * gets a fresh one.
     */
    public static CaptureHandler handler;
    private boolean vibrate;
    private MediaPlayer mediaPlayer;
    /**
     * True from the first surfaceChanged until closeCamera. openCamera uses it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    public boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    
    public static final int PHOTO_PICKED_WITH_DATA = 1002;
      
    /**
     * Set to this in onCreate, so getInstance returns null before that.
     */
    public ScanActivity instance;
    public SurfaceHolder cur_holder=null;
    public ScanFragment scan_fragment=null;
    /**
     * Read by generateFormat on each openCamera call to pick which format groups the live scan
     * looks for.
     */
    public ScanFormat format_state = ScanFormat.BOTH;
    public SurfaceView surfaceView=null;
    
    /**
     * Holds the last picked image so it can be recycled before the next pick decodes a new one.
     */
    public Bitmap input_bmp=null;
    /**
     * Applied to both left and right channels of the beep player.
     */
    private static final float BEEP_VOLUME = 0.1F;
    private boolean playBeep;
    
    /**
     * Starts with an empty format list, no character set and no surface, so the first openCamera
     * waits for surfaceChanged.
     */
    public ScanActivity(){
    	this.decodeFormats = new Vector<BarcodeFormat>();
    	this.characterSet = null;
    	this.hasSurface = false;
    }
    
    /**
     * Rewinds the player after each beep so the next start plays the sound from its beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
    {
    	@Override
    	public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
          }
    };
    
    /**
     * Needs the layout from onCreate, since it looks up the surface view. If that view is missing
     * it returns before the beep and vibration flags are set.
     */
    public void openCamera()
    {
    	// Must run before any CameraManager.get call in this class.
    	CameraManager.init(getApplication());
        
    	surfaceView = (SurfaceView) findViewById(R.id.surfacewjl_view);
        if (null==surfaceView) {
			Logger.logDebug("OUTPUT", "surface view is null");
			return;
		}
        
		generateFormat();
		// With no character set, the picked-image path adds no CHARACTER_SET hint.
		characterSet = null;
		
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		    	
		if (hasSurface) {
			Logger.logDebug("OUTPUT", "hasSurface");
			initCamera(surfaceHolder);
		} else {
			// the camera is opened once the surface reports a change
			Logger.logDebug("OUTPUT", "no surface");
			surfaceHolder.addCallback(this);
			// Push buffers are the surface type camera preview needs on older platform versions;
			// newer ones set it themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		
		// The user setting enables the beep, but the ringer check below still turns it off in
		// silent or vibrate mode.
		if (ScannerUtils.beepEnabled)
			playBeep=true;
		else
			playBeep=false;
        AudioManager audioService = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			playBeep = false;
		// Runs after playBeep is final, because the player is only built when playBeep is true.
		initBeepSound();
        
		if (ScannerUtils.vibrateEnabled) {
			vibrate=true;
		}else
			vibrate=false;
    }

    /**
     * The chosen image comes back through onActivityResult under request code
     * PHOTO_PICKED_WITH_DATA.
     */
    public void startPickImage(){
    	Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT); 
        /* 取得相片后返回本画面 */
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }
    
    /**
     * Any other request code with RESULT_OK does nothing; any non-OK result only hides the
     * fragment's mask.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	int width=0;
        int height=0;
      
    	super.onActivityResult(requestCode, resultCode, data);
	    Log.d("DDD","The requestcode is"+requestCode+"  The resultCode is"+resultCode);
	    
	    if (resultCode == RESULT_OK)
	    {
	        if (requestCode ==ScanActivity.PHOTO_PICKED_WITH_DATA)
	        {
	        	 Log.d("DDD","The size is"); 
	        	 Uri uri = data.getData();
	        	 ContentResolver cr = getContentResolver();
	        	 try {
	        		 // Frees the previous pick's pixels before a new bitmap replaces the
	        		 // reference.
	        		 if (input_bmp != null)input_bmp.recycle();
	        		
	        		 // The screen size is the target the downsample scale is measured against.
	        		 float screen_x = CameraManager.get().configManager.screenResolution.x;
	        		 float screen_y = CameraManager.get().configManager.screenResolution.y;
	        		 
	        		 float scale = 1.0f;
	        		 
	        		 BitmapFactory.Options opts = new BitmapFactory.Options();  
	        		 // This first pass reads only the image's dimensions into opts, allocating no
	        		 // pixels.
	        		 opts.inJustDecodeBounds = true;
	        		 
	        		 // The stream is opened here and again for the real decode, because this pass
	        		 // consumes the first one.
	        		 BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
	        		 
	        		 // Free memory within the current heap, in bytes. This is less than the heap's
	        		 // maximum, so the check is conservative.
	        		 long maxSize=Runtime.getRuntime().freeMemory();
	        		
	        		 Log.d("DDD","The maxMemory is "+maxSize); 
	        		 // downsample large images so the decoded bitmap fits in free memory
	        		 if (opts.outWidth * opts.outHeight * 4 >=  maxSize) {
						if (opts.outWidth > screen_x){
							// Example: a 3000x2000 image on a 720x1280 screen gives 3000/720 + 1 =
							// 5.17. The height ratio, 2000/1280 = 1.56, does not exceed it, so the
							// branch below tries a sample size of 6 first.
							scale = 1.0f*opts.outWidth/ screen_x*1.0f;
							scale+=1.0f;
						}if (opts.outHeight > screen_y && opts.outHeight/screen_y > scale){
							scale = opts.outHeight/screen_y;
							scale+=1.0f;
						}
						
						// Above 4, the first of 6, 8, 12 and 16 whose estimated size fits free
						// memory is used. Otherwise scale is truncated, so 2.9 becomes 2.
						// BitmapFactory rounds non-power-of-two sizes down.
						if (scale > 4.0f) {
							
							if (opts.outWidth * opts.outHeight * 4/6 <= maxSize) {
								opts.inSampleSize = 6;
							} else if (opts.outWidth * opts.outHeight * 4/8 <= maxSize){
							    opts.inSampleSize = 8;
							} else if (opts.outWidth * opts.outHeight * 4/12 <= maxSize) {
								opts.inSampleSize = 12;
							}else{
								opts.inSampleSize = 16;
							}
						}else{
							opts.inSampleSize = (int)scale;
						}
					}
	        		
	        		 // If the memory check did not fire, inSampleSize is still at its default and
	        		 // the image decodes at full size.
	        		 opts.inJustDecodeBounds = false;
	        		 Log.d("DDD","The option width is "+opts.outWidth+"The height is "+opts.outHeight+"The screen_x is"+screen_x+"The screen_y is"+screen_y+"The samplesize is"+opts.inSampleSize);
	        		 
	        		 // decodeStream returns null for data it cannot decode as an image, which the
	        		 // alert below handles.
	        		 input_bmp = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					input_bmp = null;
				}
	        	// A picked file that cannot be opened or decoded as an image gets the same alert as
	        	// an image without a code.
	        	if (input_bmp == null) {
	        		new AlertDialog.Builder(this).setTitle("Scan Error")
	        				.setMessage("Unable to detect valid QR code or barcode.")
	        				.setPositiveButton("OK", null).show();
	        		return;
	        	}
	        	
	        	// The picked-image scan always looks for 1D, QR and Data Matrix codes, whatever
	        	// format_state is. It replaces the decodeFormats field's Vector, so later
	        	// generateFormat calls fill this new list.
	        	Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);
	        	decodeFormats = new Vector<BarcodeFormat>();
            	decodeFormats.addAll(BarcodeFormats.oneDFormats);
                decodeFormats.addAll(BarcodeFormats.qrFormats);
                decodeFormats.addAll(BarcodeFormats.dataMatrixFormats);
        	    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        	    if (characterSet != null) {
        	        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        	    }
        	    new MultiFormatReader().setHints(hints);
	        	 
        	    MultiFormatReader reader = new MultiFormatReader();
        	    reader.setHints(hints);
        	    
	        	 width = input_bmp.getWidth();
	        	 height = input_bmp.getHeight();
	        	 Log.d("DDD","The size is"+width+" "+height);
	        	
	        	BinaryBitmap bitmap=null;
					
					Log.d("DDD","Image Size"+width+"  "+height); 
					// One int per pixel, so width*height must fit in an int.
					int[] pixels= new int[width*height];
					
					// Copies the pixels as ARGB ints, row by row, with a stride of one image
					// width.
					input_bmp.getPixels(pixels, 0, width, 0, 0, width, height);
					
					// Converts each ARGB pixel to a luminance value for ZXing.
					RGBLuminanceSource inputSource = new RGBLuminanceSource(width,height,pixels);
					
					// HybridBinarizer turns luminance into black and white using local thresholds,
					// which suits photos with uneven lighting.
					bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(inputSource));
				
	            Result rawResult = null;
	            
	           
	            // decoded stays true only when reader.decode returns without throwing a ReaderException, and only then is
	            // handleDecode called. When it is thrown, an alert is shown instead.
	            boolean decoded=true;
	            try {
	            	Log.d("DDD","Image Size2"+bitmap.getWidth()+"  "+bitmap.getHeight());
	                // MultiFormatReader tries each hinted format and throws a ReaderException
	                // subclass when none matches.
	                rawResult = reader.decode(bitmap);  
	            } catch (ReaderException re) {
	            	Log.d("DDD","The Image is none!");
	            	
	            	 // The OK listener does nothing, so the button only dismisses the alert.
	            	 new AlertDialog.Builder(this).setTitle("Scan Error")
			 							.setMessage("Unable to detect valid QR code or barcode.")
			 							.setPositiveButton("OK", 
			 										new DialogInterface.OnClickListener() {
			 														@Override
			 														public void onClick(
			 																		DialogInterface arg0,int arg1) {
			 			
			 			                                                             	}
			    })
			 							.show();
	                decoded=false;
	            } 
	            if (decoded)
	            	handleDecode(rawResult);
	        	
	        }
	    }
	    else
	    {
	        // 未选择图片就返回
	    	if (scan_fragment != null) {
	    		// The picker was cancelled, so the mask shown over the scan view is hidden again.
	    		scan_fragment.openUpMask.setVisibility(View.GONE);
    		}
	    }
    }
    
    /**
     * commit only schedules the fragment transaction, so scan_fragment's views exist only after it
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        scan_fragment = new ScanFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_f_layout, scan_fragment);
        fragmentTransaction.commit();
        
        instance= this;
        
		DrawerLayout drawer_layout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		// Locked closed, the drawer cannot be swiped open on this screen.
		drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
   
    /**
     * Chooses the decode formats from the current format state.
     */
	public void generateFormat(){
 	   // BOTH means 1D plus QR, without Data Matrix. A state matching none of the three branches
 	   // leaves the list as it was.
 	   if (format_state==ScanFormat.BOTH) {
    			decodeFormats.clear();
    			decodeFormats.addAll(BarcodeFormats.oneDFormats);  
				decodeFormats.addAll(BarcodeFormats.qrFormats);
		}else if (format_state==ScanFormat.QRCODE) {
			decodeFormats.clear();
			decodeFormats.addAll(BarcodeFormats.qrFormats);
		}else if (format_state==ScanFormat.BARCODE) { 
			decodeFormats.clear();
			decodeFormats.addAll(BarcodeFormats.oneDFormats);
		}
    }
    
    /**
     * hasSurface is cleared first so the next surfaceChanged reopens the camera.
     */
    private void closeCamera() {
	    hasSurface = false;
		Logger.logDebug("OUTPUT", "close drive");
	    CameraManager.get().closeDriver();
	    
	    if (handler != null) {
	      // The handler is stopped and dropped, so the next initCamera builds a new one with the
	      // current formats.
	      handler.quitSynchronously();
	      handler = null;
	    }
	    cur_holder = null;
    }

    public static CaptureHandler getHandler()
    {
      return handler;
    }

    /**
     * Builds the player at most once; later openCamera calls reuse the one already prepared.
     */
    private void initBeepSound()
    {	
    	if (playBeep)
    		Log.d("DDD","The playBeep is true");
    	if ((this.playBeep) && (this.mediaPlayer == null)) {
    		// The music stream, so the volume keys adjust the beep.
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		this.mediaPlayer = new MediaPlayer();
    		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		this.mediaPlayer.setOnCompletionListener(this.beepListener);
    		// The beep sound comes from a raw resource. Its descriptor is closed once the player
    		// has its data source.
    		AssetFileDescriptor beepFile = getResources().openRawResourceFd(R.raw.beep);
    		
    		try {
    			this.mediaPlayer.setDataSource(beepFile.getFileDescriptor(), beepFile.getStartOffset(), beepFile.getLength());
    			beepFile.close();
    			this.mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
    			this.mediaPlayer.prepare();
    		} catch (IOException e) {
    			Log.d("DDD","The error is "+e.getMessage());
    		}
    	}
    }
    
    /**
     * If opening the driver fails, it returns without creating the handler or starting the
     * fragment. A camera held elsewhere surfaces as a RuntimeException.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
    	
	    try {
	    	Logger.logDebug("OUTPUT", "openDrive");
	    	CameraManager.get().openDriver(surfaceHolder);
	    } catch (IOException ioe) {
			ioe.printStackTrace();
			return;
	    } catch (RuntimeException e) {
	    	e.printStackTrace();
	    	return;
		}
	    
		Logger.logDebug("OUTPUT", "drive opened");
		
	    if (handler == null) {
	      // The handler gets the current decodeFormats list and character set. Because it is only
	      // built while null, format changes reach it only after closeCamera.
	      this.handler = new CaptureHandler(this,  decodeFormats, this.characterSet);
	    }
	    
	    // scan_fragment comes from onCreate, so this must run after it.
	    scan_fragment.startScanning(surfaceView, CameraManager.activeCamera);
    }

    /**
     * Compares by format name, so only QR_CODE counts as 2D. A Data Matrix result from a picked
     * image takes the 1D branch, with isQrCodeResult false and a Search_Start event.
     */
    public void handleDecode(Result rawResult)
    {
    
    	playBeepSoundAndVibrate();
    	if (rawResult.getBarcodeFormat().toString().equals("QR_CODE"))
		{
    		Map<String, String> params = new HashMap<String, String>();
			params.put("Type", "2D");
			HSAnalytics.getInstance().logEvent("Scan_Succeed", params);
      
			ScannerUtils.hasScanResult=true;
	    	ScannerUtils.isQrCodeResult=true;
	    	ScannerUtils.lastValue=rawResult.getText();
	    	finish();
		}
    	else
    	{
    		Map<String, String> params = new HashMap<String, String>();
			params.put("Type", "1D");
			HSAnalytics.getInstance().logEvent("Scan_Succeed", params);
    		
    		Map<String, String> searchParams = new HashMap<String, String>();
    		searchParams.put("From", "Scan");
    		searchParams.put("CountryCode", ScannerUtils.getCountryCode());
    		HSAnalytics.getInstance().logEvent("Search_Start", searchParams);
    		
      	
    		ScannerUtils.hasScanResult=true;
	    	ScannerUtils.isQrCodeResult=false;
	    	ScannerUtils.lastValue=rawResult.getText();
	    	finish();
    	}
        
    }

    private void playBeepSoundAndVibrate()
    {
    	  // mediaPlayer stays null when the beep was off during openCamera, so a beep enabled
    	  // later plays nothing.
    	  if ((this.playBeep) && (this.mediaPlayer != null)) {
    		  Log.d("DDD","The playSOund has been called!");
    		  this.mediaPlayer.start();
    	  }
    	  
    	  if (vibrate) {
    		  Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    		  vibrator.vibrate(VIBRATE_DURATION);
    	  }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.logDebug("OUTPUT", "The surface has been changed!");
		if (!this.hasSurface) {
			this.hasSurface = true;
			this.cur_holder = holder;
			scan_fragment.updateFramingRect();

			initCamera(holder);
		}
		
		CameraManager.get().startPreview();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logDebug("OUTPUT", "The surface has been destroyed!");
		// The preview is stopped before closeCamera releases the driver.
		CameraManager.get().stopPreview();
		closeCamera(); 
	}
	
	public ScanActivity getInstance() {
		return instance;
	}
	
}
