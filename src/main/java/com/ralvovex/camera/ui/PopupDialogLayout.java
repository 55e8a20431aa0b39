/*
 * Provides a four-page popup: what's new, info, tips and a list of other apps. The arrows step
 * selectedLayout cyclically, and setSelectedLayout replaces the content frame with a freshly
 * inflated page and sets its title. OK closes the owning dialog and empties the frame.
 */
package com.ralvovex.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvovex.adapter.PromoAdapter;
import com.ralvovex.config.Settings;
import com.ralvovex.videocamillusion.R;

public class PopupDialogLayout extends FrameLayout {

	int screenWidth;
	int screenHeight;
	FrameLayout frameLayout;
	public PopupDialog mDialog;
	Context mContext;

	/**
	 * Must match the number of LAYOUT_ constants and the "/4" in the titles for the arrows to wrap
	 * correctly.
	 */
	int numberOfLayouts = 4;

	public TextView titleTextView;

	public ImageButton rightButton;
	public ImageButton leftButton;
	public Button okButton;

	public static final int LAYOUT_WHATS_NEW = 0;
	public static final int LAYOUT_INFO = 1;
	public static final int LAYOUT_TIPS = 2;
	public static final int LAYOUT_MORE_APPS = 3;

	/**
	 * Starts on the what's-new page and keeps its value after the dialog closes.
	 */
	public int selectedLayout = 0;

	public PopupDialogLayout(Activity context, Handler handler, int screenWidth, int screenHeight, PopupDialog dialog) {
		super(context);

		mDialog = dialog;

		mContext = context;

		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		//creates layout for main view
		LinearLayout mainView = (LinearLayout) View.inflate(context, R.layout.popup_base, null);
		mainView.setGravity(Gravity.CENTER);

		frameLayout = (FrameLayout) mainView.findViewById(R.id.frameLayout);

		titleTextView = (TextView) mainView.findViewById(R.id.popupTitle);

		rightButton = (ImageButton) mainView.findViewById(R.id.right_button);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forward: from page 3 the next is (3+1)%4 = 0.
				selectedLayout = (selectedLayout + 1) % numberOfLayouts;
				setSelectedLayout();
			};
		});

		leftButton = (ImageButton) mainView.findViewById(R.id.left_button);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding numberOfLayouts first keeps the operand non-negative, since Java's %
				// keeps the sign of the left side: from page 0, (0+4-1)%4 = 3, not -1.
				selectedLayout = (selectedLayout + numberOfLayouts - 1) % numberOfLayouts;
				setSelectedLayout();
			};
		});

		okButton = (Button) mainView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
				// The frame stays empty until setSelectedLayout runs again.
				frameLayout.removeAllViews();
			};
		});

		addView(mainView);

		setSelectedLayout();
	}


	public void setSelectedLayout() {
		// Removing the old page first keeps one page in the frame; each call inflates a new view
		// instead of reusing one.
		frameLayout.removeAllViews();
		
		switch(selectedLayout) {
		
		case PopupDialogLayout.LAYOUT_WHATS_NEW:
			
			// Only the current edition's entries stay: pro builds drop the three free entries,
			// free builds the three pro ones, removed from the LinearLayout that is the
			// ScrollView's first child.
			ScrollView whatsNewView = (ScrollView) View.inflate(mContext, R.layout.popup_whats_new, null);
			
			//removes appropriate elements
			if(Settings.IS_PRO_VERSION) {
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_free1));
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_free2));
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_free3));
			} else {
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_pro1));
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_pro2));
				((LinearLayout)whatsNewView.getChildAt(0)).removeView((TextView)whatsNewView.findViewById(R.id.new_pro3));
			}
			
			// The page number in each title is fixed text, not derived from selectedLayout.
			titleTextView.setText(getResources().getText(R.string.popup_new_title) + " (1/4)");
			frameLayout.addView(whatsNewView);
			break;
			
		case PopupDialogLayout.LAYOUT_INFO:
			//creates layout for info view
			titleTextView.setText(getResources().getText(R.string.popup_info_title) + " (2/4)");
			frameLayout.addView(View.inflate(mContext, R.layout.popup_info, null));
			break;

		case PopupDialogLayout.LAYOUT_TIPS:
			//creates layout for tips view
			titleTextView.setText(getResources().getText(R.string.popup_tips_title) + " (3/4)");
			frameLayout.addView(View.inflate(mContext, R.layout.popup_tips, null));
			break;

		case PopupDialogLayout.LAYOUT_MORE_APPS:
			//creates layout for more apps view
			
			ListView adListView = new ListView(mContext);
			// A transparent cache color hint stops the list from painting a solid background while
			// it scrolls.
			adListView.setCacheColorHint(Color.TRANSPARENT);
			
			// A new adapter, which supplies the rows, is made each time this page is shown.
			PromoAdapter adapter = new PromoAdapter(mContext);
			adListView.setAdapter(adapter);
			
			titleTextView.setText(getResources().getText(R.string.popup_more_apps_title) + " (4/4)");
			frameLayout.addView(adListView);
			break;


		}
	}

}
