package com.zaldario.app.custom.wheel;

/**
 * Clicks are reported apart from value changes, which go to OnWheelChangedListener.
 */
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
