/*
 * Application subclass that, when created, registers itself as the shared instance, copies package
 * metadata into static fields, switches framework and library debug logging on or off from the
 * manifest's debuggable flag, picks a cache directory for AndroidQuery and loads the default
 * shared preferences. Other classes read these statics, so they hold only their defaults until
 * onCreate has run. It also keeps the current FragmentActivity, which callers must set, and one
 * Tracking object for the whole process.
 */
package com.peldelio.framework;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.util.DisplayMetrics;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public abstract class App extends Application {
	public static final String LOG_SOURCE = "App";

	private static App     instance;
	private static FragmentActivity activity;
	/**
	 * Starts as true and keeps that value if the package lookup below fails.
	 */
	public static boolean    isDebugable = true;
	public static PackageInfo packageInfo;
	public static ApplicationInfo applicationInfo;
	public static String     name;
	public static String     version;
	public static int        versionCode;
	public static String     deviceID;
	public static SharedPreferences preferences;

	private static Tracking tracking = new Tracking();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other setup so the later steps here, such as the cache fallback and the
		// preferences lookup, can use the instance.
		instance = this;

		// get package info
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			name = packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString();
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			// The bitwise test is true only when the debuggable bit is set in the manifest flags.
			isDebugable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
			deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Exceptions.init();

		// initialize logging
		if (isDebugable) {
			Log.debug(LOG_SOURCE, "create", "enabled logging");
		}

		// initialize AndroidQuery
		AQUtility.setDebug(isDebugable);

		// enabled logging for the loaders and fragment-manager
		FragmentManager.enableDebugLogging(isDebugable);
		LoaderManager.enableDebugLogging(isDebugable);
		
		// set cache dir
		File cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + applicationInfo.packageName + "/cache/");
		
		// A missing external directory that cannot be created throws, so control falls into the
		// catch. Any other exception raised while checking external storage lands there too, and
		// the internal cache directory is used instead.
		try {
			if (!cacheDir.isDirectory()) {
				if (!cacheDir.mkdirs()) {
					throw new IOException();
				}
			}
		} catch (Exception e) {
			// fall back to the internal cache dir
			cacheDir = instance.getCacheDir();
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}
		// Receives whichever directory the attempt above settled on.
		AQUtility.setCacheDir(cacheDir);

		// init default shared preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(instance);
	}
	
	public static App getInstance() {
		return instance;
	}
	
	@Override
	public void onLowMemory() {
		// Clear all cached images when the system reaches a low memory threshold.
		BitmapAjaxCallback.clearCache();
	}

	/**
	 * Exit the current application instance. Only use this method, if you
	 * really know what you are doing.
	 */
	public static void exit() {
		Log.debug(LOG_SOURCE, "exit");
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	public static FragmentActivity getFragmentActivity() {
		return activity;
	}

	/**
	 * Static, so only one activity is held at a time; hasUi reports whether one is set.
	 */
	public static void setFragmentActivity(FragmentActivity activity) {
		App.activity = activity;
	}

	public static boolean hasUi() {
		return activity != null;
	}

	public static void setLocale(Locale locale) {
		Resources resources = instance.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		// Changes the application's Configuration object in place, then applies it to the
		// application resources.
		conf.locale = locale;
		resources.updateConfiguration(conf, dm);
	}

	public static Tracking getTracking() {
		return tracking;
	}
}
