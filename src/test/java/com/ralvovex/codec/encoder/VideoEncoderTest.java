package com.ralvovex.codec.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvovex.AppTestSupport;
import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.managers.MediaManager;
import com.ralvovex.videocamillusion.PlayerActivity;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

	/** What the microphone gives: 2000 16-bit samples. */
	public static final byte[] FED = new byte[4000];
	static {
		for(int i = 0; i < FED.length; i++)
			FED[i] = (byte) (i * 7 + i / 251);
	}
	static CountDownLatch drained, released;

	/**
	 * The microphone gives FED, then waits, as if no more sound came, until released: the audio
	 * clock then stands still, so the frames keep the times the test gives them.
	 */
	static void feedMicrophone() {
		drained = new CountDownLatch(1);
		released = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				if(pos == FED.length) {
					drained.countDown();
					try {
						released.await(10, TimeUnit.SECONDS);
					} catch(InterruptedException e) {
					}
					return 0;
				}
				int n = Math.min(size, FED.length - pos);
				System.arraycopy(FED, pos, buffer, offset, n);
				pos += n;
				return n;
			}
		});
	}

	static ActivityController<VideoillusionActivity> start() {
		AppTestSupport.setUpDevice(false);
		ActivityController<VideoillusionActivity> controller = AppTestSupport.startCameraScreen();
		AppTestSupport.dismissPopup(controller.get());
		return controller;
	}

	/** Presses REC and waits until the microphone has given its sound. */
	static void rec(VideoillusionActivity activity) throws Exception {
		feedMicrophone();
		activity.findViewById(R.id.saveButton).performClick();
		if(VideoEncoder.getInstance().save_audio)
			assertTrue(drained.await(10, TimeUnit.SECONDS));
		else
			((Thread) AppTestSupport.field(VideoEncoder.getInstance(), "audioThread")).join();
	}

	/** Delivers count frames gapMs apart; returns when each was handed to the camera. */
	static long[] frames(VideoillusionActivity activity, int count, int gapMs) throws InterruptedException {
		long[] times = new long[count];
		for(int i = 0; i < count; i++) {
			if(i > 0)
				Thread.sleep(gapMs);
			times[i] = System.currentTimeMillis();
			AppTestSupport.deliverFrames(activity, 1);
		}
		return times;
	}

	/** Each frame lasts until the next one came, times the speed's factor; the last has no time. */
	static void assertDurations(VideoDecoder decoder, long[] times, float factor) {
		List<Integer> durations = decoder.sttsAtomData.samplesTime;
		assertEquals(times.length, durations.size());
		for(int i = 0; i + 1 < times.length; i++)
			assertEquals((times[i + 1] - times[i]) * factor, durations.get(i), 30);
		assertEquals(0, (int) durations.get(times.length - 1));
	}

	/** Presses stop; returns the movie's path. */
	static String stop(VideoillusionActivity activity) {
		released.countDown();
		activity.findViewById(R.id.saveButton).performClick();
		AppTestSupport.idle();
		return MediaManager.getDefaultStorage() + "/Videocamillusion/" + VideoEncoder.getInstance().fileName;
	}

	/** Records count frames gapMs apart from the camera screen; returns the movie's path. */
	public static String record(VideoillusionActivity activity, int count, int gapMs) throws Exception {
		rec(activity);
		frames(activity, count, gapMs);
		return stop(activity);
	}

	static VideoDecoder decode(String path) {
		VideoDecoder decoder = VideoDecoder.getInstance();
		decoder.setVideoName(path);
		decoder.decode();
		assertEquals(VideoDecoder.STATE_DECODE_OK, decoder.state);
		return decoder;
	}

	static byte[] sound(VideoDecoder decoder) throws Exception {
		byte[] data = new byte[decoder.maudAtomData.getDataSize()];
		RandomAccessFile file = new RandomAccessFile(decoder.uri, "r");
		file.seek(decoder.maudAtomData.getDataOffset());
		file.readFully(data);
		file.close();
		return data;
	}

	static String text(VideoillusionActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsAMovieWithTheSettings() throws Exception {
		ActivityController<VideoillusionActivity> controller = start();
		VideoillusionActivity activity = controller.get();
		Point size = AppTestSupport.preview(activity).cameraProperties.getSelectedCamera().getSelectedPreviewRes();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("audioquality", "3").putString("videoquality", "0").commit();
		controller.pause().resume();

		rec(activity);
		long[] times = frames(activity, 5, 300);
		VideoDecoder decoder = decode(stop(activity));
		assertEquals(5, decoder.numberOfFrames);
		assertEquals(size.x, decoder.videoWidth);
		assertEquals(size.y, decoder.videoHeight);
		assertDurations(decoder, times, 1);
		assertEquals("00:01", text(activity, R.id.counterTextView));
		assertTrue(decoder.hasAudio);
		assertEquals(11025, decoder.audioFreq);
		assertArrayEquals(FED, sound(decoder));
		long quality95Frame = decoder.getFrameSize(1) - decoder.getFrameSize(0);

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("audiosave", false).putString("videoquality", "5").commit();
		controller.pause().resume();
		decoder = decode(record(activity, 2, 100));
		assertFalse(decoder.hasAudio);
		assertTrue(decoder.getFrameSize(1) - decoder.getFrameSize(0) < quality95Frame);
	}

	@Test
	public void fastSpeedScalesTimesAndSoundAndIsLockedWhileRecording() throws Exception {
		VideoillusionActivity activity = start().get();
		activity.findViewById(R.id.speedButton).performClick();
		activity.findViewById(R.id.speedUpButton).performClick();
		assertEquals("1.33x", text(activity, R.id.speedRatioTextView));

		rec(activity);
		long[] times = frames(activity, 5, 300);
		activity.findViewById(R.id.speedButton).performClick();
		assertEquals(activity.getString(R.string.camera_no_speed_recording), AppTestSupport.toast(activity));
		VideoDecoder decoder = decode(stop(activity));

		assertDurations(decoder, times, 0.75f);
		// three samples out of four
		assertEquals(FED.length * 3 / 4, decoder.maudAtomData.getDataSize());
		assertEquals("1.33x", text(activity, R.id.speedRatioTextView));
	}

	@Test
	public void thumbnailShowsTheFirstFrameAndOpensThePlayer() throws Exception {
		VideoillusionActivity activity = start().get();
		String path = record(activity, 2, 100);

		ImageButton thumb = activity.findViewById(R.id.thumbButton);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		int max = activity.screenWidth / 6;
		assertTrue(shown.sameAs(MediaManager.getScaledBitmap(decode(path).getFrame(0), activity, max, max, false)));

		thumb.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(path, intent.getStringExtra("uri"));
	}

	@Test
	public void noSdCardOrNoAudioLeavesNoMovie() throws Exception {
		VideoillusionActivity activity = start().get();
		String folder = MediaManager.getDefaultStorage() + "/Videocamillusion/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.saveButton).performClick();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.camera_no_sd), AppTestSupport.toast(activity));
		assertEquals(VideoEncoder.State.STOPPED, VideoEncoder.getInstance().state);
		assertEquals(0, MediaManager.checkVideoFiles(folder).length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone in use");
			}
		});
		activity.findViewById(R.id.saveButton).performClick();
		((Thread) AppTestSupport.field(VideoEncoder.getInstance(), "audioThread")).join();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.camera_no_audio), AppTestSupport.toast(activity));
		assertEquals(VideoEncoder.State.STOPPED, VideoEncoder.getInstance().state);
		assertEquals(0, MediaManager.checkVideoFiles(folder).length);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.thumbButton).getVisibility());
	}
}
