/*
 * Drives the camera screen through whole recordings under Robolectric, then decodes each movie
 * file the encoder wrote and checks it. A shadow microphone gives a known ramp of samples in real
 * time, and the ramp's upper bit turns on at a chosen wall-clock moment. The helpers rec, frames
 * and stop press REC, hand frames to the camera at known times and stop. The asserts compare the
 * frame durations and where the sound steps up against those times. The encoder and decoder are
 * reached through getInstance, so each helper reads what the one before left, and rec must come
 * before frames and stop.
 */
package com.ralvovex.codec.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

	/** When the microphone's signal steps up (wall-clock ms). */
	static volatile long stepTime;

	/**
	 * A microphone that gives its sound in real time, 256 samples a read: sample i is i & 0x3FFF,
	 * plus 0x4000 when it was captured at or after stepTime.
	 */
	static void feedMicrophone() {
		// Until frames sets a real time, no sample's time reaches stepTime, so the signal stays
		// low. The field is volatile so a write from the test thread is seen by the thread that
		// reads samples.
		stepTime = Long.MAX_VALUE;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// start is the wall time of the first read and pos counts the samples given so far;
			// together they place sample pos at start + pos * 1000 / freq ms.
			long start, pos;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Read on every call, so the sample clock follows the encoder's current
				// audio_freq.
				int freq = VideoEncoder.getInstance().audio_freq;
				// A start of 0 marks the first read, so the clock starts when the sound is first
				// read, not when the source is set.
				if(start == 0)
					start = System.currentTimeMillis();
				// size is in bytes and each sample takes two, so 4096 bytes give min(2048, 256) =
				// 256 samples and 100 bytes give 50.
				int n = Math.min(size / 2, 256);
				try {
					// Sleeps until the last of these n samples would have been captured: at 11025
					// Hz, pos 0 and n 256 wait until start + 256000 / 11025 = start + 23 ms in
					// integer math. A negative wait is clamped to zero, so a late read returns at
					// once.
					Thread.sleep(Math.max(0, start + (pos + n) * 1000 / freq - System.currentTimeMillis()));
				} catch(InterruptedException e) {
				}
				for(int i = 0; i < n; i++, pos++) {
					// The low 14 bits count up and wrap at 16384, and bit 14 (0x4000) is the step.
					// The capture time uses the same formula as the sleep, so the step lands on
					// the first sample whose time reaches stepTime.
					int sample = (int) (pos & 0x3FFF) | (start + pos * 1000 / freq >= stepTime ? 0x4000 : 0);
					// Little-endian 16-bit PCM puts the low byte first, so the step shows as 0x40
					// in the odd byte that assertSoundSteppedWithItsFrame scans.
					buffer[offset + 2 * i] = (byte) sample;
					buffer[offset + 2 * i + 1] = (byte) (sample >> 8);
				}
				// Returns the bytes written, twice the sample count.
				return 2 * n;
			}
		});
	}

	static ActivityController<VideoillusionActivity> start() {
		// false sets up a device with one camera only.
		AppTestSupport.setUpDevice(false);
		ActivityController<VideoillusionActivity> controller = AppTestSupport.startCameraScreen();
		AppTestSupport.dismissPopup(controller.get());
		return controller;
	}

	/**
	 * Presses REC and waits until the sound's clock runs (or, without sound, the audio thread has
	 * ended); with sound, the microphone then runs half a second before the first frame.
	 */
	static void rec(VideoillusionActivity activity) throws Exception {
		// The source is installed before REC, so the audio thread's first read already uses this
		// clock.
		feedMicrophone();
		activity.findViewById(R.id.saveButton).performClick();
		// Fetched after the click, so it is the thread of this recording.
		SaveAudioThread audio = AppTestSupport.field(VideoEncoder.getInstance(), "audioThread");
		// Without sound, joining waits for the thread to end so none of its work overlaps the
		// frames.
		if(!VideoEncoder.getInstance().save_audio) {
			audio.join();
			return;
		}
		// audioInitTime stays 0 until the sound's clock has started; this polls every 1 ms until
		// it does.
		while(audio.audioInitTime == 0)
			Thread.sleep(1);
		Thread.sleep(500);
	}

	/**
	 * Delivers count frames gapMs apart, the microphone's signal stepping up as frame count / 2 is
	 * delivered; returns when each was handed to the camera.
	 */
	static long[] frames(VideoillusionActivity activity, int count, int gapMs) throws InterruptedException {
		// times[i] is the wall-clock moment frame i was handed over; the assert helpers compare
		// the movie against these.
		long[] times = new long[count];
		for(int i = 0; i < count; i++) {
			// There is no wait before the first frame, so count frames span (count - 1) * gapMs.
			if(i > 0)
				Thread.sleep(gapMs);
			times[i] = System.currentTimeMillis();
			// For a count of 5, frame 2 sets the step. The step is set before delivery so the
			// sound and that frame share one wall time.
			if(i == count / 2)
				stepTime = times[i];
			AppTestSupport.deliverFrames(activity, 1);
		}
		return times;
	}

	/** The sound steps up at the movie time of frame count / 2, within a frame's time. */
	static void assertSoundSteppedWithItsFrame(VideoDecoder decoder, long[] times, float factor) throws Exception {
		byte[] sound = sound(decoder);
		int step = 0;
		// Finds the index of the first sample with bit 14 set (0x40 in its high byte). If no
		// sample has it, the scan runs off the array and throws.
		while((sound[2 * step + 1] & 0x40) == 0)
			step++;
		// frameTime sums the durations of the frames before the middle one, which gives that
		// frame's start in movie time, in ms like the sound's time.
		int frame = times.length / 2, frameTime = 0;
		for(int i = 0; i < frame; i++)
			frameTime += decoder.sttsAtomData.samplesTime.get(i);
		// The tolerance is one frame gap times factor. With 300 ms gaps at speed 1, frame 2 starts
		// near 600 ms, so the step should be near sample 6615 at 11025 Hz, give or take 300 ms.
		assertEquals(frameTime, step * 1000f / decoder.audioFreq, (times[frame] - times[frame - 1]) * factor);
	}

	/** Each frame lasts until the next one came, times the speed's factor; the last has no time. */
	static void assertDurations(VideoDecoder decoder, long[] times, float factor) {
		List<Integer> durations = decoder.sttsAtomData.samplesTime;
		// The movie holds one duration per delivered frame.
		assertEquals(times.length, durations.size());
		for(int i = 0; i + 1 < times.length; i++)
			assertEquals((times[i + 1] - times[i]) * factor, durations.get(i), 30);
		assertEquals(0, (int) durations.get(times.length - 1));
	}

	/** Presses stop; returns the movie's path. */
	static String stop(VideoillusionActivity activity) {
		// The same save button toggles, so this second press stops the recording.
		activity.findViewById(R.id.saveButton).performClick();
		// Lets queued main-thread work run, so the movie is finished before its path is used.
		AppTestSupport.idle();
		// fileName is the name the encoder gave this recording, in the Videocamillusion folder of
		// the default storage.
		return MediaManager.getDefaultStorage() + "/Videocamillusion/" + VideoEncoder.getInstance().fileName;
	}

	/** Records count frames gapMs apart from the camera screen; returns the movie's path. */
	public static String record(VideoillusionActivity activity, int count, int gapMs) throws Exception {
		rec(activity);
		frames(activity, count, gapMs);
		return stop(activity);
	}

	public static VideoDecoder decode(String path) {
		VideoDecoder decoder = VideoDecoder.getInstance();
		decoder.setVideoName(path);
		decoder.decode();
		// Any state other than STATE_DECODE_OK fails the test here, before its fields are read.
		assertEquals(VideoDecoder.STATE_DECODE_OK, decoder.state);
		return decoder;
	}

	public static byte[] sound(VideoDecoder decoder) throws Exception {
		// Reads the raw sound bytes straight from the file at the offset and size of the maud atom
		// the decoder found, so the samples are checked as stored.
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
		// The preview size of the selected camera; the movie's frame size must match it.
		Point size = AppTestSupport.preview(activity).cameraProperties.getSelectedCamera().getSelectedPreviewRes();
		// audioquality 3 with videoquality 0; the asserts below expect 11025 Hz sound from this.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("audioquality", "3").putString("videoquality", "0").commit();
		// Pausing and resuming makes the screen read the new settings.
		controller.pause().resume();

		rec(activity);
		long[] times = frames(activity, 5, 300);
		VideoDecoder decoder = decode(stop(activity));
		assertEquals(5, decoder.numberOfFrames);
		assertEquals(size.x, decoder.videoWidth);
		assertEquals(size.y, decoder.videoHeight);
		assertDurations(decoder, times, 1);
		// Five frames 300 ms apart span 1.2 s, which the counter shows as 00:01.
		assertEquals("00:01", text(activity, R.id.counterTextView));
		assertTrue(decoder.hasAudio);
		assertEquals(11025, decoder.audioFreq);
		assertSoundSteppedWithItsFrame(decoder, times, 1);
		// the microphone's samples, in order
		byte[] sound = sound(decoder);
		// Each sample's low byte must be one more than the one before it, mod 256, so no sample is
		// lost, doubled or reordered. Only the low byte is compared, so the step in bit 14 does
		// not affect this check.
		for(int i = 1; i < sound.length / 2; i++)
			assertEquals(((sound[2 * i - 2] & 0xFF) + 1) & 0xFF, sound[2 * i] & 0xFF);
		// Kept to compare with the same measure in the second movie.
		long quality95Frame = decoder.getFrameSize(1) - decoder.getFrameSize(0);

		// Sound off and videoquality 5: the next movie must have no sound and a smaller measure
		// than quality95Frame.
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
		// One step of speed up gives 1.33x.
		assertEquals("1.33x", text(activity, R.id.speedRatioTextView));

		rec(activity);
		long[] times = frames(activity, 5, 100);
		// Pressing speed during a recording only shows a toast and leaves the speed alone.
		activity.findViewById(R.id.speedButton).performClick();
		assertEquals(activity.getString(R.string.camera_no_speed_recording), AppTestSupport.toast(activity));
		VideoDecoder decoder = decode(stop(activity));

		// At 1.33x each frame lasts 0.75 of its real gap, so 100 ms becomes 75 ms.
		assertDurations(decoder, times, 0.75f);
		// the sound keeps three samples out of four and stays with the frames
		assertSoundSteppedWithItsFrame(decoder, times, 0.75f);
		// The speed setting is still the same after the recording.
		assertEquals("1.33x", text(activity, R.id.speedRatioTextView));
	}

	@Test
	public void switchingCameraRightAfterAFrameKeepsEveryFrameAndTheScreenDraws() throws Exception {
		// Two cameras, so the switch button works; the encoder must also be in its multi-threaded
		// mode, checked next.
		AppTestSupport.setUpDevice(true);
		ActivityController<VideoillusionActivity> controller = AppTestSupport.startCameraScreen();
		VideoillusionActivity activity = controller.get();
		AppTestSupport.dismissPopup(activity);
		assertTrue(VideoEncoder.getInstance().useMultiThread);
		View decor = activity.getWindow().getDecorView();
		// An off-screen bitmap the size of the window, so the whole view tree can be drawn after
		// each switch.
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		byte[] frame = AppTestSupport.frame(320, 240);
		rec(activity);
		// each switch comes right after a frame, whose encode may still run; the screen is drawn
		// right after it
		for(int i = 0; i < 20; i++) {
			// Hands one preview frame straight to the camera's callback, and the switch follows at
			// once.
			shadowOf(AppTestSupport.preview(activity).mCamera).invokePreviewCallback(frame);
			activity.findViewById(R.id.changeCameraButton).performClick();
			decor.draw(screen);
		}
		// Two more frames after the 20 switches, which makes 22 expected.
		AppTestSupport.deliverFrames(activity, 2);
		VideoDecoder decoder = decode(stop(activity));
		// every frame time has its frame
		assertEquals(22, decoder.sttsAtomData.samplesTime.size());
		assertEquals(22, decoder.numberOfFrames);
		for(int i = 0; i < 22; i++)
			assertNotNull(decoder.getFrame(i));

		// back on the camera screen: the host makes the surface again, the screen is drawn
		controller.pause().resume();
		// After resume the surface is made again before the screen is drawn.
		AppTestSupport.startSurface(AppTestSupport.preview(activity));
		decor.draw(screen);
	}

	@Test
	public void thumbnailShowsTheFirstFrameAndOpensThePlayer() throws Exception {
		VideoillusionActivity activity = start().get();
		String path = record(activity, 2, 100);

		ImageButton thumb = activity.findViewById(R.id.thumbButton);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The thumbnail is scaled to fit a square a sixth of the screen width on each side.
		int max = activity.screenWidth / 6;
		// The button must show the movie's first frame scaled the same way, pixel for pixel.
		assertTrue(shown.sameAs(MediaManager.getScaledBitmap(decode(path).getFrame(0), activity, max, max, false)));

		thumb.performClick();
		// The tap must start the player with the movie's path as the uri extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(path, intent.getStringExtra("uri"));
	}

	@Test
	public void noSdCardOrNoAudioLeavesNoMovie() throws Exception {
		VideoillusionActivity activity = start().get();
		String folder = MediaManager.getDefaultStorage() + "/Videocamillusion/";
		// With storage removed, REC must refuse: a toast, the encoder stopped and no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.saveButton).performClick();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.camera_no_sd), AppTestSupport.toast(activity));
		assertEquals(VideoEncoder.State.STOPPED, VideoEncoder.getInstance().state);
		// checkVideoFiles lists the movie files in the folder, so zero means nothing was left
		// behind.
		assertEquals(0, MediaManager.checkVideoFiles(folder).length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A microphone that fails on its first read.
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
		// With no movie there is no thumbnail to show.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.thumbButton).getVisibility());
	}
}
