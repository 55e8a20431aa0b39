/*
 * Drives the camera screen VideoillusionActivity under Robolectric on a fresh screen with two
 * cameras for every test. Most tests close the first-run popup, click views or send keys, feed
 * preview frames through AppTestSupport, and then check CameraPreview's selections, bar values and
 * camera, the illusion menu, the memory cells and the intents started. The click and choose
 * helpers run pending main-thread work after each click, so dialogs and layout changes have
 * settled before the asserts. Several tests pause and resume the controller and keep using the
 * same activity and preview fields.
 */
package com.ralvovex.videocamillusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.AppTestSupport;
import com.ralvovex.camera.CameraPreview;
import com.ralvovex.camera.ui.IllusionLayout;
import com.ralvovex.camera.ui.PopupDialog;
import com.ralvovex.camera.ui.SelectElementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VideoillusionActivityTest {

	ActivityController<VideoillusionActivity> controller;
	VideoillusionActivity activity;
	/**
	 * Cached once in setUp; after a pause and resume, the tests still read selections through this
	 * same object.
	 */
	CameraPreview preview;

	@Before
	public void setUp() {
		AppTestSupport.setUpDevice(true);
		controller = AppTestSupport.startCameraScreen();
		activity = controller.get();
		preview = activity.cameraPreview;
	}

	/**
	 * Every fresh screen shows the first-run popup (see firstRunPopupPagesAndOk), so most tests
	 * close it before touching the screen.
	 */
	private void closeIntro() {
		AppTestSupport.dismissPopup(activity);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	/** Chooses row `index` in the selector of the given kind (0 filter, 1 effect, 2 mask). */
	private void choose(int kind, int index) {
		IllusionLayout illusion = activity.illusionLayout;
		(kind == 0 ? illusion.filterButton : kind == 1 ? illusion.effectButton : illusion.maskButton).performClick();
		AppTestSupport.idle();
		SelectElementDialog selector = activity.selector;
		assertTrue(selector.isShowing());
		ListView list = selector.layout.customListView;
		// Builds the row view for the index from the adapter and clicks it, as a tap on that row
		// would. The dialog must close after a pick.
		selector.layout.selectorAdapter.getView(index, null, list).performClick();
		AppTestSupport.idle();
		assertFalse(selector.isShowing());
	}

	@Test
	public void cameraScreenStartsOnTwoCameras() {
		closeIntro();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.saveButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.changeCameraButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.illusionButton).getVisibility());
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		AppTestSupport.deliverFrames(activity, 2);
		assertNotNull(preview.customView.mBitmap);
		float[] m = new float[9];
		preview.customView.matrix.getValues(m);
		// In the default mode the frame is drawn at scale 1.
		assertEquals(1, m[Matrix.MSCALE_X], 0);
		// a mode set on the view (2, full) places the next frame
		preview.customView.setPreviewMode(2);
		AppTestSupport.deliverFrames(activity, 1);
		preview.customView.matrix.getValues(m);
		// Mode 2 scales the 320-wide preview to five sixths of the screen width. For a 480-pixel
		// screen, 480 * 5 / 6 = 400 in integers and 400 / 320f = 1.25.
		assertEquals(preview.customView.screenWidth * 5 / 6 / 320f, m[Matrix.MSCALE_X], 1e-4);
	}

	@Test
	public void firstRunPopupPagesAndOk() {
		PopupDialog popup = activity.popupDialog;
		assertTrue(popup.isShowing());
		TextView title = popup.layout.titleTextView;
		assertTrue(title.getText().toString().endsWith("(1/4)"));
		for(int page = 2; page <= 4; page++) {
			popup.layout.rightButton.performClick();
			assertTrue(title.getText().toString().endsWith("(" + page + "/4)"));
		}
		// Paging wraps around: right from page 4 goes to page 1, and left from page 1 goes back to
		// page 4.
		popup.layout.rightButton.performClick();
		assertTrue(title.getText().toString().endsWith("(1/4)"));
		popup.layout.leftButton.performClick();
		assertTrue(title.getText().toString().endsWith("(4/4)"));
		popup.layout.okButton.performClick();
		AppTestSupport.idle();
		assertFalse(popup.isShowing());
		// After OK the preview is not left selecting an element.
		assertFalse(preview.selectingElement);

		controller.pause().resume();
		assertFalse(popup.isShowing());
		// OK clears firstTime, so the popup does not come back on resume.
		assertFalse(activity.firstTime);
	}

	@Test
	public void infoButtonOpensPageTwo() {
		closeIntro();
		click(R.id.infoButton);
		assertTrue(activity.popupDialog.isShowing());
		// The info button reopens the same popup at page two, not at page one.
		assertTrue(activity.popupDialog.layout.titleTextView.getText().toString().endsWith("(2/4)"));
	}

	@Test
	public void illusionMenuChoosesElementsAndResets() {
		closeIntro();
		click(R.id.illusionButton);
		assertEquals(View.VISIBLE, activity.illusionLayout.getVisibility());
		// The info button is hidden while the illusion menu is open.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.infoButton).getVisibility());

		choose(0, 2);
		choose(1, 1);
		choose(2, 3);
		assertEquals(activity.getString(R.string.filter_color), activity.illusionLayout.filterButton.getText());
		assertEquals(activity.getString(R.string.effect_blur), activity.illusionLayout.effectButton.getText());
		assertEquals(activity.getString(R.string.mask_bricks), activity.illusionLayout.maskButton.getText());
		// The element IDs differ from the row indexes chosen above: filter row 2 is ID 20, effect
		// row 1 is ID 15 and mask row 3 is ID 4.
		assertEquals(20, preview.getSelectedElement(0).uniqueID);
		assertEquals(15, preview.getSelectedElement(1).uniqueID);
		assertEquals(4, preview.getSelectedElement(2).uniqueID);
		// The chosen filter has settings and the chosen mask has none, so only the filter's
		// settings button is shown.
		assertEquals(View.VISIBLE, activity.illusionLayout.filterSettingsButton.getVisibility());
		assertEquals(View.INVISIBLE, activity.illusionLayout.maskSettingsButton.getVisibility());

		activity.illusionLayout.resetAllButton.performClick();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.filter_none), activity.illusionLayout.filterButton.getText());
		// All three selections are checked at once through their sum.
		assertEquals(0, preview.selectedFilter + preview.selectedEffect + preview.selectedMask);

		click(R.id.illusionButton);
		assertEquals(View.INVISIBLE, activity.illusionLayout.getVisibility());
	}

	@Test
	public void elementSettingsSlidersSetBarsAndReset() {
		closeIntro();
		click(R.id.illusionButton);
		choose(0, 3);
		activity.illusionLayout.filterSettingsButton.performClick();
		AppTestSupport.idle();
		IllusionLayout illusion = activity.illusionLayout;
		// This filter uses two bars: the second is shown and the third hidden.
		assertEquals(View.VISIBLE, illusion.seekBar2.getVisibility());
		assertEquals(View.INVISIBLE, illusion.seekBar3.getVisibility());
		// Setting progress in code reaches the element's barValues right away, without an idle.
		illusion.seekBar1.setProgress(20);
		illusion.seekBar2.setProgress(90);
		assertEquals(20, preview.getSelectedElement(0).barValues[0]);
		assertEquals(90, preview.getSelectedElement(0).barValues[1]);

		activity.findViewById(R.id.illusionReset).performClick();
		AppTestSupport.idle();
		// Reset puts each bar back to 50.
		assertEquals(50, preview.getSelectedElement(0).barValues[0]);
		assertEquals(50, preview.getSelectedElement(0).barValues[1]);

		activity.findViewById(R.id.illusionConfigBack).performClick();
		AppTestSupport.idle();
		// The back button returns to the selector rows, so the filter selector view is present
		// again.
		assertNotNull(activity.findViewById(R.id.selectFilter));
	}

	@Test
	public void memoryCellsStoreLoadStepAndSurvivePause() {
		closeIntro();
		click(R.id.memButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mem1Button).getVisibility());
		// The state is set directly on the preview, then a long press stores it in a cell.
		preview.selectedFilter = 3;
		preview.getSelectedElement(0).barValues[1] = 77;
		preview.selectedEffect = 2;
		activity.findViewById(R.id.mem1Button).performLongClick();
		preview.selectedFilter = 1;
		preview.selectedEffect = 0;
		activity.findViewById(R.id.mem2Button).performLongClick();
		// A store is confirmed by a toast that names the cell number.
		assertEquals(activity.getString(R.string.camera_recorded_mem) + " 2", AppTestSupport.toast(activity));

		controller.pause().resume();
		preview.selectedFilter = 3;
		// The state is changed after the pause, so loading cell 1 must restore what was stored in
		// it; the button label follows the restored filter.
		preview.getSelectedElement(0).barValues[1] = 10;
		click(R.id.mem1Button);
		assertEquals(3, preview.selectedFilter);
		assertEquals(2, preview.selectedEffect);
		assertEquals(77, preview.getSelectedElement(0).barValues[1]);
		assertEquals(activity.getString(R.string.filter_chicago), activity.illusionLayout.filterButton.getText());

		// Volume down steps to cell 2 (filter 1), and volume up steps back to cell 1 (filter 3).
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1, preview.selectedFilter);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, preview.selectedFilter);
	}

	@Test
	public void debugSettingShowsSizeAndFps() {
		closeIntro();
		View debug = activity.findViewById(R.id.debugTextView);
		assertFalse(debug.isShown());
		// commit writes the setting at once, and the view appears only when the resume reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("debug", true).commit();
		controller.pause().resume();
		assertTrue(debug.isShown());
		// Frames are fed so the text is filled in with the preview size and the frame rate.
		AppTestSupport.deliverFrames(activity, 30);
		android.graphics.Point size = preview.cameraProperties.getSelectedCamera().getSelectedPreviewRes();
		String text = ((TextView) debug).getText().toString();
		assertTrue(text, text.startsWith(size.x + "x" + size.y + " - fps: "));
	}

	@Test
	public void backKeyStepsConfigMenuCameraThenExits() {
		closeIntro();
		click(R.id.illusionButton);
		choose(1, 1);
		activity.illusionLayout.effectSettingsButton.performClick();
		AppTestSupport.idle();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press leaves the effect settings for the selector rows and reports the
		// key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertNotNull(activity.findViewById(R.id.selectEffect));
		// The second back press closes the illusion menu.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.INVISIBLE, activity.illusionLayout.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The third back press leaves the screen, and by then the camera has been released.
		assertEquals(null, preview.mCamera);
	}

	@Test
	public void proButtonOpensMarketPage() {
		closeIntro();
		click(R.id.proButton);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The Pro button opens the market page for the Pro package.
		assertEquals(Uri.parse("market://details?id=com.ralvovex.videocamillusionpro"), intent.getData());
	}

	@Test
	public void failedAdLoadReachesListener() {
		// AdView.loadAd posts a network-error failure to the main looper, and the screen's
		// listener logs this message under tag vid. Starting the screen in setUp is enough for the
		// message to appear.
		boolean reported = false;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("vid"))
			reported |= item.msg.equals("No AD BLocker");
		assertTrue(reported);
	}
}
