/*
 * Shows the recorded movies as a full-screen list, handing the adapter the screen size in
 * landscape terms.
 */
package com.ralvovex.videocamillusion;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.ralvovex.adapter.MoviesAdapter;
import com.ralvovex.managers.UIManager;

/**
 * The gallery: the movies of Videocamillusion in a list, as MoviesAdapter shows them.
 */
public class MoviesSelectorActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setListAdapter, which is when ListActivity creates its content view.
		UIManager.configFullScreenActivity(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The longer side counts as the width in either orientation, so a 720x1280 display is
		// passed as 1280x720.
		int screenWidth = Math.max(display.getWidth(), display.getHeight());
		int screenHeight = Math.min(display.getWidth(), display.getHeight());
		setListAdapter(new MoviesAdapter(this, screenWidth, screenHeight));
	}
}
