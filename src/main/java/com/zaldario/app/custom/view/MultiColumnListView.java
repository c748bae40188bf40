/*
 * Builds a row of equal-weight vertical columns under the headers and fills them from a
 * ListAdapter. Items are placed in order, each into the column whose summed measured height is
 * least so far. Any adapter change, and any new adapter, rebuilds all columns, passing the view
 * last used at each position back to the adapter for reuse. The column count is read from styled
 * attributes once, at construction.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zaldario.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Staggered list: below the headers, each adapter item goes to the column that is shortest so far
 * (plaColumnNumber columns, plaLandscapeColumnNumber in landscape; 2 by default).
 */
public class MultiColumnListView extends MultiAbsListView {
	private final LinearLayout mColumns;
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillColumns();
		}

		@Override
		public void onInvalidated() {
			fillColumns();
		}
	};

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiColumnListView);
		int columns = a.getInt(R.styleable.MultiColumnListView_plaColumnNumber, 2);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = a.getInt(R.styleable.MultiColumnListView_plaLandscapeColumnNumber, columns);
		}
		mColumns = new LinearLayout(context);
		mColumns.setPadding(a.getDimensionPixelSize(R.styleable.MultiColumnListView_plaColumnPaddingLeft, 0), 0,
				a.getDimensionPixelSize(R.styleable.MultiColumnListView_plaColumnPaddingRight, 0), 0);
		a.recycle();
		// At least one column is created, so the width division in fillColumns never divides by
		// zero.
		for (int i = 0; i < Math.max(1, columns); i++) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			mColumns.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		mContent.addView(mColumns, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so its changes no longer rebuild this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillColumns();
	}

	/** Rebinds every item, reusing the view that had the same position. */
	private void fillColumns() {
		List<View> old = new ArrayList<View>(mItemViews);
		mItemViews.clear();
		int count = mColumns.getChildCount();
		int[] heights = new int[count];
		for (int c = 0; c < count; c++) {
			((LinearLayout) mColumns.getChildAt(c)).removeAllViews();
		}
		int total = mAdapter == null ? 0 : mAdapter.getCount();
		// Before layout the width is 0, so items are measured against the screen width instead.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int columnWidth = (width - mColumns.getPaddingLeft() - mColumns.getPaddingRight()) / count;
		for (int i = 0; i < total; i++) {
			// Ties go to the lowest index: heights 300, 200 and 200 pick column 1.
			int shortest = 0;
			for (int c = 1; c < count; c++) {
				if (heights[c] < heights[shortest]) {
					shortest = c;
				}
			}
			LinearLayout column = (LinearLayout) mColumns.getChildAt(shortest);
			View view = mAdapter.getView(i, i < old.size() ? old.get(i) : null, column);
			// removeAllViews above has already detached every old item, so a parent here means the
			// adapter returned a view held by another layout. A view can have only one parent, so
			// it is removed first.
			if (view.getParent() != null) {
				((LinearLayout) view.getParent()).removeView(view);
			}
			column.addView(view);
			// Measured now at the exact column width and with free height, because layout has not
			// run yet and the next item's column depends on this height.
			view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			heights[shortest] += view.getMeasuredHeight();
			mItemViews.add(view);
		}
	}
}
