/*
 * Shows SelectElementDialogLayout, built from the filter, effect and mask lists, in a square
 * dialog. set hands a type and entry index to the layout's adapter, updates the title and scrolls
 * the list to that entry.
 */
package com.ralvovex.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.ralvovex.element.Element;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.R;

import java.util.Vector;

public class SelectElementDialog extends Dialog {
	public int size;
	public SelectElementDialogLayout layout;
	
	public SelectElementDialog(Context context, Handler handler, int screenWidth, int screenHeight, 
			Vector<Element> filters, Vector<Element> effects, Vector<Mask> masks) {
		super(context, R.style.FullHeightDialog);

		// The side comes from screen height alone: a 720-pixel height gives a 600x600 dialog
		// whatever the width.
		size = screenHeight  * 5 / 6;

		layout = new SelectElementDialogLayout(context, handler, screenWidth, screenHeight, filters, effects, masks);

		setContentView(layout);
		setCanceledOnTouchOutside(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = size;
		params.height = size;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);                    
	}
	
	public void set(int type, int elementNumber, String title) {
		// Adapter fields change before notifyDataSetChanged, so the rebound rows use the new type
		// and selection.
		layout.selectorAdapter.type = type;
		layout.selectorAdapter.selectedItem = elementNumber;
		
		layout.titleTextView.setText(title);
		layout.selectorAdapter.notifyDataSetChanged();
		// Scrolls the list so the chosen entry is in view.
		layout.customListView.setSelection(elementNumber);
	}

}
