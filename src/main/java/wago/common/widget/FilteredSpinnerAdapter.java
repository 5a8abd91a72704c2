/*
 * Wraps an ArrayAdapter of string-array items and can hide entries from a spinner by mapping
 * visible positions onto the full list. Each position-based call first goes through
 * toUnderlyingPosition, which skips hidden entries, while view types, ids and observers go
 * straight to the wrapped adapter. The hidden flags are sized once, from the item count at
 * construction, and all start cleared.
 */
package wago.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

public class FilteredSpinnerAdapter implements SpinnerAdapter {

	private final ArrayAdapter<CharSequence> delegate;
	private boolean[] hidden = null;

	public FilteredSpinnerAdapter(Context context, int textArrayResId, int textViewResId) {
		delegate = ArrayAdapter.createFromResource(context, textArrayResId, textViewResId);
		hidden = new boolean[delegate.getCount()];
	}

	public FilteredSpinnerAdapter(Context context, int textArrayResId) {
		delegate = ArrayAdapter.createFromResource(context, textArrayResId, android.R.layout.simple_spinner_item);
		hidden = new boolean[delegate.getCount()];
	}

	/**
	 * Counts hidden entries by scanning every flag, so getCount costs one pass over the list.
	 */
	private int countHidden() {
		int hiddenCount = 0;
		for (boolean b : hidden) {
			if (b) {
				++hiddenCount;
			}
		}
		return hiddenCount;
	}

	/**
	 * Counts visible entries until the requested visible index is reached; with hidden flags
	 * false, true, false, position 1 maps to entry 2. A position beyond the visible entries falls
	 * back to entry 0.
	 */
	public int toUnderlyingPosition(int position) {
		int userPosition = -1;
		int realPosition = 0;
		for (realPosition = 0; realPosition < hidden.length; realPosition++) {
			if (!hidden[realPosition]) {
				++userPosition;
			}
			if (userPosition == position) {
				return realPosition;
			}
		}
		// Position not found
		return 0;
	}

	protected View buildDropDownView(int position, View convertView, ViewGroup parent) {
		return delegate.getDropDownView(toUnderlyingPosition(position), convertView, parent);
	}

	public void clearHidden() {
		for (int i = 0; i < hidden.length; i++) {
			hidden[i] = false;
		}
	}

	public void setDropDownResource(int dropDownItemResourceId) {
		delegate.setDropDownViewResource(dropDownItemResourceId);
	}

	@Override
	public int getCount() {
		// Three items with one hidden give a count of 2.
		return delegate.getCount() - countHidden();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A transparent background is set on the drop-down parent and every ancestor
		// ViewGroup each time a row is built.
		parent.setBackgroundColor(Color.TRANSPARENT);
		ViewParent p = parent.getParent();
		while (p instanceof ViewGroup) {
			((ViewGroup) p).setBackgroundColor(Color.TRANSPARENT);
			p = p.getParent();
		}
		return buildDropDownView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return delegate.getItem(toUnderlyingPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return delegate.getItemId(toUnderlyingPosition(position));
	}

	@Override
	public int getItemViewType(int position) {
		return delegate.getItemViewType(toUnderlyingPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return delegate.getView(toUnderlyingPosition(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return delegate.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return delegate.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// Asks the wrapped adapter, so the result reflects all items, hidden or not.
		return delegate.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		delegate.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		delegate.unregisterDataSetObserver(observer);
	}

}
