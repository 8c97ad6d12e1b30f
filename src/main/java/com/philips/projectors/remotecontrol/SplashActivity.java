/*
 * Splash screen that shows fullscreen progress, tries to reconnect the device saved by App, stays
 * up for at least two seconds, then opens MainActivity and finishes.
 */
package com.philips.projectors.remotecontrol;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.peldelio.framework.AndroidUtils;
import com.peldelio.framework.FragmentActivity;
import com.peldelio.framework.Progress;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.sesame.picopix.R;

public class SplashActivity extends FragmentActivity implements SimpleLoaderCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock portrait orientation on phones
		//
		if (!AndroidUtils.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.splash);
		
		// Add fullscreen progress
		//
		Progress.showFullscreen();

		load(this);
	}

	//
	// SimpleLoaderCallback

	@Override
	public void onLoad() throws Exception {
		long start = System.currentTimeMillis();

		// Try to connect last device
		//
		ClientDevice device = App.getLastDevice();

		if (device != null) {

			try {
				// A failed reconnect is ignored here; App.setDevice has already cleared the saved
				// device.
				App.setDevice(device);

			} catch (Exception ex) {

			}
		}

		// For example, if reconnecting took 500 ms, wait is 1500 and the thread sleeps that long;
		// after 2500 ms, wait is -500 and there is no sleep.
		long wait = 2000 + start - System.currentTimeMillis();

		// Wait 2 seconds for splash screen
		//
		if (wait > 0) {
			Thread.sleep(wait);
		}
	}

	@Override
	public void onLoaded() {
		startActivity(new Intent(this, MainActivity.class));

		finish();
	}
}
