/*
 * Joins several list adapters into one list. Each call finds its piece by walking the pieces in
 * order and subtracting each piece's count from the position until the position falls inside one.
 * Plain views are wrapped in a ViewsAdapter piece. One observer is registered on every piece
 * added, so a change in any piece is reported as a change of the whole. View types are offset
 * piece by piece so that the types of different pieces stay apart.
 */
package com.peldelio.framework;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows several pieces, each an adapter or a run of plain views, one after the other as one list.
 * A change in any piece is passed on as a change of the whole.
 */
public class MergeAdapter extends BaseAdapter {

	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	/**
	 * One observer serves every piece and re-fires this adapter's own notifications, so a list
	 * showing the merged adapter redraws.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		// Notifying at once lets a list already showing this adapter pick up the new piece's rows.
		notifyDataSetChanged();
	}

	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		addViews(Arrays.asList(view), enabled);
	}

	public void addViews(List<View> views) {
		addViews(views, false);
	}

	public void addViews(List<View> views, boolean enabled) {
		addAdapter(new ViewsAdapter(views, enabled));
	}

	public List<ListAdapter> getPieces() {
		return pieces;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// With pieces of 3 and 2 items, position 4 is not below 3, becomes 1, and gives the second
		// piece's item 1. A position past the end gives null.
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return piece.getItem(position);
			}
			position -= piece.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return piece.getItemId(position);
			}
			position -= piece.getCount();
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return piece.getView(position, convertView, parent);
			}
			position -= piece.getCount();
		}
		return null;
	}

	/**
	 * Each piece's view types follow those of the pieces before it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		// At least 1, because ListView requires one or more view types even when there are no
		// pieces.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				int type = piece.getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. With pieces
				// of 2 and 1 types, the second piece's type 0 becomes 2.
				return type < 0 ? type : offset + type;
			}
			position -= piece.getCount();
			offset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled row by row, because a piece of plain views may be
		// disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return piece.isEnabled(position);
			}
			position -= piece.getCount();
		}
		return false;
	}

	/**
	 * A piece of plain views, all enabled or all disabled.
	 */
	private static class ViewsAdapter extends BaseAdapter {
		private final List<View> views;
		private final boolean enabled;

		ViewsAdapter(List<View> views, boolean enabled) {
			// The copy keeps later changes to the caller's list from changing this piece's count.
			this.views = new ArrayList<View>(views);
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object getItem(int position) {
			return views.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// getView ignores convertView and returns the stored view, so these rows are kept out
			// of recycling.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}
	}
}
