/*
 * Builds the control panel for choosing and tuning filters, effects and masks. addIllusion looks
 * up views in two caller-supplied layouts, wires them and shows the selection panel;
 * setIllusionMode and setIllusionConfigMode then swap between that panel and the settings panel.
 * Buttons do not act themselves: each posts a Message with a code, plus the element type in arg1
 * for the select and config buttons, to the handler given at construction. The three seek bars
 * write their progress into the element last passed to setElement. addIllusion must run before
 * setElement or the mode switches, since they use the views it finds.
 */
package com.ralvovex.camera.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvovex.algorithm.Image;
import com.ralvovex.element.Element;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

public class IllusionLayout extends FrameLayout {
	//инициализация класса и объ€вление общих параметров дл€ работы 
	int screenWidth;
	int screenHeight;
	int lastOrientation;
	
	/**
	 * Receives every message the buttons send; each message is handled on the thread this handler
	 * belongs to.
	 */
	public Handler mHandler;
	public Button filterButton;
	public Button effectButton;
	public Button maskButton;
	public Button filterSettingsButton;
	public Button effectSettingsButton;
	public Button maskSettingsButton;
	public Button resetAllButton;
	public SeekBar seekBar1;
	public SeekBar seekBar2;
	public SeekBar seekBar3;
	
	/**
	 * Kept to resolve the string resources used for the panel labels.
	 */
	private Activity activity;
	
	public IllusionLayout(Activity activity, Handler handler, int screenWidth, int screenHeight) {
		super(activity);
		
		this.activity = activity;
		
		mHandler = handler;
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		
		
		
		
		
	}
	
	
	/**
	 * Both panels are kept after addIllusion so the mode switches can swap them without inflating
	 * again.
	 */
	LinearLayout illusionView;
	LinearLayout illusionSettingsView;
	TextView seekBarText1;
	TextView seekBarText2;
	TextView seekBarText3;
	Button resetSettingsButton;
	Button elementBackButton;
	/**
	 * The element whose barValues the seek bars edit; replaced by setElement.
	 */
	Element element;
	
	public void addIllusion(LinearLayout illusionView, LinearLayout illusionSettingsView) {
		
		this.illusionView = illusionView;
		this.illusionSettingsView = illusionSettingsView;
		
		seekBarText1 = (TextView) illusionSettingsView.findViewById(R.id.textSetting1);
		seekBarText2 = (TextView) illusionSettingsView.findViewById(R.id.textSetting2);
		seekBarText3 = (TextView) illusionSettingsView.findViewById(R.id.textSetting3);
		
		seekBar1 = (SeekBar) illusionSettingsView.findViewById(R.id.seekbarSetting1);
		// Each bar listener writes only its own slot of barValues; the catch discards a failed
		// write, such as an array shorter than that slot, and the bar still moves.
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					
					element.barValues[0] = progress;
				
				} catch (Exception e) {
					
				}
				// Only effect elements raise this static flag in Image; filter and mask changes
				// rely on the redraw alone.
				if(element.type == Element.TYPE_EFFECT) {
					Image.reloadTempEffect = true;
				}
				
				// postInvalidate can be called from any thread, unlike invalidate.
				postInvalidate();
			}
		});
		
		seekBar2 = (SeekBar) illusionSettingsView.findViewById(R.id.seekbarSetting2);
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					
					element.barValues[1] = progress;
				
				} catch (Exception e) {
					
				}
				
				if(element.type == Element.TYPE_EFFECT) {
					Image.reloadTempEffect = true;
				}
				
				postInvalidate();
			}
		});
		
		seekBar3 = (SeekBar) illusionSettingsView.findViewById(R.id.seekbarSetting3);
		seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				postInvalidate();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					
					element.barValues[2] = progress;
					
				} catch (Exception e) {
					
				}
				
				if(element.type == Element.TYPE_EFFECT) {
					Image.reloadTempEffect = true;
				}
				
				postInvalidate();
			}
		});
		
		resetAllButton = (Button) illusionView.findViewById(R.id.resetIllusions);
		resetAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sent without arg1, so the handler receives only the reset code.
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.what = VideoillusionActivity.HANDLER_RESET_ELEMENTS;
				msg.sendToTarget();
			};
		});
		
		resetSettingsButton = (Button) illusionSettingsView.findViewById(R.id.illusionReset);
		resetSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.what = VideoillusionActivity.HANDLER_RESET_ELEMENTS_SETTINGS;
				msg.sendToTarget();
			};
		});
		
		
		TextView text1 = (TextView) illusionView.findViewById(R.id.textFilter);
		text1.setText(activity.getString(R.string.camera_filter));
		
		TextView text2 = (TextView) illusionView.findViewById(R.id.textEffect);
		text2.setText(activity.getString(R.string.camera_effect));
		
		TextView text3 = (TextView) illusionView.findViewById(R.id.textMask);
		text3.setText(activity.getString(R.string.camera_mask));
		
		// arg1: 0 = filter, 1 = effect, 2 = mask
		filterButton = (Button) illusionView.findViewById(R.id.selectFilter);
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				// Filter, effect and mask buttons share one what code, so the handler tells them
				// apart only by the Element type in arg1.
				msg.arg1 = Element.TYPE_FILTER;
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_SELECTOR;
				msg.sendToTarget();
			};
		});
		
		effectButton = (Button) illusionView.findViewById(R.id.selectEffect);
		effectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.arg1 = Element.TYPE_EFFECT;
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_SELECTOR;
				msg.sendToTarget();
			};
		});
		
		maskButton = (Button) illusionView.findViewById(R.id.selectMask);
		maskButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.arg1 = Element.TYPE_MASK;
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_SELECTOR;
				msg.sendToTarget();
			};
		});
		
		filterSettingsButton = (Button) illusionView.findViewById(R.id.configFilter);
		filterSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.arg1 = Element.TYPE_FILTER;
				// Config buttons mirror the select buttons but use the config code, again with the
				// element type in arg1.
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_CONFIG;
				msg.sendToTarget();
			};
		});
	
		effectSettingsButton = (Button) illusionView.findViewById(R.id.configEffect);
		effectSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.arg1 = Element.TYPE_EFFECT;
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_CONFIG;
				msg.sendToTarget();
			};
		});
		
		maskSettingsButton = (Button) illusionView.findViewById(R.id.configMask);
		maskSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				msg.arg1 = Element.TYPE_MASK;
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_CONFIG;
				msg.sendToTarget();
			};
		});
		
		elementBackButton = (Button) illusionSettingsView.findViewById(R.id.illusionConfigBack);
		elementBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.setTarget(mHandler);
				// Back only posts the mode code; switching panels is left to the handler.
				msg.what = VideoillusionActivity.HANDLER_SET_MODE_ILLUSION;
				msg.sendToTarget();
			};
		});
		
		
		
		// The layout starts on the selection panel.
		addView(illusionView);
	}
	
	

	public void setIllusionConfigMode() {
		// Clearing first keeps exactly one panel attached; adding a panel that still has a parent
		// would throw.
		removeAllViews();
		addView(illusionSettingsView);
	}
	
	public void setIllusionMode() {
		removeAllViews();
		addView(illusionView);
	}


	public void setElement(Element element) {

		// Stored before the setProgress calls below, because setProgress can fire
		// onProgressChanged, which writes into this element; it writes back the value just read,
		// so nothing changes.
		this.element = element;

		// An element with zero bars leaves the bars and labels as the previous element set them.
		if(element.numberOfBars != 0) {

			// Hide all three, then reveal one per bar: numberOfBars 2 shows bars 1 and 2 and keeps
			// bar 3 hidden, and counts above three still show three.
			seekBarText1.setVisibility(INVISIBLE);
			seekBarText2.setVisibility(INVISIBLE);
			seekBarText3.setVisibility(INVISIBLE);

			seekBar1.setVisibility(INVISIBLE);
			seekBar2.setVisibility(INVISIBLE);
			seekBar3.setVisibility(INVISIBLE);

			if(element.numberOfBars > 0) {
				seekBarText1.setVisibility(VISIBLE);
				seekBar1.setVisibility(VISIBLE);
				seekBarText1.setText(element.barNames[0]);
				// Needs barNames and barValues to hold at least numberOfBars entries.
				seekBar1.setProgress(element.barValues[0]);
			}

			if(element.numberOfBars > 1) {
				seekBarText2.setVisibility(VISIBLE);
				seekBar2.setVisibility(VISIBLE);
				seekBarText2.setText(element.barNames[1]);
				seekBar2.setProgress(element.barValues[1]);
			}

			if(element.numberOfBars > 2) {
				seekBarText3.setVisibility(VISIBLE);
				seekBar3.setVisibility(VISIBLE);
				seekBarText3.setText(element.barNames[2]);
				seekBar3.setProgress(element.barValues[2]);
			}
		}
	}
}
