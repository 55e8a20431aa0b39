/*
 * Confirmation dialog for deleting one file. It shows the file name above a summary string, and on
 * OK it posts a HANDLER_DELETE_END message carrying that name to the handler given at
 * construction, then closes; Cancel and touches outside only close it.
 */
package com.ralvovex.selector.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvovex.adapter.MoviesAdapter;
import com.ralvovex.videocamillusion.R;

/*
 * This is the delete dialog
 * You can select ok or cancel
 */
public class SelectorDeleteDialog extends Dialog{
	Handler mHandler;
	String fileName;
	TextView summaryTV;
	Activity activity;
	// Constructor
	public SelectorDeleteDialog(Activity activity,Handler mHandler,int screenWidth,int screenHeight) {
		super(activity, R.style.FullHeightDialog);
		this.mHandler=mHandler;
		this.activity=activity;
	}
	// Create dialog
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.selector_delete); //xml layout
		summaryTV=(TextView)findViewById(R.id.delete_summary);
		// setFileName can run before the layout exists, while summaryTV is still null, so calling
		// it again here fills the summary with the stored name.
		setFileName(fileName);
		Button okButton=(Button)findViewById(R.id.delete_ok);
		Button cancelButton=(Button)findViewById(R.id.delete_cancel);
		
		okButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Message msg=new Message();
				msg.setTarget(mHandler);
				msg.what=MoviesAdapter.HANDLER_DELETE_END;		
				// The handler gets the name as it stands when OK is pressed, so setFileName must
				// run before the dialog is shown.
				msg.obj=fileName;
				msg.sendToTarget();
				cancel();
			}
		});		
		cancelButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				cancel();
			}
		});
	}
	
	// Methods
	public void setFileName(String name){
		fileName=name;						
		if(summaryTV!=null)summaryTV.setText(fileName+"\n"+activity.getString(R.string.selector_delete_summary));
	}
}
