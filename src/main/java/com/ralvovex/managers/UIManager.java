/*
 * Configures activity windows, tells tablets from phones, and opens market links, for any screen
 * of the app.
 */
package com.ralvovex.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class UIManager {

	/**
	 * No title bar and full screen; call before any content is set.
	 */
	public static void configFullScreenActivity(Activity activity) {
		// The no-title feature and the fullscreen flag are both applied to the window before the
		// activity builds its views.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * True on a large or extra-large screen.
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits. The LARGE and XLARGE size values rank above NORMAL,
		// so >= covers both.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Opens the market link. Where no app can open it, nothing more happens.
	 */
	public static void launchMarket(Activity activity, String uri) {
		try {
			// ACTION_VIEW lets whichever installed app handles the uri open it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			Log.i("vid", "No market app: " + e);
		}
	}
}
