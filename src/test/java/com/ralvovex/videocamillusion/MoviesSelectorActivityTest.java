/*
 * Checks the gallery of recorded movies: its rows, thumbnails, play, delete, rename and share.
 * Before each test the camera screen is opened with sound saving off, and record makes a real
 * two-frame movie through it. openGallery starts the gallery from the intent the camera's gallery
 * button sends and builds its list rows, so row can find them by file name. The helpers read the
 * shared encoder and the gallery's adapter, so the order is record, then openGallery, then the row
 * actions.
 */
package com.ralvovex.videocamillusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.AppTestSupport;
import com.ralvovex.adapter.MoviesAdapter;
import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.codec.encoder.VideoEncoder;
import com.ralvovex.managers.MediaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoviesSelectorActivityTest {

	VideoillusionActivity camera;
	MoviesSelectorActivity gallery;
	String folder;

	/** The camera screen, ready to record movies without sound. */
	@Before
	public void startCamera() {
		AppTestSupport.setUpDevice(false);
		ActivityController<VideoillusionActivity> controller = AppTestSupport.startCameraScreen();
		camera = controller.get();
		AppTestSupport.dismissPopup(camera);
		// With sound off the audio thread ends on its own, so record can join it.
		PreferenceManager.getDefaultSharedPreferences(camera).edit().putBoolean("audiosave", false).commit();
		controller.pause().resume();
		folder = MediaManager.getDefaultStorage() + "/Videocamillusion/";
	}

	/** Records a movie of two frames from the camera screen. */
	private File record() throws Exception {
		camera.findViewById(R.id.saveButton).performClick();
		((Thread) AppTestSupport.field(VideoEncoder.getInstance(), "audioThread")).join();
		AppTestSupport.deliverFrames(camera, 2);
		camera.findViewById(R.id.saveButton).performClick();
		AppTestSupport.idle();
		// The encoder's fileName names the file just written.
		return new File(folder + VideoEncoder.getInstance().fileName);
	}

	/** A file that is no movie. */
	private void junk(String name) throws Exception {
		FileOutputStream out = new FileOutputStream(folder + name);
		// 100 zero bytes: a .mov name with no movie in it.
		out.write(new byte[100]);
		out.close();
	}

	/** Opens the gallery from the camera screen's button; returns its list with the rows built. */
	private ListView openGallery() {
		camera.findViewById(R.id.galleryButton).performClick();
		Intent intent = shadowOf(camera).getNextStartedActivity();
		// The gallery is built from the intent the button sent, so its extras are the ones the
		// camera screen gives.
		gallery = Robolectric.buildActivity(MoviesSelectorActivity.class, intent).setup().get();
		ListView list = gallery.getListView();
		// ListView makes no children without a layout pass under Robolectric; populateItems builds
		// them so getChildAt works.
		shadowOf(list).populateItems();
		return list;
	}

	private View row(ListView list, String name) {
		// Matches rows by the file name their text view shows, and returns null when none matches.
		for(int i = 0; i < list.getChildCount(); i++)
			if(name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textFileName)).getText().toString()))
				return list.getChildAt(i);
		return null;
	}

	/** Renames a movie through its row's rename dialog; returns the text the dialog first held. */
	private String rename(ListView list, String from, String to) {
		row(list, from).findViewById(R.id.selector_rename).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.rename_edittext);
		// Kept before the new text is set, to check what the dialog first offered.
		String shown = edit.getText().toString();
		edit.setText(to);
		dialog.findViewById(R.id.rename_ok).performClick();
		AppTestSupport.idle();
		// Rows are built again after the rename so row can find the new name.
		shadowOf(list).populateItems();
		return shown;
	}

	private String toast() {
		// The message is read from the adapter's toastTV, the view its toast shows; the result is
		// null when no toast was shown.
		return ShadowToast.getLatestToast() == null ? null : ((MoviesAdapter) gallery.getListAdapter()).toastTV.getText().toString();
	}

	private File thumb(File movie) {
		// The cache key is the md5 of the name followed by the length in bytes, so a new name or
		// size gives a different file.
		return new File(folder + ".thumb/" + MediaManager.md5(movie.getName() + movie.length()));
	}

	@Test
	public void listsMoviesWithSizesAndThumbnailsAndTapPlays() throws Exception {
		File[] movies = {record(), record()};
		// the recorder cached both thumbnails; the gallery makes the first one again
		thumb(movies[0]).delete();
		ListView list = openGallery();
		// Two rows, one for each movie.
		assertEquals(2, list.getChildCount());
		int max = camera.screenWidth / 6;
		for(File movie : movies) {
			View row = row(list, movie.getName());
			// The size is shown in whole KB, the length / 1024 rounded down.
			assertEquals(movie.length() / 1024 + " KB", ((TextView) row.findViewById(R.id.textFileSize)).getText().toString());
			// a thumbnail of the first frame, a sixth of the screen wide, cached in .thumb
			VideoDecoder decoder = VideoDecoder.getInstance();
			decoder.setVideoName(movie.getPath());
			decoder.decode();
			Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.selector_thumb)).getDrawable()).getBitmap();
			assertEquals(max, shown.getWidth());
			// The height keeps the frame's aspect: with max 80 and a 320x240 movie it is round(80
			// * 240 / 320) = 60.
			assertEquals(Math.round(max * decoder.videoHeight / (float) decoder.videoWidth), shown.getHeight());
			// This also holds for the first movie, whose thumbnail was deleted before the gallery
			// opened.
			assertTrue(thumb(movie).exists());
		}
		// A tap on a row must start the player with that movie.
		row(list, movies[1].getName()).performClick();
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(movies[1].getPath(), play.getStringExtra("uri"));
	}

	@Test
	public void deleteAsksThenRemovesFileThumbnailAndRow() throws Exception {
		File movie = record();
		ListView list = openGallery();
		File thumb = thumb(movie);
		assertNotNull(MediaManager.checkVideoInDB(gallery, movie.getPath()));
		row(list, movie.getName()).findViewById(R.id.selector_waste).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's summary starts with the file name.
		assertTrue(((TextView) dialog.findViewById(R.id.delete_summary)).getText().toString().startsWith(movie.getName()));
		dialog.findViewById(R.id.delete_ok).performClick();
		AppTestSupport.idle();
		// Both the file and its cached thumbnail are gone.
		assertFalse(movie.exists() || thumb.exists());
		assertNull(MediaManager.checkVideoInDB(gallery, movie.getPath()));
		// The adapter holds no rows after the delete.
		assertEquals(0, gallery.getListAdapter().getCount());
	}

	@Test
	public void renameDropsOldThumbnailAndRowAndRefusesATakenName() throws Exception {
		File movie = record();
		junk("taken.mov");
		ListView list = openGallery();
		File thumb = thumb(movie);
		// The dialog offers the name without .mov, and the rename adds .mov back.
		assertEquals(movie.getName().replace(".mov", ""), rename(list, movie.getName(), "holiday"));
		File renamed = new File(folder + "holiday.mov");
		assertTrue(renamed.exists());
		// The old thumbnail and the old database row go with the old name.
		assertFalse(movie.exists() || thumb.exists());
		assertNull(MediaManager.checkVideoInDB(gallery, movie.getPath()));

		// taken.mov already exists, so the rename is refused with a toast; holiday.mov stays and
		// taken.mov keeps its 100 bytes.
		rename(list, "holiday.mov", "taken");
		assertEquals(gallery.getString(R.string.selector_error_rename_exist), toast());
		assertTrue(renamed.exists());
		assertEquals(100, new File(folder + "taken.mov").length());
	}

	@Test
	public void damagedMovieGivesToast() throws Exception {
		junk("bad.mov");
		// A file that does not decode gives a toast and starts no player.
		row(openGallery(), "bad.mov").performClick();
		assertEquals(gallery.getString(R.string.selector_error_file_damaged), toast());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void shareSendsTheMovieThroughAChooserAlsoAfterARename() throws Exception {
		// The movie's bytes, read before the rename, to compare with what the share gives.
		byte[] bytes = Files.readAllBytes(record().toPath());
		ListView list = openGallery();
		// Renamed first, so the share must follow the new name.
		rename(list, VideoEncoder.getInstance().fileName, "holiday");
		row(list, "holiday.mov").findViewById(R.id.selector_upload).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// the receiving app reads the movie through the URI (not closed: Robolectric's close of a
		// ParcelFileDescriptor needs java.io opened to it)
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] read = new byte[bytes.length];
		new DataInputStream(new FileInputStream(gallery.getContentResolver().openFileDescriptor(stream, "r").getFileDescriptor())).readFully(read);
		// The receiver must read exactly the movie's bytes.
		assertArrayEquals(bytes, read);
	}
}
