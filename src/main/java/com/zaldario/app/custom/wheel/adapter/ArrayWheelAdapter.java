package com.zaldario.app.custom.wheel.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array: each item is a TextView showing the element's toString(), inflated
 * from the item resource if one is set (its root must be a TextView), else a default one.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final Context mContext;
	private final T[] mItems;
	private int mItemResourceId;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	public void setItemResource(int itemResourceId) {
		mItemResourceId = itemResourceId;
	}

	public CharSequence getItemText(int index) {
		return index >= 0 && index < mItems.length ? mItems[index].toString() : null;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= mItems.length) {
			return null;
		}
		if (convertView == null) {
			if (mItemResourceId != 0) {
				convertView = LayoutInflater.from(mContext).inflate(mItemResourceId, parent, false);
			} else {
				convertView = new TextView(mContext);
				configureTextView((TextView) convertView);
			}
		}
		((TextView) convertView).setText(getItemText(index));
		return convertView;
	}

	/** Styles the default item TextView. */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF585858);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setLines(1);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// Positions outside the array are left empty.
		return null;
	}

	// The items are fixed, so there are no changes to report.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
