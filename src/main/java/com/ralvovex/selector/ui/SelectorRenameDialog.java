/*
 * Rename dialog: it puts the current file name, minus its extension, into an edit field. On OK it
 * posts a HANDLER_RENAME_END message whose obj is a String array of the old full name and the
 * typed new name. setFileName may be called before or after the dialog is first shown.
 */
package com.ralvovex.selector.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralvovex.adapter.MoviesAdapter;
import com.ralvovex.videocamillusion.R;

/*
 * This is the rename dialog
 * You can select ok or cancel
 */
public class SelectorRenameDialog extends Dialog{
	Handler mHandler;
	String fileName;
	EditText editText;
	// Constructor
	public SelectorRenameDialog(Activity activity,Handler mHandler,int screenWidth,int screenHeight) {
		super(activity, R.style.FullHeightDialog);
		this.mHandler=mHandler;
		fileName="";
	}
	// Create dialog
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.selector_rename);
		Button okButton=(Button)findViewById(R.id.rename_ok);
		Button cancelButton=(Button)findViewById(R.id.rename_cancel);
		editText = (EditText) findViewById(R.id.rename_edittext);
		setEditText();			
		okButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Message msg=new Message();
				msg.setTarget(mHandler);			
				msg.what=MoviesAdapter.HANDLER_RENAME_END;	
				// Element 0 keeps its extension and element 1 has none; for example, "clip.mp4"
				// edited to "holiday" gives {"clip.mp4","holiday"}.
				msg.obj=new String[]{fileName, editText.getText().toString()};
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
		if(editText!=null)setEditText();
	}
	// Shows the file name without its 4-character extension
	private void setEditText(){
		// Drops exactly the last four characters ("clip.mp4" becomes "clip"), so the name must be
		// at least four characters long; the cursor then goes to the end of the text.
		editText.setText(fileName.substring(0,fileName.length()-4));
		editText.setSelection(editText.getText().length());
	}
}
