/*
 * Application object that sets up fonts, tracking and debug logging at start, binds the UPnP
 * service and, once it is bound, registers a MediaServer device and starts a search. It also holds
 * the single current ClientDevice in static state: setDevice disconnects the old device, connects
 * the new one, limits HttpServer to its address and saves it in preferences as the last device, so
 * getLastDevice can return it on the next start. Tracking callbacks are forwarded to Google
 * Analytics.
 */
package com.philips.projectors.remotecontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.IBinder;

import com.peldelio.framework.AndroidUtils;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.LoggingHandler;
import com.peldelio.framework.Model;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.philips.projectors.models.Device;
import com.philips.projectors.remotecontrol.fragments.DevicesFragment;
import com.philips.projectors.remotecontrol.fragments.NavigationFragment;
import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.philips.projectors.servers.dlna.HttpServer;
import com.philips.projectors.servers.dlna.MediaServer;

import io.fabric.sdk.android.Fabric;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.common.logging.LoggingUtil;

public class App extends com.peldelio.framework.App implements Tracking.OnTrackingListener {

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics.Builder().disabled(false).build());

		// Initialize fonts
		//
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/CentraleSansBook.ttf");
		UiQuery.setTypeface(typeFace);
		
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/CentraleSansBold.ttf");
		UiQuery.setTypefaceBold(typeFace);
		
		// Setup tracking
		//
		getTracking().setOnTrackingListener(this);
		
		// Activate debugging
		//
		if (isDebugable) {

			// Cling logging
			LoggingUtil.resetRootHandler(new LoggingHandler());
			Logger.getLogger("org.jupnp").setLevel(Level.FINE);
		}

		// Bind UPnP service
		//
		getApplicationContext().bindService(new Intent(this, UPNPService.class), new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder is cast to AndroidUpnpService; until this callback runs,
				// getUpnpService returns null.
				upnpService = (AndroidUpnpService) service;
				
				// The null check keeps one MediaServer across rebinds; onServiceDisconnected
				// clears it, so the next connection builds and registers a new one for the current
				// local IP. A failure goes to Exceptions.handle, and the search below still runs.
				if (mediaServer == null) {
					
					try {
						mediaServer = new MediaServer(AndroidUtils.getLocalIpAddress());
						upnpService.getRegistry().addDevice(mediaServer.getDevice());
						
					} catch (Exception ex) {
						Exceptions.handle(ex);
					}
				}
				
				getUpnpService().getControlPoint().search();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				upnpService = null;
				mediaServer = null;
			}

		}, Context.BIND_AUTO_CREATE);
	}

	private static AndroidUpnpService upnpService;

	public static AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	private static MediaServer mediaServer;

	public static MediaServer getMediaServer() {
		return mediaServer;
	}

	private static ClientDevice device;

	public static void setDevice(ClientDevice device) throws Exception {

		// The old listener is removed before disconnect, so its callback does not call
		// setDevice(null) again in the middle of this switch.
		if (getDevice() != null) {

			try {
				getDevice().setOnDisconnectedListener(null);
				getDevice().disconnect();

			} catch (Exception ex) {

			} finally {
				HttpServer.setAllowedIPAddress(null);
			}
		}

		// The field is cleared before connecting, so getDevice returns null while connect runs and
		// after it fails.
		App.device = null;
		
		if (device != null) {
			try {
				device.connect();
				
				// Only a device whose connect returned without error becomes current and gets HTTP
				// access.
				App.device = device;
				
				HttpServer.setAllowedIPAddress(device.address);

				device.setOnDisconnectedListener(new Device.OnDisconnectedListener() {
					
					@Override
					public void onDisconnected(Device device) {
						
						try {
							// This re-enters disconnect() on the same device, but setDevice
							// removes this listener first, so it fires only once. setDevice(null) also
							// shows the Devices screen.
							App.setDevice(null);
							
						} catch (Exception e) {
						}
					}
				});
				
			} catch (Throwable ex) {
				// Here getDevice is null, so the saved device and last navigation item are
				// removed, the navigation is refreshed, the Devices screen is shown and the error
				// is rethrown.
				setLastDevice(getDevice());
				
				if (getFragmentActivity() instanceof MainActivity) {
					getFragmentActivity().getFragment(NavigationFragment.class, "NavigationFragment").updateNavigationItems();

					if (getDevice() == null)
						getFragmentActivity().showContentFragment(DevicesFragment.class);
				}
				
				throw ex;
			}
		}
		
		setLastDevice(getDevice());
		
		if (getFragmentActivity() instanceof MainActivity) {
			getFragmentActivity().getFragment(NavigationFragment.class, "NavigationFragment").updateNavigationItems();

			if (getDevice() == null)
				getFragmentActivity().showContentFragment(DevicesFragment.class);
		}
	}

	public static ClientDevice getDevice() {
		return device;
	}

	/**
	 * The device is stored as Model's object string; clearing it also forgets the last navigation
	 * item, and commit writes synchronously.
	 */
	private static void setLastDevice(Device device) {
		SharedPreferences.Editor editor = preferences.edit();
		
		if (device != null) {
			editor.putString("LastDevice", device.toObjectString());
			
		} else {
			editor.remove("LastDevice");
			editor.remove("LastNavigationItem");
		}
		
		editor.commit();
	}

	public static ClientDevice getLastDevice() {
		String value = preferences.getString("LastDevice", null);
		
		// Whatever object string is stored is cast to ClientDevice; the result is null when
		// nothing was saved.
		return value != null ? (ClientDevice) Model.fromObjectString(value) : null;
	}

	//
	// OnTrackingListener
	
	@Override
	public void OnTrackScreen(String screen) {
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", screen).build());
	}

	@Override
	public void OnTrackEvent(String category, String action, String name, Long value) {
		EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, name, value).build());
	}

	@Override
	public void OnTrackActivityStart(Activity activity) {
		EasyTracker.getInstance(this).activityStart(activity);
	}

	@Override
	public void OnTrackActivityStop(Activity activity) {
		EasyTracker.getInstance(this).activityStop(activity);
	}
}
