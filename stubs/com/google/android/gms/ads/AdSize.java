/*
 * These sizes carry no width or height, unlike the SDK's 320x50 banner and 468x60 full banner.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's banner sizes: phone and tablet banners.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize FULL_BANNER = new AdSize();
}
