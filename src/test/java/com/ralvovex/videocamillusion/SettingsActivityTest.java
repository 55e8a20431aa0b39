/*
 * Opens SettingsActivity the way the user does, through the camera screen's settings button, and
 * checks the two resolution lists. One test confirms that a resolution picked there is the preview
 * size the camera uses when the camera screen next resumes. The other checks the feedback mail
 * chooser and the version summary. setUp leaves the camera screen paused, so a test that resumes
 * it sees the saved choice.
 */
package com.ralvovex.videocamillusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ralvovex.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	ActivityController<VideoillusionActivity> camera;
	SettingsActivity settings;

	/** Opens the settings screen with the camera screen's button, as the user does. */
	@Before
	public void setUp() {
		AppTestSupport.setUpDevice(true);
		camera = AppTestSupport.startCameraScreen();
		camera.get().findViewById(R.id.settingsButton).performClick();
		// The intent the settings button started is reused to build the settings screen.
		Intent intent = shadowOf(camera.get()).getNextStartedActivity();
		// The camera screen is paused as it would be behind settings; the first test resumes it
		// later to read the new choice.
		camera.pause();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void listsPreviewSizesWithRecommendedMarkAndNextResumeUsesChoice() {
		// The recommended mark is appended after a space, and only to the first entry of each
		// list.
		String rec = " " + settings.getString(R.string.config_resolution_rocommended);
		ListPreference res1 = (ListPreference) settings.findPreference("resolution1");
		// resolution1 offers three sizes and resolution2 only two, and the summary shows the
		// chosen entry, mark included.
		assertArrayEquals(new CharSequence[] {"320 x 240" + rec, "640 x 480", "176 x 144"}, res1.getEntries());
		assertEquals("320 x 240" + rec, res1.getSummary());
		ListPreference res2 = (ListPreference) settings.findPreference("resolution2");
		assertArrayEquals(new CharSequence[] {"320 x 240" + rec, "640 x 480"}, res2.getEntries());

		// what the list dialog does when 640 x 480 is picked
		if(res1.getOnPreferenceChangeListener().onPreferenceChange(res1, "1"))
			res1.setValue("1");
		// Once 640 x 480 is chosen, the summary drops the recommended mark.
		assertEquals("640 x 480", res1.getSummary());

		camera.resume();
		// The preview size is read after the surface starts, when the resumed screen has applied
		// the stored choice.
		AppTestSupport.startSurface(camera.get().cameraPreview);
		Camera.Size size = camera.get().cameraPreview.mCamera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
	}

	@Test
	public void feedbackMailAndVersionSummary() {
		Preference feedback = settings.findPreference("feedback");
		feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {settings.getString(R.string.config_feedback_summary)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String name = settings.getString(R.string.app_name_free);
		// Only the prefix is checked: the app name, then the version, then an opening bracket for
		// the rest.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[" + name + "][1.5]["));
		assertEquals(name + " 1.5", settings.findPreference("version").getSummary());
	}
}
