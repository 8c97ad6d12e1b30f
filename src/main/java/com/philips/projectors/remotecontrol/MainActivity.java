/*
 * Main screen with a navigation drawer. While it is started, it listens for connectivity changes
 * and drops the current device through App.setDevice(null) whenever the active network is not
 * Wi-Fi. Key events go to the trackpad fragment when one is shown. Remote buttons call
 * remoteButtonClick, which reads a key code from the button's tag and posts it to App's current
 * device.
 */
package com.philips.projectors.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.peldelio.framework.AndroidUtils;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.FragmentActivity;
import com.peldelio.framework.Log;
import com.peldelio.framework.Navigation;
import com.peldelio.framework.Tracking;
import com.philips.projectors.remotecontrol.fragments.NavigationFragment;
import com.philips.projectors.remotecontrol.fragments.TrackpadFragment;
import com.sesame.picopix.R;

public class MainActivity extends FragmentActivity implements Navigation, Tracking.Trackable {

	private NavigationFragment navigationFragment;
	public WifiBroadcastReceiver wifiReceiver = new WifiBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Lock portrait orientation on phones
		//
		if (!AndroidUtils.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);

		// Watch for changed fragments in backstack
		//
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				// With an empty back stack there is no top fragment to retitle; errors in either
				// step are ignored.
				int count = getSupportFragmentManager().getBackStackEntryCount();

				try {
					if (count > 0)
						getTopFragmentFromBackStack().updateTitle();

					Exceptions.setFullscreen(false);

				} catch (Exception ex) {
				}
			}
		});

		// Initialize actionbar
		//
		setTitle(App.name);
				
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		// Initialize fragments
		//
		navigationFragment = ((NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.NavigationFragment));
		// openNavigation and the other drawer methods use navigationFragment, which is set only
		// here.
		navigationFragment.setUp(R.id.NavigationFragment, (DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registering in onStart and unregistering in onStop keeps the calls paired;
		// unregisterReceiver throws for a receiver that is not registered.
		wifiReceiver.register();
	}
	
	@Override
	protected void onStop()  {
		super.onStop();
		
		wifiReceiver.unregister();
	}


	public class WifiBroadcastReceiver extends BroadcastReceiver {

		public void register() {
		    Log.warn(MainActivity.this, "WifiBroadcastReceiver", "registering");
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(this, filter);
		}

		public void unregister() {
		    Log.warn(MainActivity.this, "WifiBroadcastReceiver", "unregistering");

			unregisterReceiver(this);
		}

		public void onReceive(Context context, Intent intent) {
			
			// No active network, or a network of another type such as mobile data, counts as lost
			// Wi-Fi and disconnects the device.
			if (isWifiConnected() == false) {
				
				Log.warn(MainActivity.this, "WifiBroadcastReceiver", "wifi disconnected");
				
				try {
					App.setDevice(null);

				} catch (Exception ex) {
					Exceptions.handle(ex);
				}

			} else {
				Log.warn(MainActivity.this, "WifiBroadcastReceiver", "wifi connected");
				
			}
		}
		
		public boolean isWifiConnected() {
			ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMan.getActiveNetworkInfo();

			return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
	}
	
	@Override
	public void openNavigation() {
		navigationFragment.openDrawer();
	}

	@Override
	public void closeNavigation() {
		navigationFragment.closeDrawer();
	}

	@Override
	public boolean isNavigationOpen() {
		return navigationFragment.isDrawerOpen();
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

    	// When trackpadFragment is null, every key takes the normal path.
    	TrackpadFragment trackpadFragment = getContentFragment(TrackpadFragment.class);
    	
    	if (trackpadFragment != null) {
    		
    		switch (event.getKeyCode()) {

    		case KeyEvent.KEYCODE_BACK:
    		case KeyEvent.KEYCODE_HOME:
    			return super.dispatchKeyEvent(event);
    			
    		// All other keys, both down and up events, go to the trackpad and are consumed, so the
    		// activity's own handling never sees them.
    		default:
    			trackpadFragment.dispatchKeyEvent(event);
    			return true;
    		}
    	}

    	return super.dispatchKeyEvent(event);
    }
    
	public void remoteButtonClick(View sender) {		
		
		if (App.getDevice() != null) {
			// The tag must hold a decimal key code string; a missing or non-numeric tag throws
			// here.
			int keycode = Integer.parseInt((String) sender.getTag());
			
			// Volume keys leave screen mute as it is: a tag of "24", KeyEvent.KEYCODE_VOLUME_UP,
			// skips postScreenMuteOff, while any other code sends it before the key.
			if (keycode != KeyEvent.KEYCODE_VOLUME_DOWN && keycode != KeyEvent.KEYCODE_VOLUME_UP)
				App.getDevice().postScreenMuteOff();
			
			App.getDevice().postSoftKey(keycode, false, false);
		}
	}
}
