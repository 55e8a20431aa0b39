/*
 * A custom view that paints a black rectangle over the given screen size and then draws the
 * current frame bitmap through a transform matrix. Each new frame arrives through setBitmap, which
 * recycles the previous bitmap. On the first frame after construction or after setPreviewMode,
 * setBitmap also builds the matrix for the current scale mode from that frame's size. The matrix
 * is then reused for later frames until the mode changes, so every frame is drawn as if it had the
 * first frame's size.
 */
package com.ralvovex.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

public class PlayerView extends View {

	private Bitmap mBitmap;
	private Paint paint;
	private Matrix matrix;

	private int frame;
	private int previewMode;
	private int screenWidth, screenHeight;
	/**
	 * False means the next setBitmap rebuilds the matrix from that frame's size; setPreviewMode
	 * clears it again.
	 */
	private boolean initMatrix;

	public PlayerView(Context context, int width, int height, int previewMode) {
		super(context);
		setWillNotCacheDrawing(true);
		this.previewMode = previewMode;
		screenWidth = width;
		screenHeight = height;
		initMatrix = false;

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole screen area is filled black first, so the borders left by keep-ratio or
		// original mode hide the previous frame.
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, matrix, paint);
	}

	public synchronized void setBitmap(Bitmap bm, int frame) {
		this.frame = frame;
		// The old bitmap is recycled after the field is swapped, so a caller must not pass in or
		// reuse a bitmap it has already handed over.
		Bitmap recycledbp = mBitmap;
		mBitmap = bm;
		if (recycledbp != null)
			recycledbp.recycle();

		if (!initMatrix) {
			int screenWidthMod = 0;
			int screenHeightMod = 0;
			screenWidthMod = screenWidth;
			screenHeightMod = screenHeight;

			switch (previewMode) {
			case VideoPlayer.SCALE_MODE_KEEP_RATIO:
				matrix = new Matrix();

				float tempXScale = 0.0f, tempYScale = 0.0f;
				// target size of the bitmap on screen
				float tempX = 0.0f, tempY = 0.0f;

				// Example: a 640x480 frame on an 800x480 screen gives ratios 0.8 and 1.0; height
				// wins, so the target is 640x480, both scales are 1.0 and the offset is (80, 0).
				tempXScale = (float) bm.getWidth() / (float) screenWidthMod;
				tempYScale = (float) bm.getHeight() / (float) screenHeightMod;
				if (tempXScale > tempYScale) {
					tempX = screenWidthMod;
					tempY = bm.getHeight() / tempXScale;
				} else {
					tempX = bm.getWidth() / tempYScale;
					tempY = screenHeightMod;
				}
				tempXScale = tempX / bm.getWidth();
				tempYScale = tempY / bm.getHeight();
				matrix.preScale(tempXScale, tempYScale);
				// center the scaled bitmap
				matrix.postTranslate((screenWidthMod - tempX) / 2.0f, (screenHeightMod - tempY) / 2.0f);
				break;
			case VideoPlayer.SCALE_MODE_FULL:
				matrix = new Matrix();
				// Each axis is stretched on its own, so the picture is distorted when the frame
				// and screen ratios differ.
				float scaleX = (float) screenWidthMod / bm.getWidth();
				float scaleY = (float) screenHeightMod / bm.getHeight();
				matrix.preScale(scaleX, scaleY);
				break;
			case VideoPlayer.SCALE_MODE_ORIGINAL:
				matrix = new Matrix();
				// Pixel size is kept and the frame is centered with integer division; a frame
				// larger than the screen gets negative offsets and is cropped evenly.
				matrix.postTranslate((screenWidthMod - bm.getWidth()) / 2, (screenHeightMod - bm.getHeight()) / 2);
				break;

			default:
				break;
			}

			initMatrix = true;
		}

	}

	/**
	 * Only flags the matrix for rebuild, so the new mode takes effect when the next frame reaches
	 * setBitmap.
	 */
	public void setPreviewMode(int previewMode) {
		this.previewMode = previewMode;
		initMatrix = false;
	}

}
