/*
 * Wraps a native image library and adds Java helpers for per-frame pixel effects and an ASCII-art
 * render. The static block loads the library when the class initializes; the native methods work
 * either on files by path or on int pixel arrays with a width and height. Each effect...YUV method
 * shares the static custom and temp buffers: when reloadTempEffect is set, it rebuilds custom as a
 * per-pixel index offset map (natively, or in Java via effectFirstGlass or effectFirstWaves) and
 * clears the flag. It then copies the frame into temp and passes rgba, custom and temp to
 * NDKEffectCustomYUV, so one map serves every later frame until the flag is set again.
 * filterAsciiArt samples a grid of pixels, maps them to characters and draws them back into the
 * same pixel array.
 */
package com.ralvovex.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

public class Image {
 
    /**
     * Integer codes for orientation and mirror direction, matching the orientation and mirror int
     * parameters of the mirror and stretch methods.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    
    public static final int MIRROR_HORIZONTAL = 1;
    public static final int MIRROR_VERTICAL = 2;
    
    public static final int PENCIL_PENCIL = 1;
    public static final int PENCIL_CHALK = 2;
    public static final int PENCIL_EMBOSS = 3;
    public static final int PENCIL_COMIC = 4;
    
    public static final int MAGIC_THIN = 1;
    public static final int MAGIC_FAT = 2;
    public static final int MAGIC_TALL = 3;
    public static final int MAGIC_SHORT = 4;
    
    /**
     * Callers set this when effect parameters change; the next effect...YUV call rebuilds the
     * offset map in custom and resets it to false. While it stays false the existing map is
     * reused, and until the first rebuild the map is all zeros.
     */
    public static boolean reloadTempEffect = false;   
    
    static {
        // Runs once, on first use of the class, and must complete before any native method here
        // can be called.
        System.loadLibrary("android-illusion");
    }
    
    public static native void RawToJpegFile(String inputRawFile, String outputJpegFile, int jpegWidth, int jpegHeight, int quality);
    public static native void RawToCroppedJpegFile(String inputRawFile, String outputJpegFile, int top, int left, int bitmapWidth, int bitmapHeight, int jpegWidth, int jpegHeight);
    public static native void JpegToRawFile(String inputJpegFile, String outputRawFile);
    public static native void JpegToCroppedRawFile(String inputJpegFile, String outputRawFile, int top, int left, int bitmapWidth, int bitmapHeight);
    public static native void JpegToRotatedAngleJpeg(String inputJpeg, String outputJpeg, int jpegWidth, int jpegHeight, String filter_temp);
    public static native void JpegToRotatedJpeg(String inputJpegFile, String outputJpegFile, int jpegWidth, int jpegHeight, boolean mirror);
    
    public static native void GetArray(final String filename, int[] rgbaBuf, byte[] yuvBuf, int x1, int y1,int x2, int y2,int jpegWidth, int jpegHeight);
    
    /* FILTERS */    
    public static native void NDKFilterXrayYUV(int[] rgba, byte[] yuv, int w, int h);   
    public static native void NDKFilterXrayRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterBWYUV(int[] rgba, byte[] yuv, int w, int h, int rgba_color);   
    public static native void NDKFilterBWRAW(String inputRawFile, String outputRawFile, int w, int h, int rgba_color);
    public static native void NDKFilterMonoYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterMonoRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterNegativeYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterNegativeRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterOilYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterOilRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterOldPhotoYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterOldPhotoRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterPencilYUV(int[] rgba, byte[] yuv, int w, int h, int mode_color);
    public static native void NDKFilterPencilRAW(String inputRawFile, String outputRawFile, int w, int h, int mode_color);
    public static native void NDKFilterThermalYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterThermalRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterLomo2YUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterLomoYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterLomoRAW(String inputRawFile, String outputRawFile, int w, int h);
    public static native void NDKFilterChicagoYUV(int[] rgba, byte[] yuv, int w, int h, int noise, int bAdd);
    public static native void NDKFilterLosAngelesYUV(int[] rgba, byte[] yuv, int w, int h, int opacity, int brcontrast);
    public static native void NDKFilterArizonaYUV(final int[] rgba, final byte[] yuv, int w, int h, int opacity, int brcontrast);
    public static native void NDKFilterWoodstockYUV(final int[] rgba, final byte[] yuv, int w, int h, int rgba_color);
    public static native void NDKFilterColorcropYUV(final int[] rgba, final byte[] yuv, int w, int h, int rgba_color);
    public static native void NDKFilterColorcropRAW(String inputRawFile, String outputRawFile, int w, int h, int rgba_color);
    public static native void NDKFilterColorUVYUV(int[] rgba, byte[] yuv, int w, int h, int opacity, int brcontrast, final boolean flag);
    public static native void NDKFilterColorUVRAW(String inputRawFile, String outputRawFile, int w, int h, int opacity, int brcontrast, final boolean flag);
    public static native void NDKFilterNoneYUV(int[] rgba, byte[] yuv, int w, int h);
    public static native void NDKFilterCustomYUV(int[] rgba, byte[] yuv, int w, int h, int ru, int gu, int bu);
    public static native void NDKFilterCustomRAW(String inputRawFile, String outputRawFile, int w, int h, int ru, int gu, int bu);
    
    /* HELPERS */
    public static native void RGB2YUV(int[] rgbaArray, byte[] yuvByteArray, int width, int height);
    public static native void NDKsetPixels(Bitmap b, int[] rgba, int w, int h);   
    public static native void NDKFrontCameraMirrorRGB(int[] rgba, int w, int h);   
    public static native void NDKMaskTunnelRGB(int[] rgba, int w, int h, float radius);
    
    /* EFFECT PERFOMANCE */
    public static float xScale = 4, yScale = 4;
    /**
     * Shared by every effect...YUV method: custom holds the offset map and temp a copy of the
     * current frame. These methods allocate them at w*h only when null, so later frames must have
     * the same pixel count. Because the fields are static, all callers and threads share the same
     * two arrays.
     */
    public static int custom[], temp[];
    
    public static native void NDKEffectCustomRGB(int[] rgba, int[] custom, int w, int h);
    public static native void NDKEffectCustomYUV(int[] rgba, int[] custom, int[] temp, int w, int h);   

    public static native void NDKEffectMosaicRAW(String inputRawFile, String outputRawFile, int w, int h);   
    public static native void NDKEffectFirstMosaicRGB(int[] custom, int w, int h);
    /**
     * Rebuilds the mosaic map natively only when reloadTempEffect is set, after zeroing the old
     * map so entries the builder leaves untouched hold 0, which in the Java-built maps means no
     * displacement.
     */
    public static void effectMosaicYUV(int[] rgba, int w, int h) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstMosaicRGB(custom, w, h);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        // The copy runs on every call and after the map step, so temp always matches this frame;
        // it copies rgba.length entries, which must not exceed w*h.
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }

    public static native void NDKEffectPixelationRAW(String inputRawFile, String outputRawFile, int w, int h, int size);   
    public static native void NDKEffectPixelationRGB(int[] rgba, int w, int h);   

    public static native void NDKEffectMirrorRAW(String inputRawFile, String outputRawFile, int w, int h, boolean alpha, int orientation);   
    public static native void NDKEffectMirrorRGB(int[] rgba, int w, int h, int orientation, int mirror);   

    public static native void NDKEffectBoxblurRAW(String inputRawFile, String outputRawFile, String filename_temp, int w, int h, int radius);
    public static native void NDKEffectBoxblurRGB(int[] rgba, int[] custom, int w, int h, int radius);
    
    public static native void NDKEffectSharpRAW(String inputRawFile, String outputRawFile, String filename_temp, int w, int h, int radius);
    public static native void NDKEffectSharpRGB(int[] rgba, int[] custom, int w, int h, int radius);

    public static native void NDKEffectTiltshiftRAW(String inputRawFile, String outputRawFile, String filename_temp, int w, int h, int m, int alpha, int radius);   
    public static native void NDKEffectTiltshiftRGB(int[] rgba, int[] custom, int w, int h, int m, int alpha, int radius);   

    public static native void NDKEffectGlowRAW(String inputRawFile, String outputRawFile, String filename_temp, int w, int h, int radius);   
    public static native void NDKEffectGlowRGB(int[] rgba, int[] custom, int w, int h, int radius);   

    public static native void NDKEffectHorizontalStretchRAW(String inputRawFile, String outputRawFile, int w, int h, float amount, int orientation, int type);
    public static native void NDKEffectVerticalStretchRAW(String inputRawFile, String outputRawFile, int w, int h, float amount, int orientation, int type);

    public static native void NDKEffectFirstStretchRGB(int[] custom, int w, int h, int orientation, int type, int alpha);
    /**
     * Same sequence as effectMosaicYUV; orientation, type and alpha reach only the map builder, so
     * changing them has no effect unless reloadTempEffect is also set.
     */
    public static void effectStretchYUV(int[] rgba, int w, int h, int orientation, int type, int alpha) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstStretchRGB(custom, w, h, orientation, type, alpha);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }

    public static native void NDKEffectFirstTwirlRGB(int[] custom, int w, int h, int m, int alpha);
    /**
     * Same sequence as effectMosaicYUV; m and alpha matter only on calls where reloadTempEffect is
     * true.
     */
    public static void effectTwirlYUV(int[] rgba, int w, int h, int m, int alpha) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstTwirlRGB(custom, w, h, m, alpha);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }
    
    public static native void NDKEffectFirstPinchRGB(int[] custom, int w, int h, int m, int alpha);
    /**
     * Same sequence as effectMosaicYUV; m and alpha matter only on calls where reloadTempEffect is
     * true.
     */
    public static void effectPinchYUV(int[] rgba, int w, int h, int m, int alpha) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstPinchRGB(custom, w, h, m, alpha);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }
    
    public static native void NDKEffectFirstTunnelRGB(int[] custom, int w, int h, int alpha);
    /**
     * Same sequence as effectMosaicYUV; alpha matters only on calls where reloadTempEffect is
     * true.
     */
    public static void effectTunnelYUV(int[] rgba, int w, int h, int alpha) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstTunnelRGB(custom, w, h, alpha);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }
    
    public static native void NDKEffectFirstFisheyeRGB(int[] custom, int w, int h, int m, int alpha);
    /**
     * Same sequence as effectMosaicYUV; m and alpha matter only on calls where reloadTempEffect is
     * true.
     */
    public static void effectFisheyeYUV(int[] rgba, int w, int h, int m, int alpha) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		NDKEffectFirstFisheyeRGB(custom, w, h, m, alpha);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }

    /**
     * Builds its map in Java with effectFirstGlass, whose inputs are the static xScale and yScale,
     * so changes to those fields apply only after reloadTempEffect is set.
     */
    public static void effectGlassYUV(int[] rgba, int w, int h) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		effectFirstGlass(custom, w, h);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }

    /**
     * Builds its map in Java with effectFirstWaves, which reads the static scale, stretch and
     * amount fields, so changing them needs reloadTempEffect set as well.
     */
    public static void effectWavesYUV(int[] rgba, int w, int h) {
        if(custom==null) 
            custom = new int[w*h];
        if(reloadTempEffect){
    		Arrays.fill(custom,0);        	
    		effectFirstWaves(custom, w, h);
        	reloadTempEffect = false;
        }
    	if(temp==null) 
    		temp = new int[w*h];    		
        System.arraycopy(rgba, 0, temp, 0, rgba.length);    
        NDKEffectCustomYUV(rgba, custom, temp, w, h);
    }
    
    
    /**
     * Flips each row left to right in place by copying it into a one-row buffer and writing it
     * back reversed; with imgWidth 4, position 0 receives the old position 3. The array needs at
     * least imgWidth*imgHeight entries.
     */
    public static void mirrorRGB(int[] rgbaArray, int imgWidth, int imgHeight) {
    	int[] l = new int[imgWidth];
        for(int y = 0; y < imgHeight; y++) {
        	int d = y * imgWidth;
            System.arraycopy(rgbaArray,d,l,0,imgWidth);
            for(int x = imgWidth-1; x>-1; x--){
                rgbaArray[x+d]=l[imgWidth - x - 1];
            }
        }        
    }
    
    /**
     * Builds a glass-like offset map: each pixel gets a noise value from 0 to 255 that picks an
     * angle on a 256-step circle, and its source lies up to yScale pixels away in that direction.
     * Noise is computed only for a top-left tile of w/4 by h/4 pixels and repeated across the
     * image by modulo, so w and h must each be at least 4 or the tile has no cells to index or
     * divide by.
     */
    public static void effectFirstGlass(int[] custom, int w, int h) {
	        int[] scaleY = new int[256];
	        int[] scaleX = new int[256];
	        
	        for (int iX=0; iX<256; ++iX) {
	            // 6.2831855f is 2π, so 256 steps cover one full turn. With yScale 4, iX 0 gives
	            // scaleY 0 and scaleX 4; the int casts truncate toward zero, so entries stay
	            // between -yScale and yScale.
	            float x = 6.2831855f * iX/256.0f;
	            scaleY[iX] = (int)(-yScale*Math.sin(x));
	            scaleX[iX] = (int)(yScale*Math.cos(x));
	        }
	        
	        int sklaTamano = 4;        
	        int[][] dabArray = new int[w/sklaTamano][h/sklaTamano];
	
	        for (int y=0; y<h; ++y) {
	            for (int x=0; x<w; ++x) {
	
	                int displacement;
	                
	                // Inside the tile the noise is computed and stored; outside it the stored
	                // value is reused. Rows run top to bottom and x from 0, so every tile cell is
	                // written before the modulo branch reads it.
	                if (y<dabArray[0].length && x<dabArray.length) {
	                    displacement = displacementMap(x, y);
	                    dabArray[x][y] = displacement;
	                }
	                else {
	                    displacement = dabArray[x%dabArray.length][y%dabArray[0].length];
	                }
	
	                // The sine table shifts x and the cosine table shifts y.
	                int oderX = x + scaleY[displacement];
	                int oderY = y + scaleX[displacement];
	
	                // A source outside the image gets offset 0, leaving that pixel in place.
	                if (oderX<0 || oderX>=w || oderY<0 || oderY>=h) {
	                    custom[getPixel(x,y,w)] = 0;
	                }
	                else {
                        // Stores the source as an offset from the pixel's own index. Example with
                        // w 100 and displacement 0: pixel (10,5) reads from (10,9), so it stores
                        // 910 - 510 = 400.
                        int indexMap = getPixel(oderX,oderY,w);
                        indexMap -= y * w + x;                      
                        custom[getPixel(x,y,w)] = indexMap;
	            	}
                }
	        }
	    }

	    /**
	     * Inputs of effectFirstWaves: scale divides both coordinates to set the noise frequency,
	     * stretch further divides y, and amount multiplies the noise into a pixel offset.
	     */
	    static float scale = 32, stretch = 1, angle = 0, amount = 12, turbulence = 1, time = 0;
	    /**
	     * Builds a wave offset map from 2D noise, sampling once shifted by 0.5 in x for the
	     * horizontal offset and once shifted in y for the vertical, so the two offsets differ. The
	     * m values form the identity, so nx is x/scale and ny is y/(scale*stretch); with the
	     * defaults, pixel (64,32) samples at (2.5,1) and (2,1.5).
	     */
	    public static void effectFirstWaves(int[] custom, int w, int h) {
	        float m00 = 1, m01 = 0, m10 = 0, m11 = 1;
	        
	        for (int y = 0; y < h; y++) {
	            for (int x = 0; x < w; x++) {
	            	// An exception for one pixel is swallowed and that pixel keeps its previous
	            	// value, which is 0 when reached through effectWavesYUV.
	            	try {
		                float nx = m00 * x + m01 * y;
		                float ny = m10 * x + m11 * y;
		                nx /= scale;
		                ny /= scale * stretch;
		
		                // The int cast truncates toward zero, so a product strictly between -1 and
		                // 1 gives no shift.
		                int oderX = x + (int)(amount * Noise.noise2(nx + 0.5f, ny));
		                int oderY = y + (int)(amount * Noise.noise2(nx, ny + 0.5f));
	
		                if (oderX<0 || oderX>=w || oderY<0 || oderY>=h) {
		                    custom[getPixel(x,y,w)] = 0;
		                }
		                else {
	                        int indexMap = getPixel(oderX,oderY,w);
	                        indexMap -= y * w + x;                      
	                        custom[getPixel(x,y,w)] = indexMap;
		            	}	                
            		}
	            catch(Exception e){}
            }
        }
    }
    
    /**
     * Turns noise n at (x/xScale, y/xScale) into an index for the glass tables as 127*(1+n),
     * clamped to 0..255; n 0 gives 127 and n 0.5 gives 190 after truncation. Both axes divide by
     * xScale.
     */
    public static int displacementMap(int x, int y) {
        return clamp((int)(127*(1+(Noise.noise2(x/xScale, y/xScale)))));
    }
	
    /**
     * Limits c to 0..255, so -3 becomes 0 and 300 becomes 255, keeping results valid as indices
     * into the 256-entry tables.
     */
    public static int clamp(int c) {
        if (c<0)
            return 0;
        else if (c>255)
            return 255;
        return c;
    }	
	
	/**
	 * Row-major index with no bounds check: (3,2) in a 10-wide image is 23.
	 */
	static int getPixel(int x, int y, int w) {
        return y * w + x;
    }
	
	/**
	 * Loaded from the app assets on the first filterAsciiArt call and reused afterwards.
	 */
	public static Typeface mFace = null;
	/**
	 * Characters for the brightness levels, from the dense '@' to the blank ' '.
	 */
	private final static char BLACK='@';
    private final static char WHITE=' ';
    private final static char DARKGRAY='8';
    private final static char MEDIUMGRAY='&';
    private final static char CHARCOAL='#';
    private final static char SLATEGRAY='*';
    private final static char GRAY=':';
    private final static char LIGHTGRAY='.';
	private final static char MEDIUM='o';

    /**
     * Maps an 8-bit sample to a character; built on the first filterAsciiArt call and kept for all
     * later calls.
     */
    public static char[] asciiValue;
	/**
	 * Splits the image into 5-by-8 pixel cells and samples each cell's centre pixel through
	 * asciiValue. It draws each character row in white with the monospace font onto a new w-by-h
	 * bitmap, then overwrites rgba with that bitmap's pixels and returns the character grid. rgba
	 * must hold at least w*h pixels, and leftover strips narrower than a cell are dropped from the
	 * grid.
	 */
	public static char[][] filterAsciiArt(Context c, int[] rgba, int w, int h) {
    	boolean blackOnWhite = true;
    	int boxSize = 5;
    	int widthConstant = boxSize;
    	int heightConstant = 8;
    	int wh = widthConstant >> 1;
    	int hh = heightConstant >> 1;
        int x;
        int y;
        
    	// Example: w 320 and h 240 give 64 columns and 30 rows.
    	int xdesp=w/widthConstant;
    	int ydesp=h/heightConstant;
    	char[][] cadena=new char[ydesp][];
        for(int index=0;index<cadena.length;index++)
        	cadena[index]=new char[xdesp];

    	if(asciiValue==null) {
            asciiValue=new char[256];
            for(int index=0;index<256;index++) {
            	int aplicando=index;
            	// With blackOnWhite the level is inverted before thresholding, so sample 0 maps to
            	// ' ' and 255 to '@'; since the text is white, brighter input gives denser
            	// characters and a brighter result.
            	if(blackOnWhite)
            		aplicando=255-index; //Color invertido
            	if(aplicando>=230)
            		asciiValue[index]=WHITE;
            	else if(aplicando>=200)
            		asciiValue[index]= LIGHTGRAY;
            	else if(aplicando>=180)
            		asciiValue[index]= SLATEGRAY;
            	else if(aplicando>=160)
            		asciiValue[index]=GRAY;
            	else if(aplicando>=130)
            		asciiValue[index]=MEDIUM;
            	else if(aplicando>=100)
            		asciiValue[index]=MEDIUMGRAY;
            	else if(aplicando>=70)
            		asciiValue[index]=DARKGRAY;
            	else if(aplicando>=50)
            		asciiValue[index]=CHARCOAL;
            	else asciiValue[index]=BLACK;
            }
                
        }
        
        for(y=0;y<ydesp;y++)
        	for(x=0;x<xdesp;x++) {
        		// Cell (2,1) samples pixel (12,12), the cell origin plus half a cell (2 across, 4
        		// down). Only the lowest byte is kept, which is the blue channel in Android's ARGB
        		// int layout.
        		int gris8=rgba[getPixel(x*widthConstant+wh, y*heightConstant+hh, w)] & 0xff;
        		cadena[y][x]=asciiValue[gris8];
        	}
        
        if(mFace==null)
        	mFace=Typeface.createFromAsset(c.getAssets(), "fonts/VeraMono.ttf");
        
        Paint pintarCadena=new Paint();
        pintarCadena.setTypeface(mFace);
        if(blackOnWhite)
        	pintarCadena.setColor(Color.WHITE);
        else
        	pintarCadena.setColor(Color.BLACK);
        //Scala precarariamente la fuente.
        pintarCadena.setTextSize(heightConstant);
        // The text size equals the 8-pixel cell height, so each character row fills one cell row.
        pintarCadena.setTextScaleX(1);
        pintarCadena.setTextAlign(Paint.Align.LEFT);
              
        // RGB_565 has no alpha channel; the text is drawn over the new bitmap's initial pixels.
        Bitmap temp=Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas();
        canvas.setBitmap(temp);
        
        for(y=0;y<ydesp;y++)
        	canvas.drawText(new String(cadena[y]),0, 8  + y*heightConstant,pintarCadena);

        // Copies the rendered pixels over the caller's rgba with stride w, replacing the input
        // frame.
        temp.getPixels(rgba, 0, temp.getWidth(), 0, 0, temp.getWidth(), temp.getHeight());

        return cadena;
    }

}
