/*
 * Checks the camera controls of the recording screen under Robolectric: zoom, torch, switching
 * cameras and tap-to-focus, plus a screen with no camera at all. start sets up a device with one
 * or two cameras, opens the camera screen and keeps the controller, activity and preview in fields
 * for the helpers. click presses a view and then lets queued work run, so the camera's parameters
 * are read after the change. Settings are changed through shared preferences, followed by pause
 * and resume.
 */
package com.ralvovex.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvovex.AppTestSupport;
import com.ralvovex.camera.CameraPreview;
import com.ralvovex.codec.encoder.VideoEncoder;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

	ActivityController<VideoillusionActivity> controller;
	VideoillusionActivity activity;
	CameraPreview preview;

	private void start(boolean twoCameras) {
		AppTestSupport.setUpDevice(twoCameras);
		controller = AppTestSupport.startCameraScreen();
		activity = controller.get();
		preview = AppTestSupport.preview(activity);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	private String zoomLabel() {
		return ((TextView) activity.findViewById(R.id.zoomRatioTextView)).getText().toString();
	}

	@Test
	public void zoomPanelStepsWithinRangeAndLabelFollows() {
		start(true);
		click(R.id.zoomButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomInButton).getVisibility());
		// Zooming out at 1x stays at 1x, the floor.
		click(R.id.zoomOutButton);
		assertEquals("1x", zoomLabel());
		// From index 0, three presses would reach 3, but the asserts below expect 2x at index 2,
		// so the last press is held at the top.
		for(int i = 0; i < 3; i++)
			click(R.id.zoomInButton);
		assertEquals("2x", zoomLabel());
		assertEquals(2, preview.mCamera.getParameters().getZoom());
		click(R.id.zoomOutButton);
		// One step back gives 1.5x at index 1.
		assertEquals("1.5x", zoomLabel());
		assertEquals(1, preview.mCamera.getParameters().getZoom());

		// the front camera has no zoom
		click(R.id.changeCameraButton);
		click(R.id.zoomButton);
		assertEquals(activity.getString(R.string.camera_no_zoom), AppTestSupport.toast(activity));
	}

	@Test
	public void flashButtonSwitchesTorch() {
		start(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.mCamera.getParameters().getFlashMode());
		click(R.id.flashButton);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.mCamera.getParameters().getFlashMode());
		click(R.id.flashButton);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.mCamera.getParameters().getFlashMode());
	}

	@Test
	public void switchCameraOnlyWithTwoAndNotWhileRecordingUnequalSizes() {
		start(false);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.changeCameraButton).getVisibility());
		// Clears the camera info so the two-camera set-up next starts fresh.
		ShadowCamera.clearCameraInfo();

		start(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.changeCameraButton).getVisibility());
		Camera back = preview.mCamera;
		click(R.id.changeCameraButton);
		// The switch must open camera 1, release the old camera, preview on the new one and show
		// the front image flipped.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		assertTrue(preview.customView.isImageFlipped);

		// the back camera at 640x480, the front one at 320x240
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("resolution1", "1").commit();
		controller.pause().resume();
		Camera front = preview.mCamera;
		// Setting the state directly makes the screen act as if it were recording, without a file.
		// It is put back right after the click, before any assert can fail.
		VideoEncoder.getInstance().state = VideoEncoder.State.SAVING_FRAMES;
		click(R.id.changeCameraButton);
		VideoEncoder.getInstance().state = VideoEncoder.State.STOPPED;
		assertEquals(activity.getString(R.string.camera_no_switch), AppTestSupport.toast(activity));
		// The refused switch keeps the same camera open.
		assertEquals(front, preview.mCamera);
		assertFalse(shadowOf(front).isReleased());
	}

	private void tap() {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (10, 10) is sent, and that is enough to start a focus.
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private int focusCalls() {
		int n = 0;
		// Counts log lines with tag vid and message touch focusing, one for each focus the preview
		// started.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("vid"))
			if(item.msg.equals("touch focusing"))
				n++;
		return n;
	}

	@Test
	public void tapFocusesOnceUntilCallbackAndSettingTurnsItOff() {
		start(false);
		// Two taps before the callback give one focus, since the second tap comes while one is
		// pending.
		tap();
		tap();
		assertTrue(shadowOf(preview.mCamera).hasRequestedAutoFocus());
		assertEquals(1, focusCalls());
		// Ending the focus lets the next tap start another.
		shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
		tap();
		assertEquals(2, focusCalls());
		shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);

		// autofocustap false turns tap focus off once the screen resumes.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autofocustap", false).commit();
		controller.pause().resume();
		tap();
		assertFalse(shadowOf(preview.mCamera).hasRequestedAutoFocus());
	}

	@Test
	public void noCameraShowsToast() {
		// No camera was set up here, so creating the screen must show a toast and finish it.
		VideoillusionActivity activity = Robolectric.buildActivity(VideoillusionActivity.class).create().get();
		assertEquals(activity.getString(R.string.camera_no_camera), AppTestSupport.toast(activity));
		assertTrue(activity.isFinishing());
	}
}
