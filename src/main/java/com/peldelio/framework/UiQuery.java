/*
 * Extends the AQuery fluent view helper with content-driven visibility, adapter and selection
 * handling for AdapterView and ViewPager, checked and selected state, aspect-ratio sizing and
 * app-wide typefaces. Each method works on the view currently selected in the base class, mostly
 * does nothing when that view is null or of another type, and returns this for chaining. The root
 * view is kept per instance, while the regular and bold typefaces are static and shared by all
 * instances; applyTypefaces does nothing until setTypeface has been called with a non-null face.
 */
package com.peldelio.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AbstractAQuery;

import org.apache.commons.lang3.StringUtils;

public class UiQuery extends AbstractAQuery<UiQuery> {

	/**
	 * The activity's decor view for the activity-only constructor, otherwise the given view;
	 * returned by getRootView.
	 */
	private View rootView;

	public UiQuery(Activity act) {
		super(act);

		rootView = act.getWindow().getDecorView();
	}

	public UiQuery(View view) {
		super(view);

		rootView = view;
	}

	public UiQuery(Activity act, View root) {
		super(act, root);

		rootView = root;
	}

	public UiQuery layout(int resourceId, int parentId) {
		// The root of the parentId view is passed only for layout params and the result is not
		// attached; the context must be an Activity or the cast throws.
		View v = ((Activity) getContext()).getLayoutInflater().inflate(resourceId, (ViewGroup) id(parentId).getView().getRootView(), false);
		if (v == null) {
			return null;
		}

		return new UiQuery(v);
	}

	/**
	 * Null or empty text hides the view with GONE; otherwise the text is parsed as HTML and the
	 * view shown. The current view must be a TextView.
	 */
	public UiQuery htmlText(String text) {
		if (view != null) {
			if (text == null || text.length() == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(Html.fromHtml(text));
				view.setVisibility(View.VISIBLE);
			}
		}

		return this;
	}

	public void textOrGone(String text) {
		if (view != null) {
			if (text == null || text.length() == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void textOrGone(Spanned text) {
		if (view != null) {
			if (text == null || text.length() == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	public int dipToPx(float dip) {
		if (view == null) {
			return 0;
		}

		// Uses the display density of the current view's resources, rounded to the nearest pixel:
		// 10 dip at density 1.5 gives 15 px. With no view the result is 0.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, view.getResources().getDisplayMetrics()));
	}

	public UiQuery selected(boolean selected) {
		if (view instanceof ImageView) {
			view.setSelected(selected);
		}

		return this;
	}

	/**
	 * Selected state is read only from ImageViews; any other view falls back to the base checked
	 * state.
	 */
	public boolean isSelected() {
		if (view instanceof ImageView) {
			return view.isSelected();
		} else {
			return super.isChecked();
		}
	}

	public UiQuery visible(boolean isVisible) {
		visibility(isVisible ? View.VISIBLE : View.GONE);

		return this;
	}

	/**
	 * The adapter is set only when it differs from the current one, so rebinding the same adapter
	 * leaves the list or pager untouched.
	 */
	public UiQuery adapter(ModelsAdapter adapter) {
		if (view instanceof AdapterView<?>) {
			if (((AdapterView<?>) view).getAdapter() != adapter) {
				((AdapterView) view).setAdapter(adapter);
			}
		} else if (view instanceof ViewPager) {
			if (((ViewPager) view).getAdapter() != adapter) {
				((ViewPager) view).setAdapter(adapter);
			}
		}
		return this;
	}

	/**
	 * The view must already hold a ModelsAdapter (see adapter); the models are swapped inside it
	 * rather than setting a new adapter.
	 */
	public UiQuery models(Models models) {
		if (view instanceof AdapterView<?>) {
			((ModelsAdapter) ((AdapterView<?>) view).getAdapter()).changeModels(models);
		} else if (view instanceof ViewPager) {
			((ModelsAdapter) ((ViewPager) view).getAdapter()).changeModels(models);
		}
		return this;
	}

	/**
	 * Only AdapterView items are looked up; a ViewPager or any other view yields null.
	 */
	public Model getModel(int position) {
		Model model = null;

		if (view instanceof AdapterView<?>) {
			model = (Model) ((AdapterView<?>) view).getAdapter().getItem(position);
		}

		return model;
	}

	/**
	 * Gallery is tested before AdapterView because a Gallery is also an AdapterView; a ViewPager
	 * jumps to the page without smooth scrolling.
	 */
	public UiQuery selection(int position) {
		if (view instanceof Gallery) {
			((Gallery) view).setSelection(position);
		} else if (view instanceof AdapterView<?>) {
			((AdapterView<?>) view).setSelection(position);
		} else if (view instanceof ViewPager) {
			((ViewPager) view).setCurrentItem(position, false);
		}

		return this;
	}

	@Override
	public UiQuery itemClicked(AdapterView.OnItemClickListener callback) {
		UiQuery result = this;
		// A Gallery gets the listener set directly; every other view goes through the base
		// handling.
		if (view instanceof Gallery) {
			((Gallery) view).setOnItemClickListener(callback);
		} else {
			result = super.itemClicked(callback);
		}

		return result;
	}

	public UiQuery touched(View.OnTouchListener touchListener) {
		if (view != null) {
			view.setOnTouchListener(touchListener);
		}

		return this;
	}

	public UiQuery pageChanged(ViewPager.OnPageChangeListener pageListener) {
		if (view instanceof ViewPager) {
			((ViewPager) view).setOnPageChangeListener(pageListener);
		}

		return this;
	}

	public boolean is(Class viewClass) {
		return viewClass.isInstance(view);
	}

	@SuppressWarnings("unchecked")
	public <T> T as(Class<T> viewClass) {
		return (T) view;
	}
	
	/**
	 * Sets the view height so it keeps the given aspect ratio at its measured width: an original
	 * of 400x300 at a measured width of 800 gives a height of 600. The view must already be
	 * measured and have layout params.
	 */
	public Rect scaleLike(int originalWidth, int originalHeight) {
		if (view == null) {
			return null;
		}

		Rect rect = new Rect();
		rect.left = 0;
		rect.top = 0;
		rect.right = view.getMeasuredWidth();
		rect.bottom = (int) (((float) originalHeight / originalWidth) * view.getMeasuredWidth());
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = rect.height();
		view.setLayoutParams(layoutParams);

		return rect;
	}

	public UiQuery background(Bitmap bitmap) {
		if (view != null) {
			view.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}

		return this;
	}

	public View getRootView() {
		return this.rootView;
	}

	/**
	 * A null or empty url shows the fallback resource at once; otherwise the url is loaded, with
	 * fallbackId passed on to the base image call.
	 */
	public UiQuery imageDefault(String url, boolean memCache, boolean fileCache, int fallbackId) {
		// -2 is the fade-in animation id of AQuery
		return StringUtils.isEmpty(url) ? image(fallbackId) : image(url, memCache, fileCache, 0, fallbackId, null, -2);
	}

	@Override
	public UiQuery checked(boolean value) {
		UiQuery result = this;
		// Checkable views are set directly; other views use the base implementation.
		if (view instanceof Checkable) {
			((Checkable) view).setChecked(value);
		} else {
			result = super.checked(value);
		}

		return result;
	}

	@Override
	public boolean isChecked() {
		if (view instanceof Checkable) {
			return ((Checkable) view).isChecked();
		} else {
			return super.isChecked();
		}
	}

	public static Typeface typeface = null;

	/**
	 * Also sets the bold face to the same value, so setTypefaceBold must be called after this to
	 * keep a separate bold face.
	 */
	public static void setTypeface(Typeface typeface) {
		UiQuery.typeface = typeface;
		UiQuery.typefaceBold = typeface;
	}

	public static Typeface getTypeface() {
		return UiQuery.typeface;
	}

	public static Typeface typefaceBold = null;

	public static void setTypefaceBold(Typeface typefaceBold) {
		UiQuery.typefaceBold = typefaceBold;
	}

	public static Typeface getTypefaceBold() {
		return UiQuery.typefaceBold;
	}

	public void applyTypefaces() {
		if (view != null) {
			applyTypefaces(view);
		}
	}

	/**
	 * Walks the view tree depth first and changes the typeface only on TextView leaves; ViewGroups
	 * are only descended into. Nothing happens while no regular typeface is set.
	 */
	private static void applyTypefaces(View view) {
		if (view == null) {
			return;
		}

		if (typeface == null) {
			return;
		}

		if (view instanceof ViewGroup) {
			for (int childIndex = 0; childIndex < ((ViewGroup) view).getChildCount(); childIndex++) {
				View childView = ((ViewGroup) view).getChildAt(childIndex);
				applyTypefaces(childView);
			}
		} else if (view instanceof TextView) {
			// Weight erben
			Typeface typefaceOld = ((TextView) view).getTypeface();
			// Views that already use one of the shared faces are skipped, so a second pass keeps
			// the bold choices made by the first.
			if (typefaceOld == typeface || typefaceOld == typefaceBold) {
				return;
			}

			// A bold old face maps to typefaceBold; anything else, including no face, maps to
			// typeface.
			if (typefaceOld != null && typefaceOld.isBold()) {
				((TextView) view).setTypeface(typefaceBold);
			} else {
				((TextView) view).setTypeface(typeface);
			}
		}
	}
}
