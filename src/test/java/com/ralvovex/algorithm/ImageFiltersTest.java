/*
 * Checks the camera screen's picture after filters, effects and masks, and the front camera's
 * mirroring. Each test picks an element through the activity's handler as the selector dialog
 * does, delivers a synthetic frame, and reads pixels of the custom view's bitmap. Rising luma lets
 * brightness tell which source column a pixel came from, and the colour bars show hue. A dark
 * stripe at the middle gives a sharp edge to follow.
 */
package com.ralvovex.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralvovex.AppTestSupport;
import com.ralvovex.camera.CameraPreview;
import com.ralvovex.element.Element;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/**
 * The native filters, effects and the front camera mirror, and the masks over them, as the camera
 * screen shows them. The frame: luma rising left to right (a dark stripe from w/2 to w/2+w/16),
 * eight vertical colour bars.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFiltersTest {

	VideoillusionActivity activity;
	CameraPreview preview;
	/**
	 * Set by show() from the current preview size; g and grey read h, so show() must have run
	 * first.
	 */
	int w, h;

	@Before
	public void setUp() {
		AppTestSupport.setUpDevice(true);
		activity = AppTestSupport.startCameraScreen().get();
		AppTestSupport.dismissPopup(activity);
		preview = AppTestSupport.preview(activity);
	}

	/** Chooses an element as the selector dialog does, then shows a frame through it. */
	Bitmap show(int type, int uniqueID) {
		// Types 0, 1 and 2 are filters, effects and masks; the message carries the type and the
		// list index. If no uniqueID matches, no message goes out and the previous selection
		// stays.
		List<? extends Element> list = type == 0 ? preview.filters : type == 1 ? preview.effects : preview.masks;
		for(int i = 0; i < list.size(); i++)
			if(list.get(i).uniqueID == uniqueID)
				Message.obtain((Handler) AppTestSupport.field(activity, "mHandler"), VideoillusionActivity.HANDLER_ELEMENT_SELECTED, type, i).sendToTarget();
		AppTestSupport.idle();
		return show();
	}

	/** Delivers one frame and returns a copy of what the custom view shows. */
	Bitmap show() {
		Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
		w = size.width;
		h = size.height;
		byte[] nv21 = AppTestSupport.frame(w, h);
		// Darkens columns w/2 up to w/2 + w/16 to luma 16; at w = 640 that is 320..359.
		for(int y = 0; y < h; y++)
			for(int x = w / 2; x < w / 2 + w / 16; x++)
				nv21[y * w + x] = 16;
		((ShadowCamera) Shadow.extract(preview.mCamera)).invokePreviewCallback(nv21);
		AppTestSupport.idle();
		// A copy, so later frames do not change the bitmap a test holds.
		return preview.customView.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Green (the finest channel of the screen's RGB_565) at x on the middle row. */
	int g(Bitmap b, int x) {
		// Green keeps 6 bits in RGB_565 against 5 for red and blue.
		return Color.green(b.getPixel(x, h / 2));
	}

	boolean grey(int c) {
		// Grey means red and blue are each within 11 of green.
		return Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.blue(c) - Color.green(c)) < 12;
	}

	@Test
	public void filtersGiveTheirLooks() {
		Bitmap none = show(0, 0);
		int left = w / 16, right = w * 15 / 16, quarter = w / 4;
		int c = none.getPixel(left, h / 2);
		// The leftmost bar has both chroma bits clear, so plain frames show it green.
		assertTrue(Color.green(c) > Color.red(c) + 60 && Color.green(c) > Color.blue(c) + 60);

		Bitmap mono = show(0, 2);
		assertTrue(grey(mono.getPixel(left, h / 2)) && grey(mono.getPixel(right, h / 2)));
		// Luma rising from about 16 to 234 leaves the right side over 150 brighter.
		assertTrue(g(mono, right) > g(mono, left) + 150);

		// Color: the hue bar at 75 turns the hue a quarter; green becomes blue
		show(0, 20);
		// The bar value is set directly, and the next frame uses it.
		preview.getSelectedElement(0).barValues[0] = 75;
		c = show().getPixel(left, h / 2);
		assertTrue(Color.blue(c) > Color.green(c) + 60 && Color.blue(c) > Color.red(c) + 60);

		// Chicago: grey, grain along a column of one luma, brightness blinking from frame to frame
		Bitmap chicago = show(0, 21);
		int min = 255, max = 0;
		for(int y = 0; y < h; y++) {
			assertTrue(grey(chicago.getPixel(quarter, y)));
			min = Math.min(min, Color.green(chicago.getPixel(quarter, y)));
			max = Math.max(max, Color.green(chicago.getPixel(quarter, y)));
		}
		// Grain: a column of one luma spreads by more than 20.
		assertTrue(max - min > 20);
		// Raises the second bar, then checks that the column's mean brightness moves by more than
		// 4 over five frames.
		preview.getSelectedElement(0).barValues[1] = 100;
		min = Integer.MAX_VALUE;
		max = 0;
		for(int i = 0; i < 5; i++) {
			Bitmap b = show();
			int sum = 0;
			for(int y = 0; y < h; y++)
				sum += Color.green(b.getPixel(quarter, y));
			min = Math.min(min, sum / h);
			max = Math.max(max, sum / h);
		}
		assertTrue(max - min > 4);

		// Pencil: the stripe's edge dark on light paper
		Bitmap pencil = show(0, 7);
		assertTrue(g(pencil, w / 2) < 80 && g(pencil, quarter) > 230 && grey(pencil.getPixel(quarter, h / 2)));

		// Thermal: cold blue on the dark side, hot yellow on the bright side
		Bitmap thermal = show(0, 11);
		c = thermal.getPixel(left, h / 2);
		assertTrue(Color.blue(c) > Color.red(c) + 60 && Color.green(c) < 30);
		c = thermal.getPixel(right, h / 2);
		assertTrue(Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 150);

		// X-ray: inverted luma, tinted cold
		Bitmap xray = show(0, 14);
		c = xray.getPixel(left, h / 2);
		assertTrue(g(xray, left) > g(xray, right) + 150 && Color.blue(c) > Color.red(c) + 30);
	}

	@Test
	public void effectsMovePixels() {
		// Through mono, brightness tells the source column
		show(0, 2);
		Bitmap none = show(1, 0);

		// Blur: the stripe's edge softened
		Bitmap blur = show(1, 15);
		// The unfiltered edge drops by more than 80 between neighbours; blurred, it drops by less
		// than 40.
		assertTrue(g(none, w / 2 - 1) - g(none, w / 2) > 80);
		assertTrue(g(blur, w / 2 - 1) - g(blur, w / 2) < 40);

		// Fat: the middle swells, so the stripe widens and a quarter shows a column nearer the middle
		Bitmap fat = show(1, 2);
		assertTrue(g(fat, w / 2 + w / 10) < 40 && g(none, w / 2 + w / 10) > 100);
		assertTrue(g(fat, w / 4) > g(none, w / 4) + 8);

		// Mosaic: tiles show shifted parts
		Bitmap mosaic = show(1, 9);
		int moved = 0;
		for(int x = 0; x < w; x++)
			if(Math.abs(g(mosaic, x) - g(none, x)) > 8)
				moved++;
		assertTrue(moved > w / 3);

		// Light tunnel (radius 50: half the height): inside kept, outside the circle's edge
		Bitmap tunnel = show(1, 10);
		// The point h/4 from the centre lies inside the radius h/2 and is unchanged; column 0
		// repeats the circle's left edge at w/2 - h/2.
		assertEquals(none.getPixel(w / 2 - h / 4, h / 2), tunnel.getPixel(w / 2 - h / 4, h / 2));
		assertEquals(g(none, w / 2 - h / 2), g(tunnel, 0), 8);

		// Pinch: inside the circle a point shows a column farther out
		Bitmap pinch = show(1, 11);
		assertTrue(g(pinch, w / 2 - h / 4) < g(none, w / 2 - h / 4) - 8);

		// Choosing the first effect again restores the plain picture exactly.
		assertTrue(show(1, 0).sameAs(none));
	}

	@Test
	public void masksFrameThePicture() {
		Bitmap none = show();
		int px = w * 3 / 16, py = h / 2;
		// cork board, bricks, white border: the mask at the edge, the picture mapped into its quad
		for(int id : new int[] {2, 4, 10}) {
			Bitmap b = show(2, id);
			float[] quad = ((Mask) preview.getSelectedElement(2)).maskMatrix.clone();
			// maskMatrix is in 640x480 terms; even entries are x and odd entries are y, so they
			// scale to the preview. At w = 320 each x halves.
			for(int k = 0; k < 8; k++)
				quad[k] *= k % 2 == 0 ? w / 640f : h / 480f;
			Matrix m = new Matrix();
			// Maps the frame's corners onto the quad, so (px, py) lands where the picture point
			// should appear.
			m.setPolyToPoly(new float[] {0, 0, w, 0, w, h, 0, h}, 0, quad, 0, 4);
			float[] p = {px, py};
			m.mapPoints(p);
			// The corner pixel changes, so the mask covers the edge.
			assertFalse(b.getPixel(1, 1) == none.getPixel(1, 1));
			int c = b.getPixel((int) p[0], (int) p[1]), n = none.getPixel(px, py);
			// A tolerance of 24 absorbs resampling and RGB_565 rounding.
			assertEquals(Color.green(n), Color.green(c), 24);
			assertEquals(Color.red(n), Color.red(c), 24);
		}
		// 8mm draws its film frame over the picture
		assertFalse(show(2, 12).sameAs(none));
	}

	@Test
	public void frontCameraIsMirrored() {
		// the back camera shows the green bar at the left, the front camera at the right
		int c = show().getPixel(w / 16, h / 2);
		assertTrue(Color.green(c) > Color.red(c) + 60);
		((View) AppTestSupport.field(activity, "changeCameraButton")).performClick();
		Bitmap front = show();
		c = front.getPixel(w - 1 - w / 16, h / 2);
		assertTrue(Color.green(c) > Color.red(c) + 60);
		c = front.getPixel(w / 16, h / 2);
		// Mirrored, the left now shows bar 7, whose high V and U make red outweigh green.
		assertTrue(Color.green(c) < Color.red(c));
	}
}
