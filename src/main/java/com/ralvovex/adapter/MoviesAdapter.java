/*
 * Lists the movie files found in the app's Videocamillusion folder on default storage and lets the
 * user play, share, rename or delete each one. getView shows each file's name and size. It also
 * caches a thumbnail under .thumb, named by the MD5 of the file name followed by its size and made
 * by decoding frame 0 through the shared VideoDecoder. The delete and rename dialogs receive the
 * adapter's own Handler. Its HANDLER_DELETE_END and HANDLER_RENAME_END messages make the adapter
 * change the file, its thumbnail and its database entry, then rescan the folder and refresh the
 * list.
 */
package com.ralvovex.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.managers.MediaManager;
import com.ralvovex.provider.CustomContentProviderFree;
import com.ralvovex.selector.ui.SelectorDeleteDialog;
import com.ralvovex.selector.ui.SelectorRenameDialog;
import com.ralvovex.videocamillusion.PlayerActivity;
import com.ralvovex.videocamillusion.R;

import java.io.File;
import java.io.IOException;

public class MoviesAdapter extends BaseAdapter{
	
	private Activity    mContext;
	
	/**
	 * Snapshot of the folder from checkVideoFiles; it may be null, which getCount treats as an
	 * empty list, and it is replaced after each delete or rename.
	 */
	MediaManager.MyFile[]    		fileNames;
	
	public   final static int HANDLER_RENAME_END = 1;
	public   final static int HANDLER_DELETE_END = 2;
	Handler mHandler;
	
    int screenWidth;
    int screenHeight;	
    
	SelectorDeleteDialog deleteDialog;
	SelectorRenameDialog renameDialog;	
	
	LayoutInflater inflater;
	Toast      infoMsg;     
	View 	   toastView;
	public TextView   toastTV;    
	
	VideoDecoder decoder;

	public MoviesAdapter(Activity context,int w,int h) {
		mContext = context;
		screenWidth=w;
		screenHeight=h;

		// The thumbnail folder is created up front because getView saves thumbnails into it.
		MediaManager.createFolderStructure(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/");

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_RENAME_END:{
					// The rename message carries a two-string array: the current file name, then
					// the new base name, to which .mov is appended here; for example a.mov and
					// clip become a rename to clip.mov.
					String[] complexObject=(String[])msg.obj;  
					String fromName=complexObject[0];
					String toName=complexObject[1];
					Log.i("vid","rename from "+fromName+" to "+toName);      
					renameFile(fromName,toName+".mov");	    			  							
				}break;

				case HANDLER_DELETE_END:	    			 
					deleteFile((String)msg.obj);	    			  		
					break;
				}
			}

		};				
		fileNames=MediaManager.checkVideoFiles(MediaManager.getDefaultStorage()+"/Videocamillusion/");
		deleteDialog = new SelectorDeleteDialog(mContext,mHandler,screenWidth,screenHeight);   
		renameDialog = new SelectorRenameDialog(mContext,mHandler,screenWidth,screenHeight);   

		// TOAST Personalizzato
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoMsg = Toast.makeText(mContext.getApplicationContext(), "", Toast.LENGTH_SHORT);
		toastView = inflater.inflate(R.layout.toast, null);                       
		toastView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog));
		infoMsg.setView(toastView);
		toastTV = (TextView) toastView.findViewById(R.id.toastTextView);
		infoMsg.setGravity(Gravity.CENTER,0,0);	

		// getInstance gives one decoder that thumbnail generation and the play click both reset
		// with setVideoName, so it holds whichever file was decoded last.
		decoder=VideoDecoder.getInstance();
	}

	@Override
	public int getCount() {
		int num=0;
		if(fileNames!=null)
			num=fileNames.length;
		return num;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the file entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        if (v == null) {
            v = View.inflate(mContext, R.layout.selector, null);
        }
        
        final TextView tt = (TextView) v.findViewById(R.id.textFileName);
        tt.setText(fileNames[position].name);
        
        TextView ts = (TextView) v.findViewById(R.id.textFileSize);
        ts.setText(fileNames[position].sizeFormated);

        // GENERO L'ICONA
        String fullID=fileNames[position].name+fileNames[position].size;
        // A thumbnail is made only when no cached file exists under this key, so a file whose name
        // or size changes gets a new thumbnail.
        File f=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/"+MediaManager.md5(fullID));
        if(!f.exists() ){        	
        	Log.i("vid", "ICON: "+fileNames[position].name);
        	decoder.setVideoName(MediaManager.getDefaultStorage()+"/Videocamillusion/"+fileNames[position].name);
        	decoder.decode();        	
        	
        	// Genero la miniatura di 1/6
        	int MAX=screenWidth/6;        	
        	
        	Bitmap bitmap = null;
			try {
				bitmap = MediaManager.getScaledBitmap(decoder.getFrame(0),mContext,MAX,MAX,false);
			}
			catch (Exception ex) {
			}
			
			// Any failure reading or scaling frame 0 leaves bitmap null, so the error image is
			// saved instead and the file is not decoded again on later calls.
			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumb_error);

			MediaManager.saveCacheThumb(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/"+MediaManager.md5(fullID), bitmap);
	    	// The generated bitmap is recycled once saved; the row shows the copy decoded back
	    	// from the cache file below.
	    	bitmap.recycle();   
        }
        Bitmap fastThumb=BitmapFactory.decodeFile(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/"+MediaManager.md5(fullID));        
        ImageView iconImage=(ImageView)v.findViewById(R.id.selector_thumb);
        iconImage.setImageBitmap(fastThumb);
    
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row's own TextView gives the name the row shows at the moment of the click.
				// The shared decoder is reset to this file, and only STATE_DECODE_OK opens the player.
				String fullPath=MediaManager.getDefaultStorage()+"/Videocamillusion/"+tt.getText();
				decoder.setVideoName(fullPath);
				decoder.decode();
				if(decoder.state==VideoDecoder.STATE_DECODE_OK){
					Intent intent=new Intent(mContext.getApplication(),PlayerActivity.class);
					intent.putExtra("uri", fullPath);
					mContext.startActivity(intent);					
				}else{
					showToast(mContext.getString(R.string.selector_error_file_damaged));
				}
			}
		});
        
        (v.findViewById(R.id.selector_waste)).setTag(fileNames[position].name);        
        (v.findViewById(R.id.selector_waste)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The tag holds the file name captured when this row was bound, because the row
				// view can be reused for another position.
				deleteDialog.setFileName((String)(v).getTag());
				deleteDialog.show();
				Log.i("vid","waste");        				
			}
		});
        
        (v.findViewById(R.id.selector_upload)).setTag(fileNames[position].name);        
		(v.findViewById(R.id.selector_upload)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAction((String)(v).getTag());						
			}
		});
		
		(v.findViewById(R.id.selector_rename)).setTag(fileNames[position].name);
		(v.findViewById(R.id.selector_rename)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renameDialog.setFileName((String)(v).getTag());
				renameDialog.show();
			}
		});       
        return v;

    } 

	protected void shareAction(String name) {	
		String completeName=MediaManager.getDefaultStorage()+"/Videocamillusion/"+name;
		Log.i("vid", "upload: "+completeName);
		// The movie's row in the app's own provider is sent, with read permission granted; the
		// provider opens its file. (Apps may not add rows with a file path to the MediaStore.)
    	Uri videoURI = Uri.withAppendedPath(CustomContentProviderFree.CONTENT_URI, MediaManager.checkVideoInDB(mContext, completeName));
    	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);  
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("video/mov");
		intent.putExtra(Intent.EXTRA_STREAM, videoURI);
		Log.i("vid","Send uri "+videoURI);
		// Without a matching receiver the chooser cannot start and the exception is ignored, so
		// the share does nothing.
		try {
			mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.selector_upload)));
		} catch (ActivityNotFoundException ex) {
		}
	}  
	
	private void deleteFile(String name) {		
		boolean isOk=true;		
		long    length=0;
		// Elimino il video dalla cartella specifica
		File f=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/"+name);
		// The file length is read before deleting because the thumbnail key is the name followed
		// by that length.
		if(f.exists()){
			length=f.length();
			f.delete();			
			Log.i("vid","Delete ok "+name);											
		}else{
			isOk=false;
			Log.i("vid","Delete error "+name);
		}
		// Elimino la miniatura
        if(isOk){
        	// Only reached when the movie existed, since the key needs its length.
        	File thumb=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/"+MediaManager.md5(name+length));        	
        	if(thumb.exists()){
        		thumb.delete();
        		Log.i("vid","Delete thumb OK");					
        	}else{
        		Log.i("vid","Delete thumb error "+name);					
        	}
        }

        // Elimino il video dalla collection
		String ID=MediaManager.checkVideoInDB(mContext,MediaManager.getDefaultStorage()+"/Videocamillusion/"+name);    			
		// The database entry is looked up by full path and removed even if the file itself was
		// already gone.
		if(ID==null){
			Log.i("vid","Not in DB");
		}else{
			int deleted=MediaManager.deleteVideoInDB(mContext, ID);
			Log.i("vid","Deleted from DB "+deleted);						
		}	
		// Ricreo l'array senza il video selezionato
		fileNames=MediaManager.checkVideoFiles(MediaManager.getDefaultStorage()+"/Videocamillusion/");
		// Rescanning the folder rather than removing one entry keeps fileNames in step with what
		// is on disk.
		notifyDataSetChanged();
	}
	
	/**
	 * Questo metodo modifica il nome del filmato
	 * @param fromName
	 * @param toName
	 */
	private void renameFile(String fromName,String toName) {	
		
		// An existing target stops the rename with a toast before the source is touched, so no
		// file is overwritten.
		File newFile=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/"+toName);
		if(newFile.exists()){
			showToast(mContext.getString(R.string.selector_error_rename_exist));
			return;
		}
		File oldFile=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/"+fromName);
		try{
			if(oldFile.exists()){		
			  // A false result from renameTo is turned into an exception, so the catch below logs
			  // it and the old thumbnail and database entry are left alone.
			  if(!oldFile.renameTo(newFile)) throw new IOException("rename refused");
			  Log.i("vid","Rename OK");
			  // The renamed file has the same length as before, so newFile.length() together with
			  // the old name rebuilds the old thumbnail key.
			  deleteOldThumb(fromName,newFile.length());
			  // The movie keeps its row in the database, under its new path.
			  MediaManager.saveVideoEntry(mContext, newFile.getPath(), toName);
			}
		}catch (Exception e) {			
			Log.i("vid","Rename error");
		}
		// The folder is rescanned even after a failed rename, so the list reflects what is on
		// disk.
		fileNames=MediaManager.checkVideoFiles(MediaManager.getDefaultStorage()+"/Videocamillusion/");
		notifyDataSetChanged();
	}	
	
	/**
	 * Questo metodo cancella la vecchia miniatura e rimuove il campo dalla collection
	 * @param fromName
	 * @param length
	 */
	private void deleteOldThumb(String fromName,long length) {
		
		// Elimino la miniatura
		File thumb=new File(MediaManager.getDefaultStorage()+"/Videocamillusion/.thumb/"+MediaManager.md5(fromName+length));        	
		// A missing thumbnail is only logged; the database cleanup below still runs.
		if(thumb.exists()){
			thumb.delete();
			Log.i("vid","Delete thumb OK");					
		}else{
			Log.i("vid","Delete thumb error "+fromName);					
		}	        	

		// The old path's entry is removed here; renameFile then saves a new entry for the new
		// path.
		String ID=MediaManager.checkVideoInDB(mContext,MediaManager.getDefaultStorage()+"/Videocamillusion/"+fromName);    			
		if(ID==null){
			Log.i("vid","Not in DB");
		}else{
			int deleted=MediaManager.deleteVideoInDB(mContext, ID);
			Log.i("vid","Deleted from DB "+deleted);						
		}	
	}	
	
	public void showToast(String str){
		// One Toast with a custom centered view is reused, so each call replaces the text of the
		// shared message.
		toastTV.setText(str);       
		infoMsg.show();		
	}      	

}
