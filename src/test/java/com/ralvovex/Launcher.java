/*
 * Runs the camera screen once in Robolectric and prints its state. It sets up storage and two
 * cameras, forces landscape, starts the activity, closes the popup and delivers five frames. It
 * then reads the window size, mode, camera count, preview size, element labels, a pixel of the
 * shown frame and whether the REC button is visible.
 */
package com.ralvovex;

import android.graphics.Point;
import android.view.View;

import com.ralvovex.camera.CameraPreview;
import com.ralvovex.camera.ui.IllusionLayout;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: runs the app in its host, Robolectric. It does the host's part (storage, a
 * back and a front camera, the activity, its surface, a few generated frames) and prints what the
 * screen shows. It asserts nothing; `mvn test` does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() {
		// true adds the front camera, so the camera count printed below is 2.
		AppTestSupport.setUpDevice(true);
		// The camera screen is locked to landscape: the device is turned before the activity starts.
		RuntimeEnvironment.setQualifiers("+land");
		VideoillusionActivity activity = AppTestSupport.startCameraScreen().get();
		System.out.println("First run popup shown: " + ((android.app.Dialog) AppTestSupport.field(activity, "popupDialog")).isShowing());
		AppTestSupport.dismissPopup(activity);
		AppTestSupport.deliverFrames(activity, 5);
		CameraPreview preview = AppTestSupport.preview(activity);
		IllusionLayout illusion = AppTestSupport.field(activity, "illusionLayout");
		// mode is 0..2 and indexes the names printed below.
		int mode = AppTestSupport.<Integer>field(activity, "mode");
		Point size = preview.cameraProperties.getSelectedCamera().getSelectedPreviewRes();
		View decor = activity.getWindow().getDecorView();
		System.out.println("Window: " + decor.getWidth() + "x" + decor.getHeight());
		System.out.println("Screen: " + activity.screenWidth + "x" + activity.screenHeight + ", mode "
				+ new String[] {"camera", "illusion menu", "element settings"}[mode]);
		System.out.println("Cameras: " + preview.getNumberOfCameras() + ", preview " + size.x + "x" + size.y);
		System.out.println("Filter: " + illusion.filterButton.getText() + ", effect: " + illusion.effectButton.getText()
				+ ", mask: " + illusion.maskButton.getText());
		// The centre pixel is printed in hex only when a frame reached the custom view.
		System.out.println("Custom view holds a frame: " + (preview.customView.mBitmap != null)
				+ (preview.customView.mBitmap != null ? " (centre pixel " + Integer.toHexString(preview.customView.mBitmap.getPixel(size.x / 2, size.y / 2)) + ")" : ""));
		System.out.println("REC button shown: " + (activity.findViewById(com.ralvovex.videocamillusion.R.id.saveButton).getVisibility() == View.VISIBLE));
	}
}
