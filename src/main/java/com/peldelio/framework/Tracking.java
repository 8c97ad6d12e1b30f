/*
 * Forwards screen views, custom events and activity start/stop notices to one optional listener,
 * logging each at debug level first. When no listener is set, every track call does nothing, not
 * even the log line, so passing null to setOnTrackingListener switches tracking off. The instance
 * names itself as the log source for Log.debug.
 */
package com.peldelio.framework;

import android.app.Activity;

public class Tracking implements LogSource {

	private static final String LOG_SOURCE = "Tracking";

	@Override
	public String getLogSourceName() {
		return LOG_SOURCE;
	}

	public interface OnTrackingListener {

		void OnTrackScreen(String name);

		void OnTrackEvent(String category, String action, String name, Long value);

		void OnTrackActivityStart(Activity activity);

		void OnTrackActivityStop(Activity activity);

	}

	public interface Trackable {

		String getTrackingKey();
	}

	/**
	 * Public, so it can also be replaced directly; each track method reads it fresh on every call.
	 */
	public OnTrackingListener onTrackingListener;

	public void setOnTrackingListener(OnTrackingListener onTrackingListener) {
		this.onTrackingListener = onTrackingListener;
	}

	public void trackScreen(String name) {
		if (onTrackingListener != null) {
			Log.debug(this, "trackScreen", "Name=%s", name);
			onTrackingListener.OnTrackScreen(name);
		}
	}

	public void trackEvent(String category, String action, String name, Long value) {
		if (onTrackingListener != null) {
			Log.debug(this, "trackEvent", "Category=%s, Action=%s, Name=%s, Value=%d", category, action, name, value);
			onTrackingListener.OnTrackEvent(category, action, name, value);
		}
	}

	public void trackActivityStart(Activity activity) {
		if (onTrackingListener != null) {
			// Once a listener is set, activity must not be null, because its class name is read
			// for the log line.
			Log.debug(this, "trackActivityStart", "Activity=%s", activity.getClass().getSimpleName());
			onTrackingListener.OnTrackActivityStart(activity);
		}
	}

	public void trackActivityStop(Activity activity) {
		if (onTrackingListener != null) {
			Log.debug(this, "trackActivityStop", "Activity=%s", activity.getClass().getSimpleName());
			onTrackingListener.OnTrackActivityStop(activity);
		}
	}

}
