/*
 * Same flow as the parameterized task for callbacks with no parameter or result: onLoad runs in
 * the background, timed for LogSource callbacks, then onLoaded runs on the UI thread only while
 * the owning activity or fragment is alive. A thrown exception is handled, progress is reset on
 * the UI thread and the task is cancelled, so onLoaded never runs after a failure.
 */
package com.peldelio.framework.loaders;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.peldelio.framework.Progress;

public class SimpleLoaderTask extends LoaderTask<Void, Void> {

	private SimpleLoaderCallback loader;

	/**
	 * Owner detection lets isUIAlive guard onLoaded; a callback that is neither an Activity nor a
	 * Fragment always counts as alive.
	 */
	public SimpleLoaderTask(SimpleLoaderCallback loader) {
		this.loader = loader;

		if (loader instanceof Activity) {
			setActivity((Activity) loader);
		} else if (loader instanceof Fragment) {
			setFragment((Fragment) loader);
		}
	}

	public static SimpleLoaderTask execute(SimpleLoaderCallback loader) {
		SimpleLoaderTask task = new SimpleLoaderTask(loader);
		task.execute();

		return task;
	}

	@Override
	protected Void doInBackground(Void... params) {
		long start = 0;
		if (loader instanceof LogSource) {
			start = Log.startTimerSafe();
		}

		try {
			loader.onLoad();
		} catch (final Exception e) {
			// Posted to the UI thread because doInBackground runs on a worker thread.
			AQUtility.post(new Runnable() {
				public void run() {
					if (!silent) {
						Progress.reset();
						Exceptions.setFullscreen(true);
					}
				}
			});

			Exceptions.handle(e);

			cancel(false);
			return null;
		}

		if (loader instanceof LogSource) {
			Log.stopTimerSafe(start, (LogSource) loader, "onLoad");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (isUIAlive()) {
				loader.onLoaded();
			}
		} finally {
			if (!silent) {
				Progress.stop();
			}
		}
	}

}
