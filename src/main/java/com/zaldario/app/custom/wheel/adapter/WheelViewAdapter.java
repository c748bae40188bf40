package com.zaldario.app.custom.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides one view per index below getItemsCount, plus a separate empty-item view. Registered
 * DataSetObserver instances are how the wheel hears that the data has changed.
 */
public interface WheelViewAdapter {

	// Wheel Adapter interface

	/** get Item view */
	public View getItem(final int index, View convertView, ViewGroup parent);

	/** get total Items count */
	public int getItemsCount();

	/** get Empty view */
	public View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * register an observer that is called when changes happen to the data used by this adapter.
	 * 
	 * @param observer
	 *            the object that gets notified when the data set changes.
	 */
	public void registerDataSetObserver(final DataSetObserver observer);

	/**
	 * unregister an observer which has been registered with this adapter.If the given observer is not currently registered, the method will have no effect.
	 * 
	 * @param observer
	 *            the object to unregister.
	 */
	public void unregisterDataSetObserver(final DataSetObserver observer);
}
