package com.zaldario.app.custom.view;

/**
 * Interface for custom indicator. Makes it possible to react on scroll events
 * triggered by the ViewFlow.
 */
public interface UGFlowIndicator extends UGViewFlow.ViewSwitchListener {

	/**
	 * Telling indicator where to set the view flow.
	 * 
	 * @param view
	 *            The view flow that the indicator will communicate to
	 */
	void setViewFlow(UGViewFlow view);

	/**
	 * Listener on the view flow. Use this to update the indicator.
	 */
	void onScrolled(int h, int v, int oh, int ov);

}
