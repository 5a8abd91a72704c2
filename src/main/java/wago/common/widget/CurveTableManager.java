/*
 * Builds and manages a table of numbered two-column rows of decimal entry fields inside a
 * container layout, one inflated row layout per entry. setRowCount grows or shrinks the table from
 * the end, keeping the list of TableRow objects index-aligned with the container's children. Each
 * row limits its fields' digits and, when a field loses focus or gets an editor action, sends a
 * message to the handler set through setHandler, with the column number as the message code and
 * the row as its object.
 */
package wago.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import wago.common.util.DecimalInputFilter;
import wago.jumpflex.R;

public class CurveTableManager {
	private final LinearLayout container;
	/**
	 * Equals both rows.size() and the container's child count after every setRowCount call.
	 */
	private int rowCount = 0;
	private final ArrayList<TableRow> rows = new ArrayList<TableRow>();
	/**
	 * Null means row changes are not reported.
	 */
	private Handler handler = null;

	public class TableRow {
		private final EditText rowNumberField;
		private final EditText column1Field;
		private final EditText column2Field;
		private final ImageView changedIcon;

		protected TableRow(EditText rowNumberField, EditText column1Field, EditText column2Field, ImageView icon) {
			this.rowNumberField = rowNumberField;
			this.column1Field = column1Field;
			this.column2Field = column2Field;
			this.changedIcon = icon;
			initListeners();
		}

		private void initListeners() {
			// Set fixed-point filter..
			column1Field.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
			column2Field.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });

			column1Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
					notifyRowChanged(TableRow.this, 1);
					// Returning false lets the editor's default action, such as moving focus,
					// still take place.
					return false;
				}
			});
			column2Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
					notifyRowChanged(TableRow.this, 2);
					return false;
				}
			});
			column1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						notifyRowChanged(TableRow.this, 1);
					}
				}
			});
			column2Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						notifyRowChanged(TableRow.this, 2);
					}
				}
			});
		}

		/**
		 * Get user input of corresponding row. Assumes correct input since
		 * DecimalInputFilter is applied to column1field
		 * 
		 * @return value
		 */
		public float getColumn1Value() {
			// A comma separator is turned into a dot so "12,5" parses as 12.5; text Float.valueOf
			// cannot parse makes it throw NumberFormatException.
			return Float.valueOf(String.valueOf(column1Field.getText()).replace(',', '.'));
		}

		/**
		 * Set value of corresponding row.
		 */
		public void setColumn1Value(float value) {
			// Locale.US always formats with a dot, e.g. 3.14159 becomes "3.14"; setText passes
			// through the field's input filter, so a value past the digit limit, such as 12345 in
			// column 1, yields empty text.
			String newText = String.format(Locale.US, "%.2f", value);
			column1Field.setText(newText);
		}

		protected void setRowNumber(int number) {
			rowNumberField.setText(String.valueOf(number));
		}

		public void setEditable(boolean set) {
			column1Field.setEnabled(set);
			// Enabled, focusable and focusable-in-touch-mode are set together so a read-only field
			// can neither be typed into nor be focused.
			column1Field.setFocusable(set);
			column2Field.setEnabled(set);
			column2Field.setFocusable(set);
			column1Field.setFocusableInTouchMode(set);
			column2Field.setFocusableInTouchMode(set);

			if (set) {
				column1Field.setBackgroundColor(Color.WHITE);
				column2Field.setBackgroundColor(Color.WHITE);
			} else {
				column1Field.setBackgroundColor(Color.LTGRAY);
				column2Field.setBackgroundColor(Color.LTGRAY);
			}
		}

		/**
		 * Get value of corresponding row. Assumes correct input since
		 * DecimalInputFilter is applied to column2field
		 * 
		 * @return value
		 */
		public float getColumn2Value() {
			return Float.valueOf(String.valueOf(column2Field.getText()).replace(',', '.'));
		}

		/**
		 * Set value of corresponding row.
		 */
		public void setColumn2Value(float value) {
			String newText = String.format(Locale.US, "%.2f", value);
			column2Field.setText(newText);
		}

		/**
		 * Dis/Enables the changed icon for this row.
		 * 
		 * @param visible
		 *            true to show the icon, false to hide it
		 */
		public void setChangedIconVisible(boolean visible) {
			if (visible) {
				changedIcon.setVisibility(ImageView.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space in the row, so the columns do not shift when it
				// toggles.
				changedIcon.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	public CurveTableManager(LinearLayout container) {
		this.container = container;
		// Remove all existing child views
		while (container.getChildCount() > 0) {
			container.removeViewAt(0);
		}
	}

	private void notifyRowChanged(TableRow row, int cause) {
		if (null != handler) {
			// The message code is the column, 1 or 2, and the message object is the row that
			// changed.
			Message m = handler.obtainMessage(cause, row);
			handler.sendMessage(m);
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int count) {
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		while (rowCount < count) {
			// inflate + link all parts + add to row list
			View lineView = inflater.inflate(wago.jumpflex.R.layout.m819_tablerow, container);
			lineView = container.getChildAt(rowCount);
			TableRow row = new TableRow((EditText) lineView.findViewById(R.id.edtRowNumber), (EditText) lineView.findViewById(R.id.edtColumn01),
					(EditText) lineView.findViewById(R.id.edtColumn02), (ImageView) lineView.findViewById(R.id.imgChangedCurveTableEntry));
			rows.add(row);
			// Row numbers are 1-based, so growing from 2 to 4 rows adds rows numbered 3 and 4.
			row.setRowNumber(rowCount + 1);
			++rowCount;
		}
		// Shrinking removes from the end, so rows keep their numbers and the remaining TableRow
		// objects stay valid.
		while (rowCount > count) {
			--rowCount;
			// delete last element of list and container
			container.removeViewAt(rowCount);
			rows.remove(rowCount);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public TableRow getRow(int index) {
		// An index past the last row gives null; a negative index reaches ArrayList.get, which
		// throws.
		if (index >= rows.size()) {
			return null;
		}
		return rows.get(index);
	}
}
