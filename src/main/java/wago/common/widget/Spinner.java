/*
 * A spinner that reports selections to any number of listeners and translates positions through a
 * FilteredSpinnerAdapter so listeners see full-list positions. One internal listener is installed
 * on the base class at construction and fans each event out to the registered listeners.
 */
package wago.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class Spinner extends android.widget.Spinner {

	/**
	 * Holds every listener registered through setOnItemSelectedListener; none is ever removed.
	 */
	private ArrayList<OnItemSelectedListener> listeners = new ArrayList<OnItemSelectedListener>();
	private FilteredSpinnerAdapter adapter = null;

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		installItemSelectionListener();
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		installItemSelectionListener();
	}

	public Spinner(Context context) {
		super(context);
		installItemSelectionListener();
	}

	private void installItemSelectionListener() {
		// Registered through super so it bypasses this class's override and stays the only
		// listener the base spinner knows.
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				for (OnItemSelectedListener listener : listeners) {
					// Without a FilteredSpinnerAdapter selections are not forwarded at all, while
					// nothing-selected events still are.
					if (null != adapter) {
						listener.onItemSelected(parent, view, adapter.toUnderlyingPosition(position), id);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				for (OnItemSelectedListener listener : listeners) {
					listener.onNothingSelected(parent);
				}
			}
		});
	}

	public void clearHiddenItems() {
		if (null != adapter) {
			this.adapter.clearHidden();
		}
	}

	/**
	 * Passing a plain SpinnerAdapter reaches the base method instead and leaves no adapter for
	 * position translation.
	 */
	public void setAdapter(FilteredSpinnerAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		// Adds rather than replaces, so each call registers one more listener and a null argument
		// is stored as well.
		listeners.add(listener);
	}
}
