/*
 * Subclass of UGViewFlow that, in each intercept pass, asks the parent given to setParentView to
 * stop intercepting while a finger is down or moving. It lets the parent intercept again on up or
 * cancel, so the gesture stays with this flow, and still leaves the intercept decision to
 * UGViewFlow.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class UGMyViewFlow extends UGViewFlow {

	public UGMyViewFlow(Context context, int sideBuffer) {
		super(context);
	}

	public UGMyViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UGMyViewFlow(Context context) {
		super(context);
	}

	private ViewGroup mViewGroup;

	/**
	 * Must be set before the first touch reaches this view, because onInterceptTouchEvent calls it
	 * on down, move, up and cancel.
	 */
	public void setParentView(ViewGroup vg) {
		mViewGroup = vg;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// 手指按下去的事件
		case MotionEvent.ACTION_DOWN:
			mViewGroup.requestDisallowInterceptTouchEvent(true);
			break;
		// 手指抬起的事件
		case MotionEvent.ACTION_UP:
			mViewGroup.requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
			mViewGroup.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			mViewGroup.requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
