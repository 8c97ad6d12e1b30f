/*
 * Keeps one global count of running operations and shows the activity's indeterminate progress
 * indicator while the count is above zero and progress is enabled. A full-screen progress view,
 * when visible, takes the place of that indicator and is hidden only once the count reaches zero.
 */
package com.peldelio.framework;

import android.view.View;

public class Progress {
	private static int counter = 0;
	private static boolean enabled = true;

	public static void start() {
		counter++;
		update();
	}

	public static void stop() {
		// Extra stop calls are ignored, so the count never drops below zero.
		if (counter > 0) {
			counter--;

			update();
		}
	}

	public static void reset() {
		counter = 0;
		update();
	}

	private static void update() {
		// With no activity only the count changes; the display catches up on a later update.
		if (App.getFragmentActivity() != null) {
			if (isFullscreen()) {
				// A visible full-screen view is only ever hidden here, and only when progress is
				// enabled and the count is zero.
				if (enabled && counter <= 0) {
					setFullscreen(false);
					App.getFragmentActivity().setProgressBarIndeterminateVisibility(false);
				}
			} else {
				App.getFragmentActivity().setProgressBarIndeterminateVisibility(enabled && counter > 0);
			}
		}
	}

	public static void setEnabled(boolean value) {
		enabled = value;
		update();
	}

	public static boolean isBusy() {
		return counter > 0;
	}

	private static boolean isFullscreen() {
		if (App.getFragmentActivity() != null) {
			View loadingView = App.getFragmentActivity().findViewById(R.id.Progress);

			return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
		}

		return false;
	}

	private static void setFullscreen(boolean value) {
		if (App.getFragmentActivity() != null) {
			View loadingView = App.getFragmentActivity().findViewById(R.id.Progress);

			if (loadingView != null) {
				loadingView.setVisibility(value ? View.VISIBLE : View.GONE);

				if (value) {
					App.getFragmentActivity().setProgressBarIndeterminateVisibility(false);
				}
			}
		}
	}

	/**
	 * Shows a fullscreen progress bar even if progress is currently not in progress.
	 */
	public static void showFullscreen() {
		setFullscreen(true);
		Exceptions.setFullscreen(false);
	}
}
