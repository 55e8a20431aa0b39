/*
 * Describes one selectable item (a filter, effect or mask) by kind, ID, name, icon resource and
 * optional adjustable bars. The constructor turns bar names into parallel barNames and barValues
 * arrays, with every value starting at 50. The ID constants come in three separate sets that each
 * restart at 0, so an ID identifies an item only together with its type.
 */
package com.ralvovex.element;

public class Element {

    //--types
    public static final int TYPE_FILTER = 0;
    public static final int TYPE_EFFECT = 1;
    public static final int TYPE_MASK = 2;

    /**
     * Holds a TYPE_ constant, which picks the ID set that uniqueID belongs to.
     */
    public int type;
    public int uniqueID;
    public String name;

    /**
     * numberOfBars equals barNames.length, and barValues[i] holds the value for barNames[i].
     */
    public int numberOfBars;
    public String[] barNames;
    public int[] barValues;

    public int drawableIconID;

    /**
     * The barNames array is kept by reference, not copied, so later changes to it show here.
     */
    public Element(int type, int uniqueID, String name, int drawableIconID, String[] barNames) {
        this.type = type;
        this.uniqueID = uniqueID;
        this.name = name;
        this.drawableIconID = drawableIconID;

        // Without bar names the count is 0 and both arrays stay null, so code must check
        // numberOfBars before indexing them.
        if (barNames != null) {
            numberOfBars = barNames.length;
            this.barNames = barNames;
            barValues = new int[numberOfBars];
            for(int i = 0; i < numberOfBars; i++)
            {
                barValues[i] = 50;  // default values
            }
        } else {
            numberOfBars = 0;
        }
    }

    // Unique IDs of all filters, must be unique
    public static final int FILTER_NONE = 0;
    /**
     * Filter IDs run from 0 to 24 with no gaps, despite the blank lines in the list.
     */
    public static final int FILTER_CUSTOMIZED = 1;

    public static final int FILTER_MONO = 2;
    public static final int FILTER_NEGATIVE = 3;
    public static final int FILTER_SEPIA = 4;
    public static final int FILTER_AQUA = 5;
    public static final int FILTER_OLD_PHOTO = 6;
    public static final int FILTER_PENCIL = 7;
    public static final int FILTER_CHALK = 8;
    public static final int FILTER_EMBOSS = 9;
    public static final int FILTER_LOMO = 10;
    public static final int FILTER_THERMAL = 11;
    public static final int FILTER_ASCII_ART = 12;
    public static final int FILTER_COMIC = 13;
    public static final int FILTER_XRAY = 14;
    public static final int FILTER_OIL = 15;
    public static final int FILTER_BW = 16;
    public static final int FILTER_RED_CHANNEL = 17;
    public static final int FILTER_GREEN_CHANNEL = 18;
    public static final int FILTER_BLUE_CHANNEL = 19;
    public static final int FILTER_COLOR = 20;


    public static final int FILTER_CHICAGO = 21;
    public static final int FILTER_LOS_ANGELES = 22;
    public static final int FILTER_SAN_FRANCISCO = 23;
    public static final int FILTER_ARIZONA = 24;

    // Unique IDs of all effects, must be unique
    public static final int EFFECT_NONE = 0;
    /**
     * Effect IDs run from 0 to 17 and overlap the filter IDs, so EFFECT_BLUR and FILTER_OIL share
     * the value 15.
     */
    public static final int EFFECT_THIN = 1;
    public static final int EFFECT_FAT = 2;
    public static final int EFFECT_TALL = 3;
    public static final int EFFECT_SHORT = 4;
    public static final int EFFECT_HOR_MIRROR = 5;
    public static final int EFFECT_VER_MIRROR = 6;
    public static final int EFFECT_PIXELATION = 7;
    public static final int EFFECT_FISHEYE = 8;
    public static final int EFFECT_MOSAIC = 9;
    public static final int EFFECT_LIGHT_TUNNEL = 10;
    public static final int EFFECT_PINCH = 11;
    public static final int EFFECT_TWIRL = 12;
    public static final int EFFECT_ROUGH_GLASS = 13;
    public static final int EFFECT_WAVES = 14;
    public static final int EFFECT_BLUR = 15;
    public static final int EFFECT_SHARP = 16;
    public static final int EFFECT_GLOW = 17;

    // Unique IDs of all masks, must be unique
    public static final int MASK_NONE = 0;
    /**
     * Mask IDs run from 0 to 14, again overlapping the other two sets.
     */
    public static final int MASK_FRAME = 1;
    public static final int MASK_CORK = 2;
    public static final int MASK_MONITOR = 3;
    public static final int MASK_BRICKS = 4;
    public static final int MASK_NEGATIVE_FILM = 5;
    public static final int MASK_LANDSCAPE = 6;
    public static final int MASK_POSTER = 7;
    public static final int MASK_BLACKBOARD = 8;
    public static final int MASK_CARD = 9;
    public static final int MASK_WHITE_BORDER = 10;
    public static final int MASK_BLACK_BORDER = 11;
    public static final int MASK_ANIMATED_8MM = 12;
    public static final int MASK_ANIMATED_RAIN = 13;
    public static final int MASK_ANIMATED_CIRCLE = 14;
}
