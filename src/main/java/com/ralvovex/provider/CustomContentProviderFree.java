/*
 * Stores video records in one SQLite table and serves them through a content provider. insert adds
 * a row and returns its id URI, query returns either the row named by the URI's last path segment
 * or the rows matching the caller's selection, and delete removes the matching rows. openFile
 * finds a row's _data path through that same query and returns a read-only descriptor for the
 * file. Each insert and delete notifies the content resolver, so cursors registered by query can
 * refresh.
 */
package com.ralvovex.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class CustomContentProviderFree extends ContentProvider {
	public static final String AUTHORITY="com.ralvovex.provider.CustomContentProviderFree";
	private static final String TABLE_NAME="video";
	private static final String DATABASE_NAME="videos.db";
	private static final int DATABASE_VERSION=1;
	/**
	 * Base URI with no path; insert appends the new id, so row 7 becomes CONTENT_URI/7.
	 */
	public static final Uri CONTENT_URI=Uri.parse("content://"+AUTHORITY);

	private DatabaseHelper dbHelper;
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id uses AUTOINCREMENT, so SQLite never reuses the id of a deleted row; _data holds
			// the file path that openFile reads.
			String seq="CREATE TABLE "+TABLE_NAME+
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data"+
			" TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT,"+
			" date_added INTEGER, date_modified INTEGER, title TEXT, duration INTEGER,"+
			" description TEXT, datetaken INTEGER)";
			Log.i("vid","CREATE TABLE "+seq);
			db.execSQL(seq); 
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Kills the table and existing data
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			// Recreates the database with a new version
			onCreate(db);
		}
	}
	private SQLiteDatabase sqlDB;
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		// With a null selection SQLiteDatabase.delete removes every row; the change is announced
		// on the URI the caller passed, not on per-row URIs.
		SQLiteDatabase db=dbHelper.getWritableDatabase();		
		int count=db.delete(TABLE_NAME,selection,selectionArgs);
		// Notifies users of the change
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
    
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values){
		// SQLiteDatabase.insert returns -1 when the row is not written, and that takes the else
		// branch and throws, so a successful call never returns null.
		Uri _uri=null;
		sqlDB=dbHelper.getWritableDatabase();
		long rowID=sqlDB.insert(TABLE_NAME,"",values);
		//----- If record is added successfully
		if(rowID>0){ // get a content URI for the row
			_uri=ContentUris.appendId(CONTENT_URI.buildUpon(),rowID).build();
			getContext().getContentResolver().notifyChange(_uri, null);
		}else throw new SQLException("Failed to insert row into "+uri);
		return _uri;
	}	
   
	@Override
	public boolean onCreate() {
		//---simply get an instance of the database---
		dbHelper=new DatabaseHelper(getContext());
		// SQLiteOpenHelper opens nothing here; the database file is created, and
		// DatabaseHelper.onCreate runs, on the first getWritableDatabase or getReadableDatabase
		// call in the other methods.
		return (dbHelper==null)?false:true;
	}
	
	// Queries a single video by the id in the uri, or the whole table
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,String sortOrder) {
		SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		qb.setTables(TABLE_NAME);
		Log.i("vid","Uri real "+uri);
		Cursor c;
		// CONTENT_URI has no path segment, so the caller's selection is used; a URI such as
		// CONTENT_URI/5 ignores selection and selectionArgs and matches _id=5 instead.
		if(uri.getLastPathSegment()!=null){
			Log.i("vid","selection NOT NULL "+uri.getLastPathSegment());
			c = qb.query(
				db,			// database to query
				projection,	// columns to return from the query
				"_id=?", //columns for the where clause
				new String[]{uri.getLastPathSegment()},	// values for the where clause
				null,		// don't group the rows
				null,		// don't filter by row groups
				sortOrder	// sort order
			);
		}else{
			Log.i("vid","selection NULL");
			c = qb.query(
				db,			// database to query
				projection,	// columns to return from the query
				selection, //The columns for the where clause
				selectionArgs,	// The values for the where clause
				null,		// don't group the rows
				null,		// don't filter by row groups
				sortOrder	// sort order
			);
		}
		// tell the cursor to listen for changes to the URI
		c.setNotificationUri(getContext().getContentResolver(), uri);
		Log.i("vid","Cursor size "+c.getCount());
		return c;
	}
		
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		//---the uri in this case is like content://package name/1, where 1 is the id
		Log.i("vid","recibo file Uri: "+uri);
		// The resolver hands a URI on this authority back to query above, so the row is found by
		// the URI's last path segment.
		ContentResolver resolver=getContext().getContentResolver();
		String selection="_id=?";
		String[] selectionArgs=new String[]{uri.getLastPathSegment()};
		Cursor cursor=resolver.query(
			uri,     							// The uri to query
			null, 								// The columns to return from the query
			selection , 						// The columns for the where clause
			selectionArgs, 						// The values for the where clause
			null									// The sort order
		);			
		String path = null;
		Log.i("vid","cursor.getCount() "+cursor.getCount());
		// An unknown id gives an empty cursor; moveToFirst returns false and getString throws,
		// which is caught, leaving path null so FileNotFoundException is raised below.
		try {
			cursor.moveToFirst();
			// Full path of the video file
			path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		} catch (Exception e) {			
			Log.i("vid", "exception: "+e);
		}
		cursor.close();
		if(path==null) throw new FileNotFoundException("No video for "+uri);
		Log.i("vid","starting file "+path);
		// open the file as a file descriptor
		File file = new File(path);
		Log.i("vid","file exist "+file.exists());	
		// The requested mode is not consulted; the file is always opened read-only.
		return ParcelFileDescriptor.open(
 				file, ParcelFileDescriptor.MODE_READ_ONLY
 		);
	}
}
