/*
 * Runs a ParameterizedLoaderCallback as an AsyncTask: onLoad in the background, timed when the
 * callback is a LogSource, then onLoaded on the UI thread if the owning activity or fragment is
 * still alive. A failing onLoad is passed to Exceptions, progress is reset and the task is
 * cancelled, so onLoaded is skipped. The callback itself is registered as the owner when it is an
 * Activity or Fragment.
 */
package com.peldelio.framework.loaders;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.peldelio.framework.Progress;

public class ParameterizedLoaderTask<ParamType, ResultType> extends LoaderTask<ParamType, ResultType> {

	private ParameterizedLoaderCallback<ParamType, ResultType> loader;

	public ParameterizedLoaderTask(ParameterizedLoaderCallback<ParamType, ResultType> loader) {
		this.loader = loader;

		if (loader instanceof Activity) {
			setActivity((Activity) loader);
		} else if (loader instanceof Fragment) {
			setFragment((Fragment) loader);
		}
	}

	/**
	 * Only the first parameter reaches onLoad and any extra ones are ignored; with no parameters,
	 * params[0] throws inside the try and is handled like a load failure.
	 */
	public static <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> execute(ParameterizedLoaderCallback<ParamType, ResultType> loader, ParamType... parameter) {
		ParameterizedLoaderTask<ParamType, ResultType> task = new ParameterizedLoaderTask<ParamType, ResultType>(loader);
		task.execute(parameter);

		return task;
	}

	@Override
	protected ResultType doInBackground(ParamType... params) {
		long start = 0;
		if (loader instanceof LogSource) {
			start = Log.startTimerSafe();
		}

		ResultType result = null;
		try {
			result = loader.onLoad(params[0]);
		} catch (final Exception e) {
			// The progress reset and fullscreen error mode are posted because this method runs on
			// a worker thread, not the UI thread.
			AQUtility.post(new Runnable() {
				public void run() {
					if (!silent) {
						Progress.reset();
						Exceptions.setFullscreen(true);
					}
				}
			});

			Exceptions.handle(e);

			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so onLoaded does
			// not run and the progress is cleared by the reset above rather than by Progress.stop.
			cancel(false);
			return null;
		}

		// The timer is stopped only on success, so failed loads get no timing log.
		if (loader instanceof LogSource) {
			Log.stopTimerSafe(start, (LogSource) loader, "onLoad");
		}

		return result;
	}

	@Override
	protected void onPostExecute(ResultType result) {
		// The finally block stops progress even if onLoaded throws or is skipped, pairing with the
		// start in onPreExecute.
		try {
			if (isUIAlive()) {
				loader.onLoaded(result);
			}
		} finally {
			if (!silent) {
				Progress.stop();
			}
		}
	}
}
