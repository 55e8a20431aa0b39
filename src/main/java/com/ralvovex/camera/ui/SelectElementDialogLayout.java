/*
 * Builds a selection dialog by inflating the element_dialog layout and adding it as this frame's
 * child. The dialog holds a title, a list filled by an ElementAdapter built from the filters,
 * effects and masks vectors, and a cancel button. The caller's handler is passed to the adapter
 * and is also the one the cancel button posts to, so the dialog's results reach the caller as
 * handler messages.
 */
package com.ralvovex.camera.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.adapter.ElementAdapter;
import com.ralvovex.element.Element;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import java.util.Vector;

public class SelectElementDialogLayout extends FrameLayout {
	
	int screenWidth;
	int screenHeight;
	public Handler mHandler;
	public TextView titleTextView;
	public ListView customListView;
	public ElementAdapter selectorAdapter;
	public Button cancelButton;

	
	public SelectElementDialogLayout(Context context, Handler handler, int screenWidth, int screenHeight, Vector<Element> filters, Vector<Element> effects, Vector<Mask> masks) {
		super(context);
		
		this.mHandler = handler;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		// Inflated without a parent, so these views only appear once addView attaches them at the
		// end of the constructor.
		View v = View.inflate(context, R.layout.element_dialog, null);
		titleTextView = (TextView) v.findViewById(R.id.selector_title);
		customListView = (ListView) v.findViewById(R.id.description);
		selectorAdapter = new ElementAdapter(context, mHandler, filters, effects, masks);
		customListView.setAdapter(selectorAdapter);

		cancelButton = (Button) v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Cancel sends HANDLER_ELEMENT_SELECTED with arg1 = arg2 = -1 to the handler.
				Message msg = new Message();
				// sendToTarget delivers the message to the handler set here.
				msg.setTarget(mHandler);
				msg.what = VideoillusionActivity.HANDLER_ELEMENT_SELECTED;
				msg.arg1 = -1;
				msg.arg2 = -1;
				msg.sendToTarget();
			}});

		addView(v);
	}
}
