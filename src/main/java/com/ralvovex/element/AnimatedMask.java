package com.ralvovex.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Lifecycle per the methods: initBitmaps prepares, processBitmap draws, and destroyBitmaps
 * releases.
 */
public interface AnimatedMask
{
    // prepare bitmaps and memory for resizing
    public void initBitmaps(View view, int width, int height);

    // recycle all bitmaps when not needed anymore
    public void destroyBitmaps();

    // all changes are done on the given bitmap
    public void processBitmap(Canvas canvas, Bitmap bitmap, int[] pixels, float noise, int wildMaskState, int colorMaskState);

}
