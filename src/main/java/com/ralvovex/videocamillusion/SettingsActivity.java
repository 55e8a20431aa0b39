/*
 * Builds the app's settings screen from a preference resource and fills in the parts that depend
 * on the device at runtime. It asks the camera manager for camera properties and turns each
 * camera's preview sizes into list entries, with the default size marked as recommended. Each list
 * uses positions as its stored values, and its change listener maps the chosen position back to a
 * label for the summary. It also clears the thumbnail cache on a background thread, builds a
 * feedback email, shows the version, and registers itself for preference changes only between
 * onResume and onPause.
 */
package com.ralvovex.videocamillusion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralvovex.camera.CameraConfig;
import com.ralvovex.camera.CameraProperties;
import com.ralvovex.codec.encoder.VideoEncoder;
import com.ralvovex.config.Settings;
import com.ralvovex.managers.CameraManager;
import com.ralvovex.managers.MediaManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {
	
	ListPreference resolution1;

	ListPreference resolution2;

	ListPreference audioQuality;
	
	ListPreference videoQuality;
	
	Toast infoMsg;

	
	/**
	 * Labels for the first camera's preview sizes, in the same order as its available resolutions,
	 * so a stored position indexes straight into it.
	 */
	String[] availableResolutions1;

	String[] availableResolutions2;
	
	String appVersionName;
	
	CameraProperties camProp;
	
	/**
	 * Volatile because the UI thread reads and sets it, while the worker thread that deletes the
	 * cache clears it.
	 */
	volatile boolean isDeletingCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isDeletingCache = false;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.layout.settings);

		Bundle extras = getIntent().getExtras();
		// Without extras both sizes stay 0 before being handed to the camera manager.
		int width = 0, height = 0;
		width = extras != null ? extras.getInt("width") : 0;
		height = extras != null ? extras.getInt("height") : 0;

		infoMsg  = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		infoMsg.setGravity(Gravity.CENTER, 0, 0); 

		CheckBoxPreference multicore = (CheckBoxPreference) getPreferenceScreen().getPreferenceManager().findPreference("multicore");
		// The checkbox shows the encoder's current multithread flag each time the screen is
		// created, not only what was stored before.
		multicore.setChecked(VideoEncoder.getInstance().useMultiThread);
		
		PackageManager pm = SettingsActivity.this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);

			appVersionName = pi.versionName;
			Log.i("vid", "Version " + appVersionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		resolution1 = (ListPreference)getPreferenceScreen().getPreferenceManager().findPreference("resolution1");

		// Every camera list below reads from this result: element 0 feeds the first list, and
		// element 1 is used only when more than one camera is reported.
		camProp = CameraManager.getCameraProperties(this, width, height);

		CameraConfig thisCameraConfig;
		int value;

		thisCameraConfig = camProp.camera.elementAt(0);

		// Entry values are the positions themselves. For example, with sizes 640x480, 1280x720 and
		// 1920x1080 and default 1, the entries are "640 x 480", "1280 x 720" plus the recommended
		// text, and "1920 x 1080", and the values are "0", "1", "2".
		availableResolutions1 = new String[thisCameraConfig.availablePreviewResolutions.size()];
		String[] index = new String[availableResolutions1.length];

		for(int i = 0; i < availableResolutions1.length; i++){
			Point res = thisCameraConfig.availablePreviewResolutions.elementAt(i);
			availableResolutions1[i] = res.x + " x " + res.y;

			if (i == thisCameraConfig.defaultPreviewResolution) {
				availableResolutions1[i] += " " + getString(R.string.config_resolution_rocommended);
			}

			index[i] = i + "";
		}
		resolution1.setEntries(availableResolutions1);
		resolution1.setEntryValues(index);

		// -1 means no resolution chosen yet, so the camera default is used
		value = Integer.valueOf(resolution1.getValue());
		// Either way, the camera config ends up holding a valid position before the list and
		// summary are set from it.
		if(value != -1)
			thisCameraConfig.selectedPreviewResolution = value;
		else
			thisCameraConfig.selectedPreviewResolution = thisCameraConfig.defaultPreviewResolution;

		// Writes the position back as the stored value, so a stored -1 is replaced by the default
		// position.
		resolution1.setValueIndex(thisCameraConfig.selectedPreviewResolution);

		String summary = availableResolutions1[thisCameraConfig.selectedPreviewResolution];
		resolution1.setSummary(summary);

		resolution1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// The new value is a position string from the entry values, so parsing it gives the
			// index of its label.
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				int value = Integer.parseInt((String) newValue);

				String summary = availableResolutions1[value];
				resolution1.setSummary(summary);

				return true;
			}
		});

		// With two or more cameras, the second list is filled the same way from element 1, and the
		// first list is retitled as the rear camera. Otherwise the second resolution and mirror
		// options are removed from the "cam" category.
		if(camProp.numberOfcameras > 1){

			resolution2 = (ListPreference)getPreferenceScreen().getPreferenceManager().findPreference("resolution2");

			thisCameraConfig = camProp.camera.elementAt(1);

			availableResolutions2 = new String[thisCameraConfig.availablePreviewResolutions.size()];
			String[] index2 = new String[availableResolutions2.length];

			for(int i = 0; i < availableResolutions2.length; i++){
				Point res = thisCameraConfig.availablePreviewResolutions.elementAt(i);
				availableResolutions2[i] = res.x + " x " + res.y;

				if (i == thisCameraConfig.defaultPreviewResolution) {
					availableResolutions2[i] += " " + getString(R.string.config_resolution_rocommended);
				}

				index2[i] = i + "";
			}
			resolution2.setEntries(availableResolutions2);
			resolution2.setEntryValues(index2);

			value = Integer.valueOf(resolution2.getValue());
			if(value != -1)
				thisCameraConfig.selectedPreviewResolution = value;
			else
				thisCameraConfig.selectedPreviewResolution = thisCameraConfig.defaultPreviewResolution;
			resolution2.setValueIndex(thisCameraConfig.selectedPreviewResolution);

			summary = availableResolutions2[thisCameraConfig.selectedPreviewResolution];
			resolution2.setSummary(summary);

			resolution2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {

					int value = Integer.parseInt((String) newValue);

					String summary = availableResolutions2[value];
					resolution2.setSummary(summary);

					return true;
				}
			});

			resolution1.setTitle(getString(R.string.config_preview_resolution_rear));
		}
		else {
			PreferenceCategory pC = (PreferenceCategory)findPreference("cam");
			pC.removePreference(findPreference("resolution2"));
			pC.removePreference(findPreference("mirror2"));
		}

		Preference del = getPreferenceScreen().getPreferenceManager().findPreference("deletevideothumb");
		del.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// A click while a deletion is running does nothing; the worker clears the flag
				// only after it has posted the confirmation toast.
				if(!isDeletingCache){
						isDeletingCache = true;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The folder is deleted off the UI thread, and the toast is posted
								// back to it with runOnUiThread because a Toast must be shown
								// there.
								MediaManager.deleteFolder(MediaManager.getDefaultStorage() + "/Videocamillusion/.thumb/");
								runOnUiThread(new Runnable() {
									public void run() {
										showToast(getString(R.string.config_delete_video_thumb_ok));
									}
								});
								isDeletingCache = false;
							}
						}).start();
				}				
				return false;
			}
		});

		audioQuality = (ListPreference) getPreferenceScreen().getPreferenceManager().findPreference("audioquality");
		// The summary starts as the label of the stored choice.
		String summaryAudio = audioQuality.getEntry().toString();
		audioQuality.setSummary(summaryAudio);

		audioQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				// The listener treats the stored value as the entry's position, so this list's
				// entry values must run "0", "1", and so on, in the same order as its entries.
				int value = Integer.parseInt((String) objValue);
				String summaryAudio = audioQuality.getEntries()[value].toString();
				audioQuality.setSummary(summaryAudio);

				return true;
			}

		});

		videoQuality = (ListPreference) getPreferenceScreen().getPreferenceManager().findPreference("videoquality");
		String summaryVideo = videoQuality.getEntry().toString();
		videoQuality.setSummary(summaryVideo);

		videoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				int value = Integer.parseInt((String) objValue);
				String summaryVideo = videoQuality.getEntries()[value].toString();
				videoQuality.setSummary(summaryVideo);

				return true;
			}

		});

		Preference fb = getPreferenceScreen().getPreferenceManager().findPreference("feedback");
		fb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				Intent it = new Intent(Intent.ACTION_SEND);
				// The recipient comes from a string resource and is passed as an array, as
				// EXTRA_EMAIL expects.
				String[] tos={getString(R.string.config_feedback_summary)};

				it.putExtra(Intent.EXTRA_EMAIL, tos);

				String appName;
				if(Settings.IS_PRO_VERSION){
					appName = SettingsActivity.this.getString(R.string.app_name_pro);
				}
				else
					appName = SettingsActivity.this.getString(R.string.app_name_free);

				// Subject format is "[app name][version name][SDK level][manufacturer model]", for
				// example "[Name][1.2][19][Maker Model]".
				String extras = "[" + appName 
						+ "][" + appVersionName + "][" + Build.VERSION.SDK_INT + "]" + "[" + Build.MANUFACTURER + " " + Build.MODEL +  "]";
				it.putExtra(Intent.EXTRA_SUBJECT, extras);

				// The message/rfc822 type makes the chooser offer apps that handle email.
				it.setType("message/rfc822");
				startActivity(Intent.createChooser(it, getString(R.string.config_feedback_choose_email)));		
				return true;
			}

		});

		// Free or pro is chosen by the build-time flag in Settings, the same way as in the
		// feedback subject.
		String appName;
		if(Settings.IS_PRO_VERSION){
			appName = getString(R.string.app_name_pro);
		}
		else
			appName = getString(R.string.app_name_free);

		Preference versionPreference = getPreferenceScreen().getPreferenceManager().findPreference("version");

		versionPreference.setSummary(appName + " " + appVersionName);	
	}

	/**
	 * Reuses the single centred Toast from onCreate, so a new message replaces the text of the
	 * shown one instead of stacking another.
	 */
	public void showToast(String message){
		infoMsg.setDuration(Toast.LENGTH_SHORT);
		infoMsg.setText(message);
		infoMsg.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the activity only gets preference callbacks
		// while it is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}

}
