/*
 * Shows camera frames: setBitmap stores each frame and requests a redraw, and onDraw paints a
 * black background and then the frame through a placement matrix. The matrix is built from the
 * first frame after construction or after setPreviewMode and reused for later frames, so frames of
 * another size need a new setPreviewMode call to be placed again.
 */
package com.ralvovex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class CustomView extends View  {
	//инициализация класса и объявление общих параметров дл€ работы 
	private Paint paint;
	public int screenWidth;
	public int screenHeight;
	public Matrix matrix;
	public Bitmap mBitmap;
	public int previewMode;
	public boolean initMatrix;
	public boolean isImageFlipped;
	
	
	public CustomView(Context context, int screenWidth, int screenHeight) {
		super(context);

		setWillNotCacheDrawing(true);
		
		initMatrix = false;
		// no scaling until setPreviewMode picks another mode
		previewMode = PREVIEW_MODE_NORMAL;
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		//создаем плоскость
		paint = new Paint();
		
		//цвет фона
		paint.setColor(Color.BLACK);
		
		//заполн€ем фон
		paint.setStyle(Paint.Style.FILL);
		
		
	}
	
	long numberOfTimes;
	 
	protected void onDraw(Canvas canvas) {
		//заполн€ем плоскость цветом
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		
		//рисуем видеоизображение
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, matrix, paint);
		}
	}
	
	
	public void setBitmap(Bitmap newBitmap) {
		//записываем полученное битмап-изображение во внутреннюю переменную	
		mBitmap = newBitmap;
				
	
		//инициализируем матрицу-преобразователь
		if(initMatrix == false) {
			
			// the preview occupies 5/6 of the screen width
			int freeScreenWidth = screenWidth * 5 / 6;

			switch(previewMode) {
			case PREVIEW_MODE_KEEP_RATIO:
				//определ€ем позицию и размеры видеоизображени€ 
				matrix = new Matrix();
				float scaleWidth, scaleHeight;
								
				// Compares how far each side overflows the target area: for a 640x480 frame in a
				// 1000x720 area, 0.64 is not above 0.667, so height limits and the else branch
				// runs.
				if((float)newBitmap.getWidth() / (float)freeScreenWidth > (float)newBitmap.getHeight()  / (float)screenHeight) {
					scaleWidth = freeScreenWidth;
					scaleHeight = newBitmap.getHeight() / ((float)newBitmap.getWidth() / freeScreenWidth);
				} else {
					// Continuing the example, width becomes 640 / (480/720) = 960 and height 720;
					// dividing by the frame size gives 1.5 on both axes, and the translation below
					// centers it at x = 20, y = 0.
					scaleWidth =  newBitmap.getWidth() / ((float) newBitmap.getHeight() / screenHeight);
					scaleHeight = screenHeight;
				}
				scaleWidth /= newBitmap.getWidth();
				scaleHeight /= newBitmap.getHeight();
				
				matrix.preScale(scaleWidth, scaleHeight);
				matrix.postTranslate((freeScreenWidth - scaleWidth * newBitmap.getWidth() ) / 2.0f, (screenHeight - scaleHeight * newBitmap.getHeight()) / 2.0f);
				break;
			case PREVIEW_MODE_NORMAL:	
				matrix = new Matrix();
				
				// Integer division: a 640x480 frame in 1000x720 is drawn unscaled at offset 180,
				// 120, and a frame larger than the area gets negative offsets and is cropped.
				matrix.postTranslate((freeScreenWidth - newBitmap.getWidth()) / 2, (screenHeight - newBitmap.getHeight()) / 2);
				
				break;
			case PREVIEW_MODE_FULL:
				//определ€ем позицию и размеры видеоизображени€ 
				matrix = new Matrix();
				
				// Each axis is stretched on its own, so aspect ratio is not kept: 640x480 into
				// 1000x720 gives factors 1.5625 and 1.5, anchored top-left.
				scaleWidth = (float) freeScreenWidth / (float) newBitmap.getWidth();
				scaleHeight = (float) screenHeight / (float) newBitmap.getHeight();
				
				matrix.preScale(scaleWidth, scaleHeight);
				
				break;
			}
			
			// Set even when previewMode matches no case, which leaves the previous matrix in
			// place.
			initMatrix = true;
		
		}
		
		//перерисовываем
		postInvalidate();
	}
	
	private static final int PREVIEW_MODE_KEEP_RATIO = 0;
	private static final int PREVIEW_MODE_NORMAL = 1;
	private static final int PREVIEW_MODE_FULL = 2;

	/**
	 * Makes the next setBitmap rebuild the matrix for the new mode; the codes 0, 1 and 2 equal
	 * those in CameraProperties.
	 */
	public void setPreviewMode(int mode) {
		previewMode = mode;
		initMatrix = false;
	}
}
