/*
 * Applies a tunnel distortion by handing the frame's raw pixel array, size and noise to native
 * code. Unlike the canvas-drawing masks, this mask is typed TYPE_ANIMATED_B. It loads no bitmaps,
 * so destroyBitmaps has nothing to free.
 */
package com.ralvovex.element.masks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ralvovex.algorithm.Image;
import com.ralvovex.element.AnimatedMask;
import com.ralvovex.element.Mask;

import java.util.Random;

public class TunnelAnimatedMask extends Mask implements AnimatedMask {

	Random random;
	Paint paint;

	boolean initBitmaps;

	Rect originalBitmapMatrix;

	int baseScaleX,baseScaleY;

	int baseOffsetX,baseOffsetY;

	int videoWidth,videoHeight;

	boolean []init;
	int []x,y;
	int NUMBER;
	int xOffset, yOffset;

	public TunnelAnimatedMask(int uniqueID, String name, int drawableID, int drawableIconID, float[] maskMatrix, int maskPaint, String []barNames) {
		super(uniqueID, name, drawableID,drawableIconID,maskMatrix,maskPaint,barNames);
		type = TYPE_ANIMATED_B;
		random = new Random();
		paint = new Paint();
		paint.setFilterBitmap(true);
		initBitmaps = false;
	}


	public void initBitmaps(View container, int w, int h) {
		// Only the frame size is kept, because the native call needs it on every frame.
		if(!initBitmaps || videoWidth != w || videoHeight != h) { // occurs once initBitmaps == false or when params changes.
			videoWidth = w;
			videoHeight = h;
			initBitmaps = true;
		}
		initTime = System.currentTimeMillis();
	}

	public void init_flake(int i) {
		if(!init[i]) {
			int offset = 3;
			x[i] = random.nextInt((videoWidth + offset * xOffset) * 100);
			y[i] = -random.nextInt((videoHeight * 2 + yOffset) * 100);
	        init[i] = true;
		}
	}

	long initTime;
	/**
	 * Neither rawCanvas nor bmp is drawn on. The result depends on rawPixels matching the recorded
	 * width and height.
	 */
	public void processBitmap (Canvas rawCanvas, Bitmap bmp, int []rawPixels, float noise, int wildMaskState, int colorMaskState){
		// the tunnel effect works directly on the raw pixel buffer in native code
		Image.NDKMaskTunnelRGB(rawPixels, videoWidth, videoHeight, noise);
	}
	public void destroyBitmaps() {
	}

}
