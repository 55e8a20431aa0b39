/*
 * Runs the main camera screen: a live preview with stacked overlays for the recording controls,
 * the filter, effect and mask illusion menu, an FPS debug line and, in the free build, an ad
 * banner. Button clicks and the private mHandler drive the screen: the encoder singleton and the
 * selector dialog are given mHandler, whose switch updates the preview's selected elements,
 * toggles the recording UI and writes a thumbnail after each video. The mode field (camera,
 * illusion, illusion config) decides which controls setMode shows, and the back and volume keys
 * move between modes and memory cells. Three memory cells of twelve ints hold a filter, effect and
 * mask with their slider values; onPause writes them and the installed version code to a private
 * preferences file, and onResume reads them back with the user's settings. onCreate must build the
 * handler, the preview, the controls and the illusion layout in that order, because each later
 * step reads the earlier ones.
 */
package com.ralvovex.videocamillusion;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovex.algorithm.Image;
import com.ralvovex.camera.CameraConfig;
import com.ralvovex.camera.CameraPreview;
import com.ralvovex.camera.ui.IllusionLayout;
import com.ralvovex.camera.ui.PopupDialog;
import com.ralvovex.camera.ui.PopupDialogLayout;
import com.ralvovex.camera.ui.SelectElementDialog;
import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.codec.encoder.VideoEncoder;
import com.ralvovex.config.Settings;
import com.ralvovex.element.Element;
import com.ralvovex.managers.MediaManager;
import com.ralvovex.managers.UIManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * The screen-size fields are filled at the start of onCreate and passed to every dialog, layout
 * and preview it builds, so they must be set before any of those constructors run.
 */
public class VideoillusionActivity extends Activity{

	/**
	 * Value of selectedMem when no memory cell is chosen; volume down then starts at the first
	 * cell and volume up at the last.
	 */
	public static final int MEMORY_NONE = -1;
	
	/**
	 * A single Toast reused by showToast; its custom view is set once in onCreate, so each call
	 * only swaps the text.
	 */
	Toast infoMsg;
	
	View toastView;
	/**
	 * Text view inside toastView that showToast rewrites before showing the shared Toast.
	 */
	public TextView toastTV;
	
	/**
	 * Anchor for the Google Ad
	 */
	FrameLayout adLayout;
	/**
	 * Null in the pro build and when onCreate ends early because no camera could be opened, which
	 * is why onPause, onResume and onDestroy check it.
	 */
	AdView adView;
	/**
	 * Reacts to banner load failures by checking for an ad blocker and sometimes showing a popup.
	 */
	private AdListener adListener;
    /**
     * Ad unit given to the AdView in both the phone and the tablet branch of onCreate.
     */
    private static final String MY_NEW_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	/**
	 * Used to inflate the UI
	 */
	LayoutInflater inflater;
	
	/**
	 * The larger dimension of the screen, used as width
	 */
	public int screenWidth;
	/**
	 * The smaller dimension of the screen, used as height
	 */
	public int screenHeight;
	
	/**
	 * The view for Camera mode
	 */
	private View cameraView;
	
	/**
	 * The view containing the FPS debug info
	 */
	private View debugView;
	
	/**
	 * Used to show popups and the information dialog
	 */
	PopupDialog popupDialog;
	
	/**
	 * SelectElementDialog, allows to view previews of all the filters,effects and masks
	 */
	SelectElementDialog selector;
	
	/**
	 * The camera preview view
	 */
	CameraPreview cameraPreview;
	
	/**
	 * Handler for various operations
	 */
	private Handler mHandler;
	
	/**
	 * View containing illusion UI
	 */
	IllusionLayout illusionLayout;
	
	/**
	 * Flag for initial popup dialog (only visible when the application is launched for the first time or after an upgrade)
	 */
	public boolean firstTime;
	
	/**
	 * Button to show the About / Info popup dialog
	 */
	private Button infoButton;
	/**
	 * Button to launch the screen to view local movies
	 */
	private Button galleryButton;
	/**
	 * Button to open the pro version in the market
	 */
	private Button proButton;
	/**
	 * Button to launch the settings dialog
	 */
	private Button settingsButton;
	/**
	 * Button to switch between the two cameras
	 */
	private Button changeCameraButton;
	/**
	 * Button to switch the flashlight mode
	 */
	private Button flashButton;
	
	/**
	 * Button that enables or disables zoom controls 
	 */
	private Button zoomButton;
	/**
	 * Button that increases the zoom level 
	 */
	private Button zoomInButton;
	/**
	 * Button that decreases the zoom level 
	 */
	private Button zoomOutButton;
	
	/**
	 * Button that enables or disables slow motion controls
	 */
	private Button speedButton;
	/**
	 * Button that increases the recording speed
	 */
	private Button speedUpButton;
	/**
	 * Button that decreases the recording speed
	 */
	private Button speedDownButton;
	
	/**
	 * Button that enables or disables recording memory 
	 */
	private Button memButton;
	/**
	 * Button that selects the 1st cell of Memory
	 */
	private Button mem1Button;
	/**
	 * Button that selects the 2nd cell of Memory 
	 */
	private Button mem2Button;
	/**
	 * Button that selects the 3rd cell of Memory
	 */
	private Button mem3Button;
	
	/**
	 * Button that opens the illusion menu 
	 */
	private Button illusionButton;
	
	/**
	 * Button that starts or stops the recording
	 */
	private Button saveButton;
	
	/**
	 * State variable for zoom 
	 */
	boolean isZoomSelected;
	
	/**
	 * State variable for flash
	 */
	boolean isTorchSelected;
	
	/**
	 * State variable for speed 
	 */
	boolean isSpeedSelected;
	
	/**
	 * The actual zoom ratio
	 */
	private TextView zoomRatioTextView;
	
	/**
	 * The actual speed ratio
	 */
	private TextView speedRatioTextView;
	
	/**
	 * Used to show the last recorded video
	 */
	private ImageButton thumbButton;
	
	/**
	 * State Variable to show the correct interface
	 */
	private int mode;
	
	/**
	 * The label used to store Camera mode
	 */
	public static final int MODE_CAMERA = 0;
	
	/**
	 * The label used to store illusion mode
	 */
	public static final int MODE_ILLUSION = 1;
	
	/**
	 * The label used to store illusion config mode
	 */
	public static final int MODE_ILLUSION_CONFIG = 2;

	/**
	 * Used to display elapsed time during the video recording
	 */
	private TextView counterTextView;
	/**
	 * the "00:00" string initialization
	 */
	protected static final String INITIAL_TIME = "00:00";
	/**
	 * Internal MessageHandler constant
	 */
	protected static final int REFRESH_THUMB = 0;
	
	/**
	 * Internal MessageHandler constant, the user selected another filter,effect or mask
	 */
	public static final int HANDLER_ELEMENT_SELECTED = 1;
	/**
	 * Internal MessageHandler constant, opens the selector dialog for a filter,effect or mask
	 */
	public static final int HANDLER_ELEMENT_SELECTOR = 2;
	/**
	 * Opens the illusionConfig screen
	 */
	public static final int HANDLER_ELEMENT_CONFIG = 3;
	/**
	 * goes back to menu screen
	 */
	public static final int HANDLER_SET_MODE_ILLUSION = 4;
	/**
	 * Recording has started: shows the time counter and hides the thumbnail
	 */
	public static final int HANDLER_START_RECORDING = 5;
	/**
	 * Recording has finished: builds and shows the thumbnail of the new video
	 */
	public static final int HANDLER_STOP_RECORDING = 6;
	/**
	 * Updates the seconds the app is capturing into the TextView
	 */
	public static final int HANDLER_UPDATE_TIME = 7;
	/**
	 * Resets all the selected Elements
	 */
	public static final int HANDLER_RESET_ELEMENTS = 8;
	/**
	 * Resets the sliders in illusion settings for the selected elements
	 */
	public static final int HANDLER_RESET_ELEMENTS_SETTINGS = 9;
	/**
	 * Updates the debug fps text
	 */
	public static final int HANDLER_UPDATE_DEBUG = 10;
	/**
	 * No SD card is available
	 */
	public static final int HANDLER_NO_SD = 11;
	/**
	 * There was an error accessing the Audio hardware
	 */
	public static final int HANDLER_AUDIO_ERROR = 12;
	
	/**
	 * Whether the debug info is displayed onscreen
	 */
	public boolean isDebugEnable;
	
	/**
	 * The Debug mode textView
	 */
	private TextView debugTextView;
	

	/**
	 * Speed levels, used both as indices into speedNames and as the value passed to the encoder's
	 * setRecordingSpeed; pressedSpeedUp and pressedSpeedDown keep selectedSpeed within this range.
	 */
	public static final int SPEED_VERY_SLOW = 0;
	public static final int SPEED_SLOW = 1;
	public static final int SPEED_NORMAL = 2;
	public static final int SPEED_FAST = 3;
	public static final int SPEED_VERY_FAST = 4;

	/**
	 * True while the three memory cell buttons are shown; cleared whenever the zoom or speed panel
	 * is opened.
	 */
	boolean isMemSelected;
	/**
	 * Three memory cells of twelve ints: slot 0 holds the filter index and slots 1-3 its bar
	 * values, slot 4 the effect and 5-7 its bars, slot 8 the mask and 9-11 its bars. Filled by
	 * saveToMemory, read by loadFromMemory, persisted in onPause and reloaded in onResume.
	 */
	int[][] memory = new int[3][12];
	int[] savedState = new int[12];
	/**
	 * Index 0-2 of the cell last loaded or saved, or MEMORY_NONE; updateSelectedMem highlights the
	 * matching button.
	 */
	int selectedMem = MEMORY_NONE;

	/**
	 * Read from the "volumekeys" setting in onResume; when true both volume keys are consumed and
	 * step through the memory cells.
	 */
	boolean volumeKeys;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Full-screen setup is applied before any content view is added further down.
		UIManager.configFullScreenActivity(this);
		// Creates the storage folders, including the hidden thumbnail folder that
		// HANDLER_STOP_RECORDING writes into.
		MediaManager.createFolderStructure( MediaManager.getDefaultStorage() + "/Videocamillusion/.thumb/");
		
		// Width takes the longer side and height the shorter one whatever the current orientation,
		// e.g. a 720x1280 display gives screenWidth 1280 and screenHeight 720.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = Math.max(display.getWidth(), display.getHeight());
		screenHeight = Math.min(display.getWidth(), display.getHeight());
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The popup's dismiss listener clears the selectingElement flag that the info, what's-new
		// and ad-blocker paths raise before calling show().
		popupDialog = new PopupDialog(this,new Handler(),screenWidth,screenHeight);
		popupDialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
	
			public void onDismiss(DialogInterface dialog) {
				cameraPreview.selectingElement = false;
			}
		 });

		// One Toast with a custom view, centred on screen and drawn with the dialog drawable as
		// background; showToast only replaces toastTV's text.
		infoMsg = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		toastView = inflater.inflate(R.layout.toast, null);
		toastView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog));
		infoMsg.setView(toastView);
		toastTV = (TextView) toastView.findViewById(R.id.toastTextView);
		infoMsg.setGravity(Gravity.CENTER, 0, 0);

		// Default for multi-core encoding; onResume uses this value as the fallback for the
		// "multicore" setting, so it must be set before the first onResume.
		VideoEncoder.getInstance().useMultiThread = true;
		
	    // Created before CameraPreview and configInterface because both pass it on: the preview
	    // receives it in its constructor and the encoder through setHandler.
	    mHandler = new Handler() {
	    	
	    	/**
	    	 * 
	    	 * refreshes the UI depending on the message.what
	    	 * 
	    	 * HANDLER_ELEMENT_SELECTED = the user wants to change Element
	    	 * HANDLER_ELEMENT_SELECTOR = the user wants to open the selector dialog
	    	 * HANDLER_ELEMENT_CONFIG = the user wants to open the settings dialog for an element
	    	 * HANDLER_SET_MODE_ILLUSION = the user goes back to Illusion Menu
	    	 * HANDLER_START_RECORDING = the recording has started
	    	 * HANDLER_STOP_RECORDING = the video is completed
	    	 * HANDLER_UPDATE_TIME = updates the TextView counter with elapsed seconds
	    	 * HANDLER_RESET_ELEMENTS = resets all the elements
	    	 * HANDLER_RESET_ELEMENTS_SETTINGS = resets the elements sliders in the illusion settings
	    	 * HANDLER_UPDATE_DEBUG = updates the textView in which the fps is visualized on screen for debug purposes
	    	 * HANDLER_NO_SD = there is no SD card
	    	 * HANDLER_AUDIO_ERROR = there was an error accessing the audio recorder
	    	 */

	        public void handleMessage(Message msg) 
	        {
	        	switch(msg.what)
                {
                        case HANDLER_ELEMENT_SELECTED:
       
                        	// For a selection message arg1 is the element type and arg2 the chosen
                        	// index within that type.
                        	switch(msg.arg1)
                        	{
                                    case Element.TYPE_FILTER: cameraPreview.selectedFilter = msg.arg2; break;
                                    // Image.reloadTempEffect is raised whenever the effect index
                                    // changes, here and in loadFromMemory.
                                    case Element.TYPE_EFFECT: cameraPreview.selectedEffect = msg.arg2; Image.reloadTempEffect = true; break;
                                    case Element.TYPE_MASK:
                                            Log.i("vid","selected " + msg.arg2);
                                            // Marks the mask as not loaded, just as loadFromMemory
                                            // does whenever the mask can change.
                                            cameraPreview.selectedMask = msg.arg2; cameraPreview.isMaskLoaded = false;
                                            break;
                            }
                            // The menu labels are refreshed before the selector closes; cancel()
                            // dismisses the dialog, so its dismiss listener then clears
                            // selectingElement.
                            updateIllusion();
                            selector.cancel();
                            break;

                        case HANDLER_ELEMENT_SELECTOR:
                        	// Preselects the current index and sets the title for the type in
                        	// arg1; an unknown type leaves the selector's previous content but
                        	// still shows it.
                        	switch(msg.arg1)
                        	{
                            case Element.TYPE_FILTER: selector.set(Element.TYPE_FILTER, cameraPreview.selectedFilter, getString(R.string.select_filter)); break;
                            case Element.TYPE_EFFECT: selector.set(Element.TYPE_EFFECT, cameraPreview.selectedEffect, getString(R.string.select_effect)); break;
                            case Element.TYPE_MASK: selector.set(Element.TYPE_MASK, cameraPreview.selectedMask, getString(R.string.select_mask)); break;
                            }

                        	// selectingElement is raised only while no recording runs; during a
                        	// recording the flag stays false while the selector is open.
                        	if(VideoEncoder.getInstance().state == VideoEncoder.State.STOPPED)
                        			cameraPreview.selectingElement = true;
                        	selector.show();
                        	break;
                        case HANDLER_ELEMENT_CONFIG:
                        	// Hands the currently selected element of the requested type to the
                        	// illusion layout before switching to its config screen.
                        	switch(msg.arg1)
                        	{
                        	case Element.TYPE_FILTER: illusionLayout.setElement(cameraPreview.getSelectedElement(Element.TYPE_FILTER)); break;
                        	case Element.TYPE_EFFECT: illusionLayout.setElement(cameraPreview.getSelectedElement(Element.TYPE_EFFECT)); break;
                        	case Element.TYPE_MASK: illusionLayout.setElement(cameraPreview.getSelectedElement(Element.TYPE_MASK)); break;
                        	}
                        	setMode(MODE_ILLUSION_CONFIG); 
                        	break;

                        case HANDLER_SET_MODE_ILLUSION:
                        	setMode(MODE_ILLUSION);
                        	break;
                       
                        case HANDLER_START_RECORDING:

                        	// The screen is kept on only while recording; HANDLER_STOP_RECORDING
                        	// and HANDLER_AUDIO_ERROR clear the flag again.
                        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        					saveButton.setBackgroundResource(R.drawable.stop_unpressed);

    						counterTextView.setText(INITIAL_TIME);

    						// The speed button refuses to toggle while the encoder is not STOPPED,
    						// so an open speed panel is closed here and stays closed until
    						// recording ends.
    						if(isSpeedSelected)
    						{
    							isSpeedSelected = false;
    							updateSpeedVisibility();
    						}
    						counterTextView.setVisibility(View.VISIBLE);
    						// The counter takes the thumbnail's place while the recording runs.
    						thumbButton.setVisibility(View.INVISIBLE);
                        	
                        	break;
                       
                        case HANDLER_STOP_RECORDING:
                        	
                        	// Returns the record button and window flag to the idle state before
                        	// building the thumbnail of the finished file.
                        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    						saveButton.setBackgroundResource(R.drawable.save_unpressed);

    						counterTextView.setVisibility(View.INVISIBLE);
    						
    						// Decodes the finished file so its first frame can become the
    						// thumbnail.
    						VideoDecoder decoder = VideoDecoder.getInstance();
    		
        					// The cache key is the MD5 of file name plus byte length, e.g. a name
        					// "clip" with 2048000 bytes hashes the string "clip2048000", so a new
        					// recording under the same name gets its own thumbnail entry.
        					File file = new File(MediaManager.getDefaultStorage() + "/Videocamillusion/"+VideoEncoder.getInstance().fileName);
        					long videoFileLength = file.length();
        					String fullID = VideoEncoder.getInstance().fileName + videoFileLength;

        					Log.i("vid","ICON: " + VideoEncoder.getInstance().fileName);
        					decoder.setVideoName( MediaManager.getDefaultStorage() + "/Videocamillusion/"+VideoEncoder.getInstance().fileName);
        					decoder.decode();
	    							
        					Bitmap bitmap = null;
	    						
        					// The thumbnail bound is a sixth of the long screen side, e.g. 1280 /
        					// 6 = 213 pixels in both directions with integer division.
        					int MAX = screenWidth / 6;
        					// Any failure while fetching or scaling frame 0 is swallowed; bitmap
        					// then stays null and the error drawable below is used instead.
        					try
        					{
        						bitmap = MediaManager.getScaledBitmap(decoder.getFrame(0),VideoillusionActivity.this,MAX,MAX,false);
        					}catch(Exception e){}

    						if(bitmap == null)
    							bitmap = BitmapFactory.decodeResource(VideoillusionActivity.this.getResources(),R.drawable.thumb_error);
    						
    						// The cached thumbnail goes into the hidden .thumb folder that
    						// onCreate created.
    						MediaManager.saveCacheThumb( MediaManager.getDefaultStorage() + "/Videocamillusion/.thumb/"+MediaManager.md5(fullID),bitmap);

    						// Records the new video's full path and file name through
    						// MediaManager.
    						MediaManager.saveVideoEntry(VideoillusionActivity.this,  MediaManager.getDefaultStorage() + "/Videocamillusion/"+VideoEncoder.getInstance().fileName,VideoEncoder.getInstance().fileName);
    						
    						// The thumb button now shows the new video; clicking it plays the
    						// encoder's current fileName in PlayerActivity.
    						thumbButton.setImageBitmap(bitmap);
    					
    						thumbButton.setVisibility(View.VISIBLE);
                        	break;
                        case HANDLER_UPDATE_TIME:
                             	// msg.obj must be a String holding the elapsed time already
                             	// formatted, which replaces INITIAL_TIME.
                             	counterTextView.setText((String)msg.obj);
                               	break; 

                        case HANDLER_RESET_ELEMENTS:
                            	// Index 0 of each type is the reset value; updateIllusion then
                            	// relabels the menu buttons.
                            	cameraPreview.selectedFilter = 0;cameraPreview.selectedEffect = 0;cameraPreview.selectedMask = 0;
                            	updateIllusion();
                            	break;

                        case HANDLER_RESET_ELEMENTS_SETTINGS:
                        	 	// All three sliders return to 50, the reset position.
                        	 	illusionLayout.seekBar1.setProgress(50);illusionLayout.seekBar2.setProgress(50);illusionLayout.seekBar3.setProgress(50);
                        		break;
                        	
                        case HANDLER_UPDATE_DEBUG:
                        	
                        	// The text is only built while debugView is visible, which onResume
                        	// sets from the "debug" setting; the result looks like "640x480 - fps:
                        	// 30" and msg.obj must not be null.
                        	if(debugView.getVisibility() == View.VISIBLE)
                        	{	
                            	Point p = cameraPreview.cameraProperties.getSelectedCamera().getSelectedPreviewRes();
                            	String myText = p.x+"x"+p.y + " - fps: " + msg.obj.toString();
                            	debugTextView.setText(myText);
                        	}
                        	break;
                        
                        case HANDLER_NO_SD:
                        	showToast(getString(R.string.camera_no_sd));
                        	break;
                        	
                        case HANDLER_AUDIO_ERROR:
                        	
                        	showToast(getString(R.string.camera_no_audio));
    		
    						// An audio failure stops the encoder through stopErrorRecording and
    						// returns the UI to idle, but unlike HANDLER_STOP_RECORDING no
    						// thumbnail or video entry is written.
    						VideoEncoder.getInstance().stopErrorRecording();
    						
    						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    						saveButton.setBackgroundResource(R.drawable.save_unpressed);

    						counterTextView.setVisibility(View.INVISIBLE);
                        	break;
                }
        	}
            	
       	};	

       	// The preview must exist before configInterface, which reads
       	// cameraPreview.cameraProperties. If it cannot be built, the activity ends after the toast,
       	// since onResume needs the preview.
       	try
       	{
       			cameraPreview = new CameraPreview(getApplicationContext(),mHandler,screenWidth,screenHeight);
       	}catch(Exception e)
       	{
       			showToast(getString(R.string.camera_no_camera));
       			finish();
       			return;
       	}
       	
		// Needs cameraPreview for the initial zoom text and mHandler for the encoder, both created
		// above.
		configInterface();
		
		// Both illusion screens are inflated here and given to IllusionLayout; setMode later calls
		// setIllusionMode or setIllusionConfigMode on it.
		LinearLayout illusionView = (LinearLayout) inflater.inflate(R.layout.mode_illusion, null);
		LinearLayout illusionSettingsView =(LinearLayout) inflater.inflate(R.layout.mode_illusion_config, null);
		
		illusionLayout = new IllusionLayout(this,mHandler,screenWidth,screenHeight);
		illusionLayout.addIllusion(illusionView,illusionSettingsView);
		
    	// Ads appear only in the free build; tablets get the wider FULL_BANNER size and phones the
    	// standard BANNER.
    	if(!Settings.IS_PRO_VERSION)
    	{
    		if(!UIManager.isTablet(this))
    		{	
    			adView = new AdView(this);
    			adView.setAdUnitId(MY_NEW_AD_UNIT_ID);
    			adView.setAdSize(AdSize.BANNER);
    		}else
    		{
    			adView = new AdView(this);
    			adView.setAdUnitId(MY_NEW_AD_UNIT_ID);
    			adView.setAdSize(AdSize.FULL_BANNER);
    		}

    		adListener = new AdListener() {

	        	// On a failed load the hosts file is scanned; only when it matches may a popup be
	        	// shown.
	        	@Override
	            public void onAdFailedToLoad(int errorCode) {
					        super.onAdFailedToLoad(errorCode);
					        if (isAdBlockerPresent1())
					        {
						     Log.i("vid","AD BLocker detected");
						     // Skipped when onResume has just shown the what's-new popup and set
						     // firstTime.
						     if(firstTime == false)
						     {
						    	 // r.nextInt(3) + 0 yields 0, 1 or 2, so the popup appears on
						    	 // roughly one detected failure in three.
						    	 Random r = new Random();
						    	 int Low = 0;
						    	 int High = 3;
						    	 int R = r.nextInt(High-Low) + Low;
						    	 if(R == 0)
						    	 {
						    		// selectingElement is raised before show(), and the popup's
						    		// dismiss listener lowers it again.
						    		cameraPreview.selectingElement = true;
						       		// Layout index 3 is set directly, unlike the named
						       		// PopupDialogLayout constants used by the info button and the
						       		// what's-new popup.
						       		popupDialog.layout.selectedLayout = 3;
						    		popupDialog.layout.setSelectedLayout();
						    		popupDialog.show();
						    	 }
						     }
	        			         } else
	        			        	 Log.i("vid","No AD BLocker");
	       	         };
	        };	
	        // The container spans five sixths of the long side and the full short side, e.g. 1280
	        // * 5 / 6 = 1066 pixels wide; the banner sits top centre inside it.
	        adLayout = new FrameLayout(this);
	        adLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth * 5 / 6, screenHeight));
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL); 
    		adLayout.addView(adView,params);
    		// The emulator is registered as a test device, so requests made from it receive test
    		// ads.
    		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    		adView.setAdListener(adListener);
    		adView.loadAd(adRequest);
    	}
		
		// Needs illusionLayout and the buttons from configInterface; in the pro build it also
		// hides the pro button.
		setMode(MODE_CAMERA);

		// Built after setMode with the preview's element lists; the handler only touches selector
		// when a selection message arrives.
		selector = new SelectElementDialog(this,mHandler,screenWidth,screenHeight,cameraPreview.filters,cameraPreview.effects,cameraPreview.masks);
		selector.setOnDismissListener (new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cameraPreview.selectingElement = false;
			}
		 });

		
		// Each addContentView stacks above the previous one: preview, its customView, the ad
		// container, the illusion layout, the debug text, and the camera controls on top.
		setContentView(cameraPreview);
		addContentView(cameraPreview.customView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		if(!Settings.IS_PRO_VERSION)
			addContentView(adLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		addContentView(illusionLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(debugView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(cameraView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Fills the illusion menu labels and settings-button visibility for the current
		// selections.
		updateIllusion();
	}
	
	/**
	 * Inflates the camera controls and debug overlay, resets the panel flags, wires every
	 * listener, and finally connects the encoder to mHandler and this activity. Must run after
	 * cameraPreview exists, since the zoom text reads its selected camera.
	 */
	private void configInterface()
	{
		// All three panels start closed and no memory cell is highlighted.
		isZoomSelected = false;
		isTorchSelected = false;
		isSpeedSelected = false;
		isMemSelected = false;
		selectedMem = MEMORY_NONE;
		
		cameraView = inflater.inflate(R.layout.camera,null);
		
		debugView = inflater.inflate(R.layout.debug,null);
		// The debug overlay starts hidden; onResume shows it when the "debug" setting is on.
		debugView.setVisibility(View.INVISIBLE);
		debugTextView = (TextView) debugView.findViewById(R.id.debugTextView);
		
		saveButton = (Button) cameraView.findViewById(R.id.saveButton);
		saveButton.setBackgroundResource(R.drawable.save_unpressed);
		illusionButton = (Button) cameraView.findViewById(R.id.illusionButton);
		illusionButton.setBackgroundResource(R.drawable.illusion_button);

		
		thumbButton = (ImageButton) cameraView.findViewById(R.id.thumbButton);
		counterTextView = (TextView) cameraView.findViewById(R.id.counterTextView);

		
		proButton = (Button) cameraView.findViewById(R.id.proButton);
		proButton.setBackgroundResource(R.drawable.pro);
		settingsButton = (Button) cameraView.findViewById(R.id.settingsButton);
		settingsButton.setBackgroundResource(R.drawable.settings);
		infoButton = (Button) cameraView.findViewById(R.id.infoButton);
		infoButton.setBackgroundResource(R.drawable.info);
		galleryButton = (Button) cameraView.findViewById(R.id.galleryButton);
		galleryButton.setBackgroundResource(R.drawable.gallery);
		changeCameraButton = (Button) cameraView.findViewById(R.id.changeCameraButton);
		changeCameraButton.setBackgroundResource(R.drawable.change_camera);
		flashButton = (Button) cameraView.findViewById(R.id.flashButton);
		flashButton.setBackgroundResource(R.drawable.flash_off);
		


		zoomButton = (Button) cameraView.findViewById(R.id.zoomButton);
		zoomButton.setBackgroundResource(R.drawable.zoom_unpressed);
		zoomInButton = (Button) cameraView.findViewById(R.id.zoomInButton);
		zoomInButton.setBackgroundResource(R.drawable.zoom_in);
		zoomOutButton = (Button) cameraView.findViewById(R.id.zoomOutButton);
		zoomOutButton.setBackgroundResource(R.drawable.zoom_out);
		zoomRatioTextView = (TextView) cameraView.findViewById(R.id.zoomRatioTextView);
		
		speedButton = (Button) cameraView.findViewById(R.id.speedButton);
		speedButton.setBackgroundResource(R.drawable.speed_unselected);
		speedUpButton = (Button) cameraView.findViewById(R.id.speedUpButton);
		speedUpButton.setBackgroundResource(R.drawable.zoom_in);
		speedDownButton = (Button) cameraView.findViewById(R.id.speedDownButton);
		speedDownButton.setBackgroundResource(R.drawable.zoom_out);
		speedRatioTextView = (TextView) cameraView.findViewById(R.id.speedRatioTextView);

		memButton = (Button) cameraView.findViewById(R.id.memButton);
		memButton.setBackgroundResource(R.drawable.mem_unselected);
		
		mem1Button = (Button) cameraView.findViewById(R.id.mem1Button);
		mem1Button.setBackgroundResource(R.drawable.mem1);
		mem2Button = (Button) cameraView.findViewById(R.id.mem2Button);
		mem2Button.setBackgroundResource(R.drawable.mem2);
		mem3Button = (Button) cameraView.findViewById(R.id.mem3Button);
		mem3Button.setBackgroundResource(R.drawable.mem3);

		// Thumbnail and counter stay hidden until the recording messages show them.
		thumbButton.setVisibility(View.INVISIBLE);
		counterTextView.setVisibility(View.INVISIBLE);
		updateZoomVisibility();
		updateSpeedVisibility();
		updateMemVisibility();
		updateSpeedNames();
		// The encoder speed is synced with selectedSpeed, SPEED_NORMAL at start, matching the "1x"
		// label set just above.
		VideoEncoder.getInstance().setRecordingSpeed(selectedSpeed);
		thumbButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
				intent.putExtra("uri", MediaManager.getDefaultStorage() + "/Videocamillusion/"+VideoEncoder.getInstance().fileName);
				startActivity(intent);
				
			}
		});

		
		illusionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// From the camera screen the button opens the illusion menu; from either illusion
				// screen it returns straight to the camera screen.
				if(mode == MODE_CAMERA)
					setMode(MODE_ILLUSION);
				else
					if(mode == MODE_ILLUSION)
						setMode(MODE_CAMERA);
					else if(mode ==MODE_ILLUSION_CONFIG)
						setMode(MODE_CAMERA);
			}
		});
		
		
        /**
         * Passes the record button press to the encoder, with the selected preview resolution.
         * 
         */
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// Start and stop both go through recButtonPressed with the selected camera's
				// preview size; the UI only changes when the matching handler message arrives.
				CameraConfig cc = cameraPreview.cameraProperties.getSelectedCamera();
				Point p = cc.getSelectedPreviewRes();
				VideoEncoder.getInstance().recButtonPressed(p.x,p.y);
			}
		});


        /**
         * launch the market PRO version
         * 
         */

		proButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

    			Log.i("vid","PRO PRESSED");
    			// A running recording is stopped before the store page opens.
    			if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
    				VideoEncoder.getInstance().stopRecording();
				UIManager.launchMarket(VideoillusionActivity.this, "market://details?id=com.ralvovex.videocamillusionpro");

			}
		});

        /**
         * launch the settings screen, it closes the camera before
         * 
         */
		settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick (View v) {
				Log.i("vid","SETTINGS PRESSED");
    			// A running recording is stopped; launchSettings then also closes the camera.
    			if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
       				VideoEncoder.getInstance().stopRecording();
				launchSettings();
			}
		});

        /**
         * shows the about dialog screen in the popupDialog
         * 
         */
		infoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

    			Log.i("vid","INFO PRESSED");
    			// A running recording is stopped, and selectingElement is raised until the popup's
    			// dismiss listener clears it.
    			if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
       				VideoEncoder.getInstance().stopRecording();
				cameraPreview.selectingElement = true;

				popupDialog.layout.selectedLayout = PopupDialogLayout.LAYOUT_INFO;
				popupDialog.layout.setSelectedLayout();
				popupDialog.show();
	        		
			}
		});


        /**
         * stops any running recording and launches the movie selector
         * 
         */
		galleryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

    			Log.i("vid","GALLERY PRESSED");

    			// A running recording is stopped before the movie list opens.
    			if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
    				VideoEncoder.getInstance().stopRecording();
				Intent intent = new Intent(getApplicationContext(), MoviesSelectorActivity.class);
				startActivity(intent);
				
			}
		});

        /**
         * Starts the next camera; while recording, only if the cameras share the same resolution.
         * 
         */

		changeCameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)  {
    			Log.i("vid","CHANGE CAMERA PRESSED");
    			// In any encoder state other than STOPPED or SAVING_FRAMES the press is ignored.
    			if(VideoEncoder.getInstance().state == VideoEncoder.State.STOPPED)
    				cameraPreview.startNextCamera();
    			else if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
    			{
    				// While recording, switching is allowed only when the cameras share a
    				// resolution, since the encoder was started with the previous camera's preview
    				// size.
    				if(cameraPreview.cameraProperties.hasSameResolution())
    					cameraPreview.startNextCamera();
    				else
    					showToast(getString(R.string.camera_no_switch));
    					
    			}
			}
		});

        /**
         * changes the flash mode
         * 
         */
		flashButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// nextFlash advances the camera's flash mode; setSelectedFlash writes the same
				// value back and updates the icon.
				cameraPreview.nextFlash(false);
				setSelectedFlash(cameraPreview.cameraProperties.getSelectedCamera().selectedFlash);
			}
			
		});

        /**
         * Enables or disables the zoom controls
         * 
         */
		zoomButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CameraConfig c = cameraPreview.cameraProperties.getSelectedCamera();
				// Cameras without zoom support only get a toast and the zoom panel stays closed.
				if(c.isZoomSupported == false)
					showToast(getString(R.string.camera_no_zoom));
				else
				{
					// Toggling zoom closes the speed and memory panels; the speed and memory
					// buttons do the same, so at most one panel is open.
					isZoomSelected = !isZoomSelected;
					updateZoomVisibility();
					if(isSpeedSelected)
					{
						isSpeedSelected = false;
						updateSpeedVisibility();
					}
					if(isMemSelected)
					{
						isMemSelected = false;
						updateMemVisibility();
					}
				}
			}
		});

		// Initial zoom text for the selected camera; the zoom in and out listeners refresh it
		// after each change.
		zoomRatioTextView.setText(cameraPreview.cameraProperties.getSelectedCamera().getSelectedZoom());	

		zoomInButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cameraPreview.zoomIn();
				zoomRatioTextView.setText(cameraPreview.cameraProperties.getSelectedCamera().getSelectedZoom());
			}
			
		});

		zoomOutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cameraPreview.zoomOut();
				zoomRatioTextView.setText(cameraPreview.cameraProperties.getSelectedCamera().getSelectedZoom());
			}
		});

		speedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The speed panel cannot be opened or closed while the encoder is not STOPPED.
				if(VideoEncoder.getInstance().state != VideoEncoder.State.STOPPED)
					showToast(getString(R.string.camera_no_speed_recording));
				else
				{
					if(isZoomSelected)
					{
						isZoomSelected = false;
						updateZoomVisibility();
					}
					if(isMemSelected)
					{
						isMemSelected = false;
						updateMemVisibility();
					}
					isSpeedSelected = !isSpeedSelected;
					updateSpeedVisibility();
				}
			}
		});

		speedUpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pressedSpeedUp();
			}
		});

		speedDownButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pressedSpeedDown();
			}
		});
		
		// Unlike zoom and speed, the memory panel has no precondition; opening it closes the other
		// two panels.
		memButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				{
					if(isZoomSelected)
					{
						isZoomSelected = false;
						updateZoomVisibility();
					}
					if(isSpeedSelected)
					{
						isSpeedSelected = false;
						updateSpeedVisibility();
					}
					isMemSelected = !isMemSelected;
					updateMemVisibility();
				}
			}
		});

		mem1Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap loads cell 0 into the preview, relabels the menu and highlights the
				// button.
				selectedMem = 0;
				loadFromMemory(selectedMem);
				updateIllusion();
				updateSelectedMem();
			}
		});

		// A long press stores the current selections into cell 0; returning true consumes the
		// press, so the tap listener does not also load the cell.
		mem1Button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				selectedMem = 0;
				saveToMemory(selectedMem);
				updateSelectedMem();
				showToast(getString(R.string.camera_recorded_mem) + " 1");
				return true;
			}
		});

		// Same as the first cell's tap, for cell index 1.
		mem2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedMem = 1;
				loadFromMemory(selectedMem);
				updateIllusion();
				updateSelectedMem();
			}
		});

		// Same as the first cell's long press, storing into cell index 1.
		mem2Button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				selectedMem = 1;
				saveToMemory(selectedMem);
				updateSelectedMem();
				showToast(getString(R.string.camera_recorded_mem) + " 2");
				return true;
			}
		});

		// Same as the first cell's tap, for cell index 2.
		mem3Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedMem = 2;
				loadFromMemory(selectedMem);
				updateIllusion();
				updateSelectedMem();
			}
		});

		// Same as the first cell's long press, storing into cell index 2.
		mem3Button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				selectedMem = 2;
				saveToMemory(selectedMem);
				updateSelectedMem();
				showToast(getString(R.string.camera_recorded_mem) + " 3");
				return true;
			}
		});
		
		// The encoder receives mHandler so it can post to the switch in onCreate, and is reset
		// last, after the speed and listeners are in place.
		VideoEncoder.getInstance().setHandler(mHandler);
		VideoEncoder.getInstance().setContext(this);
		VideoEncoder.getInstance().reset();
   	}

	/**
	 * Shows the zoom controls and the highlighted icon only while isZoomSelected is true.
	 */
	private void updateZoomVisibility()
	{
		if(isZoomSelected)
		{
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
			zoomRatioTextView.setVisibility(View.VISIBLE);
			zoomButton.setBackgroundResource(R.drawable.zoom_selected);
		}else
		{
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setVisibility(View.INVISIBLE);
			zoomRatioTextView.setVisibility(View.INVISIBLE);
			zoomButton.setBackgroundResource(R.drawable.zoom_unpressed);
		}
	}
	
	/**
	 * Stores v as the selected camera's flash mode; only 0 (off) and 1 (torch) change the icon,
	 * any other value leaves the icon as it was.
	 */
	private void setSelectedFlash(int v)
	{
		cameraPreview.cameraProperties.getSelectedCamera().selectedFlash = v;
		switch(v)
		{
			case 0 : flashButton.setBackgroundResource(R.drawable.flash_off); break;
			case 1 : flashButton.setBackgroundResource(R.drawable.flash_torch); break;
		}
	}
	

	
	/**
	 * Shows the speed controls and the highlighted icon only while isSpeedSelected is true.
	 */
	private void updateSpeedVisibility()
	{
		if(isSpeedSelected)
		{
				speedUpButton.setVisibility(View.VISIBLE);
				speedDownButton.setVisibility(View.VISIBLE);
				speedRatioTextView.setVisibility(View.VISIBLE);
				speedButton.setBackgroundResource(R.drawable.speed_selected);
		}else
		{
				speedUpButton.setVisibility(View.INVISIBLE);
				speedDownButton.setVisibility(View.INVISIBLE);
				speedRatioTextView.setVisibility(View.INVISIBLE);
				speedButton.setBackgroundResource(R.drawable.speed_unselected);
		}
	}

	/**
	 * Shows the three cell buttons and the highlighted icon only while isMemSelected is true.
	 */
	private void updateMemVisibility()
	{
		if(isMemSelected)
		{
			mem1Button.setVisibility(View.VISIBLE);
			mem2Button.setVisibility(View.VISIBLE);
			mem3Button.setVisibility(View.VISIBLE);
			memButton.setBackgroundResource(R.drawable.mem_selected);
		}else
		{
			mem1Button.setVisibility(View.INVISIBLE);
			mem2Button.setVisibility(View.INVISIBLE);
			mem3Button.setVisibility(View.INVISIBLE);
			memButton.setBackgroundResource(R.drawable.mem_unselected);
		}
	}

	/**
	 * Resets all three buttons to their plain icons, then highlights the one at selectedMem;
	 * MEMORY_NONE highlights none.
	 */
	private void updateSelectedMem()
	{
		mem1Button.setBackgroundResource(R.drawable.mem1);
		mem2Button.setBackgroundResource(R.drawable.mem2);
		mem3Button.setBackgroundResource(R.drawable.mem3);
		switch(selectedMem)
		{
		case 0: mem1Button.setBackgroundResource(R.drawable.mem1_selected); break;
		case 1: mem2Button.setBackgroundResource(R.drawable.mem2_selected); break;
		case 2: mem3Button.setBackgroundResource(R.drawable.mem3_selected); break;
		}
	}
	
	/**
	 * MODE_CAMERA restores every camera button and reopens whichever panel flag is still set;
	 * MODE_ILLUSION hides all camera controls and shows the illusion layout; MODE_ILLUSION_CONFIG
	 * only switches the illusion layout's content and relies on the controls MODE_ILLUSION already
	 * hid, since it is reached from the illusion menu.
	 */
	private void setMode(int m)
	{
		mode = m;
		
		switch(mode)
		{
		case MODE_CAMERA:
			illusionLayout.setVisibility(View.INVISIBLE);
			if(Settings.IS_PRO_VERSION)
				proButton.setVisibility(View.INVISIBLE);
			else
				proButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			// The switch-camera button appears only when the preview reports more than one camera.
			if(cameraPreview.getNumberOfCameras() > 1)
				changeCameraButton.setVisibility(View.VISIBLE);
			else
				changeCameraButton.setVisibility(View.INVISIBLE);
			flashButton.setVisibility(View.VISIBLE);
			zoomButton.setVisibility(View.VISIBLE);
			if(isZoomSelected)
			{
				zoomRatioTextView.setVisibility(View.VISIBLE);
				zoomInButton.setVisibility(View.VISIBLE);
				zoomOutButton.setVisibility(View.VISIBLE);
			}else
			{
				zoomRatioTextView.setVisibility(View.INVISIBLE);
				zoomInButton.setVisibility(View.INVISIBLE);
				zoomOutButton.setVisibility(View.INVISIBLE);
			}
			speedButton.setVisibility(View.VISIBLE);
			if(isSpeedSelected)
			{
				speedRatioTextView.setVisibility(View.VISIBLE);
				speedUpButton.setVisibility(View.VISIBLE);
				speedDownButton.setVisibility(View.VISIBLE);
			}else
			{
				speedRatioTextView.setVisibility(View.INVISIBLE);
				speedUpButton.setVisibility(View.INVISIBLE);
				speedDownButton.setVisibility(View.INVISIBLE);
			}
			memButton.setVisibility(View.VISIBLE);
			if(isMemSelected)
			{
				mem1Button.setVisibility(View.VISIBLE);
				mem2Button.setVisibility(View.VISIBLE);
				mem3Button.setVisibility(View.VISIBLE);
			}else
			{
				mem1Button.setVisibility(View.INVISIBLE);
				mem2Button.setVisibility(View.INVISIBLE);
				mem3Button.setVisibility(View.INVISIBLE);
			}
			break;
		case MODE_ILLUSION:
			illusionLayout.setIllusionMode();
			proButton.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
			galleryButton.setVisibility(View.INVISIBLE);
			changeCameraButton.setVisibility(View.INVISIBLE);
			flashButton.setVisibility(View.INVISIBLE);
			zoomButton.setVisibility(View.INVISIBLE);
			zoomRatioTextView.setVisibility(View.INVISIBLE);
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setVisibility(View.INVISIBLE);
			speedButton.setVisibility(View.INVISIBLE);
			speedRatioTextView.setVisibility(View.INVISIBLE);
			speedUpButton.setVisibility(View.INVISIBLE);
			speedDownButton.setVisibility(View.INVISIBLE);
			memButton.setVisibility(View.INVISIBLE);
			mem1Button.setVisibility(View.INVISIBLE);
			mem2Button.setVisibility(View.INVISIBLE);
			mem3Button.setVisibility(View.INVISIBLE);

			illusionLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_ILLUSION_CONFIG:
			illusionLayout.setIllusionConfigMode();
			break;
			
		}
	}

	/**
	 * When the "volumekeys" setting is on, the key-up of both volume keys is consumed as well,
	 * matching onKeyDown, so neither half of the press reaches the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if ((volumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) ||
	            (volumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))) {
	            return true;
	        }

	        return super.onKeyUp(keyCode, event);
	}
	
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			
	      // Back in camera mode closes the camera, ignoring any error, and falls through to the
	      // default back handling; from the illusion screens back steps up one level and is
	      // consumed.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {

				switch(mode)
				{
					case MODE_CAMERA: 
						try
						{
							cameraPreview.closeCamera();
		          	    }catch(Exception e)
		          	    {
		          	    }; break;
					case MODE_ILLUSION: setMode(MODE_CAMERA); return true;
					case MODE_ILLUSION_CONFIG: setMode(MODE_ILLUSION); return true;
				}
	      }else if (volumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
	    	  
				// Volume down moves to the next cell with wrap-around: none → 0, 0 → 1, 1 → 2, 2 →
				// (2 + 1) % 3 = 0; an open config screen is first closed back to the illusion
				// menu.
				int mems = 3;
				if(mode == MODE_ILLUSION_CONFIG)
					setMode(MODE_ILLUSION);
				
				if(selectedMem == MEMORY_NONE)
					selectedMem = 0;
				else
					selectedMem = ( selectedMem + 1 ) % mems;
				loadFromMemory(selectedMem);
				updateIllusion();
				updateSelectedMem();
	    		return true;
	    	}else if (volumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
	  	    	  
				// Volume up moves backwards: none → 2, 2 → 1, 1 → 0, 0 → (0 - 1 + 3) % 3 = 2;
				// adding mems keeps the operand non-negative before the modulo.
				int mems = 3;
				if(mode == MODE_ILLUSION_CONFIG)
					setMode(MODE_ILLUSION);
				
				if(selectedMem == MEMORY_NONE)
					selectedMem = 2;
				else
					selectedMem = ( selectedMem - 1 + mems ) % mems;
				loadFromMemory(selectedMem);
				updateIllusion();
				updateSelectedMem();
		    		return true;
		    		
		    }
	        return super.onKeyDown(keyCode, event);
	    }

	/**
	 * Copies the names of the selected filter, effect and mask onto the illusion menu buttons and
	 * hides each settings button whose element has no bars; postInvalidate may be called from any
	 * thread to request a redraw.
	 */
	public void updateIllusion()
	{
    		Element selFilter = cameraPreview.getSelectedElement(Element.TYPE_FILTER);
			illusionLayout.filterButton.setText(selFilter.name);
			if(selFilter.numberOfBars == 0)
				illusionLayout.filterSettingsButton.setVisibility(View.INVISIBLE);
			else
				illusionLayout.filterSettingsButton.setVisibility(View.VISIBLE);
				
    		Element selEffect = cameraPreview.getSelectedElement(Element.TYPE_EFFECT);
			illusionLayout.effectButton.setText(selEffect.name);
			if(selEffect.numberOfBars == 0)
				illusionLayout.effectSettingsButton.setVisibility(View.INVISIBLE);
			else
				illusionLayout.effectSettingsButton.setVisibility(View.VISIBLE);
				
    		Element selMask = cameraPreview.getSelectedElement(Element.TYPE_MASK);
			illusionLayout.maskButton.setText(selMask.name);
			if(selMask.numberOfBars == 0)
				illusionLayout.maskSettingsButton.setVisibility(View.INVISIBLE);
			else
				illusionLayout.maskSettingsButton.setVisibility(View.VISIBLE);
			
			illusionLayout.postInvalidate();
				
	}
	
	/**
	 * Writes the current selections into cell mem using the layout described at memory: each index
	 * lands in slot 0, 4 or 8 and its bar values follow it. E.g. filter index 5 with two bars at
	 * 30 and 70 gives slots 0-2 = 5, 30, 70, while slot 3 keeps whatever it held.
	 */
	public void saveToMemory(int mem)
	{
		int i = 0;
		memory[mem][i] = cameraPreview.selectedFilter;
		Element element = cameraPreview.getSelectedElement(Element.TYPE_FILTER);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;memory[mem][i] = element.barValues[b];
		}
		// Resetting i to the next block start keeps each element's slots fixed whatever bar count
		// the previous element had.
		i = 4;
		memory[mem][i] = cameraPreview.selectedEffect;
		element = cameraPreview.getSelectedElement(Element.TYPE_EFFECT);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;memory[mem][i] = element.barValues[b];
		}
		i = 8;
		memory[mem][i] = cameraPreview.selectedMask;
		element = cameraPreview.getSelectedElement(Element.TYPE_MASK);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;memory[mem][i] = element.barValues[b];
		}
	}

	/**
	 * Reverse of saveToMemory: each index is written to the preview first, so getSelectedElement
	 * returns the element for that index and its bars are restored from the following slots. The
	 * bar count comes from the element now selected, so a cell restores exactly as many values as
	 * that element has.
	 */
	public void loadFromMemory(int mem)
	{
		int i = 0;
		cameraPreview.selectedFilter = memory[mem][i];
		Element element = cameraPreview.getSelectedElement(Element.TYPE_FILTER);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;element.barValues[b] = memory[mem][i];
		}
		i = 4;
		cameraPreview.selectedEffect = memory[mem][i];
		element = cameraPreview.getSelectedElement(Element.TYPE_EFFECT);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;element.barValues[b] = memory[mem][i];
		}
		i = 8;
		cameraPreview.selectedMask = memory[mem][i];
		element = cameraPreview.getSelectedElement(Element.TYPE_MASK);
		for(int b =0;b<element.numberOfBars;b++)
		{
			i++;element.barValues[b] = memory[mem][i];
		}

		// Effect and mask may both have changed, so the same reload flags as in
		// HANDLER_ELEMENT_SELECTED are set.
		Image.reloadTempEffect = true;
		cameraPreview.isMaskLoaded = false;

	}
	
	/**
	 * Label for each speed level, in the order SPEED_VERY_SLOW through SPEED_VERY_FAST.
	 */
	String speedNames[] = new String[]{"0.5x","0.8x","1x","1.33x","2x"};

	/**
	 * Current speed level; configInterface sends it to the encoder at start and the speed buttons
	 * change it.
	 */
	int selectedSpeed = SPEED_NORMAL;
	public void updateSpeedNames()
	{
		speedRatioTextView.setText(speedNames[selectedSpeed]);
	}
	/**
	 * The free build tops out at SPEED_FAST and the pro build at SPEED_VERY_FAST. The label and
	 * the encoder are updated on every press even when the level did not move, e.g. a free build
	 * at 3 stays at 3 and sends 3 again.
	 */
	public synchronized void pressedSpeedUp()
	{
		if(Settings.IS_PRO_VERSION)
		{
			if(selectedSpeed + 1 <= SPEED_VERY_FAST)
				selectedSpeed++;
		}else
		{
			if(selectedSpeed + 1 <= SPEED_FAST)
				selectedSpeed++;
			
		}
		updateSpeedNames();
		VideoEncoder.getInstance().setRecordingSpeed(selectedSpeed);
	}
	

	/**
	 * The free build cannot go below SPEED_NORMAL, so it only offers 1x and 1.33x; the pro build
	 * reaches SPEED_VERY_SLOW, shown as 0.5x.
	 */
	public synchronized void pressedSpeedDown()
	{
		if(Settings.IS_PRO_VERSION)
		{
			if(selectedSpeed - 1 >= SPEED_VERY_SLOW)
				selectedSpeed--;
		}else
		{
			if(selectedSpeed - 1 >= SPEED_NORMAL)
				selectedSpeed--;
		}
		updateSpeedNames();
		VideoEncoder.getInstance().setRecordingSpeed(selectedSpeed);
	}


	
	
	/**
	 * adView is null in the pro build and after an early exit from onCreate, hence the check.
	 */
	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
		    adView.destroy();
		}
		super.onDestroy();
	}
	
    /**
     * Saves all 36 memory slots under keys a0-a11, b0-b11 and c0-c11, plus the installed version
     * code, into the private PREFS_NAME file, then stops a running recording.
     */
    @Override
    protected void onPause(){
        super.onPause();
        
		if (adView != null) {
		    adView.pause();
		}
		
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("a0",memory[0][0]);
        editor.putInt("a1",memory[0][1]);
        editor.putInt("a2",memory[0][2]);
        editor.putInt("a3",memory[0][3]);
        editor.putInt("a4",memory[0][4]);
        editor.putInt("a5",memory[0][5]);
        editor.putInt("a6",memory[0][6]);
        editor.putInt("a7",memory[0][7]);
        editor.putInt("a8",memory[0][8]);
        editor.putInt("a9",memory[0][9]);
        editor.putInt("a10",memory[0][10]);
        editor.putInt("a11",memory[0][11]);
        editor.putInt("b0",memory[1][0]);
        editor.putInt("b1",memory[1][1]);
        editor.putInt("b2",memory[1][2]);
        editor.putInt("b3",memory[1][3]);
        editor.putInt("b4",memory[1][4]);
        editor.putInt("b5",memory[1][5]);
        editor.putInt("b6",memory[1][6]);
        editor.putInt("b7",memory[1][7]);
        editor.putInt("b8",memory[1][8]);
        editor.putInt("b9",memory[1][9]);
        editor.putInt("b10",memory[1][10]);
        editor.putInt("b11",memory[1][11]);
        editor.putInt("c0",memory[2][0]);
        editor.putInt("c1",memory[2][1]);
        editor.putInt("c2",memory[2][2]);
        editor.putInt("c3",memory[2][3]);
        editor.putInt("c4",memory[2][4]);
        editor.putInt("c5",memory[2][5]);
        editor.putInt("c6",memory[2][6]);
        editor.putInt("c7",memory[2][7]);
        editor.putInt("c8",memory[2][8]);
        editor.putInt("c9",memory[2][9]);
        editor.putInt("c10",memory[2][10]);
        editor.putInt("c11",memory[2][11]);
        
        // versionCode stays 0 if the package lookup fails.
        int actualVersion = 0;
        
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
			pi = pm.getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
	        actualVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
               
        // onResume compares this stored value with the running version to detect the first launch
        // after an install or upgrade.
        editor.putInt("lastVersion",actualVersion);
        
        // commit writes the values synchronously before the recording check below.
        editor.commit();
        
		// Leaving the screen ends a running recording.
		if(VideoEncoder.getInstance().state == VideoEncoder.State.SAVING_FRAMES)
			VideoEncoder.getInstance().stopRecording();
    }
    
    /**
     * Resumes the ad, detects a new version, applies the user settings to the preview and encoder,
     * reloads the memory cells and hides the thumbnail if its file is gone.
     */
    @Override
    protected void onResume() {
    	super.onResume();

    	if (adView != null) {
		    adView.resume();
		}
    	
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int lastVersion = settings.getInt("lastVersion",0);
        
        int actualVersion = 0;
        
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
			pi = pm.getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
	        actualVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        // A fresh install reads lastVersion 0, so any positive versionCode counts as new. Then the
        // default settings are wiped, firstTime is set, the media database is fixed for the
        // storage folder and the what's-new popup opens; the memory cells live in PREFS_NAME and
        // are not cleared.
        if(actualVersion > lastVersion)
        {    
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    
			SharedPreferences.Editor prefEditor = prefs.edit();
			
			if(prefEditor != null)
			{
				   prefEditor.clear();
				   prefEditor.commit();
			}
			
			
        	firstTime = true;
        	MediaManager.fixDatabase(this, MediaManager.getDefaultStorage() + "/Videocamillusion/");
        	
        	cameraPreview.selectingElement = true;
    		popupDialog.layout.selectedLayout = PopupDialogLayout.LAYOUT_WHATS_NEW;
    		popupDialog.layout.setSelectedLayout();
    		popupDialog.show();
        }else
        	firstTime = false;


		// Settings come from the default preferences, the store the upgrade path may have just
		// cleared, in which case every value below falls back to its default.
		SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(settingsPreferences != null)
		{	
			// List preferences are stored as strings and parsed here; the default "-1" keeps the
			// camera's current resolution index.
			int preview1 = Integer.valueOf(settingsPreferences.getString("resolution1","-1"));
			if(preview1 != -1)
				cameraPreview.cameraProperties.camera.elementAt(0).selectedPreviewResolution = preview1;
			
			// Resolution and mirroring for the second camera are read only when one exists.
			if(cameraPreview.cameraProperties.numberOfcameras > 1)
			{
				int preview2 = Integer.valueOf(settingsPreferences.getString("resolution2","-1"));
		
				if(preview2 != -1)
					cameraPreview.cameraProperties.camera.elementAt(1).selectedPreviewResolution = preview2;
		
				boolean mirror = settingsPreferences.getBoolean("mirror2", true);
				cameraPreview.cameraProperties.camera.elementAt(1).isImageMirrored = mirror;
			}
			
			boolean touchAutofocus = settingsPreferences.getBoolean("autofocustap", true);
			cameraPreview.autofocusOnTouch = touchAutofocus;
			
			// Used by onKeyDown and onKeyUp to decide whether the volume keys cycle memory cells.
			volumeKeys = settingsPreferences.getBoolean("volumekeys", true);
	

			int audio_freq = 0;
	 		
	 		boolean hasAudio = settingsPreferences.getBoolean("audiosave", true);
	 		// The audio quality index maps to a sample rate: 0 → 48000 Hz, 1 → 44100, 2 → 22050, 3
	 		// → 11025; any other index falls back to 48000.
	 		switch(Integer.valueOf(settingsPreferences.getString("audioquality", "0")))
	 		{
	 			case 0: audio_freq = 48000; break;
	 			case 1: audio_freq = 44100; break;
	 			case 2: audio_freq = 22050; break;
	 			case 3: audio_freq = 11025; break;
	 			default: audio_freq = 48000; break;
	 		}

			int video_quality = 0;
	 		
	 		// The video quality index maps to 95, 90, 80, 70, 60 or 50; the default index "3" and
	 		// unknown indices both give 70.
	 		switch(Integer.valueOf(settingsPreferences.getString("videoquality", "3")))
	 		{
	 			case 0: video_quality = 95; break;
	 			case 1: video_quality = 90; break;
	 			case 2: video_quality = 80; break;
	 			case 3: video_quality = 70; break;
	 			case 4: video_quality = 60; break;
	 			case 5: video_quality = 50; break;
	 			default: video_quality = 70; break;
	 		}
	 		// Falls back to the useMultiThread value set in onCreate when the setting is absent.
	 		boolean hasMultiCore = settingsPreferences.getBoolean("multicore", VideoEncoder.getInstance().useMultiThread);
	 		
	 		cameraPreview.maxPriority = settingsPreferences.getBoolean("highpriority", true);
	 	
	 		
	 		// Only toggles the overlay; the FPS text is updated by HANDLER_UPDATE_DEBUG while it
	 		// is visible.
	 		isDebugEnable = settingsPreferences.getBoolean("debug", false);
	 		if(isDebugEnable)
	 			debugView.setVisibility(View.VISIBLE);
	 		else
	 			debugView.setVisibility(View.INVISIBLE);

	 		VideoEncoder.getInstance().setVideoProperties(hasAudio, audio_freq, video_quality,hasMultiCore);

		
		
		}
		
		// Slots missing from PREFS_NAME read as 0, which means filter, effect and mask index 0
		// with zero bar values.
		memory[0][0] = settings.getInt("a0", 0);
		memory[0][1] = settings.getInt("a1", 0);
		memory[0][2] = settings.getInt("a2", 0);
		memory[0][3] = settings.getInt("a3", 0);
		memory[0][4] = settings.getInt("a4", 0);
		memory[0][5] = settings.getInt("a5", 0);
		memory[0][6] = settings.getInt("a6", 0);
		memory[0][7] = settings.getInt("a7", 0);
		memory[0][8] = settings.getInt("a8", 0);
		memory[0][9] = settings.getInt("a9", 0);
		memory[0][10] = settings.getInt("a10", 0);
		memory[0][11] = settings.getInt("a11", 0);
		
		memory[1][0] = settings.getInt("b0", 0);
		memory[1][1] = settings.getInt("b1", 0);
		memory[1][2] = settings.getInt("b2", 0);
		memory[1][3] = settings.getInt("b3", 0);
		memory[1][4] = settings.getInt("b4", 0);
		memory[1][5] = settings.getInt("b5", 0);
		memory[1][6] = settings.getInt("b6", 0);
		memory[1][7] = settings.getInt("b7", 0);
		memory[1][8] = settings.getInt("b8", 0);
		memory[1][9] = settings.getInt("b9", 0);
		memory[1][10] = settings.getInt("b10", 0);
		memory[1][11] = settings.getInt("b11", 0);
		
		memory[2][0] = settings.getInt("c0", 0);
		memory[2][1] = settings.getInt("c1", 0);
		memory[2][2] = settings.getInt("c2", 0);
		memory[2][3] = settings.getInt("c3", 0);
		memory[2][4] = settings.getInt("c4", 0);
		memory[2][5] = settings.getInt("c5", 0);
		memory[2][6] = settings.getInt("c6", 0);
		memory[2][7] = settings.getInt("c7", 0);
		memory[2][8] = settings.getInt("c8", 0);
		memory[2][9] = settings.getInt("c9", 0);
		memory[2][10] = settings.getInt("c10", 0);
		memory[2][11] = settings.getInt("c11", 0);

		// If the last recorded file no longer exists its thumbnail is hidden; an existing file
		// leaves the button as it was.
		File file = new File(MediaManager.getDefaultStorage() + "/Videocamillusion/"+VideoEncoder.getInstance().fileName);
		if(!file.exists())
			thumbButton.setVisibility(View.INVISIBLE);
		
		
    }
    /**
     * Private preferences file for the memory cells and lastVersion, kept apart from the default
     * preferences that onResume clears on upgrade.
     */
    public static final String PREFS_NAME = "VideocamIllusion1.5";
    
	/**
	 * Closes the camera before opening SettingsActivity and passes it the screen size.
	 */
	private void launchSettings()
	{
		cameraPreview.closeCamera();
		Intent intent = new Intent(this,SettingsActivity.class);
		intent.putExtra("width",screenWidth);
		intent.putExtra("height",screenHeight);
		startActivity(intent);
	}
	
	/**
	 * The menu key opens settings instead; returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		launchSettings();
		return false;
	}
	
	/**
	 * Reuses the single Toast, so a new message replaces the text of any toast still showing.
	 */
	public void showToast(String msg)
	{
		
		toastTV.setText(msg);
		infoMsg.show();
	}

	/**
	 * Reads /etc/hosts line by line and returns true as soon as a line contains "admob"; a missing
	 * or unreadable file, or any other exception, yields false, and the finally block closes the
	 * reader while ignoring any error.
	 */
	public static boolean isAdBlockerPresent1() {
	    BufferedReader in = null;
	    try{
	        in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts"))) ;
	        String line;
	        while((line=in.readLine() )!= null) {
	            if(line.contains("admob"))
	                return true;
	        }
	        return false;
	    }catch(Exception ex)
	    {
	        return false;
	    }
	    finally {
	                try {in.close();} catch(Exception ex){}
	        }
	}

	public static boolean isAdBlockerPresent2() {
	    try {
	        return (InetAddress.getByName("a.admob.com").getHostAddress().equals("127.0.0.1")
	                || InetAddress.getByName("mm.admob.com").getHostAddress().equals("127.0.0.1")
	                || InetAddress.getByName("p.admob.com").getHostAddress().equals("127.0.0.1")
	                || InetAddress.getByName("r.admob.com").getHostAddress().equals("127.0.0.1") );
	    } catch (UnknownHostException e)
	    {
	            return false;
	    }
	}

}
