/*
 * Base for the loader tasks. It holds the activity or fragment that owns a load and decides
 * whether results may still be delivered to it. Unless the task is silent, it starts the shared
 * progress indicator before the background work; the subclasses shown stop it again in
 * onPostExecute.
 */
package com.peldelio.framework.loaders;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.peldelio.framework.Progress;

abstract class LoaderTask<ParamType, ResultType> extends AsyncTask<ParamType, Void, ResultType> {

	protected Fragment fragment;
	protected Activity activity;
	protected boolean async;
	protected boolean silent;

	protected LoaderTask() {
		async = true;
	}

	/**
	 * Returns false while the activity is finishing or, from Honeycomb on, being recreated for a
	 * configuration change, and while the fragment is not added, is being removed or is detached;
	 * with no owner set it returns true.
	 */
	protected boolean isUIAlive() {
		if (activity != null && activity.isFinishing()) {
			return false;
		} else if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && activity.isChangingConfigurations()) {
			return false;
		} else if (fragment != null && (!fragment.isAdded() || fragment.isRemoving() || fragment.isDetached())) {
			return false;
		} else {
			return true;
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread before doInBackground; a silent task neither starts nor later
		// stops the progress indicator, so the two calls stay paired.
		if (!silent) {
			Progress.start();
		}
	}
}
