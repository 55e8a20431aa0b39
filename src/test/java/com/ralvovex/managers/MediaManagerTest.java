/*
 * Checks the movie bookkeeping: the content provider's rows, the file listing, the first-run
 * repair of the database and the settings action that deletes the thumbnail cache. setUp makes the
 * movie folder with its .thumb subfolder under the default storage before each test. movie writes
 * a file whose first bytes are its own name, with a chosen length and modification time, so size,
 * order and content can all be checked.
 */
package com.ralvovex.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;

import com.ralvovex.AppTestSupport;
import com.ralvovex.provider.CustomContentProviderFree;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

	Context context;
	String folder;

	@Before
	public void setUp() {
		AppTestSupport.setUpDevice(false);
		context = RuntimeEnvironment.getApplication();
		folder = MediaManager.getDefaultStorage() + "/Videocamillusion/";
		MediaManager.createFolderStructure(folder + ".thumb/");
	}

	private File movie(String name, long length, long modified) throws Exception {
		File f = new File(folder + name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.write(name.getBytes());
		// The name is written first and then the length is set, which pads with zero bytes or cuts
		// the file; the modification time orders the listing.
		raf.setLength(length);
		raf.close();
		f.setLastModified(modified);
		return f;
	}

	/** Insert, query by id and whole table, openFile of the row's file, delete. */
	@Test
	public void providerKeepsMovieRows() throws Exception {
		File f = movie("a.mov", 100, 1000000000000L);
		// b.mov gets a row but no file; the last assert shows its row is kept.
		MediaManager.saveVideoEntry(context, folder + "b.mov", "b.mov");
		MediaManager.saveVideoEntry(context, f.getPath(), "a.mov");
		// checkVideoInDB returns the row id as a string, or null when no row has that path.
		String id = MediaManager.checkVideoInDB(context, f.getPath());
		assertNotNull(id);
		assertNull(MediaManager.checkVideoInDB(context, folder + "c.mov"));

		ContentResolver resolver = context.getContentResolver();
		// A single row is addressed by appending its id to the content URI.
		Uri row = Uri.withAppendedPath(CustomContentProviderFree.CONTENT_URI, id);
		Cursor c = resolver.query(row, null, null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(f.getPath(), c.getString(c.getColumnIndex("_data")));
		// _size holds the file's length, 100.
		assertEquals(100, c.getLong(c.getColumnIndex("_size")));
		c.close();
		// Not closed: closing a ParcelFileDescriptor under Robolectric needs java.io opened to it.
		InputStream in = new FileInputStream(resolver.openFileDescriptor(row, "r").getFileDescriptor());
		// The provider opens the row's file, so its first five bytes are the name movie wrote.
		byte[] start = new byte[5];
		assertEquals(5, in.read(start));
		assertEquals("a.mov", new String(start));
		// A selection on _data finds the same row through the whole table.
		c = resolver.query(CustomContentProviderFree.CONTENT_URI, null, "_data=?", new String[] {f.getPath()}, null);
		assertEquals(1, c.getCount());
		c.close();
		try {
			// An id with no row must throw FileNotFoundException.
			resolver.openFileDescriptor(Uri.withAppendedPath(CustomContentProviderFree.CONTENT_URI, "999"), "r");
			fail();
		} catch(FileNotFoundException e) {
		}

		// Deleting returns the number of rows removed, one here, and b.mov's row stays.
		assertEquals(1, MediaManager.deleteVideoInDB(context, id));
		assertNull(MediaManager.checkVideoInDB(context, f.getPath()));
		assertNotNull(MediaManager.checkVideoInDB(context, folder + "b.mov"));
	}

	/** On the first run the camera screen drops the row of a gone movie and adds the missing one. */
	@Test
	public void firstRunFixesDatabase() throws Exception {
		// A row for a file that does not exist, and a file that has no row.
		MediaManager.saveVideoEntry(context, folder + "gone.mov", "gone.mov");
		movie("here.mov", 10, 1000000000000L);
		// Opening the camera screen runs the repair.
		AppTestSupport.startCameraScreen();
		assertNull(MediaManager.checkVideoInDB(context, folder + "gone.mov"));
		assertNotNull(MediaManager.checkVideoInDB(context, folder + "here.mov"));
	}

	@Test
	public void checkVideoFilesListsMoviesNewestFirst() throws Exception {
		// notes.txt is the newest file but is no movie, so it is not listed. new.mov is 1572864 /
		// 1048576 = 1.5 MB and old.mov is 2048 / 1024 = 2 KB.
		movie("old.mov", 2048, 1000000000000L);
		movie("new.mov", 1572864, 1000000100000L);
		movie("notes.txt", 10, 1000000200000L);
		MediaManager.MyFile[] files = MediaManager.checkVideoFiles(folder);
		assertEquals(2, files.length);
		assertArrayEquals(new Object[] {"new.mov", 1572864L, "1.5 MB", "old.mov", 2048L, "2 KB"}, new Object[] {
				files[0].name, files[0].size, files[0].sizeFormated, files[1].name, files[1].size, files[1].sizeFormated});
	}

	/** Settings > delete thumbnail cache empties .thumb in its own thread, then says so. */
	@Test
	public void settingsDeletesThumbnailCache() throws Exception {
		// A cached thumbnail named by the md5 of the name followed by the length, here a.mov of
		// 100 bytes.
		new FileOutputStream(folder + ".thumb/" + MediaManager.md5("a.mov100")).close();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference del = settings.findPreference("deletevideothumb");
		del.getOnPreferenceClickListener().onPreferenceClick(del);
		String done = settings.getString(R.string.config_delete_video_thumb_ok);
		// Polls the screen's isDeletingCache flag up to 100 times, 50 ms apart, about 5 s in all.
		for(int i = 0; i < 100 && (Boolean) AppTestSupport.field(settings, "isDeletingCache"); i++)
			Thread.sleep(50);
		// the toast is shown on the screen's own thread
		assertNull(ShadowToast.getLatestToast());
		// Running the main thread's queue shows the toast.
		AppTestSupport.idle();
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(folder + ".thumb/").list().length);
	}
}
