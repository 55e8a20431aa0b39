/*
 * Records a four-frame movie on the camera screen, opens it in PlayerActivity and drives the play,
 * stop, seek bar and scale controls. It checks VideoPlayer's state, frame index and scale, and
 * compares the audio handed to AudioTrack with the audio decoded from the same file. The second
 * test opens a path that was never written and checks that the screen builds no controls and
 * survives a touch and a full lifecycle.
 */
package com.ralvovex.videocamillusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ralvovex.AppTestSupport;
import com.ralvovex.codec.encoder.VideoEncoderTest;
import com.ralvovex.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	@Test
	public void playsPausesStopsSeeksAndKeepsTheScale() throws Exception {
		AppTestSupport.setUpDevice(false);
		VideoillusionActivity camera = AppTestSupport.startCameraScreen().get();
		// Closes the popup the fresh camera screen shows, so the recording below starts on a plain
		// screen.
		AppTestSupport.dismissPopup(camera);
		// frames at 0, 200, 400, 600 ms
		String path = VideoEncoderTest.record(camera, 4, 200);
		// Reference audio: what the file's own decoder yields, compared later byte for byte with
		// what playback wrote out.
		byte[] recorded = VideoEncoderTest.sound(VideoEncoderTest.decode(path));
		final ByteArrayOutputStream sound = new ByteArrayOutputStream();
		// Buffers reach this listener on the player's thread, so both the writes and the later
		// read lock the same stream.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized(sound) {
				sound.write(data, 0, data.length);
			}
		});
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(camera, PlayerActivity.class).putExtra("uri", path)).setup();
		PlayerActivity activity = controller.get();
		VideoPlayer player = AppTestSupport.field(activity, "player");
		SeekBar seekbar = activity.findViewById(R.id.seekbarPlayer);

		// to the end by itself, with all the sound, then back to the start
		activity.findViewById(R.id.playButton).performClick();
		Thread thread = AppTestSupport.field(player, "thread");
		// The ten-second bound makes a hung player fail the next assert instead of stalling the
		// test.
		thread.join(10000);
		assertFalse(thread.isAlive());
		AppTestSupport.idle();
		assertEquals(VideoPlayer.STATE_PAUSED, player.state);
		assertEquals(0, player.indexFrame);
		synchronized(sound) {
			// Equality means every decoded audio byte reached AudioTrack once, in order.
			assertArrayEquals(recorded, sound.toByteArray());
		}

		// seek to the middle: frame (4 - 1) * 50 / 100
		shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 50, true);
		assertEquals(1, player.indexFrame);

		// play, pause: stopped where it was
		activity.findViewById(R.id.playButton).performClick();
		// Spins with no timeout until the thread reports playing, so the next click pauses a
		// running player.
		while(player.state != VideoPlayer.STATE_PLAYING)
			Thread.sleep(1);
		activity.findViewById(R.id.playButton).performClick();
		assertEquals(VideoPlayer.STATE_PAUSED, player.state);
		// The thread is already dead when the click returns, so pausing waits for it to finish.
		assertFalse(((Thread) AppTestSupport.field(player, "thread")).isAlive());
		// At least 1, because the thread may have moved on before the pause.
		assertTrue(player.indexFrame >= 1);

		activity.findViewById(R.id.stopButton).performClick();
		AppTestSupport.idle();
		assertEquals(0, player.indexFrame);
		// Stop rewinds both the player and the seek bar.
		assertEquals(0, seekbar.getProgress());

		activity.findViewById(R.id.scaleScreenButton).performClick();
		assertEquals(VideoPlayer.SCALE_MODE_FULL, player.scale);
		controller.pause().resume();
		// The scale mode survives a pause and resume of the activity.
		assertEquals(VideoPlayer.SCALE_MODE_FULL, player.scale);

		// a movie whose file is gone after it opened plays to the end without sound
		new File(path).delete();
		activity.findViewById(R.id.playButton).performClick();
		thread = AppTestSupport.field(player, "thread");
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void aMovieThatFailsToOpenHasNoControlsAndClosesCleanly() {
		// Nothing is ever written to this cache path, so opening it fails.
		String gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mov").getPath();
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("uri", gone)).setup();
		assertNull(controller.get().findViewById(R.id.playButton));
		// A touch on the failed screen must not throw.
		controller.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		controller.pause().resume().destroy();
		AppTestSupport.idle();
	}
}
