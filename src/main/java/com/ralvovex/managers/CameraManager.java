/*
 * Wraps android.hardware.Camera for the camera screen. getCameraProperties opens each camera once
 * to record its preview sizes, zoom ratios, flash and focus modes and facing into a
 * CameraProperties. openCamera, setZoom and setTorchMode then act on the one camera the app holds.
 * Only one camera is ever held at a time: probing releases each camera before opening the next,
 * and openCamera releases the old camera before opening the new one.
 */
package com.ralvovex.managers;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.ralvovex.camera.CameraConfig;
import com.ralvovex.camera.CameraProperties;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

public class CameraManager {

	/**
	 * One config per camera, each camera opened briefly and released. The default preview size is
	 * the largest that fits the preview area (5/6 of the width by the height), else the smallest.
	 * Throws with no camera, so the caller cannot build its preview.
	 */
	public static CameraProperties getCameraProperties(Context context, int screenWidth, int screenHeight) {
		CameraProperties properties = new CameraProperties();
		properties.numberOfcameras = Camera.getNumberOfCameras();
		properties.selectedCamera = 0;
		if(properties.numberOfcameras == 0) {
			throw new RuntimeException("no camera");
		}
		// Example: on a 1280x720 screen the area is 1066x720, so from 640x480 and 1280x720 the
		// default is 640x480.
		int freeWidth = screenWidth * 5 / 6;
		DecimalFormat dec = new DecimalFormat("###.##");

		for(int i=0;i<properties.numberOfcameras;i++) {
			Camera camera = Camera.open(i);
			Camera.Parameters param = camera.getParameters();
			CameraConfig config = new CameraConfig();

			config.availablePreviewResolutions = new Vector<Point>();
			List<Camera.Size> sizes = param.getSupportedPreviewSizes();
			// best stays -1 until some size fits; smallest is the fallback when none does.
			int best = -1, bestArea = 0, smallest = 0, smallestArea = Integer.MAX_VALUE;
			for(int j=0;j<sizes.size();j++) {
				Camera.Size s = sizes.get(j);
				config.availablePreviewResolutions.add(new Point(s.width, s.height));
				int area = s.width * s.height;
				// The strict > keeps the first of two sizes with equal area.
				if(s.width <= freeWidth && s.height <= screenHeight && area > bestArea) {
					best = j;
					bestArea = area;
				}
				if(area < smallestArea) {
					smallest = j;
					smallestArea = area;
				}
			}
			// Stores an index into availablePreviewResolutions, not the size itself.
			config.defaultPreviewResolution = best != -1 ? best : smallest;
			config.selectedPreviewResolution = config.defaultPreviewResolution;

			config.isZoomSupported = param.isZoomSupported();
			if(config.isZoomSupported) {
				config.maxZoom = param.getMaxZoom();
				List<Integer> ratios = param.getZoomRatios();
				config.zoomRatios = new String[ratios.size()];
				for(int j=0;j<ratios.size();j++) {
					// Ratios come in hundredths and DecimalFormat drops trailing zeros: 150
					// becomes "1.5x", 200 becomes "2x" and 100 becomes "1x".
					config.zoomRatios[j] = dec.format(ratios.get(j) / 100f) + "x";
				}
			}

			List<String> flashModes = param.getSupportedFlashModes();
			// A null list means no flash modes at all, and the flash flags are left as
			// CameraConfig has them.
			if(flashModes != null) {
				config.hasFlashTorch = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
				config.hasFlashOn = flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
				config.hasFlashAuto = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
				config.hasFlash = config.hasFlashTorch || config.hasFlashOn || config.hasFlashAuto;
			}
			List<String> focusModes = param.getSupportedFocusModes();
			config.hasAutofocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// Only a front-facing camera is marked mirrored.
			config.isImageMirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

			// Released before the next camera is opened, since Camera.open fails for a camera that
			// is still held.
			camera.release();
			properties.camera.add(config);
		}
		return properties;
	}

	/**
	 * Releases the current camera, if any, and opens the selected one.
	 */
	public static Camera openCamera(Camera current, CameraProperties properties) {
		if(current != null) {
			current.release();
		}
		// The caller must use the returned camera in place of the released one.
		return Camera.open(properties.selectedCamera);
	}

	/**
	 * Without an open camera or zoom support nothing happens.
	 */
	public static void setZoom(Camera camera, int level) {
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			if(param.isZoomSupported()) {
				// level indexes zoomRatios, from 0 to maxZoom.
				param.setZoom(level);
				camera.setParameters(param);
			}
		}
	}

	/**
	 * Torch on or off through the flash mode, only on a camera that has a torch.
	 */
	public static void setTorchMode(CameraConfig config, Camera camera, boolean on) {
		// Unlike setZoom, camera must not be null once config reports a torch.
		if(config.hasFlashTorch) {
			Camera.Parameters param = camera.getParameters();
			param.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(param);
		}
	}
}
