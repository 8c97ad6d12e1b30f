package com.peldelio.framework;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

/**
 * All static fields below are computed once, when this class is first loaded, through
 * App.getInstance(). The class must not be touched before App.onCreate() has set the instance, or
 * loading it throws.
 */
public abstract class AndroidUtils {
	/**
	 * True, iff the device has a large screen.
	 */
	public static final boolean isLarge = (App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	
	/**
	 * True, iff the device has an extra-large screen.
	 */
	public static final boolean isXLarge = (App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	
	/**
	 * True, iff the device has either a large or an extra-large screen.
	 */
	public static final boolean isTablet = isLarge || isXLarge;
	
	/**
	 * True, iff the device is not a tablet.
	 */
	public static final boolean isSmartphone = !isTablet;
	
	
	/**
	 * Compared without regard to case, so "rim" and "Rim" count too.
	 */
	public static final boolean isBlackBerry = StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "RIM");
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo() gives null when no network is active, which reads as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public static InetAddress getLocalIpAddress() {
		WifiManager wifiManager = (WifiManager)App.getInstance().getSystemService(Service.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		
		try {
			return InetAddress.getByName(String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff)));
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	/**
	 * True, iff the current orientation is landscape.
	 */
	public static boolean isLandscape() {
		// Reads the registered activity, so this throws while setFragmentActivity() has not been
		// given one (hasUi() is false).
		Configuration config = App.getFragmentActivity().getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * True, iff the current orientation is portrait.
	 */
	public static boolean isPortrait() {
		Configuration config = App.getFragmentActivity().getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
