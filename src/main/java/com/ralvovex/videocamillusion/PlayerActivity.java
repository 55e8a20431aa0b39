/*
 * Full-screen playback screen for one video. It builds a VideoPlayer from the "uri" extra, lays
 * control bars over the player's view and passes button and seekbar input to the player. The
 * player reports back through mHandler messages, which set or clear keep-screen-on, swap the play
 * and pause icon, show or hide the bars, and refresh the time label and seekbar from the shared
 * VideoDecoder. Touches slide both bars in or out together, and isAnimationRunning blocks a new
 * toggle mid-slide. The scale mode is saved in preferences on pause and restored on resume.
 */
package com.ralvovex.videocamillusion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.player.VideoPlayer;

public class PlayerActivity extends Activity {
	private Handler mHandler;
	private VideoPlayer player; 
	private int screenWidth, screenHeight;
	private final static String PREFS_NAME="PLAYER1.5";
	private VideoDecoder decoder;
	
	private View playerBottomView;
	private View playerTopView;
	private View localView;
	private boolean isAnimationRunning;
	/**
	 * Milliseconds for hiding the bars; showing them takes half, 500 ms.
	 */
	private int animDuration=1000;
	private TextView timeTextView;
	private SeekBar seekbar;
	private Button scaleButton;
	private Button stopButton;
	private Button backButton;		
	private Button playButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAnimationRunning=false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Width is always the longer side and height the shorter, so a 480x800 portrait display
		// gives screenWidth 800 and screenHeight 480.
		screenWidth=Math.max(display.getWidth(), display.getHeight());
		screenHeight=Math.min(display.getWidth(), display.getHeight());			
    	// Get video to play
		Bundle extras=getIntent().getExtras();
		String video=(extras!=null)?extras.getString("uri"):"error";
		// Without extras the video is "error" and the activity finishes before player is created,
		// so player stays null, which onDestroy checks.
		if(video.equalsIgnoreCase("error")){ Log.i("vid","movie does not exist ->return"); finish(); return; }
		  
		// Handler to obtain msg from other threads
		mHandler=new Handler(){
			public void handleMessage(Message msg){
				// without controls (the movie failed to open) there is nothing to update
				if(localView==null) return;
				switch(msg.what){
					case HANDLER_UPDATE_SCALE: updateScaleButton();break;										
					case HANDLER_START_PLAYING: 
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						playButton.setBackgroundResource(R.drawable.player_pause);
						setLayerInvisible();
						break;
					case HANDLER_PAUSE_PLAYING:
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						playButton.setBackgroundResource(R.drawable.player_play);
						// The bars come back only if they are hidden and no slide is running, so a
						// pause never cuts into an animation.
						if(!isAnimationRunning && playerBottomView.getVisibility()==View.INVISIBLE)setLayerVisible();
						break;
					case HANDLER_REFRESH_TIME:
						timeTextView.setText(decoder.playedTimeString(msg.arg1)+"/"+decoder.totalTimeString());				
						break;
					case HANDLER_REFRESH_TIME_AND_SEEKBAR:
						// Progress is a percentage of the last frame index: with 250 frames, frame
						// 124 gives 124*100/249 = 49. The check for >0 avoids dividing by zero for
						// a one-frame video.
						int numberOfFramesAux = decoder.numberOfFrames -1;
						if(numberOfFramesAux>0)seekbar.setProgress((msg.arg1)*100/numberOfFramesAux);
						timeTextView.setText(decoder.playedTimeString(msg.arg1)+"/"+decoder.totalTimeString());
						break;
				}
			}
		};
    	// VideoPlayer and VideoDecoder
    	player=new VideoPlayer(video, mHandler,this, screenWidth,screenHeight);
    	// If prepare leaves the state at STATE_ERROR_MOVIE, no controls are built and localView
    	// stays null, which the handler and onTouchEvent test for.
    	player.prepare();
    	// The handler reads the frame count and time strings from this decoder instance.
    	decoder=VideoDecoder.getInstance();
    	
    	if(player.state!=VideoPlayer.STATE_ERROR_MOVIE){
    		// create buttons
    		localView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player, null);			
			playerBottomView= localView.findViewById(R.id.bottom_bar);
			playerTopView= localView.findViewById(R.id.top_bar);
			scaleButton=(Button)localView.findViewById(R.id.scaleScreenButton);  
			updateScaleButton();			
			scaleButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v){ player.nextScale(); }
			});
			backButton=(Button)localView.findViewById(R.id.backButton);
			backButton.setBackgroundResource(R.drawable.player_back);
			backButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v){ finish(); }
			});
			stopButton=(Button)localView.findViewById(R.id.stopButton);
			stopButton.setBackgroundResource(R.drawable.player_stop);
			stopButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v){ player.stopButton(); }			
			});
			playButton=(Button)localView.findViewById(R.id.playButton);
			playButton.setBackgroundResource(R.drawable.player_play);
			playButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v){ player.playButton(); }			
			});
			seekbar=(SeekBar)localView.findViewById(R.id.seekbarPlayer);
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) { }
				public void onStartTrackingTouch(SeekBar seekBar) { }
				// Only the user's drags reach the player; the handler's own setProgress calls
				// arrive with fromUser false and so start no seek.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {					
					// progress is the percentage of progress											
					if(fromUser) player.pauseSeekbar(progress);																								
				}
			});
			timeTextView=(TextView)localView.findViewById(R.id.timeTextView);	
			player.refreshView();
			player.refreshTimeAndSeekbar();
															 
    		// The player view is the content; the controls are layered on top of it
			setContentView(player.playerView);
			addContentView(localView,new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	private void updateScaleButton()
	{
		// A scale value outside these three modes leaves the button's background unchanged.
		switch(player.scale)
		{
			case VideoPlayer.SCALE_MODE_KEEP_RATIO: scaleButton.setBackgroundResource(R.drawable.player_ratio);break;
			case VideoPlayer.SCALE_MODE_FULL: scaleButton.setBackgroundResource(R.drawable.player_full);break;
			case VideoPlayer.SCALE_MODE_ORIGINAL: scaleButton.setBackgroundResource(R.drawable.player_original);break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("vid","Player onPause");
  		SharedPreferences settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  		SharedPreferences.Editor editor=settings.edit();
		// Saved on each pause so the next onResume, in this session or a later one, restores it.
		editor.putInt("scale", player.scale);
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
  		SharedPreferences settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Falls back to SCALE_MODE_KEEP_RATIO when nothing was saved; the button is refreshed only
		// if the controls were built.
		player.scale=settings.getInt("scale", VideoPlayer.SCALE_MODE_KEEP_RATIO);
		player.setScale(player.scale);
		if(localView!=null) updateScaleButton();
		Log.i("vid","Player onPause");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(player!=null) player.stopButton();
		Log.i("vid","Player onDestroy");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
  		// Ignored while a slide runs or when there are no controls; the bottom bar's visibility
  		// stands for both bars.
  		if(!isAnimationRunning && localView!=null)	{  	
			if(playerBottomView.getVisibility()==View.INVISIBLE)setLayerVisible();
			else setLayerInvisible(); 
		} 
		return super.onTouchEvent(event); 
	}
	
	private void setLayerInvisible() {
		// Bottom: move pixels from top (0) to bottom (height)  																						
		TranslateAnimation animBottomOut=new TranslateAnimation(0, 0, 0, playerBottomView.getHeight());
		// Only the bottom bar's animation sets and clears isAnimationRunning; the top bar uses the
		// same duration, so both finish together.
		animBottomOut.setDuration(animDuration);
		animBottomOut.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) { isAnimationRunning = true;}
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationEnd(Animation animation) {															
	    		// A TranslateAnimation moves only the drawing and the view springs back at the
	    		// end, so it is made INVISIBLE to stay hidden.
	    		playerBottomView.setVisibility(View.INVISIBLE);
	    		isAnimationRunning = false;	    		
	        }
	    });
		// Top	
		TranslateAnimation animTopOut=new TranslateAnimation(0, 0, 0, -playerTopView.getHeight());
		animTopOut.setDuration(animDuration);
		animTopOut.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {}
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationEnd(Animation animation) {															
	    		playerTopView.setVisibility(View.INVISIBLE);    	
	        }
	    });
		// Start both
		playerBottomView.startAnimation(animBottomOut);	
		playerTopView.startAnimation(animTopOut);
	} 
	private void setLayerVisible() {
		// Bottom: move pixels from bottom (height) to top (0)  																		
		TranslateAnimation animBottomIn=new TranslateAnimation(0,0,playerBottomView.getHeight(),0);
		animBottomIn.setDuration(animDuration/2);
		animBottomIn.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) { isAnimationRunning = true; }
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationEnd(Animation animation) {    															
	    		// Visibility is restored only once the slide has finished.
	    		playerBottomView.setVisibility(View.VISIBLE);  
	    		isAnimationRunning = false;
	        }
	    });
		// Top	
		TranslateAnimation animTopIn=new TranslateAnimation(0,0,-playerTopView.getHeight(),0);
		animTopIn.setDuration(animDuration/2);
		animTopIn.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) { }
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationEnd(Animation animation) {    															
	        	playerTopView.setVisibility(View.VISIBLE);        	
	        }
	    });
		// Start both
		playerBottomView.startAnimation(animBottomIn);
		playerTopView.startAnimation(animTopIn);
	} 
	/**
	 * Values of msg.what that mHandler switches on.
	 */
	public static final int HANDLER_START_PLAYING=1;
	public static final int HANDLER_PAUSE_PLAYING=2;
	public static final int HANDLER_UPDATE_SCALE=3;
	public static final int HANDLER_REFRESH_TIME=4;
	public static final int HANDLER_REFRESH_TIME_AND_SEEKBAR=5;
}
