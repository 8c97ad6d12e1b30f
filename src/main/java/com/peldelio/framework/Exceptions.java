package com.peldelio.framework;

import android.view.View;
import android.widget.TextView;

/**
 * Logs errors and shows them on the current activity: as an error dialog, or, while fullscreen is
 * set, in the error view that stands beside the fullscreen progress view.
 */
public class Exceptions {

	private static final String LOG_SOURCE = "Exceptions";

	private static boolean fullscreen;

	/**
	 * Uncaught exceptions are logged before they reach the handler that was set before.
	 */
	public static void init() {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				android.util.Log.e(LOG_SOURCE, "uncaught in " + thread.getName(), throwable);
				if (previous != null) {
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}

	/**
	 * May be called from any thread; the error is shown on the UI thread, and only while an
	 * activity is registered with App.
	 */
	public static void handle(Throwable throwable) {
		android.util.Log.e(LOG_SOURCE, "handle", throwable);

		final FragmentActivity activity = App.getFragmentActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		final String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
		final boolean showFullscreen = fullscreen;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView errorView = (TextView) activity.findViewById(R.id.Error);

				if (showFullscreen && errorView != null) {
					errorView.setText(message);
					errorView.setVisibility(View.VISIBLE);
				} else {
					// The message goes in as an argument, so a '%' in it is shown as it is.
					Dialogs.Error(activity, "%s", null, message);
				}
			}
		});
	}

	/**
	 * false also hides an error view that is shown.
	 */
	public static void setFullscreen(boolean value) {
		fullscreen = value;

		FragmentActivity activity = App.getFragmentActivity();
		if (!value && activity != null) {
			View errorView = activity.findViewById(R.id.Error);
			if (errorView != null) {
				errorView.setVisibility(View.GONE);
			}
		}
	}
}
