/*
 * Holds one camera's capabilities and the user's choices in them: resolution lists with selected
 * indexes, zoom ratios, and focus and flash flags. The getters turn a selected index into a value
 * and fall back to a zero-size point or a one-times zoom label.
 */
package com.ralvovex.camera;

import android.graphics.Point;

import java.text.DecimalFormat;
import java.util.Vector;

public class CameraConfig {
	/**
	 * Codes stored in selectedFlash; the has* flags record which of these modes the camera offers.
	 */
	public final static int FLASH_OFF = 0;
	public final static int FLASH_TORCH = 1;
	public final static int FLASH_ON = 2;
	public final static int FLASH_AUTO = 3;
	
	
	public int selectedPreviewResolution;
	public int selectedResolutionHD;
	public Vector<Point> availablePreviewResolutions;
	public Vector<Point> availableResolutionsHD;
	public int defaultPreviewResolution;
	public String zoomRatios[];
	public int maxZoom;
	public int selectedZoom;
	public boolean hasAutofocus;
	public int selectedFlash;
	public boolean hasFlashTorch;
	public boolean hasFlashAuto;
	public boolean hasFlashOn;
	public boolean hasFlash;
	public boolean hasAlternativeFlashTorch;
	public boolean isZoomSupported;
	public boolean isImageMirrored;
	
	public CameraConfig() {
	}
	
	public Point getSelectedPreviewRes() {
		Point resolution = null;
		try {
			// Both an index outside the vector and an unset vector throw, and the catch turns that
			// into a 0x0 point, so callers should treat 0x0 as no selection.
			resolution = availablePreviewResolutions.elementAt(selectedPreviewResolution);
		} catch (Exception e) {
			resolution = new Point(0, 0);
		}
		return resolution;
	}
	
	public Point getSelectedHDRes() {
		Point resolution = null;
		try {
			resolution = availableResolutionsHD.elementAt(selectedResolutionHD);
		} catch (Exception e) {
			resolution = new Point(0, 0);
		}
		return resolution;
	}
	
	public String getSelectedZoom() {
		String defaultString = "";
		if(isZoomSupported) {
			// An out-of-range selectedZoom is not caught here, unlike in the resolution getters.
			defaultString = zoomRatios[selectedZoom];
		} else {
			// Formatting 1 with this pattern drops the fraction, giving the label "1x".
			DecimalFormat dec = new DecimalFormat("###.##");
			defaultString = dec.format(1f) + "x";
		}
		return defaultString;
	}
	
}
