/*
 * Manages the movie folder and the app's movie database. checkVideoFiles lists the .mov files
 * newest first as MyFile entries. saveVideoEntry, checkVideoInDB, deleteVideoInDB and fixDatabase
 * keep CustomContentProviderFree rows in step with the files, reading the cursor of allVideos by
 * column position. The remaining helpers create and empty folders, hash names with MD5, and scale
 * and save thumbnail bitmaps.
 */
package com.ralvovex.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.ralvovex.provider.CustomContentProviderFree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Movie files, cached thumbnails and the movie database (the app's CustomContentProviderFree).
 */
public class MediaManager {

	/**
	 * One movie of the folder: name, size in bytes and size as shown in the gallery.
	 */
	public static class MyFile {
		public String name;
		public long size;
		public String sizeFormated;

		MyFile(String name, long size) {
			this.name = name;
			this.size = size;
			// Below 1 MiB, sizes are whole KB by integer division (524288 shows as "512 KB");
			// otherwise one decimal of MB (1572864 shows as "1.5 MB"). Locale.US keeps the point
			// as the decimal sign.
			sizeFormated = size < 1048576 ? size / 1024 + " KB" : String.format(Locale.US, "%.1f MB", size / 1048576f);
		}
	}

	public static String getDefaultStorage() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static void createFolderStructure(String path) {
		// Creates missing parent folders too; an existing folder is left as it is.
		new File(path).mkdirs();
	}

	/**
	 * Deletes the files in the folder; the folder stays.
	 */
	public static void deleteFolder(String path) {
		// listFiles returns null when the path is not a folder. Subfolders that are not empty
		// stay, because File.delete fails on them.
		File[] files = new File(path).listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Lowercase hex MD5 of the text.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 reads the digest as positive, and %032x restores leading zeros, so the
			// result is always 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The bitmap scaled to fit inside maxW x maxH, keeping its aspect ratio.
	 */
	public static Bitmap getScaledBitmap(Bitmap bitmap, Context context, int maxW, int maxH, boolean filter) {
		// The smaller ratio makes both sides fit, so a 1280x720 bitmap in 320x240 is scaled by
		// min(0.25, 0.333) to 320x180. A smaller bitmap is enlarged the same way.
		float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), filter);
	}

	public static void saveCacheThumb(String path, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.i("vid", "Thumb not saved " + e);
		}
	}

	/**
	 * The .mov files of the folder, newest first.
	 */
	public static MyFile[] checkVideoFiles(String folder) {
		// The ".mov" match is case-sensitive.
		File[] files = new File(folder).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".mov");
			}
		});
		if (files == null)
			return new MyFile[0];
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// Comparing b to a sorts the newest file first.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		MyFile[] result = new MyFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new MyFile(files[i].getName(), files[i].length());
		return result;
	}

	public static void saveVideoEntry(Context context, String path, String name) {
		File file = new File(path);
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("_display_name", name);
		values.put("title", name);
		values.put("_size", file.length());
		values.put("mime_type", "video/quicktime");
		// date_added and date_modified are stored in seconds; datetaken is stored in ms.
		values.put("date_added", now / 1000);
		values.put("date_modified", file.lastModified() / 1000);
		values.put("datetaken", now);
		Log.i("vid", "Video entry " + context.getContentResolver().insert(CustomContentProviderFree.CONTENT_URI, values));
	}

	/**
	 * The _id of the row whose _data is the path, or null. The provider's whole-table query
	 * takes no selection arguments, so the rows are compared here.
	 */
	public static String checkVideoInDB(Context context, String path) {
		String id = null;
		Cursor c = allVideos(context);
		// Stops at the first row whose _data equals the path.
		while (id == null && c.moveToNext())
			if (path.equals(c.getString(1)))
				id = c.getString(0);
		c.close();
		return id;
	}

	public static int deleteVideoInDB(Context context, String id) {
		return context.getContentResolver().delete(CustomContentProviderFree.CONTENT_URI, "_id=?", new String[]{id});
	}

	/**
	 * Removes the rows whose file is gone and adds a row for each movie of the folder without one.
	 */
	public static void fixDatabase(Context context, String folder) {
		HashSet<String> paths = new HashSet<String>();
		Cursor c = allVideos(context);
		while (c.moveToNext()) {
			// A row whose file still exists keeps its path, and the loop below skips that path.
			if (new File(c.getString(1)).exists())
				paths.add(c.getString(1));
			else
				deleteVideoInDB(context, c.getString(0));
		}
		c.close();
		for (MyFile f : checkVideoFiles(folder))
			if (!paths.contains(folder + f.name))
				saveVideoEntry(context, folder + f.name, f.name);
	}

	private static Cursor allVideos(Context context) {
		// The projection order fixes index 0 as _id and 1 as _data for every reader above.
		return context.getContentResolver().query(CustomContentProviderFree.CONTENT_URI, new String[]{"_id", "_data"}, null, null, null);
	}
}
