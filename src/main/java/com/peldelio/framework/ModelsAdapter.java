/*
 * Presents a Models list to a ViewPager, a list widget or a spinner through a single adapter. It
 * observes the list and forwards each change to its own observers. It also maps positions onto
 * rows: in endless mode the count is Integer.MAX_VALUE and positions wrap around the real count,
 * while maxVisible caps how many rows show. An empty list can show one row built from the
 * empty-view layout, with optional text. Subclasses supply fillView, which binds one model to a
 * view whose tag holds a UiQuery.
 */
package com.peldelio.framework;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public abstract class ModelsAdapter<ModelType extends Model> extends PagerAdapter
		implements ListAdapter, SpinnerAdapter {
	/**
	 * Stays null with the Models-only constructor, in which case createView returns whatever
	 * convertView it is given.
	 */
	private LayoutInflater layoutInflater;
	private int layoutId;
	private int emptyViewResId;
	private String emptyText;
	private long columns = 1;

	protected Models<ModelType> models;
	private boolean isEndless;

	/**
	 * Upper bound on the rows shown; by default the list size is the only limit.
	 */
	private long maxVisible = Long.MAX_VALUE;

	/**
	 * Observers of this adapter. notifyDataSetChanged is overridden to use this observable in
	 * place of the base class's.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	/**
	 * Registered on the current Models so that list changes reach this adapter's observers;
	 * invalidation is ignored.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
		}
	};

	public ModelsAdapter(Context context, int layoutId, int emptyViewResId, Models<ModelType> models) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.emptyViewResId = emptyViewResId;

		setModels(models);
	}

	public ModelsAdapter(Models<ModelType> models) {
		setModels(models);
	}

	private void setModels(Models<ModelType> models) {
		// Detaches from the old list first, so it stops notifying this adapter.
		if (this.models != null) {
			this.models.unregisterDataSetObserver(dataSetObserver);
		}

		this.models = models;

		if (this.models != null) {
			this.models.registerDataSetObserver(dataSetObserver);
		}
	}

	public void changeModels(Models<ModelType> models) {
		setModels(models);
		// Unlike the constructors, swapping lists tells observers, since some may already be
		// registered.
		notifyDataSetChanged();
	}

	public Models<ModelType> getModels() {
		return models;
	}

	@Override
	public int getCount() {
		if (models == null || models.size() == 0) {
			// An empty list gives one row for the empty view when one is set, and no rows
			// otherwise.
			return emptyViewResId == 0 ? 0 : 1;
		}

		// For example, 10 models with maxVisible 3 give 3 rows. Endless mode ignores both and
		// reports Integer.MAX_VALUE.
		return isEndless ? Integer.MAX_VALUE : (int) Math.min(models.size(), maxVisible);
	}

	public int getRealCount() {
		if (models == null) {
			return 0;
		}

		// Unlike getCount, this never counts the empty-view row and ignores endless mode.
		return (int) Math.min(models.size(), maxVisible);
	}

	public int getRealPosition(int position) {
		if (models == null || models.size() == 0) {
			return -1;
		}

		if (isEndless) {
			// Wraps the position: with 3 real rows, position 7 maps to 1. A wrapped position maps
			// to itself, so mapping it again is harmless.
			position = position % getRealCount();
		}

		return position;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	/**
	 * Inflates without attaching, because the caller adds the view itself. The view is tagged with
	 * a UiQuery on that view for fillView.
	 */
	public View createView(ViewGroup container) {
		View view = layoutInflater.inflate(layoutId, container, false);
		UiQuery ui = new UiQuery(view);
		ui.applyTypefaces();

		view.setTag(new UiQuery(view));
		return view;
	}

	/**
	 * Reuses convertView when one is given. Otherwise it inflates only if both an inflater and a
	 * layout exist, and returns null if not.
	 */
	protected View createView(int position, ModelType model, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (layoutInflater != null && layoutId != 0) {
				convertView = createView(parent);
			} else {
				convertView = null;
			}
		}

		return convertView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		position = getRealPosition(position);
		ModelType model = getModel(position);
		View view = null;

		// A null model means the list is empty. The empty layout is shown if one is set; with no
		// empty layout, null is returned and nothing is added.
		if (model != null) {
			view = createView(position, model, null, container);
			fillView(position, model, view, (UiQuery) view.getTag());
			((ViewPager) container).addView(view, 0);
		} else if (emptyViewResId != 0) {
			view = layoutInflater.inflate(emptyViewResId, container, false);
			UiQuery ui = new UiQuery(view);
			ui.applyTypefaces();
			view.setTag(ui);
			String text = getEmptyText();
			if (text != null) {
				ui.id(R.id.Text).text(text);
			}
			((ViewPager) container).addView(view, 0);
		}

		// The view itself serves as the page key, which isViewFromObject compares by identity.
		return view;
	}

	public void fillView(ModelType model, View view) {
		fillView(0, model, view, (UiQuery) view.getTag());
	}

	@Override
	public void destroyItem(View container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		position = getRealPosition(position);

		ModelType model = getModel(position);
		View view = null;

		if (model != null) {
			view = createView(position, model, convertView, parent);
			UiQuery ui = (UiQuery) view.getTag();

			// Binding errors go to Exceptions.handle, so a bad row still returns a view.
			try {
				fillView(position, model, view, ui);
			} catch (Exception ex) {
				Exceptions.handle(ex);
			}
		} else if (emptyViewResId != 0) {
			view = layoutInflater.inflate(emptyViewResId, parent, false);
			UiQuery ui = new UiQuery(view);
			ui.applyTypefaces();
			view.setTag(ui);
			String text = getEmptyText();
			if (text != null) {
				ui.id(R.id.Text).text(text);
			}
		} else {
			// Returns a blank view rather than null when there is neither a model nor an empty
			// layout.
			view = new View(layoutInflater.getContext());
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// getView maps the position again, which is harmless once it has been wrapped.
		position = getRealPosition(position);
		return getView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	/**
	 * Long and Integer keys give their own value; any other key gives its hashCode, so distinct
	 * keys can share an id. A missing model or a null key gives 0.
	 */
	@Override
	public long getItemId(int position) {
		ModelType model = getModel(position);
		long result = 0;

		if (model != null) {
			Object key = model.getKey();

			if (key != null) {
				if (key instanceof Long) {
					result = ((Long) key).longValue();
				} else if (key instanceof Integer) {
					result = ((Integer) key).intValue();
				} else {
					result = key.hashCode();
				}
			}
		}

		return result;
	}

	public ModelType getModel(int position) {
		position = getRealPosition(position);
		// Positions are checked against the list size, not against maxVisible. -1 and out-of-range
		// positions give null.
		return models != null && position != -1 && position < models.size() ? models.get(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		ModelType model = getModel(getRealPosition(position));
		// Type 1 is the empty or blank row and type 0 is a model row, matching the two types
		// reported below.
		return model == null ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		// Counts only models, so this is true even while the empty-view row is shown.
		return models == null || models.isEmpty();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are enabled only when at least one model is visible, so the empty-view row is
		// disabled.
		return getRealCount() > 0;
	}

	public void setMaxVisible(long maxVisible) {
		this.maxVisible = maxVisible;
		notifyDataSetChanged();
	}

	public long getMaxVisible() {
		return maxVisible;
	}

	/**
	 * Unlike setMaxVisible, this does not notify observers, so the new count appears only on the
	 * next refresh.
	 */
	public void setEndless(boolean isEndless) {
		this.isEndless = isEndless;
	}

	public boolean isEndless() {
		return isEndless;
	}

	/**
	 * Receives the real position, the model and the view's UiQuery tag.
	 */
	protected abstract void fillView(int position, ModelType model, View view, UiQuery ui);

	/**
	 * Wraps this adapter without endless mode. Its count is the outer real count, and observer
	 * registration, models and row views come from the outer adapter.
	 */
	public ModelsAdapter<ModelType> getNormalizedAdapter() {
		return new ModelsAdapter<ModelType>((Models<ModelType>) null) {
			@Override
			public int getCount() {
				return ModelsAdapter.this.getRealCount();
			}

			@Override
			public ModelType getModel(int position) {
				return ModelsAdapter.this.getModel(position);
			}

			@Override
			protected View createView(int position, ModelType model, View convertView, ViewGroup parent) {
				return ModelsAdapter.this.createView(position, model, convertView, parent);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				ModelsAdapter.this.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				ModelsAdapter.this.unregisterDataSetObserver(observer);
			}

			// The inner observable has no observers, because registration is forwarded to the
			// outer adapter, so the outer notification is the one that reaches them.
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				ModelsAdapter.this.notifyDataSetChanged();
			}

			@Override
			protected void fillView(int position, ModelType model, View view, UiQuery ui) {
				ModelsAdapter.this.fillView(position, model, view, ui);
			}
		};
	}

	public void setEmptyView(int resId) {
		this.emptyViewResId = resId;
	}

	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}

	public String getEmptyText() {
		return emptyText;
	}

	public void setColumns(long columns) {
		this.columns = columns;
	}

	public long getColumns() {
		return columns;
	}
}
