/*
 * Shows PopupDialogLayout in a dialog sized to five sixths of the screen each way; a touch outside
 * closes it.
 */
package com.ralvovex.camera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.ralvovex.videocamillusion.R;

public class PopupDialog extends Dialog {
	public int xSize;
	public int ySize;
	public PopupDialogLayout layout;
	
	public PopupDialog(Activity context, Handler handler, int screenWidth, int screenHeight) {
		super(context, R.style.FullHeightDialog);

		// For a 1200x720 screen the dialog is 1000x600.
		xSize = screenWidth * 5 / 6;
		ySize = screenHeight  * 5 / 6;


		layout = new PopupDialogLayout(context, handler, screenWidth, screenHeight, this);

		setContentView(layout);
		setCanceledOnTouchOutside(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getAttributes returns WindowManager.LayoutParams, so casting back is valid; the size is
		// applied when the dialog is created.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = xSize;
		params.height = ySize;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);                    
	}

}
