/*
 * Gives frames an old-film look. initBitmaps loads a border image and nine scratch images for the
 * current video size. processBitmap draws random scratches onto the frame, then stretches the
 * border over the frame with a margin driven by noise. initBitmaps must first run with width and
 * height above zero, because scratch positions come from Random.nextInt on those sizes.
 * destroyBitmaps recycles every loaded bitmap.
 */
package com.ralvovex.element.masks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.ralvovex.element.AnimatedMask;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.R;

import java.util.Random;

public class ScratchAnimatedMask extends Mask implements AnimatedMask {

	Random random;
	Paint paint;

	boolean initBitmaps;

	public Bitmap background;

	public Bitmap[] scratch = new Bitmap[9];

	Rect originalBitmapMatrix;

	int baseScaleX,baseScaleY;

	int baseOffsetX,baseOffsetY;

	int videoWidth,videoHeight;

	/**
	 * Divisor for the noise-driven margin: the margin grows by one fiftieth of the frame size per
	 * unit of noise.
	 */
	int OSCILATE_RANGE = 50;



	public ScratchAnimatedMask(int uniqueID, String name, int drawableID, int drawableIconID, float[] maskMatrix, int maskPaint) {
		super(uniqueID, name, drawableID,drawableIconID,maskMatrix,maskPaint);
		type = TYPE_ANIMATED_A;
		random = new Random();
		paint = new Paint();
		paint.setFilterBitmap(true);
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
	        background = BitmapFactory.decodeResource(container.getResources(), R.drawable.mask_8mm,opts);
	        Log.i("vid","anim " + background.getWidth() + " - " + background.getHeight());
        	Log.i("vid","video " + videoWidth + " - " + videoHeight);
			// Base margin in video pixels that pushes the border's edges past the frame, scaled
			// from 85 and 77 pixels of the source image, e.g. a 640-wide frame and a 1280-wide
			// image give 42.
			baseOffsetX = videoWidth * 85 / background.getWidth();
			baseOffsetY = videoHeight * 77 / background.getHeight();
			// E.g. a 640-wide frame gives 12, added per unit of noise on top of the base margin.
			baseScaleX = videoWidth / OSCILATE_RANGE;
			baseScaleY = videoHeight / OSCILATE_RANGE;
			originalBitmapMatrix = new Rect(0,0,background.getWidth(),background.getHeight());
	        scratch[0] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch1,opts);
	        scratch[1] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch2,opts);
	        scratch[2] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch3,opts);
	        scratch[3] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch4,opts);
	        scratch[4] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch5,opts);
	        scratch[5] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch6,opts);
	        scratch[6] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch7,opts);
	        scratch[7] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch8,opts);
	        scratch[8] = BitmapFactory.decodeResource(container.getResources(), R.drawable.scratch9,opts);
			initBitmaps = true;
		}
	}


	public void processBitmap (Canvas rawCanvas, Bitmap bmp, int []rawPixels, float noise, int wildMaskState, int colorMaskState){
		rawCanvas.setBitmap(bmp);
		int scaleX = (int)(baseOffsetX + baseScaleX * noise);
		int scaleY = (int)(baseOffsetY + baseScaleY * noise);
		// The destination reaches scaleX and scaleY past each edge, so the border is enlarged and
		// shifts as noise changes, e.g. base 42, step 12 and noise 0.5 put the left edge at -48.
		Rect finalBitmapMatrix = new Rect(0 - scaleX,0 - scaleY,videoWidth + scaleX, videoHeight + scaleY);
		// Each scratch shows with chance 1 in n for its nextInt(n) bound, e.g. 1 in 4 for
		// scratches 2 to 5; scratches 0, 6 and 7 sit on the top edge, while the others get a
		// random y.
		if(random.nextInt(9) == 0) rawCanvas.drawBitmap(scratch[0],random.nextInt(videoWidth),0,paint);
		if(random.nextInt(14) == 0) rawCanvas.drawBitmap(scratch[1],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		if(random.nextInt(4) == 0) rawCanvas.drawBitmap(scratch[2],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		if(random.nextInt(4) == 0) rawCanvas.drawBitmap(scratch[3],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		if(random.nextInt(4) == 0) rawCanvas.drawBitmap(scratch[4],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		if(random.nextInt(4) == 0) rawCanvas.drawBitmap(scratch[5],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		if(random.nextInt(14) == 0) rawCanvas.drawBitmap(scratch[6],random.nextInt(videoWidth),0,paint);
		if(random.nextInt(24) == 0) rawCanvas.drawBitmap(scratch[7],random.nextInt(videoWidth),0,paint);
		if(random.nextInt(19) == 0) rawCanvas.drawBitmap(scratch[8],random.nextInt(videoWidth),random.nextInt(videoHeight),paint);
		// Drawn last, so the border is painted over any scratch it overlaps.
		rawCanvas.drawBitmap(background, originalBitmapMatrix, finalBitmapMatrix, paint);
	}
	public void destroyBitmaps() {
		if(initBitmaps) {
			initBitmaps = false;
			background.recycle();
			background = null;
			// initBitmaps fills all nine slots before setting the flag, so none is null here.
			for(int i = 0 ; i < scratch.length ; i++) {
				scratch[i].recycle();
				scratch[i] = null;
			}
		}
	}

}
