/*
 * Draws falling rain onto each video frame. initBitmaps loads one drop image and places a number
 * of drops that grows with the frame area. Each processBitmap call moves every drop by the time
 * since the last call, then draws the share of drops that wildMaskState selects. Positions are
 * kept in hundredths of a pixel. initBitmaps must run before processBitmap.
 */
package com.ralvovex.element.masks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.ralvovex.element.AnimatedMask;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.R;

import java.util.Random;

public class RainAnimatedMask extends Mask implements AnimatedMask {

	Random random;
	Paint paint;
	Matrix matrix1 = new Matrix();
	Matrix matrix2 = new Matrix();
	Matrix matrix3 = new Matrix();
	Matrix matrix4 = new Matrix();

	boolean initBitmaps;

	public Bitmap flake;

	Rect originalBitmapMatrix;

	int baseScaleX,baseScaleY;

	int baseOffsetX,baseOffsetY;

	int videoWidth,videoHeight;

	boolean []init;
	int []x,y;
	int NUMBER;
	int xOffset, yOffset;

	long initTime;

	public RainAnimatedMask(int uniqueID, String name, int drawableID, int drawableIconID, float[] maskMatrix, int maskPaint, String []barNames) {
		super(uniqueID, name, drawableID,drawableIconID,maskMatrix,maskPaint,barNames);
		type = TYPE_ANIMATED_A;
		random = new Random();
		paint = new Paint();
		paint.setFilterBitmap(true);
		matrix1.setScale(0.6f, 0.6f);
		matrix2.setScale(0.7f, 0.7f);
		matrix3.setScale(0.8f, 0.8f);
		matrix4.setScale(0.9f, 0.9f);
		initBitmaps = false;
	}


	public void initBitmaps(View container, int w, int h) {
		if(!initBitmaps || videoWidth != w || videoHeight != h) { // occurs once initBitmaps == false or when params changes.
			// the bitmaps of the previous size are freed first
			destroyBitmaps();
			videoWidth = w;
			videoHeight = h;
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inScaled = false; // important to avoid unexpected scaling
	        flake = BitmapFactory.decodeResource(container.getResources(), R.drawable.water_flake,opts);
	        Log.i("vid","anim " + flake.getWidth() + " - " + flake.getHeight());
	        xOffset = flake.getWidth();
	        yOffset = flake.getHeight();
	        originalBitmapMatrix = new Rect(0,0,flake.getWidth(),flake.getHeight());
            // One drop per 800 pixels of frame area, e.g. 640x480 gives 384 drops.
            NUMBER = (videoWidth * videoHeight) / 800;
            init = new boolean[NUMBER];
            x = new int[NUMBER];
            y = new int[NUMBER];
	        for(int i = 0 ; i < NUMBER ; i++) {
	        	init_flake(i);
	        }
			initBitmaps = true;
		}
		initTime = System.currentTimeMillis();
	}

	/**
	 * Seeds a drop only when its flag is clear: x covers the width plus five drop widths to the
	 * right, since drops drift left, and y lies above the top, in hundredths of a pixel.
	 */
	public void init_flake(int i) {
		if(!init[i]) {
			int offset = 5;
			x[i] = random.nextInt((videoWidth + offset * xOffset) * 100);
			y[i] = -random.nextInt((videoHeight * 2 + yOffset) * 100);
	        init[i] = true;
		}
	}

	public void processBitmap (Canvas rawCanvas, Bitmap bmp, int []rawPixels, float noise, int wildMaskState, int colorMaskState){
		rawCanvas.setBitmap(bmp);

// FALLING BEHAVIOR
		int XSPEED = 11500 - (50 - colorMaskState) * 3000/50;
		// wildMaskState works as a percentage, e.g. 384 drops at 50 draw the first 192, yet every
		// drop still moves.
		int NUMBER_VISIBLE = NUMBER * wildMaskState / 100;
		long actualTime = System.currentTimeMillis();
		// XSPEED is hundredths of a pixel per second, 8500 at colorMaskState 0 and 11500 at 50,
		// scaled by elapsed milliseconds, e.g. 11500 over 40 ms gives 460, a 4.6 pixel step, with
		// a vertical step five times that.
		XSPEED = (int)(XSPEED * (actualTime - initTime) / 1000);
		initTime = actualTime;
		int YSPEED = XSPEED * 5;
		for(int i = 0 ; i < NUMBER ; i++) {
			init_flake(i);
			// The i%5 groups move at 1.0 down to 0.6 of the speed, so drops fall at five rates.
			float depth = 1f;
			if(i%5 == 1) depth = 0.9f;
			else if(i%5 == 2) depth = 0.8f;
			else if(i%5 == 3) depth = 0.7f;
			else if(i%5 == 4) depth = 0.6f;
			x[i] -= XSPEED * depth;
			y[i] += YSPEED * depth;
			// A flagged drop is re-seeded by init_flake at the start of the next call's loop.
			if(y[i] > (videoHeight * 100)) init[i] = false;
		}

        for(int i = 0 ; i < NUMBER_VISIBLE ; i++) {
        	if(i%5 == 1) {
        		// Dividing by 100 turns the fixed-point position into pixels.
        		matrix1.setTranslate(x[i]/100,y[i]/100);
        		rawCanvas.drawBitmap(flake,matrix1,paint);
        	}
        	else if(i%5 == 2) {
        		matrix2.setTranslate(x[i]/100,y[i]/100);
        		rawCanvas.drawBitmap(flake,matrix2,paint);
        	}
        	else if(i%5 == 3) {
        		matrix3.setTranslate(x[i]/100,y[i]/100);
        		rawCanvas.drawBitmap(flake,matrix3,paint);
        	}
        	else if(i%5 == 4) {
        		matrix4.setTranslate(x[i]/100,y[i]/100);
        		rawCanvas.drawBitmap(flake,matrix4,paint);
        	}
        	else {
        		rawCanvas.drawBitmap(flake,x[i]/100,y[i]/100,paint);
        	}
        }
	}
	public void destroyBitmaps() {
		// The flag stops a second recycle and makes initBitmaps reload the drop.
		if(initBitmaps) {
			initBitmaps = false;
			flake.recycle();
			flake = null;
		}
	}

}
