/*
 * Stands in for a device in Robolectric, for the tests and the launcher. setUpDevice mounts
 * storage and registers shadow cameras. startCameraScreen builds the activity and raises its
 * preview surface, and deliverFrames feeds synthetic NV21 frames through the shadow camera. idle
 * runs the main looper after each step, so posted work finishes before a caller looks at the
 * screen.
 */
package com.ralvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ralvovex.camera.CameraPreview;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tests and the launcher: storage, cameras, the activity, its surface, frames.
 */
public class AppTestSupport {

	/**
	 * Mounts storage and adds a back camera (preview sizes 176x144, 320x240, 640x480; zoom with
	 * ratios 100/150/200; flash off/torch) and, with twoCameras, a front camera with the default
	 * parameters.
	 */
	public static void setUpDevice(boolean twoCameras) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// The back camera is opened only to edit its parameters through the shadow, then released
		// so the app's own open finds it free.
		Camera back = Camera.open(0);
		Camera.Parameters p = back.getParameters();
		ShadowCamera.ShadowParameters sp = Shadow.extract(p);
		sp.addSupportedPreviewSize(176, 144);
		sp.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		// Zoom is set as raw parameter strings, which isZoomSupported, getMaxZoom and
		// getZoomRatios read back.
		p.set("zoom-supported", "true");
		p.set("max-zoom", "2");
		p.set("zoom-ratios", "100,150,200");
		back.release();
		if(twoCameras)
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// facing decides whether CameraManager marks the camera mirrored.
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Builds VideoillusionActivity up to visible, then creates and sizes its preview surface. */
	public static ActivityController<VideoillusionActivity> startCameraScreen() {
		// setup() takes the activity through create, start and resume to visible before the
		// surface exists.
		ActivityController<VideoillusionActivity> controller = Robolectric.buildActivity(VideoillusionActivity.class).setup();
		startSurface(preview(controller.get()));
		idle();
		return controller;
	}

	/** What the host does when the preview's surface appears. */
	public static void startSurface(CameraPreview preview) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// Every registered callback gets surfaceCreated, then surfaceChanged with the preview's
		// laid-out size.
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
	}

	/** Closes the popup dialog (the intro shown on the first run); the preview then processes frames. */
	public static void dismissPopup(VideoillusionActivity activity) {
		((Dialog) field(activity, "popupDialog")).dismiss();
		// Runs what the dismiss posted, so the next frame meets a closed popup.
		idle();
	}

	/** The text of the camera screen's last toast (one reused Toast with its own view), or null if none showed. */
	public static String toast(VideoillusionActivity activity) {
		// Without any toast there is no text to read, so null is returned.
		return ShadowToast.getLatestToast() == null ? null : activity.toastTV.getText().toString();
	}

	public static CameraPreview preview(VideoillusionActivity activity) {
		return ReflectionHelpers.getField(activity, "cameraPreview");
	}

	/** A field of the first commit's classes that tests read where the code keeps it package-private. */
	public static <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** Delivers count generated frames through the shadow camera, as the device would. */
	public static void deliverFrames(VideoillusionActivity activity, int count) {
		CameraPreview preview = preview(activity);
		for(int i = 0; i < count; i++) {
			// The size is read for every frame, so frames match whatever preview size is current.
			Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
			((ShadowCamera) Shadow.extract(preview.mCamera)).invokePreviewCallback(frame(size.width, size.height));
		}
		idle();
	}

	/**
	 * An NV21 frame: luma rises from left to right; the chroma makes eight vertical colour bars.
	 */
	public static byte[] frame(int w, int h) {
		// NV21 holds w*h luma bytes, then half-resolution V,U pairs filling w*h/2 bytes; 640x480
		// needs 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				nv21[y * w + x] = (byte) (16 + x * 219 / w);
		for(int y = 0; y < h / 2; y++)
			for(int x = 0; x < w / 2; x++) {
				// Bar 0..7 across the half-width chroma row: bit 0 sets V (the first byte of each
				// pair) and bit 1 sets U, each to 38 or 218.
				int bar = x * 8 / (w / 2);
				nv21[w * h + y * w + 2 * x] = (byte) (128 + ((bar & 1) != 0 ? 90 : -90));
				nv21[w * h + y * w + 2 * x + 1] = (byte) (128 + ((bar & 2) != 0 ? 90 : -90));
			}
		return nv21;
	}

	public static void idle() {
		// Runs the main looper's pending tasks without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
