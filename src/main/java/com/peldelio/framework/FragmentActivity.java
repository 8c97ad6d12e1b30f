/*
 * Serves as the base screen class: it keeps the `App`-wide current-activity reference on this
 * instance, logs each lifecycle step, and reports start and stop to tracking when the subclass is
 * `Tracking.Trackable`. The back key goes first to the top fragment, then to the `Navigation`
 * drawer if the subclass implements it, and only then to default handling. Fragments are shown in
 * `R.id.Content`, and each is tagged with the same string used as its back-stack entry name, so
 * the top entry's name can be used to find the fragment on top. It also offers action-bar titles
 * in the shared typeface and helpers that start loader tasks bound to this activity.
 */
package com.peldelio.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;

import com.peldelio.framework.loaders.ParameterizedLoaderCallback;
import com.peldelio.framework.loaders.ParameterizedLoaderTask;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.loaders.SimpleLoaderTask;

import org.apache.commons.lang3.StringUtils;

public abstract class FragmentActivity extends ActionBarActivity implements LogSource {
	
	/**
	 * Query helper built in `onCreate`, so it is null before that call and must not be used
	 * earlier; `isSoftInputVisible` relies on it.
	 */
	public UiQuery ui;
	
	@SuppressLint("InlinedApi")
	public static final int MENU_HOME = android.R.id.home;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Registers this activity as the current one as early as possible, so code running during
		// creation already finds it through `App`.
		App.setFragmentActivity(this);
		Log.verbose(this, "create");
		ui = new UiQuery(this);
	}	

	@Override
	protected void onDestroy() {
		Log.verbose(this, "destroy");	
		// The reference is cleared only if it still points here. When a newer activity registered
		// itself in its own `onCreate` or `onStart` before this one was destroyed, its
		// registration is kept.
		if (App.getFragmentActivity() == this)
			App.setFragmentActivity(null);
		try { super.onDestroy(); } catch (Exception ignored) { }
	}	

	@Override
	protected void onStart() {
		super.onStart();	
		// Registers again on every start, because `onCreate` is not called when the user returns
		// to an existing activity.
		App.setFragmentActivity(this);
		Log.verbose(this, "start");
		if (this instanceof Tracking.Trackable) App.getTracking().trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		Log.verbose(this, "stop");
		if (this instanceof Tracking.Trackable) App.getTracking().trackActivityStop(this);
		super.onStop();
	}	

	@Override
	protected void onResume() {
		Log.verbose(this, "resume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.verbose(this, "pause");
		super.onPause();
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Navigation navigation = null;
        boolean ret;

        // Only the up event of back and menu is handled here; every other key code falls through
        // to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (this instanceof Navigation) navigation = (Navigation)this;

                Fragment topFragment = getTopFragmentFromBackStack();
                // A fragment that consumes back wins outright; an open drawer is closed at the
                // same time, so it isn't left over the fragment's new state.
                if ((topFragment != null) && (topFragment.onBackPressed())) {
                    if ((navigation != null) && navigation.isNavigationOpen()) navigation.closeNavigation();
                    ret = true;
                }
                else if (navigation != null) {
                    // At the root (zero or one back-stack entries), the first back press opens the
                    // drawer and a second press, with the drawer open, finishes the activity.
                    // Deeper in the stack, back closes an open drawer before it pops anything.
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                        if (navigation.isNavigationOpen()) {
                            finish();
                        }
                        else {
                            navigation.openNavigation();
                        }
                        ret = true;
                    }
                    else if (navigation.isNavigationOpen()) {
                        navigation.closeNavigation();
                        ret = true;
                    }
                    else {
                        ret = super.onKeyUp(keyCode, event); // go back
                    }
                }
                else {
                    ret = super.onKeyUp(keyCode, event); // go back
                }
                break;
            }
            // The menu key is always consumed, so no default menu handling runs; its only effect
            // is closing an open drawer.
            case KeyEvent.KEYCODE_MENU: {
                if (this instanceof Navigation) navigation = (Navigation)this;
                if ((navigation != null) && navigation.isNavigationOpen()) navigation.closeNavigation();
                ret = true;
                break;
            }
            default: {
                ret = super.onKeyUp(keyCode, event);
                break;
            }
        }
        return ret;
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window exists.
		getWindow().setFormat(PixelFormat.RGBA_8888);		
	}
	
	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}

    @SuppressWarnings("deprecation")
	public void updateTitle() {
		// Copies the activity title into the action bar and clears the subtitle. Nothing happens
		// when there is no action bar or no title.
		if (getSupportActionBar() != null) {
			if (getTitle() != null) {
				setActionBarTitle(getTitle());
				setActionBarSubtitle(null);			
			}
		}
	}
	
	public void setActionBarTitle(CharSequence title) {
		Typeface tf = UiQuery.getTypeface();
		// The action bar must exist here, because it is used without a null check. A null or empty
		// title, or no shared typeface, sets the text unchanged.
		if ((tf != null) && StringUtils.isNotEmpty(title)) {
			SpannableString ss = new SpannableString(title);
		    // The span covers the whole text, from 0 to its length, and is exclusive at both ends.
		    ss.setSpan(new TypefaceSpan(this, tf) , 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		    getSupportActionBar().setTitle(ss);
		}
		else {
			getSupportActionBar().setTitle(title);
		}
	}
	
	public void setActionBarSubtitle(CharSequence title) {
		Typeface tf = UiQuery.getTypeface();
		if ((tf != null) && StringUtils.isNotEmpty(title)) {
			SpannableString ss = new SpannableString(title);
		    ss.setSpan(new TypefaceSpan(this, tf) , 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		    getSupportActionBar().setSubtitle(ss);
		}
		else {
			getSupportActionBar().setSubtitle(title);
		}
	}
	
	private Menu menu;
	
	public Menu getMenu() {
		return menu;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so `getMenu` can return it; `getMenu` returns null until the framework has
		// created the menu. Returning true lets the menu be shown.
		this.menu = menu;
		return true;
	}	
	
	@SuppressWarnings("unchecked")
	public <T extends android.support.v4.app.Fragment> T getFragment(Class<T> fragmentClass, String tag) {
		// Lookup is by tag alone; the class argument only fixes `T`, so a fragment of another
		// class under this tag fails only when the caller uses the result.
		return (T)getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * @param fragmentClass
	 * @param fragmentTag
	 * @param containerId
	 * @return  null if an exception occured while creating a new instance of the fragment
	 */
	@SuppressWarnings("unchecked")
	protected <T extends android.support.v4.app.Fragment> T showFragment(Class<T> fragmentClass, String fragmentTag, int containerId) {
		// check if fragment allows duplicates
		android.support.v4.app.Fragment currentFragment = null;
		// The top fragment is found through the name of the last back-stack entry. This works
		// because `addToBackStack` below uses the fragment tag as that name.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			currentFragment=(com.peldelio.framework.Fragment) getSupportFragmentManager().
                    findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
		}
		// If the top fragment already has the requested class and refuses duplicates, it is
		// returned without any transaction. Otherwise a transaction hides the current fragment and
		// shows or adds the requested one.
		if ((currentFragment == null) || (currentFragment.getClass() != fragmentClass) || ((com.peldelio.framework.Fragment)currentFragment).getAllowDuplicates()) {

			// Fullscreen mode is turned off before each fragment change.
			Exceptions.setFullscreen(false);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				ft.hide(currentFragment);	
			}    	
			
			// An existing fragment with this tag is reused and just shown, unless its class allows
			// duplicates; in that case a new instance is added under the same tag.
			T fragment = getFragment(fragmentClass, fragmentTag);
			if ((fragment != null) && !((com.peldelio.framework.Fragment)fragment).getAllowDuplicates()) {
				ft.show(fragment);
			}    		
			else {
	    		try {
	    			// Needs a public no-argument constructor. If creation fails, the exception is
	    			// handled and null is returned before anything is committed.
	    			fragment = fragmentClass.newInstance();
				} catch (Exception e) {
					Exceptions.handle(e);
					return null;
				}
		
				ft.add(containerId, fragment, fragmentTag);
			}
			// Each fragment decides whether it joins the back stack. If it doesn't, back-stack
			// lookups can't find it, and `getTopFragmentFromBackStack` falls back to fixed tags.
			if (((com.peldelio.framework.Fragment)fragment).getAddToBackStack()) {
				ft.addToBackStack(fragmentTag);
			}
			
	    	// The commit goes through even after the activity state has been saved, at the cost of
	    	// the transaction being lost if that state is restored.
	    	ft.commitAllowingStateLoss(); 	
	    	return fragment;
		}
		return (T) currentFragment;
	}

    public <T extends com.peldelio.framework.Fragment> T getContentFragment(Class<T> fragmentClass) {
		return getFragment(fragmentClass, fragmentClass.getSimpleName());
    }	

    /**
     * @param fragmentClass
     * @param fragmentTag
     * @return  null if an exception occured while creating a new instance of the fragment
     */
    public <T extends com.peldelio.framework.Fragment> T showContentFragment(Class<T> fragmentClass, String fragmentTag) {
    	// The whole stack is popped first, so the new fragment becomes the only entry.
    	// `addContentFragment` pushes on top of the current stack instead.
    	clearFragmentStack();
    	return showFragment(fragmentClass, fragmentTag, R.id.Content);
    }

    /**
     * @param fragmentClass
     * @return  null if an exception occured while creating a new instance of the fragment
     */
    public <T extends com.peldelio.framework.Fragment> T showContentFragment(Class<T> fragmentClass) {
    	return showContentFragment(fragmentClass, fragmentClass.getSimpleName());
    }

    /**
     * @param fragmentClass
     * @return  null if an exception occured while creating a new instance of the fragment
     */
    public <T extends com.peldelio.framework.Fragment> T addContentFragment(Class<T> fragmentClass) {
        return showFragment(fragmentClass, fragmentClass.getSimpleName(), R.id.Content);
    }

    public void clearFragmentStack() {
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			 // Pops every entry synchronously, including the bottom one, so the stack is already
			 // empty when the next call counts it.
			 getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
    }
    
    public void popFragmentStack(String name) {
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			 // Pops the entries above the named one and leaves that entry on top, since flag 0
			 // means not inclusive.
			 getSupportFragmentManager().popBackStackImmediate(name, 0);
		}
    }
    
    public void popFragmentStack(int index) {
    	// `index` must be in 0..count-1. For example, with 3 entries, index 0 pops back to the
    	// first one.
    	popFragmentStack(getSupportFragmentManager().getBackStackEntryAt(index).getName());
    }
    
    public com.peldelio.framework.Fragment getTopFragmentFromBackStack() {        
    	com.peldelio.framework.Fragment fragment = null;
    	int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
    	if (backStackEntryCount > 0) {
    		String topFragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
        	fragment = (com.peldelio.framework.Fragment)getSupportFragmentManager().findFragmentByTag(topFragmentTag);
    	}
    	// Used when the back stack is empty or its top tag has no fragment. Root fragments added
    	// outside the back stack are found by these two fixed tags, and null is returned if
    	// neither exists.
    	if (fragment == null) fragment = (com.peldelio.framework.Fragment)getSupportFragmentManager().findFragmentByTag("RootFragment");
        if (fragment == null) fragment = (com.peldelio.framework.Fragment)getSupportFragmentManager().findFragmentByTag("HomeFragment"); 
        return fragment;
    }
  
	protected boolean isSoftInputVisible() {
		// Treats the keyboard as open when the root view is more than 300 pixels taller than the
		// content view. For example, root 1920 and content 1100 gives 820, so the result is true.
		return (ui.id(R.id.Content).getView().getRootView().getHeight() - ui.id(R.id.Content).getView().getHeight()) > 300;
	}

	public void hideSoftInput() {
		// A window token comes from the focused view, so nothing is hidden when no view has focus.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Each call creates a new task tied to this activity and starts it immediately. The task is
	 * returned to the caller, and the non-silent overload passes `false`.
	 */
	public SimpleLoaderTask load(SimpleLoaderCallback loader, boolean silent) {
		SimpleLoaderTask task = new SimpleLoaderTask(loader);
		task.setActivity(this);
		task.setSilent(silent);			
		task.execute();
		return task;
	}
	
	public SimpleLoaderTask load(SimpleLoaderCallback loader) {
		return load(loader, false);
	}	
	
	/**
	 * The varargs parameters are passed unchanged to the task's `execute`.
	 */
	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> loader, boolean silent, ParamType... parameter) {		
		ParameterizedLoaderTask<ParamType, ResultType> task = new ParameterizedLoaderTask<ParamType, ResultType>(loader);	
		task.setActivity(this);
		task.setSilent(silent);			
		task.execute(parameter);
		return task;
	}

	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> loader, ParamType... parameter) {		
		return load(loader, false, parameter);
	}

	/**
	 * Same value as `getLogSourceName`: the class's simple name.
	 */
	public String getTrackingKey() {
		return this.getClass().getSimpleName();
	}
}
