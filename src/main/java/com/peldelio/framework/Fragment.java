package com.peldelio.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.loaders.ParameterizedLoaderCallback;
import com.peldelio.framework.loaders.ParameterizedLoaderTask;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.loaders.SimpleLoaderTask;

/**
 * Shows, refreshes and updates its view through showView(), refreshView() and updateView().
 * showView() runs on resume and whenever the fragment is unhidden.
 */
public abstract class Fragment<FragmentActivityType extends FragmentActivity> extends android.support.v4.app.Fragment implements LogSource {

	protected UiQuery ui;

	private String title;
	private String subtitle;
	private int    layoutId;
	private int    menuResId;
	private Menu   menu;
	private boolean addToBackStack = true;
	private boolean allowDuplicates;
	private boolean fullscreenProgress;
	private boolean fullscreenInitialProgress;
	
	/**
	 * Delay the initial execution of refreshView by this amount of time.
	 */
	private long initialRefreshViewDelay;
	
	/**
	 * Both flags are set again in every onCreateView() and cleared only once onUpdateView()
	 * returns normally. A failed update therefore repeats the refresh on the next show.
	 */
	private boolean isInitialRefreshView;
	private boolean refreshViewNeeded;

	/**
	 * Sets the layout id this fragment refers to. If this id is set, the
	 * fragment automatically inflates the layout and automatically updates it
	 * with typefaces before invoking onCreateView().
	 * 
	 * @param layoutId
	 *            The resource identifier to be used to inflate this fragment.
	 */
	protected void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	protected int getLayoutId() {
		return layoutId;
	}

	protected String getTitle() {
		return title;
	}

	/** Sets the screens title. */
	public void setTitle(String title) {
		this.title = title;
	}

	protected String getSubtitle() {
		return subtitle;
	}

	/** Sets the screens subtitle. */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void updateTitle() {
		// set the actionbars title and subtitle
		if (getFragmentActivity().getSupportActionBar() != null) {
			String title = getTitle();
			if (title != null) {
				getFragmentActivity().setActionBarTitle(title);
				getFragmentActivity().setActionBarSubtitle(getSubtitle());
			}
		}
	}

	protected void setOptionsMenu(int menuResId) {
		setHasOptionsMenu(true);
		this.menuResId = menuResId;
	}

	/**
	 * This method returns the last created option menu or null, if none has
	 * been created yet.
	 * 
	 * @return The current menu or null.
	 */
	public Menu getOptionsMenu() {
		return menu;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A menuResId of 0 means no menu was set.
		if (menuResId != 0) {
			inflater.inflate(menuResId, menu);
		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
		this.menu = menu;
	}

	/**
	 * Sets whether or not this fragment is to be represented separately in the
	 * back stack.
	 */
	public void setAddToBackStack(boolean addToBackStack) {
		this.addToBackStack = addToBackStack;
	}

	/**
	 * Gets whether or not this fragment is to be represented separately in the
	 * back stack.
	 * 
	 * @return True, iff the fragment is to be represented separately in the
	 *         back stack.
	 */
	public boolean getAddToBackStack() {
		return addToBackStack;
	}

	/**
	 * Sets whether or not duplicates of this fragment are to be allowed on the
	 * back stack.
	 */
	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	/**
	 * Gets whether or not duplicates of this fragment are to be allowed on the
	 * back stack.
	 */
	public boolean getAllowDuplicates() {
		return allowDuplicates;
	}
	
	/** Sets whether the refreshView will run in fullscreen progress mode. */
	public void setFullscreenProgress(boolean fullscreen) {
		fullscreenProgress = fullscreen;
	}
	
	/** Sets whether the <b>initial</b> refreshView will run in fullscreen progress mode. */
	public void setFullscreenInitialProgress(boolean fullscreen) {
		fullscreenInitialProgress = fullscreen;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.verbose(this, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(this, "onCreate");
		// The instance survives configuration changes: onCreate() is not called again, but
		// onCreateView() is. The refresh flags are then reset and the "initial" refresh repeats.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		long start = Log.startTimerSafe();
		View layout = null;

		// inflate the layout, if the layoutID has been set
		if (getLayoutId() > 0) {
			layout = inflater.inflate(getLayoutId(), container, false);
			ui = new UiQuery(getActivity(), layout);
		} else {
			ui = new UiQuery(getActivity());
		}

		// apply typefaces for possible TypefaceIds in the layout
		ui.applyTypefaces();

		// notify view has been created
		onCreateView();

		Log.stopTimerSafe(start, this, "onCreateView");
		// Runs on each view creation, so a recreated view is tracked again.
		if (this instanceof Tracking.Trackable) {
			App.getTracking().trackScreen(getTrackingKey());
		}

		// the next call of refreshView() is the initial one
		isInitialRefreshView = true;
		refreshViewNeeded = true;

		return layout;
	}

	/**
	 * Subclasses may override this method, if they have to do some initialize
	 * stuff, when the view has been created. This method is called from
	 * onCreateView after the layout has been inflated.
	 */
	protected void onCreateView() {
	}

	/**
	 * This methods is invoked whenever the fragment is shown.
	 */
	protected void showView() {
		Log.verbose(this, "onShowView");
		onShowView();

		// show title, if the current fragment is visible
		if (!isHidden()) {
			updateTitle();
		}

		// refresh views, if necessary
		if (refreshViewNeeded) {
			// if this is the initial refresh and the delay has been set, we
			// delay calling refreshView by the specified amount of time
			if (isInitialRefreshView && initialRefreshViewDelay > 0) {
				// The progress goes up before the wait, so the delay is covered by it.
				if (fullscreenProgress || (fullscreenInitialProgress && isInitialRefreshView)) {
					Progress.showFullscreen();
				}
				Exceptions.setFullscreen(false);
				
				AQUtility.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Zeroed once it has run; since the instance is retained, later view
						// creations refresh without delay.
						initialRefreshViewDelay = 0;
						refreshView();
					}
				}, initialRefreshViewDelay);
			} else {
				refreshView();
			}
		}
	}

	/**
	 * Subclasses may override this method whenever they have to do stuff while
	 * the fragment is shown. Be aware that this method may be called often.
	 */
	protected void onShowView() {
	}

	/**
	 * This methods is invoked whenever the fragment is hidden.
	 */
	protected void hideView() {
		Log.verbose(this, "onHideView");
		onHideView();
	}

	/**
	 * Subclasses may override this method whenever they have to do stuff while
	 * the fragment is hidden. Be aware that this method may be called often.
	 */
	protected void onHideView() {
	}

	/** Sets a delay for the initial execution of refreshView(). */
	public void setInitialRefreshViewDelay(long milliseconds) {
		initialRefreshViewDelay = milliseconds;
	}

	/** Don't use this method if you don't really know what you are doing! */
	public void setForceRefreshView(boolean refreshView) {
		refreshViewNeeded = refreshView;
	}
	
	/**
	 * Subclasses may override this method to load data. By default updateView
	 * is called afterwards. This method is invoked when the view is shown and
	 * a refresh is needed.
	 */
	public void refreshView() {
		if (fullscreenProgress || (fullscreenInitialProgress && isInitialRefreshView)) {
			Progress.showFullscreen();
		}
		Exceptions.setFullscreen(false);
		
		Log.verbose(this, "onRefreshView");
		// The hook runs before loading starts or the view is updated.
		onRefreshView(isInitialRefreshView);

		// if this is a loader fragment, start loading now
		if (this instanceof SimpleLoaderCallback) {
			load((SimpleLoaderCallback)this);
		} else {
			updateView();
		}
	}

	/**
	 * Similar to the onCreateView this event is fired when the fragment view is
	 * refreshed. isInitialRefresh is set to true for the first refresh after
	 * the view has been created.
	 */
	protected void onRefreshView(boolean isInitialRefresh) {

	}

	/**
	 * Subclasses that override refreshView() and start a loader task are
	 * responsible for calling this callback at the end of the load method.
	 */
	public void onLoaded() {
		updateView();
	}

	/**
	 * Update the views with the loaded (and possibly converted) models. This
	 * method is invoked after the loading of models has ended (the data is
	 * shown on the screen).
	 */
	protected void updateView() {
		// Paired with stop() on success and reset() on failure.
		Progress.start();

		try {
			long start = Log.startTimerSafe();
			onUpdateView();
			// Cleared only after onUpdateView() succeeds; an exception leaves a refresh pending.
			refreshViewNeeded = false;
			isInitialRefreshView = false;
			Log.stopTimerSafe(start, this, "onUpdateView");
			Progress.stop();
		} catch (Exception e) {
			// reset progress dialogs and set fullscreen error for
			// proper error displaying
			Progress.reset();
			// Set before handle() so the error shows fullscreen; refreshView() sets it back to
			// false on the next run.
			Exceptions.setFullscreen(true);
			Exceptions.handle(e);
		}
	}

	/**
	 * Subclasses should override this method to update their views. This
	 * method is invoked after the loading of models has ended.
	 */
	protected void onUpdateView() {

	}

	@Override
	public void onStart() {
		Log.verbose(this, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.verbose(this, "onResume");
		// Hidden fragments are skipped here and shown later through onHiddenChanged(false). This
		// runs before super.onResume().
		if (!isHidden()) {
			showView();
		}
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			hideView();
		} else {
			showView();
		}
	}

	@Override
	public void onPause() {
		Log.verbose(this, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.verbose(this, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.verbose(this, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.verbose(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.verbose(this, "onDetach");
		super.onDetach();
	}

	/**
	 * Gets whether or not this fragment is embedded, i.e. has no tag.
	 * 
	 * @return True, if the fragment is embedded, false if it is standalone.
	 */
	public boolean isEmbedded() {
		// Fragments added without a tag count as embedded.
		return getTag() == null;
	}

	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}
	
    /**
     * Return an existing fragment that is referenced by the given tag.
     * If there is no such fragment, return null
     * 
	 * @param clazz The class of the fragment to be returned.
	 * @param tag The tag of the fragment to be returned.
     * @return The fragment or null
     */
    @SuppressWarnings("unchecked")
	protected <T> T getFragmentByTag(@SuppressWarnings("unused") Class<T> clazz, String tag) {
    	// clazz only fixes T. A fragment of another type under the tag fails with a
    	// ClassCastException where the caller assigns the result.
    	return (T)getFragmentManager().findFragmentByTag(tag);
    }

	
	@SuppressWarnings("unchecked")
	protected FragmentActivityType getFragmentActivity() {
		// Unchecked; null while the fragment is not attached.
		return (FragmentActivityType)getActivity();
	}

	/**
	 * Load the screens data using the specified loader. The loader will be
	 * executed on a background thread while returning control immediately.
	 * 
	 * @param loader
	 *            The loader used to get the models.
	 * @param silent
	 *            True, if the task should load models silently without showing
	 *            a progress dialog.
	 * @return The loader task.
	 */
	public SimpleLoaderTask load(SimpleLoaderCallback loader, boolean silent) {
		// The task keeps a reference to this fragment.
		SimpleLoaderTask task = new SimpleLoaderTask(loader);
		task.setFragment(this);
		task.setSilent(silent);
		// Returns immediately; loading continues in the background.
		task.execute();
		return task;
	}

	/**
	 * Load the screens data using the specified loader. The loader will be
	 * executed on a background thread while returning control immediately.
	 * 
	 * @param loader
	 *            The loader used to get the models.
	 * @return The loader task.
	 */
	public SimpleLoaderTask load(SimpleLoaderCallback loader) {
		return load(loader, false);
	}

	/**
	 * Load the screens data using the specified loader. The loader will be
	 * executed on a background thread while returning control immediately.
	 * 
	 * @param loader
	 *            The loader used to get the models.
	 * @param parameter
	 *            The parameters used to create the model.
	 * @param silent
	 *            True, if the task should load models silently without showing
	 *            a progress dialog.
	 * @param <ResultType>
	 *            The type of the model(s) to be loaded.
	 */
	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> loader, boolean silent, ParamType... parameter) {
		ParameterizedLoaderTask<ParamType, ResultType> task = new ParameterizedLoaderTask<ParamType, ResultType>(loader);
		task.setFragment(this);
		task.setSilent(silent);
		// The varargs array goes to the task unchanged; an empty call passes an empty array.
		task.execute(parameter);
		return task;
	}

	/**
	 * Load the screens data using the specified loader. The loader will be
	 * executed on a background thread while returning control immediately.
	 * 
	 * @param loader
	 *            The loader used to get the models.
	 * @param parameter
	 *            The parameters used to create the model.
	 * @param <ResultType>
	 *            The type of the model(s) to be loaded.
	 */
	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> loader, ParamType... parameter) {
		return load(loader, false, parameter);
	}

	/**
	 * Subclasses should return false if they are not interested in the back key
	 * being pressed. If they return true, they have already handled the event
	 * and the back key is not processed any further.
	 * 
	 * @return True, iff the event has been processed.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	protected void runOnUiThread(Runnable runnable) {
		FragmentActivityType activity = getFragmentActivity();
		// If the fragment is detached or the activity is finishing, the runnable is dropped
		// without notice.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(runnable);
		}
	}

	public String getTrackingKey() {
		return getClass().getSimpleName();
	}
}
