/*
 * Groups the configurations of every camera with the index of the active one and a preview mode
 * whose codes are declared here.
 */
package com.ralvovex.camera;

import android.graphics.Point;

import java.util.Vector;

public class CameraProperties {
	public int numberOfcameras;
	public Vector<CameraConfig> camera;
	public int selectedCamera;
	public boolean cameraError;
	public int previewMode;
	
	public final static int PREVIEW_MODE_KEEP_RATIO = 0;
	public final static int PREVIEW_MODE_NORMAL = 1;
	public final static int PREVIEW_MODE_FULL = 2;
	
	
	public CameraProperties() {
		camera = new Vector<CameraConfig>();
	}
	
	public CameraConfig getSelectedCamera() {
		// Throws if selectedCamera is outside the vector; there is no fallback.
		return camera.elementAt(selectedCamera);
	}
	
	public boolean hasSameResolution() {
		// With fewer than two cameras the result is false; two cameras whose selections both fail
		// report 0x0 and compare equal.
		if(camera.size()>=2) {
			Point firstCamera = camera.elementAt(0).getSelectedPreviewRes();
			Point secondCamera = camera.elementAt(1).getSelectedPreviewRes();
			if(firstCamera.x == secondCamera.x && firstCamera.y == secondCamera.y) {
				return true;
			}
		}
		return false;
	}
}
