/*
 * Merges several spinner adapters into one list. A drop-down view for a merged position is served
 * by whichever piece holds that position. Only adapters that also implement `SpinnerAdapter` can
 * serve drop-down views, and plain views are rejected.
 */
package com.peldelio.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class MergeSpinnerAdapter extends MergeAdapter {

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The merged position is walked through each piece by subtracting piece sizes. For
		// example, with pieces of 3 and 5 items, position 4 skips the first piece and becomes item
		// 1 of the second.
		View result=null;

		for (ListAdapter piece : getPieces()) {
			int size = piece.getCount();

			if (position < size) {
				result = ((SpinnerAdapter)piece).getDropDownView(position, convertView, parent);
                break;
			}

			position -= size;
		}

		// The result is null when the position is past the total count of all pieces.
		return(result);
	}
	
	/**
	 * All four view-adding methods throw, because a bare view has no drop-down view to give.
	 */
	@Override
	public void addView(View view) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	@Override
	public void addView(View view, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	@Override
	public void addViews(List<View> views) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}
	
	@Override
	public void addViews(List<View> views, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}

}
