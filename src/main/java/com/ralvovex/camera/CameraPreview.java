/*
 * Turns live camera preview frames into processed images for display and, while recording, for
 * video encoding. The surface callbacks drive the camera's lifecycle: surfaceCreated opens the
 * camera and attaches the display, surfaceChanged calls startCamera to size the buffers and start
 * the preview, and surfaceDestroyed releases the camera. Each NV21 frame in onPreviewFrame goes
 * through these stages in order: a filter that converts it into the shared ARGB int array, an
 * in-place effect, an optional mirror, an optional ASCII step, and then mask compositing into a
 * bitmap. That bitmap goes to customView and to VideoEncoder. The selection indices pick entries
 * from the three catalogs built in the constructor. Zoom and flash controls change the selected
 * CameraConfig and push it to the camera.
 */
package com.ralvovex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvovex.algorithm.Image;
import com.ralvovex.algorithm.Noise;
import com.ralvovex.codec.encoder.VideoEncoder;
import com.ralvovex.config.Settings;
import com.ralvovex.element.AnimatedMask;
import com.ralvovex.element.Element;
import com.ralvovex.element.Mask;
import com.ralvovex.element.masks.RainAnimatedMask;
import com.ralvovex.element.masks.ScratchAnimatedMask;
import com.ralvovex.element.masks.TunnelAnimatedMask;
import com.ralvovex.managers.CameraManager;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

/**
 * One instance is both the holder callback and the preview callback, so the same object is
 * registered with the SurfaceHolder in the constructor and passed to setPreviewCallbackWithBuffer
 * in startCamera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
    /**
     * Kept for the ASCII step, which receives it in Image.filterAsciiArt.
     */
    private Context context;
    /**
     * Null while closed, or after attaching the display failed; closeCamera and the buffer return
     * at the end of onPreviewFrame both check it.
     */
    public Camera mCamera;

    /**
     * Receives empty messages (what left at its default) on start, errors and picture events, and
     * a HANDLER_UPDATE_DEBUG message carrying the frame rate text.
     */
    Handler UIHandler;

    /**
     * Selected preview resolution; bitmapArray, the bitmaps and the effect temp buffer are all
     * sized from these two values.
     */
    int cameraWidth, cameraHeight;
    
    SurfaceHolder mHolder;

    public CustomView customView;

    /**
     * Reused for every masked frame; setBitmap retargets it at the output bitmap before drawing.
     */
    Canvas canvas = new Canvas();

    public String lastRaw;
    public Uri lastUri;
    
    float fps;
    long startTime;

    /**
     * Catalog order defines the index stored in selectedFilter, selectedEffect and selectedMask.
     */
    public Vector<Element> filters;
    public Vector<Element> effects;
    public Vector<Mask> masks;
   
    // count used frames for frame rate
    int frameCounter = 0;
    /**
     * Working ARGB pixels, one int per preview pixel; every filter writes it and every later stage
     * reads or rewrites it in place.
     */
    public int[] bitmapArray;
    /**
     * Holds the unwarped frame so a static mask can draw it through a perspective matrix onto the
     * output bitmap.
     */
    public static Bitmap bm2;
    /**
     * Output bitmaps: one, or two when VideoEncoder uses multiple threads, alternating by frame
     * parity.
     */
    public static Bitmap[] bm;
    
    char[][] asciiBuffer;  
    public boolean isHDSelected;
    
    /**
     * Checked by onTouchEvent before it starts an autofocus.
     */
    public boolean autofocusOnTouch = true;
    
    /**
     * Camera.addCallbackBuffer, found by reflection in initForACB and called through
     * addCallbackBuffer_Android2p2.
     */
    Method mAcb;
    /**
     * Blocks overlapping autofocus requests; it is cleared by autoFocusCallback and by
     * startCamera.
     */
    public boolean isFocusing = false;
    
    /**
     * While true, onPreviewFrame skips all processing but still hands the buffer back to the
     * camera.
     */
    public boolean selectingElement = false;
    
    /**
     * One-slot argument array reused for every reflective addCallbackBuffer call.
     */
    Object[] mArglist;
    
    /**
     * For static masks, the mask image scaled to the preview size; type B animated masks also
     * receive it in processBitmap.
     */
    public Bitmap maskBitmap;
    /**
     * Identity matrix, so the pre-scaled mask bitmap is drawn at 0,0 without transformation.
     */
    public Matrix defaultMatrix = new Matrix();
    
    /**
     * Four x,y corners of the mask's picture window, already scaled to preview coordinates.
     */
    float[] maskMatrix;
    /**
     * Cleared by startCamera; set once a static mask is decoded or an animated mask is
     * initialised, so loading happens once per start.
     */
    public boolean isMaskLoaded; 
    public CameraProperties cameraProperties;
    
    /**
     * Positions in the catalogs; getSelectedElement resets any value at or beyond the list size to
     * 0.
     */
    public int selectedEffect;
    public int selectedFilter;
    public int selectedMask;
    
    /**
     * Rotation in degrees; getOrientation reduces it to a landscape or portrait code.
     */
    public int orientation;
    /**
     * When set, both startCamera and onPreviewFrame raise the calling thread to
     * THREAD_PRIORITY_URGENT_AUDIO.
     */
    public boolean maxPriority;  
    
    public int photoClickOrientation;    
    
    public boolean saveAsciiHtml;    
    public boolean saveOriginal;
    
    public int processingPercent;
    
    public boolean cancelHD = false;
    
    long videoInitTime;    
    /**
     * Chroma pair passed to NDKFilterColorUVYUV; the sepia and aqua cases set it just before the
     * call.
     */
    int colorU, colorV;
    
    public boolean shotNow = false;
    
    /**
     * Clears isFocusing whether focusing succeeded or not, which lets the next touch start a new
     * autofocus.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			isFocusing = false;
		}
    };    
    
    /**
     * On a taken picture it notifies the UI, resets the progress to 0, unmutes the system stream,
     * turns the torch off if it was selected and stops the preview.
     */
    @SuppressWarnings("deprecation")
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
		public void onPictureTaken(byte imageData[], Camera c) {    	
        	
	    	Message msg = new Message();
			msg.setTarget(UIHandler);
			msg.sendToTarget();
        	
			// updatePercent sends a second UI message after the one above.
			updatePercent(0);
	        	
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	        	
	    	CameraConfig config = cameraProperties.getSelectedCamera();   	
	    		
	    	// The torch stays lit during capture, so it is turned off explicitly here.
	    	if(config.selectedFlash == CameraConfig.FLASH_TORCH) {
	        	CameraManager.setTorchMode(config,mCamera,false);
	        }
	        	
		    if(mCamera!=null) {
		        mCamera.stopPreview();		        	
		    }
        }
    };
        
    /**
     * Builds the filter, effect and mask catalogs. Entries under Settings.IS_PRO_VERSION shift the
     * positions of the entries after them. For example, mono is index 2 with the flag and index 1
     * without it, so a stored index means a different element in each configuration.
     */
    public CameraPreview(Context context,Handler handler, int width, int height) {
        super(context);     
        
    	// Per-camera configuration for the requested size; every zoom, flash and resolution lookup
    	// later goes through getSelectedCamera on this object.
    	cameraProperties = CameraManager.getCameraProperties(context,width,height);
    		
    	UIHandler = handler;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer type keeps the surface usable as a camera preview display on older platform
        // versions, which ignore nothing else here.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
        this.context = context;
                
        // The on-screen view that receives each finished bitmap through setBitmap.
        customView = new CustomView(context, width, height);
        
	    // Start of the first 30-frame window for the frame-rate measurement.
	    startTime = System.currentTimeMillis();
        fps = 0;	      
        
	    filters = new Vector<Element>();
	    // Index 0 must be the no-op filter, because getSelectedElement falls back to 0 when an
	    // index is out of range.
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_NONE,context.getString(R.string.filter_none),R.drawable.thumb_filter_none,null));  
	    
	    if(Settings.IS_PRO_VERSION) {	    
	    	
		    // Three bar labels; onPreviewFrame passes barValues[0], [1] and [2] to
		    // NDKFilterCustomYUV in this same order of contrast, saturation and brightness.
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_CUSTOMIZED,context.getString(R.string.filter_customized),R.drawable.thumb_filter_custom,new String[] {context.getString(R.string.filter_config_contrast),context.getString(R.string.filter_config_saturation),context.getString(R.string.filter_config_brightness)}));	                    
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_MONO,context.getString(R.string.filter_mono),R.drawable.thumb_filter_mono,null)); 
	    }
	    else {
	    	// Mono appears in both branches, so it is available in every configuration, only at a
	    	// different index.
	    	filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_MONO,context.getString(R.string.filter_mono),R.drawable.thumb_filter_mono,null)); 
	    }
	    
	    // color 
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_COLOR,context.getString(R.string.filter_color),R.drawable.thumb_filter_color,new String[] {context.getString(R.string.filter_config_hue),context.getString(R.string.filter_config_saturation)}));
	    // chicago
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_CHICAGO,context.getString(R.string.filter_chicago),R.drawable.thumb_filter_chicago,new String[] {context.getString(R.string.filter_config_noise),context.getString(R.string.filter_config_blink)}));
	    
	    // los angeles
	    if(Settings.IS_PRO_VERSION) {
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_LOS_ANGELES,context.getString(R.string.filter_los_angeles),R.drawable.thumb_filter_los_angeles,new String[] {context.getString(R.string.filter_config_noise),context.getString(R.string.filter_config_blink)}));	        
		    // san francisco
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_SAN_FRANCISCO,context.getString(R.string.filter_san_francisco),R.drawable.thumb_filter_san_francisco,new String[] {context.getString(R.string.filter_config_amount)}));
		    // Arizona
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_ARIZONA,context.getString(R.string.filter_arizona),R.drawable.thumb_filter_arizona,new String[] {context.getString(R.string.filter_config_noise),context.getString(R.string.filter_config_blink)}));
	    }  
	    
	    if(Settings.IS_PRO_VERSION) {
	    	filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_NEGATIVE,context.getString(R.string.filter_negative),R.drawable.thumb_filter_negative,null));		        
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_SEPIA,context.getString(R.string.filter_sepia),R.drawable.thumb_filter_sepia,null));	        
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_AQUA,context.getString(R.string.filter_aqua),R.drawable.thumb_filter_aqua,null));	        
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_OLD_PHOTO,context.getString(R.string.filter_old_photo),R.drawable.thumb_filter_old_photo,null));	
	    }
	    
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_PENCIL,context.getString(R.string.filter_pencil),R.drawable.thumb_filter_pencil,null));	 
	    
	    if(Settings.IS_PRO_VERSION) {
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_CHALK,context.getString(R.string.filter_chalk),R.drawable.thumb_filter_chalk,null));	   
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_EMBOSS,context.getString(R.string.filter_emboss),R.drawable.thumb_filter_emboss,null));
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_LOMO,context.getString(R.string.filter_lomo),R.drawable.thumb_filter_lomo,null));	        	   
	    }		    
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_THERMAL,context.getString(R.string.filter_thermal),R.drawable.thumb_filter_thermal,null));
	    
	    if(Settings.IS_PRO_VERSION) {
	    
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_ASCII_ART,context.getString(R.string.filter_ascii_art),R.drawable.thumb_filter_ascii,null));	    	    	
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_COMIC,context.getString(R.string.filter_comic),R.drawable.thumb_filter_comic,null));	    
	    }    
	    
	    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_XRAY,context.getString(R.string.filter_xray),R.drawable.thumb_filter_xray,null));
	    
	    if(Settings.IS_PRO_VERSION) {
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_OIL,context.getString(R.string.filter_oil),R.drawable.thumb_filter_oil,null));	 
		    
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_BW,context.getString(R.string.filter_bw),R.drawable.thumb_filter_bw,new String[] {context.getString(R.string.filter_config_threshold)}));	  
		    
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_RED_CHANNEL,context.getString(R.string.filter_red_channel),R.drawable.thumb_filter_red_channel,null));	    
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_GREEN_CHANNEL,context.getString(R.string.filter_green_channel),R.drawable.thumb_filter_green_channel,null));
		    filters.add(new Element(Element.TYPE_FILTER,Element.FILTER_BLUE_CHANNEL,context.getString(R.string.filter_blue_channel),R.drawable.thumb_filter_blue_channel,null));
	    }	    
	    
	    effects = new Vector<Element>();
	    // Index 0 is the no-op effect, which the effect switch leaves without a case, so the
	    // pixels pass through unchanged.
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_NONE,context.getString(R.string.effect_none),R.drawable.thumb_filter_none,null));  
	    //Blur 
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_BLUR,context.getString(R.string.effect_blur),R.drawable.thumb_effect_blur,new String[] {context.getString(R.string.effect_config_amount)}));
	    
	    if(Settings.IS_PRO_VERSION) {
	    	// sharp
	        effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_SHARP,context.getString(R.string.effect_sharp),R.drawable.thumb_effect_sharp,new String[] {context.getString(R.string.effect_config_amount)}));
	        // glow
	        effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_GLOW,context.getString(R.string.effect_glow),R.drawable.thumb_effect_glow,new String[] {context.getString(R.string.effect_config_amount)}));
	     
	        // thin and fat
	        effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_THIN,context.getString(R.string.effect_thin),R.drawable.thumb_effect_thin,new String[] {context.getString(R.string.effect_config_amount)}));
	    }
	    
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_FAT,context.getString(R.string.effect_fat),R.drawable.thumb_effect_fat,new String[] {context.getString(R.string.effect_config_amount)}));
	    
	    if(Settings.IS_PRO_VERSION) {
	    
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_TALL,context.getString(R.string.effect_tall),R.drawable.thumb_effect_tall,new String[] {context.getString(R.string.effect_config_amount)}));
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_SHORT,context.getString(R.string.effect_short),R.drawable.thumb_effect_short,new String[] {context.getString(R.string.effect_config_amount)}));
		    
		    // mirrors
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_HOR_MIRROR,context.getString(R.string.effect_hor_mirror),R.drawable.thumb_effect_hor_mirror,null));        
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_VER_MIRROR,context.getString(R.string.effect_ver_mirror),R.drawable.thumb_effect_ver_mirror,null));
		        
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_PIXELATION,context.getString(R.string.effect_pixelation),R.drawable.thumb_effect_pixelation,null));
        
	    }
	    
	    // mosaic
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_MOSAIC,context.getString(R.string.effect_mosaic),R.drawable.thumb_effect_mosaic,null));
	    
	    if(Settings.IS_PRO_VERSION) {
		    // FISHEYE
		    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_FISHEYE,context.getString(R.string.effect_fisheye),R.drawable.thumb_effect_fisheye,new String[] {context.getString(R.string.effect_config_radius),context.getString(R.string.effect_config_amount)}));
	    }
	    
	    // light tunnel
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_LIGHT_TUNNEL,context.getString(R.string.effect_light_tunnel),R.drawable.thumb_effect_lighttunnel,new String[] {context.getString(R.string.effect_config_radius)}));
	    
	    // pinch
	    
	    effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_PINCH,context.getString(R.string.effect_pinch),R.drawable.thumb_effect_pinch,new String[] {context.getString(R.string.effect_config_radius),context.getString(R.string.effect_config_amount)}));
	    
	    if(Settings.IS_PRO_VERSION) {
	    	// twirl                    
			effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_TWIRL,context.getString(R.string.effect_twirl),R.drawable.thumb_effect_twirl,new String[] {context.getString(R.string.effect_config_radius),context.getString(R.string.effect_config_amount)}));
			effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_ROUGH_GLASS,context.getString(R.string.effect_rough_glass),R.drawable.thumb_effect_roughglass,null));
			effects.add(new Element(Element.TYPE_EFFECT,Element.EFFECT_WAVES,context.getString(R.string.effect_waves),R.drawable.thumb_effect_waves,null));
	    }	    
	    
	    
	    masks = new Vector<Mask>();
	    // Index 0 is the no-mask entry, which onPreviewFrame copies straight into the output
	    // bitmap.
	    masks.add(new Mask(Element.MASK_NONE,context.getString(R.string.mask_none), 0,R.drawable.thumb_mask_none,null,0));   
	    
	    // The eight floats are four x,y corners (top-left, top-right, bottom-right, bottom-left)
	    // in the mask image's pixel space; the static load step later scales them to the preview
	    // size.
	    masks.add(new ScratchAnimatedMask(Element.MASK_ANIMATED_8MM,context.getString(R.string.mask_8mm), 0,R.drawable.thumb_mask_8mm,new float[] {0,0,640,0,640,480,0,480},1));    
	    
	    if(Settings.IS_PRO_VERSION) {
	    	
	    	masks.add(new RainAnimatedMask(Element.MASK_ANIMATED_RAIN,context.getString(R.string.mask_rain),R.drawable.mask_bricks_png,R.drawable.thumb_mask_rain,new float[] {0,0,640,0,640,480,0,480},1,new String[] {context.getString(R.string.mask_config_amount),context.getString(R.string.mask_config_speed)}));   
	    	
	    	
	        masks.add(new TunnelAnimatedMask(Element.MASK_ANIMATED_CIRCLE,context.getString(R.string.mask_tunnel),R.drawable.mask_bricks_png,R.drawable.thumb_mask_tunnel,new float[] {0,0,640,0,640,480,0,480},1,null));
	    	        
	        masks.add(new Mask(Element.MASK_FRAME,context.getString(R.string.mask_frame),R.drawable.mask_bricks_png,R.drawable.thumb_mask_frame,new float[] {110,83,530,83,530,398,110,398},0));
	        // A rotated quad; setPolyToPoly in onPreviewFrame warps the full frame into this
	        // tilted shape rather than a rectangle.
	        masks.add(new Mask(Element.MASK_BLACKBOARD,context.getString(R.string.mask_blackboard),R.drawable.mask_bricks_png,R.drawable.thumb_mask_blackboard,new float[] {124,170,426,69,514,265,177,384},1));
	        
	        
	    }
	    
	    // draw first then image
	    masks.add(new Mask(Element.MASK_CORK,context.getString(R.string.mask_cork_board),R.drawable.mask_cork,R.drawable.thumb_mask_corkboard,new float[] {83,170,454,30,559,309,187,449},0));
	    
	    if(Settings.IS_PRO_VERSION) {        
	        masks.add(new Mask(Element.MASK_MONITOR,context.getString(R.string.mask_monitor),R.drawable.mask_monitor,R.drawable.thumb_mask_monitor,new float[] {125,36,515,36,515,331,125,331},0));    	        
	    }
	     
	    masks.add(new Mask(Element.MASK_BRICKS,context.getString(R.string.mask_bricks),R.drawable.mask_bricks_png,R.drawable.thumb_mask_bricks,new float[] {0,0,640,0,640,480,0,480},1));
	    
	    if(Settings.IS_PRO_VERSION) {        
	        masks.add(new Mask(Element.MASK_CARD,context.getString(R.string.mask_card),R.drawable.mask_bricks_png,R.drawable.thumb_mask_card,new float[] {123,80,545,80,545,395,123,395},1));
	        masks.add(new Mask(Element.MASK_NEGATIVE_FILM,context.getString(R.string.mask_negative_film),R.drawable.mask_bricks_png,R.drawable.thumb_mask_negative,new float[] {0,0,640,0,640,480,0,480},1));
	        masks.add(new Mask(Element.MASK_BLACK_BORDER,context.getString(R.string.mask_black_border),R.drawable.mask_bricks_png,R.drawable.thumb_mask_black_border,new float[] {0,0,640,0,640,480,0,480},1));
	    }
	    
	    masks.add(new Mask(Element.MASK_WHITE_BORDER,context.getString(R.string.mask_white_border),R.drawable.mask_white_border,R.drawable.thumb_mask_white_border,new float[] {0,0,640,0,640,480,0,480},1));   
	    
	    if(Settings.IS_PRO_VERSION) {        
	        masks.add(new Mask(Element.MASK_LANDSCAPE,context.getString(R.string.mask_landscape),R.drawable.mask_bricks_png,R.drawable.thumb_mask_landscape,new float[] {102,78,525,78,525,404,102,404},1));
	    }        
    }
    
    /**
     * startCamera()
     */
    private void startCamera() {
    	
    	// Any Exception or Error while reconfiguring or reallocating ends in an empty UI message
    	// instead of propagating; the thread priority below is still applied.
    	try {
    		
    		// Resets per-session state so nothing from the previous resolution or camera survives:
    		// blur, sharp and glow reallocate Image.temp, masks reload, and the view rebuilds its
    		// matrix.
    		shotNow = false;
    		isFocusing = false;
    		Image.custom = null;

    		Image.reloadTempEffect = true;
    		Image.temp = null;
    		
    		isMaskLoaded = false;
    		maskBitmap = null;
    		customView.initMatrix = false;
    	
    		CameraConfig selectedCamera = cameraProperties.getSelectedCamera();
    	    	    
			// Now that the size is known, set up the camera parameters and begin
			// the preview.                
	    	int bufSize = 0;
	    	// The preview size comes from the selected camera's config, not from the surface size
	    	// passed to surfaceChanged.
	    	Point selectedRes = selectedCamera.getSelectedPreviewRes();
	    	cameraWidth = selectedRes.x;
	    	cameraHeight = selectedRes.y;
	    	
			Log.i("vid","camera preview selected: "+cameraWidth+"x"+cameraHeight);
		
	    	Camera.Parameters parameters = mCamera.getParameters();
			// The filters read the raw preview bytes, so the format is fixed to NV21 here.
			parameters.setPreviewFormat(ImageFormat.NV21);
			parameters.setPreviewSize(cameraWidth, cameraHeight);
			
			mCamera.setParameters(parameters);
			PixelFormat pixelFormat = new PixelFormat();
			PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);
			// Buffer bytes equal pixels times bits per pixel over 8; NV21 reports 12 bits, so
			// 640x480 gives 640*480*12/8 = 460800 bytes.
			bufSize = (cameraWidth* cameraHeight * pixelFormat.bitsPerPixel) / 8;
			
			// Refreshes the reflective handle before the buffer is queued below.
			initForACB();
			int i;
			
			// The frame bitmaps are static. Older ones from a previous resolution are recycled
			// before new ones are allocated, which keeps two sets from being held at once.
			// Nothing may use them once recycled: the view lets go of its frame, and a pending
			// encode of one ends first.
			customView.mBitmap = null;
			VideoEncoder.getInstance().waitForFrame();
			if(bm!=null) {
				for(i=0;i<bm.length;i++) {
					bm[i].recycle();
					bm[i] = null;
				}
				bm = null;				
			}
			
			if(bm2!=null) {
				bm2.recycle();
				bm2 = null;
			}    		    	    	    	

	    	bitmapArray = null;
	    	// Asks for collection after dropping every large reference and before allocating the
	    	// new set, which lowers peak memory when the resolution grows.
	    	System.gc();
	    	
			// With two bitmaps, onPreviewFrame alternates between them by frame parity, so
			// consecutive frames never write into the same bitmap.
			int size = 1;
			if(VideoEncoder.getInstance().useMultiThread) {
				size = 2;
			}
			
			bm = new Bitmap[size];			
			
			for(i=0;i<bm.length;i++) {
				
				// RGB_565 output; setPixels converts the ARGB ints when each frame is copied in.
				bm[i] = Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.RGB_565);
			}
	    	 
			bm2 = Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.RGB_565);
			bitmapArray = new int[cameraWidth * cameraHeight];	
			
			// opaque black
			Arrays.fill(bitmapArray, 0xFF000000);
			// Only one buffer is queued. onPreviewFrame returns it after each frame, so one frame
			// is in flight at a time and the camera drops frames that arrive while it is held.
			addCallbackBuffer_Android2p2(new byte[bufSize]);
			
	        // Registered after the buffer is queued, so the first callback already has a buffer to
	        // fill.
	        setPreviewCallbackWithBuffer();
	        
	        customView.initMatrix = false;	        
	        // Tells the view whether the selected camera produces mirrored images.
	        customView.isImageFlipped = selectedCamera.isImageMirrored;
	                
	        mCamera.startPreview();
			
			Message msg = new Message();
			msg.setTarget(UIHandler);
			msg.sendToTarget();
			
			// Reapplies the stored zoom, since a reopened or reconfigured camera does not carry it
			// over on its own.
			setSelectedZoom();
			
			// Reapplies the stored flash or torch mode for the same reason.
			updateFlash();
    	
		} catch (Exception e) {			
			Log.i("vid", "Memory exception 1 -> exit "+e);
			Message msg = new Message();
			msg.setTarget(UIHandler);
			msg.sendToTarget();
		}		
		catch (Error err) {
			Log.i("vid", "Memory error 1 -> exit "+err);
			Message msg = new Message();
			msg.setTarget(UIHandler);
			msg.sendToTarget();
		} 
		
		
    	// Process.setThreadPriority without a thread id affects only the calling thread, which
    	// here is whichever thread called startCamera.
    	if(maxPriority) {	    		
    		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    	}
    	else {
    		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    	}
    	
    }    
    
    /**
     *  Looks up Camera.addCallbackBuffer by reflection
     */
	private void initForACB() {
		try {
			// The method is found by name at runtime, so the class compiles against APIs that lack
			// addCallbackBuffer.
			Class<?> camClass = Class.forName("android.hardware.Camera");
			Class<?>[] classes = new Class[1];
			// The parameter type is byte[], obtained from an empty array's class.
			classes[0] = new byte[0].getClass();		
			// getMethod throws when the method is missing; the catch logs it and mAcb keeps its
			// previous value.
			mAcb = camClass.getMethod("addCallbackBuffer", classes);		
			
			// Set only after the lookup succeeds.
			mArglist = new Object[1];
		}		
		catch (Exception e) {
			Log.e("vid","Error addCallbackBuffer: "+e.toString());
		}
	}
	
	/**
	 * adds a buffer for reuse
	 */
	private void addCallbackBuffer_Android2p2(byte[] bb) {
		
		// Looks the method up lazily if startCamera has not done so.
		if(mArglist==null) {
			initForACB();
		}

		mArglist[0] = bb;
		try {
			// The reflective call queues the buffer on the current camera; any failure, such as a
			// released camera, is only logged.
			mAcb.invoke(mCamera, mArglist);			
		} catch (Exception e) {
			Log.e("vid","error addCallbackBuffer: "+e.toString());
			
		}					
	}	
	
	private void setPreviewCallbackWithBuffer() {
		Method spcwb = null; 
		try {
			Class<?> camClass = Class.forName("android.hardware.Camera");
			Method[] camMeth = camClass.getMethods();
			
			// Scans the public methods for the first one with this name, instead of matching a
			// parameter list.
			for(int i=0;i<camMeth.length;i++) {
				
				if(camMeth[i].getName().compareTo("setPreviewCallbackWithBuffer") == 0) {
					spcwb = camMeth[i];
					break;
				}
			}			
			
			if(spcwb != null) {
				// Registers this object as the buffered preview callback.
				spcwb.invoke(mCamera, this);
			}
			else {
				Log.i("vid","setPreviewCallbackWithBuffer: not found");
			}
			
		} catch (Exception e) {
			Log.i("vid",e.toString());
		}			
	}
	
	// Called when preview frames are displayed.
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {	
			
			// Frame timestamp shifted by the encoder's audio offset; it is used for both the
			// readiness check and addFrame.
			long actualTime = (System.currentTimeMillis()-VideoEncoder.getInstance().audioOffset);
			
			// Defaults to bitmap 0 when the encoder is single-threaded and only one bitmap exists.
			int selectedBitmap = 0;
			
			if(VideoEncoder.getInstance().useMultiThread) {
				selectedBitmap = frameCounter % 2;
			}
			
			// A null frame skips everything, including the buffer return at the end.
			if(data!=null) {
				// Preview callbacks can run on a different thread from startCamera, so the
				// priority is raised here too.
				if(maxPriority) {	            		
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				}
								
				
				// person is selecting, do not process
				if(!selectingElement) {
					// noise input advances with the frame count
					float scale1 = 2.8f;
					// The noise input advances by 1/2.8 per frame: frame 28 gives nf = 10 and
					// noise1(10.5). The same noiseValue feeds the Chicago, Los Angeles and Arizona
					// filters and the animated masks.
					float nf = frameCounter / scale1;
					float noiseValue = Noise.noise1(nf + .5f);
					
					Element selected = getSelectedElement(Element.TYPE_FILTER); 
					
					// Filter, effect, mirror, ASCII and mask stages share this try; a failure in
					// any of them sends an empty UI message, and recording still runs afterwards.
					try {
						
						// process filters
						switch(selected.uniqueID) {
						
						case Element.FILTER_CUSTOMIZED :
							
							// Bars 0 to 2 go to the native filter unchanged.
							Image.NDKFilterCustomYUV(bitmapArray, data, cameraWidth, cameraHeight, selected.barValues[0],selected.barValues[1],selected.barValues[2]); 
							break;
							
						case Element.FILTER_MONO :
						// ASCII art starts from the mono conversion. The ASCII step itself
						// runs later, after effects and mirroring.
						case Element.FILTER_ASCII_ART :
							
							Image.NDKFilterMonoYUV(bitmapArray, data, cameraWidth, cameraHeight);                    	
							break;
							
						case Element.FILTER_COLOR :                
							
							Image.NDKFilterColorUVYUV(bitmapArray, data, cameraWidth, cameraHeight, selected.barValues[0], selected.barValues[1], true);
							break;
							
						case Element.FILTER_NEGATIVE :
							
							Image.NDKFilterNegativeYUV(bitmapArray, data, cameraWidth, cameraHeight);                    	
							break;
							
						case Element.FILTER_SEPIA :
							
							// Sepia and aqua reuse the color filter with a fixed chroma pair and
							// false as the last argument, where the color filter passes true.
							colorU = -8;
							colorV = 21;
							
							Image.NDKFilterColorUVYUV(bitmapArray, data, cameraWidth, cameraHeight, colorU, colorV, false);
							
							break;
						
						case Element.FILTER_AQUA :
							
							colorU = 19;
							colorV = -73;
							
							Image.NDKFilterColorUVYUV(bitmapArray, data, cameraWidth, cameraHeight, colorU, colorV, false);                    	
							break;
							
						case Element.FILTER_CHALK :
							
							// Chalk, pencil, emboss and comic share one native routine and are
							// told apart by the mode constant.
							Image.NDKFilterPencilYUV(bitmapArray, data, cameraWidth, cameraHeight,Image.PENCIL_CHALK);                    	
							break;
							
						case Element.FILTER_OLD_PHOTO:
							Image.NDKFilterOldPhotoYUV(bitmapArray, data, cameraWidth, cameraHeight);
							
							break;
							
						case Element.FILTER_LOMO:
							Image.NDKFilterLomoYUV(bitmapArray, data, cameraWidth, cameraHeight);
							
							break;
							
						case Element.FILTER_PENCIL:
							
							Image.NDKFilterPencilYUV(bitmapArray, data, cameraWidth, cameraHeight,Image.PENCIL_PENCIL);                    	
							
							break;
							
						case Element.FILTER_EMBOSS:
							
							Image.NDKFilterPencilYUV(bitmapArray, data, cameraWidth, cameraHeight,Image.PENCIL_EMBOSS);                    	
							break;
							
						case Element.FILTER_COMIC:
							
							Image.NDKFilterPencilYUV(bitmapArray, data, cameraWidth, cameraHeight,Image.PENCIL_COMIC);                    	
							break;
							
						case Element.FILTER_THERMAL:
							
							Image.NDKFilterThermalYUV(bitmapArray, data, cameraWidth, cameraHeight);
							break;
							
						case Element.FILTER_CHICAGO:
						    {

							// The blink bar becomes a brightness level: bar 1 = 20 gives 20*250/50
							// = 100. Multiplying before dividing keeps the integer result exact.
							// With noise 0.3, bAdd = 1000 + 30 = 1030.
							int bLevel = selected.barValues[1] * 250 / 50;
							int bAdd = (int)(1000+ (bLevel * noiseValue));
							
							Image.NDKFilterChicagoYUV(bitmapArray, data, cameraWidth, cameraHeight, selected.barValues[0], bAdd); 				
							break;
						    }
						    
						case Element.FILTER_LOS_ANGELES:
							{
							// Half the Chicago scale: bar 1 = 20 gives 20*125/50 = 50. With noise
							// -0.2, bAdd = (int)(1000 - 10) = 990, and the cast truncates toward
							// zero.
							int bLevel = selected.barValues[1] *125 / 50;
							int bAdd = (int)(1000+ (bLevel * noiseValue));
							
							Image.NDKFilterLosAngelesYUV(bitmapArray, data, cameraWidth, cameraHeight,selected.barValues[0],bAdd);
							break;
							}
							
						case Element.FILTER_XRAY:
							
							Image.NDKFilterXrayYUV(bitmapArray, data, cameraWidth, cameraHeight);	
							break;
							
						case Element.FILTER_SAN_FRANCISCO:
							
							// The San Francisco entry runs the Woodstock routine, with its single
							// amount bar.
							Image.NDKFilterWoodstockYUV(bitmapArray, data, cameraWidth, cameraHeight,selected.barValues[0]);
							
							break;
							
						case Element.FILTER_OIL:
							
							Image.NDKFilterOilYUV(bitmapArray, data, cameraWidth, cameraHeight);
							
							break;
							
						case Element.FILTER_BW:
							
							Image.NDKFilterBWYUV(bitmapArray, data, cameraWidth, cameraHeight, selected.barValues[0]);
							break;   
							
						case Element.FILTER_RED_CHANNEL:
							
							// Red, green and blue channel filters share one routine and pass a
							// 24-bit color mask.
							Image.NDKFilterColorcropYUV(bitmapArray, data, cameraWidth, cameraHeight, 0xff0000);	
							break;
							
						case Element.FILTER_GREEN_CHANNEL:
							
							Image.NDKFilterColorcropYUV(bitmapArray, data, cameraWidth, cameraHeight, 0x00ff00);	
							break;
							
						case Element.FILTER_BLUE_CHANNEL:
							
							Image.NDKFilterColorcropYUV(bitmapArray, data, cameraWidth, cameraHeight, 0x0000ff);	
							break;          
							
						case Element.FILTER_ARIZONA:
							{
							// Same blink scaling as Los Angeles: bar 1 = 40 gives 100 before
							// noise.
							int bLevel = selected.barValues[1] *125 / 50;
							int bAdd = (int)(1000+ (bLevel * noiseValue));								
							
							Image.NDKFilterArizonaYUV(bitmapArray, data, cameraWidth, cameraHeight, selected.barValues[0],bAdd);
							
							break;
							}
						
						// FILTER_NONE and any filter ID without its own case get the plain
						// conversion, so bitmapArray is always written before the effect stage.
						default :						
							 
							Image.NDKFilterNoneYUV(bitmapArray, data, cameraWidth, cameraHeight);                    	
							break;
						}
						
						selected = getSelectedElement(Element.TYPE_EFFECT);
						
						// Stage 2 applies the effect in place on the converted pixels. EFFECT_NONE
						// and unknown IDs leave the pixels untouched.
						switch(selected.uniqueID) {
							
							case Element.EFFECT_FAT:
								
								// Stretch and mirror effects take the orientation code, so their
								// direction follows the device rotation.
								Image.effectStretchYUV(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MAGIC_FAT,selected.barValues[0]);
								break;
							case Element.EFFECT_TALL:
								
								Image.effectStretchYUV(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MAGIC_TALL,selected.barValues[0]);
								break;
							case Element.EFFECT_SHORT:
								
								Image.effectStretchYUV(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MAGIC_SHORT,selected.barValues[0]);
								break;
							case Element.EFFECT_THIN:
								
								Image.effectStretchYUV(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MAGIC_THIN,selected.barValues[0]);
								break;
							case Element.EFFECT_HOR_MIRROR:
								
								Image.NDKEffectMirrorRGB(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MIRROR_HORIZONTAL);
								break;
							case Element.EFFECT_VER_MIRROR:
								
								Image.NDKEffectMirrorRGB(bitmapArray, cameraWidth, cameraHeight,getOrientation(),Image.MIRROR_VERTICAL);
								break;
							case Element.EFFECT_MOSAIC:
								Image.effectMosaicYUV(bitmapArray, cameraWidth, cameraHeight);
								break;
							case Element.EFFECT_PIXELATION:
								Image.NDKEffectPixelationRGB(bitmapArray, cameraWidth, cameraHeight);
								break;
							case Element.EFFECT_FISHEYE:
								Image.effectFisheyeYUV(bitmapArray, cameraWidth, cameraHeight,selected.barValues[0],selected.barValues[1]);
								break;
							case Element.EFFECT_LIGHT_TUNNEL:
								Image.effectTunnelYUV(bitmapArray, cameraWidth, cameraHeight,selected.barValues[0]);
								break;
							case Element.EFFECT_PINCH:
								Image.effectPinchYUV(bitmapArray, cameraWidth, cameraHeight,selected.barValues[0],selected.barValues[1]);
								break;
							case Element.EFFECT_TWIRL:
								Image.effectTwirlYUV(bitmapArray, cameraWidth, cameraHeight,selected.barValues[0],selected.barValues[1]);
								break;
							case Element.EFFECT_ROUGH_GLASS:
								Image.effectGlassYUV(bitmapArray, cameraWidth, cameraHeight);
								break;
							case Element.EFFECT_WAVES:
								Image.effectWavesYUV(bitmapArray, cameraWidth, cameraHeight);
								break;
								
							case Element.EFFECT_BLUR:
								
								// Blur, sharp and glow share the lazily allocated Image.temp,
								// sized to the current preview. It is zeroed once after
								// reloadTempEffect is set by startCamera or setOrientation.
								if(Image.temp == null) {
									Image.temp = new int[cameraWidth * cameraHeight];    	        		
								}
								
								if(Image.reloadTempEffect) {
									Arrays.fill(Image.temp, 0);
									Image.reloadTempEffect = false;
								}        	    	
								
								Image.NDKEffectBoxblurRGB(bitmapArray, Image.temp, cameraWidth, cameraHeight, selected.barValues[0]);
								break;  
								
							case Element.EFFECT_SHARP:
								
								if(Image.temp == null) {
									Image.temp = new int[cameraWidth * cameraHeight];    	        		
								}
								
								if(Image.reloadTempEffect) {
									Arrays.fill(Image.temp, 0);
									Image.reloadTempEffect = false;
								}        	    	        		
								
								Image.NDKEffectSharpRGB(bitmapArray, Image.temp, cameraWidth, cameraHeight, selected.barValues[0]);
								break;  
							case Element.EFFECT_GLOW:
								
								if(Image.temp == null) {
									Image.temp = new int[cameraWidth * cameraHeight];    	        		
								}
								
								if(Image.reloadTempEffect) {
									Arrays.fill(Image.temp, 0);
									Image.reloadTempEffect = false;
								}        	    	        		
								
								Image.NDKEffectGlowRGB(bitmapArray, Image.temp, cameraWidth, cameraHeight, selected.barValues[0]);
								break;  
						}
						
						// Looked up on each frame, so a camera switch takes effect without any
						// cached state.
						CameraConfig selectedConfig = cameraProperties.getSelectedCamera();
						
						// mirror the image for mirrored cameras
						if(selectedConfig.isImageMirrored) {
							// The mirror runs after the effect stage and before ASCII and masking,
							// so those later stages see the corrected orientation.
							Image.NDKFrontCameraMirrorRGB(bitmapArray, cameraWidth, cameraHeight);
						}
						
						// process ascii art
						selected = getSelectedElement(Element.TYPE_FILTER);
						
						// Only the ASCII filter reaches this call; its character grid is kept in
						// asciiBuffer.
						if(selected.uniqueID == Element.FILTER_ASCII_ART) {
							asciiBuffer = Image.filterAsciiArt(context,bitmapArray,cameraWidth,cameraHeight);
						}
						
						// The mask catalog holds only Mask instances, so the cast holds for every
						// index that getSelectedElement returns.
						Mask currentMask = (Mask) getSelectedElement(Element.TYPE_MASK);
						
						if(currentMask.uniqueID == Element.MASK_NONE) {
							// Without a mask, the processed pixels go straight into the output
							// bitmap.
							bm[selectedBitmap].setPixels(bitmapArray, 0 /* offset */, cameraWidth /* stride */, 0, 0, cameraWidth, cameraHeight);
						}
						else {
						
							// A static mask is decoded and scaled once per start; isMaskLoaded
							// stays true until startCamera clears it.
							if(!isMaskLoaded && currentMask.type == Mask.TYPE_STATIC) {
								
								// Frees the bitmaps of animated masks that are not selected before
								// a large decode.
								recycleAnimatedMasks();
								
								Log.i("vid","RECALCULATE MASK");
								
						    	// Works on a copy, so scaling never alters the catalog entry's own
						    	// corner values.
						    	float[] mask = new float[8];	    	
						    	System.arraycopy(currentMask.maskMatrix, 0, mask, 0, 8);
						        
						        // used to load unscaled mask
						        final BitmapFactory.Options options = new BitmapFactory.Options();
						        // Decodes at the image's true pixel size without density scaling,
						        // so the ratios below match the corner coordinates.
						        options.inScaled = false;  
						        
						        Bitmap temp = null;
						   		  
						   		try {        
						   			
						   			// A drawable ID of 0 means the mask comes from a file path
						   			// held in uri instead of a resource.
						   			if(currentMask.drawableID!=0) {
						   				temp = BitmapFactory.decodeResource(getResources(), currentMask.drawableID, options);	
						   			}
						   			else {
						   				temp = BitmapFactory.decodeFile(currentMask.uri, options);
						   			}
						   				
						   			// scale mask coordinates to the preview size
						   			int width = temp.getWidth(), height = temp.getHeight();
						           	// With a 640x480 mask image and a 1280x720 preview, wRatio = 2
						           	// and hRatio = 1.5, so the corner (110,83) becomes
						           	// (220,124.5).
						           	float wRatio = (float) cameraWidth / width;
						           	float hRatio = (float) cameraHeight / height;
						              
						              for(int k=0;k<8;k++) {
						            	  // Even slots are x and odd slots are y in the corner
						            	  // array.
						            	  if(k%2==0) {
						            		  mask[k] *= wRatio;
						            	  }
						            	  else {
						            		  mask[k] *= hRatio;
						            	  }
						              }
						          	        
						              // Scaled to the preview size so that it can be drawn with
						              // the identity defaultMatrix.
						              maskBitmap = Bitmap.createScaledBitmap(temp, cameraWidth, cameraHeight, true);				            
						              
						              // createScaledBitmap can return the same instance when the
						              // size already matches, and recycling that would destroy the
						              // mask.
						              if(maskBitmap != temp) {
						            	  temp.recycle();				            	  
						              }
								 
						              // Set only after a successful load; a failed decode leaves
						              // isMaskLoaded false, so the next frame tries again.
						              maskMatrix = mask;
						              
						              isMaskLoaded = true;
						   		}
						   		catch(Exception e) {
						   		}       
						        		        
							}
							else if(!isMaskLoaded && currentMask.type != Mask.TYPE_STATIC) {
								
								Log.i("vid","INIT ANIMATED,DO BETTER");
								
								recycleAnimatedMasks();
								
								// Animated masks size their own bitmaps from the preview
								// resolution.
								Point pres = cameraProperties.getSelectedCamera().getSelectedPreviewRes();
								((AnimatedMask)currentMask).initBitmaps(this,pres.x,pres.y);		
								
								isMaskLoaded = true;
								
								Log.i("vid","INIT ANIMATED OK");
							}
							
							// load the standard picture
							if(currentMask.uniqueID == Element.MASK_NONE) {
								bm[selectedBitmap].setPixels(bitmapArray, 0 /* offset */, cameraWidth /* stride */, 0, 0, cameraWidth, cameraHeight);
							}
							else if(currentMask.type == Mask.TYPE_STATIC) {
								
								// update bm2 with the image
				            	float[] clipCoords = new float[8];
				            	
								// The full-frame corners in the same top-left, top-right,
								// bottom-right, bottom-left order as maskMatrix.
								clipCoords[0] = 0;
								clipCoords[1] = 0;
								clipCoords[2] = cameraWidth;
								clipCoords[3] = 0;
								clipCoords[4] = cameraWidth;
								clipCoords[5] = cameraHeight;
								clipCoords[6] = 0;
								clipCoords[7] = cameraHeight;	    	            					            					        	        	        
				            	
								// Copies the frame into bm2, because the output bitmap is
								// overwritten by the mask drawing below.
								bm2.setPixels(bitmapArray, 0 /* offset */, cameraWidth /* stride */, 0, 0, cameraWidth, cameraHeight);
								
								canvas.setBitmap(bm[selectedBitmap]);
								Matrix mat = new Matrix();               							
								
								// Maps the four full-frame corners onto the mask's window quad.
								// For example, with a 640x480 mask image on a 640x480 preview, the
								// frame corners land at (110,83) and (530,398).
								mat.setPolyToPoly(clipCoords, 0, maskMatrix, 0, 4);
								
								// maskPaint sets the layer order: 0 draws the mask first so the
								// image covers it, and 1 draws the image first so the mask frames
								// it.
								if(currentMask.maskPaint == 0) {
									// draws mask, then image on top
									canvas.drawBitmap(maskBitmap, defaultMatrix, null);
									canvas.drawBitmap(bm2, mat, null);
								}
								else if(currentMask.maskPaint == 1) {
									// draws image, then mask on top
									canvas.drawBitmap(bm2, mat, null);
									canvas.drawBitmap(maskBitmap, defaultMatrix, null);						
								}								
							}
							else if(currentMask.type != Mask.TYPE_STATIC) {
								
								// handle bars
								int value1 = 0, value2 = 0;
								
								// A bar value stays 0 when the mask has fewer bars than its slot.
								if(currentMask.numberOfBars > 0) {								
									value1 = currentMask.barValues[0];
								}
								
								if(currentMask.numberOfBars > 1) {								
									value2 = currentMask.barValues[1];
								}
								
								// Type B works on the int pixels before they are copied into the
								// bitmap; type A draws on the finished bitmap through the canvas
								// afterwards.
								if(currentMask.type == Mask.TYPE_ANIMATED_B) {
									// draw animation if type B 
									((AnimatedMask)currentMask).processBitmap(canvas, maskBitmap, bitmapArray, noiseValue, value1, value2);
								}
								
								bm[selectedBitmap].setPixels(bitmapArray, 0 /* offset */, cameraWidth /* stride */, 0, 0, cameraWidth, cameraHeight);
								
								
								if(currentMask.type == Mask.TYPE_ANIMATED_A) {
									// draw animation if type A
									((AnimatedMask)currentMask).processBitmap(canvas, bm[selectedBitmap], null, noiseValue, value1, value2);
								}
							}
						}					
						// Hands the finished frame to the view; the recording step below uses the
						// same bitmap.
						customView.setBitmap(bm[selectedBitmap]);
						
	        	    }
	        	    catch (Exception e) {
	        	    	Log.i("vid", "Memory exception 2-> exit "+e);
	        	    	Message msg = new Message();
	        	    	msg.setTarget(UIHandler);
	        	    	msg.sendToTarget();
	        	    }
	        	    catch (Error err) {
	        	    	Log.i("vid", "Memory error -> exit");
	        	    	Message msg = new Message();
	        	    	msg.setTarget(UIHandler);
	        	    	msg.sendToTarget();  	    	
	        		}	        	    
					
					// video recording
					if(VideoEncoder.getInstance().state == VideoEncoder.State.STOPPED) {
						videoInitTime = 0;
					}
					else if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FIRST_FRAME || VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES) {
						
						// Frames are encoded only once the audio side reports ready for this
						// timestamp, which keeps video from starting ahead of audio.
						if(VideoEncoder.getInstance().isAudioRecordingReady(actualTime)) {
							
							// A value of 0 means that no frame of this recording has been added
							// yet.
							if(videoInitTime == 0) {
								videoInitTime = System.currentTimeMillis();
								VideoEncoder.getInstance().setVideoInitTime(videoInitTime);
							}
							
							try {
								// An I/O failure while encoding is printed and the frame is
								// skipped; preview processing continues.
								VideoEncoder.getInstance().addFrame(bm[selectedBitmap],actualTime);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}						
					}
				    
					frameCounter++;
					int nframes = 30; 
					 
					// Every 30 frames the rate is recomputed over the elapsed time. 30 frames in
					// 1500 ms gives 20. The result is sent as a string with HANDLER_UPDATE_DEBUG and at most
					// two decimals, e.g. "19.67".
					if (frameCounter % nframes == 0) {
						long t = System.currentTimeMillis() - startTime;
						startTime = System.currentTimeMillis(); 
						fps = nframes * 1000f / t;						
										
						DecimalFormat dec = new DecimalFormat("###.##");
						Message msg = new Message();
						msg.setTarget(UIHandler);
						msg.what = VideoillusionActivity.HANDLER_UPDATE_DEBUG;
						msg.obj = dec.format(fps);
						msg.sendToTarget();					
					}				 	 
				}

				// Returns the single buffer so the camera can fill it again; with the camera
				// closed, the buffer is simply dropped.
				if(mCamera!=null) {
					// hand the buffer back for reuse
					addCallbackBuffer_Android2p2(data);
				}			
			}
			
	}
	
	/**
	 * Destroys the bitmaps of every non-static mask except the one at selectedMask, which keeps
	 * memory for one animated mask at most; exceptions are swallowed.
	 */
	public void recycleAnimatedMasks() {
		
		try {
			for(int i=0;i<masks.size();i++) {
			
				Mask mask = masks.elementAt(i);
				
				if(mask.type != Mask.TYPE_STATIC && i != selectedMask) {
					Log.i("vid","recicle mask "+i);
					((AnimatedMask)masks.elementAt(i)).destroyBitmaps();
				}
			}
		}
		catch(Exception e) {
			
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Every surface change restarts the preview; the width and height passed in are not used,
		// because the size comes from the camera config.
		startCamera();		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			
			// CameraManager receives the current instance along with the properties that select
			// which camera to open.
			mCamera = CameraManager.openCamera(mCamera, cameraProperties);			
			
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException exception) {
				// If the display cannot be attached, the camera is released and mCamera is set to
				// null; the next startCamera then fails inside its try and only sends a UI
				// message.
				mCamera.release();
				mCamera = null;
			}
			
		} catch (Exception e) {
			Log.i("vid", "Camera exception -> exit");
			Message msg = new Message();
			msg.setTarget(UIHandler);
			msg.sendToTarget();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}	

	/**
	 * Synchronized so concurrent closes do not stop or release the same instance twice; the
	 * preview stops before the camera is released.
	 */
	public synchronized void closeCamera() {
		if(mCamera!=null) {
			mCamera.stopPreview();
			mCamera.release();			
			mCamera = null;
		}
	}
	
	public int getNumberOfCameras() {
		return cameraProperties.numberOfcameras;
	}
	
	public void zoomIn() {
		
		CameraConfig config = cameraProperties.getSelectedCamera();
		
		if(config.isZoomSupported) {
			// Zoom stays within 0..maxZoom; at the limit the call does nothing.
			if(config.maxZoom>config.selectedZoom) {
				config.selectedZoom++;
				CameraManager.setZoom(mCamera, config.selectedZoom);				
			}
		}
		
	}
	
	public void setSelectedZoom() {		
		
		CameraConfig config = cameraProperties.getSelectedCamera();		
		CameraManager.setZoom(mCamera, config.selectedZoom);
	}
	
	public void zoomOut() {
		
		CameraConfig config = cameraProperties.getSelectedCamera();
		
		if(config.isZoomSupported) {
			if(config.selectedZoom>0) {
				config.selectedZoom--;
				CameraManager.setZoom(mCamera, config.selectedZoom);
			}
		}
	}
	
	public void startNextCamera() {		
		closeCamera();
		
		// Cycles through the cameras: with two cameras, 0 goes to 1 and 1 goes back to 0.
		cameraProperties.selectedCamera = (cameraProperties.selectedCamera+1) % cameraProperties.numberOfcameras;
		
		mCamera = CameraManager.openCamera(mCamera, cameraProperties);				
		
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			mCamera.release();
			mCamera = null;
		}
							
		// Rebuilds buffers and parameters, because the next camera may use a different preview
		// resolution.
		startCamera();
	}
	
	public void nextFlash(boolean rotate) {
		
		CameraConfig config = cameraProperties.getSelectedCamera();
		
		if(config.hasFlash) {
			
			// Without rotate, the call only toggles between torch and off: torch goes to off, and
			// any other mode goes to torch.
			if(!rotate) {				
				if(config.selectedFlash == CameraConfig.FLASH_TORCH) {
					config.selectedFlash = CameraConfig.FLASH_OFF;
				}
				else {				
					config.selectedFlash = CameraConfig.FLASH_TORCH;
				}
			}
			else {
				int numberOfModes = 4;
				boolean isSupported = false;
				// Steps through the modes modulo 4 until one is supported. FLASH_OFF always counts
				// as supported, so the loop ends once it reaches that mode.
				while(!isSupported) {
					config.selectedFlash = (config.selectedFlash+1) % numberOfModes;
					
					switch(config.selectedFlash) {
					
						case CameraConfig.FLASH_OFF :
							isSupported = true;
							break;
						case CameraConfig.FLASH_TORCH:
							
							// The torch counts as available through either the native torch or the
							// alternative torch path.
							if(config.hasFlashTorch || config.hasAlternativeFlashTorch) {
								isSupported = true;
							}
							else {
								isSupported = false;
							}
							break;
							
						case CameraConfig.FLASH_ON:
							isSupported = config.hasFlashOn;
							break;
							
						case CameraConfig.FLASH_AUTO:
							isSupported = config.hasFlashAuto;
							break;
					}					
				}				
			}			
			// Applies the new mode to the camera right away.
			updateFlash();
		}
	}
	
	public void updateFlash() {
		
		CameraConfig config = cameraProperties.getSelectedCamera();
		
		if(config.hasFlash) {
			
			if(config.selectedFlash == CameraConfig.FLASH_TORCH) {
				// The torch is driven through CameraManager, which bypasses the flash-mode
				// parameters below.
				CameraManager.setTorchMode(config, mCamera, true);
			}
			else {
				// The torch is turned off before a flash mode is set, so the two never stay on
				// together.
				CameraManager.setTorchMode(config, mCamera, false);
				
	    		Camera.Parameters param = mCamera.getParameters();
	    		
	    		switch(config.selectedFlash) {
					
	    			case CameraConfig.FLASH_OFF :
	    				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	    				break;
					case CameraConfig.FLASH_ON: case CameraConfig.FLASH_TORCH:                	
						param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						break;
						
					case CameraConfig.FLASH_AUTO:
						param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						break;
					default :						
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						break;
					
	    		}
	    		
				// Parameters are read fresh from the camera, so only the flash mode changes.
				mCamera.setParameters(param);
			}
		}
		
	}
	
	/**
	 * Returns the current entry for the given type and writes the index back to 0 when it is at or
	 * beyond the list size. An unknown type returns null.
	 */
	public Element getSelectedElement(int type) {
		
		Element element = null;
		
		switch(type) {
		
			case Element.TYPE_FILTER :
				
				if(selectedFilter >= filters.size()) {
					selectedFilter = 0;
				}				
				element = filters.elementAt(selectedFilter);
				
				break;
				
			case Element.TYPE_EFFECT :
				
				if(selectedEffect >= effects.size()) {
					selectedEffect = 0;
				}				
				element = effects.elementAt(selectedEffect);
				
				break;
				
			case Element.TYPE_MASK :
				
				if(selectedMask >= masks.size()) {
					selectedMask = 0;
				}				
				element = masks.elementAt(selectedMask);				
				break;			
		}
		
		return element;		
	}
	
	
	public void setOrientation(int orientation) {
		
		this.orientation = orientation;
		
		// Only stretch effects react to a rotation: they set Image.reloadTempEffect, which the
		// blur, sharp and glow branches also consume and clear.
		Element selected = getSelectedElement(Element.TYPE_EFFECT);
		
		// stretch effects need their buffer rebuilt
		switch(selected.uniqueID) {
			
			case Element.EFFECT_FAT:
			case Element.EFFECT_TALL:
			case Element.EFFECT_SHORT:
			case Element.EFFECT_THIN:
				
			Image.reloadTempEffect = true;
				break;
		}
	}
	
	public int getOrientation() {
		// Orientations 0 and 180 map to landscape and all others to portrait. This is the orientation code passed
		// to the stretch and mirror effects.
		return (orientation == 0 || orientation == 180) ? Image.ORIENTATION_LANDSCAPE : Image.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Stores the value for the UI to read, then sends an empty message to prompt a refresh.
	 */
	private void updatePercent(int i) {
		
		processingPercent = i;
		
		Message msg = new Message();
		msg.setTarget(UIHandler);
		msg.sendToTarget();			
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		Log.i("vid","touch "+autofocusOnTouch);
		// Focus starts only if no autofocus is already running and the camera is open; every touch
		// is consumed either way.
		if(autofocusOnTouch) {
			if (!isFocusing && mCamera != null) {
				isFocusing = true;	
				Log.i("vid","touch focusing");
				mCamera.autoFocus(autoFocusCallback);
			}
		}
		
	    // true means you handled (and consumed) the event
	    return true;
	}
	
	/**
	 * Returns 3 when any mask is selected, 2 for the listed distortion effects, 1 for ASCII art
	 * and 0 otherwise. The checks run mask first, then effect, then filter: no mask with twirl and
	 * ASCII art gives 2.
	 */
	public int checkHD(int filterID, int effectID, int maskID) {
		
		int changeHD = 0;
		
		if(maskID!=Element.MASK_NONE) {
			changeHD = 3;
		}
		else {
			
			switch(effectID) {
				
				case Element.EFFECT_FISHEYE :
				case Element.EFFECT_LIGHT_TUNNEL :
				case Element.EFFECT_PINCH :
				case Element.EFFECT_TWIRL :
				case Element.EFFECT_ROUGH_GLASS :
				case Element.EFFECT_WAVES :
					changeHD = 2;
				break;
			default :

				// select HD for ascii art
				if(filterID == Element.FILTER_ASCII_ART) {
					changeHD = 1;
				}
			}
		}				
		
		return changeHD;		

	}
	
	/**
	 * Notifies the UI and restarts the preview, which also resets focus, mask and effect state
	 * through startCamera.
	 */
	public void quitDialog() {
		
		Message msg = new Message();
		msg.setTarget(UIHandler);
		msg.sendToTarget();
		
		startCamera();
	}
}
