/*
 * A mask element that adds a drawable resource, a float matrix, a paint mode and an optional uri
 * to Element. Every constructor sets the mask kind to TYPE_STATIC, so any other kind must be
 * assigned afterwards. Only the second constructor gives the mask bars.
 */
package com.ralvovex.element;

public class Mask extends Element {

    public int drawableID;
    public float[] maskMatrix;
    public int maskPaint;
    /**
     * Hides Element.type: through an Element reference this reads TYPE_MASK, while through a Mask
     * reference it reads the mask kind.
     */
    public int type;
    public String uri;

    public static int TYPE_STATIC = 0;
    public static int TYPE_ANIMATED_A = 1;
    public static int TYPE_ANIMATED_B = 2;

    public static final int PAINT_OVER = 0;
    public static final int PAINT_UNDER = 1;

    public Mask(int uniqueID, String name, int drawableID, int drawableIconID,
                float[] maskMatrix, int maskPaint)
    {
        super(TYPE_MASK, uniqueID, name, drawableIconID, null);
        this.drawableID = drawableID;
        this.maskMatrix = maskMatrix;
        this.maskPaint = maskPaint;
        this.type = Mask.TYPE_STATIC;
    }

    public Mask(int uniqueID, String name, int drawableID, int drawableIconID,
                float[] maskMatrix, int maskPaint, String[] barNames)
    {
        super(TYPE_MASK, uniqueID, name, drawableIconID, barNames);
        this.drawableID = drawableID;
        this.maskMatrix = maskMatrix;
        this.maskPaint = maskPaint;
        this.type = Mask.TYPE_STATIC;
    }

    public Mask(int uniqueID, String name, int drawableID, int drawableIconID,
                float[] maskMatrix, int maskPaint, String uri)
    {
        this(uniqueID, name, drawableID, drawableIconID, maskMatrix, maskPaint);
        this.uri = uri;
    }
}
