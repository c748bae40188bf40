/*
 * Hosts a vertical LinearLayout inside a ScrollView: header views come first, then whatever
 * container a subclass adds, and the subclass lists its item views in mItemViews. After each
 * scroll change and layout, it reports which combined positions are on screen. It also tracks a
 * scroll state from touches: touch-scroll while a finger drags, fling after release, and idle once
 * the offset stops moving between checks 50 ms apart. Touch events are only observed and still
 * reach ScrollView.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertically scrolling list of header views followed by the item views a subclass lays out, with
 * AbsListView-style scroll reports: positions count the headers first, then the items.
 */
public class MultiAbsListView extends ScrollView {
	private static final int IDLE_CHECK_DELAY = 50;

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(MultiAbsListView view, int scrollState);

		void onScroll(MultiAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** Headers first, then the subclass's item container. */
	protected final LinearLayout mContent;
	private final List<View> mHeaderViews = new ArrayList<View>();
	/** The item views in adapter order, filled by the subclass. */
	protected final List<View> mItemViews = new ArrayList<View>();
	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private boolean mTouching;
	private int mLastCheckY;
	private final Rect mRect = new Rect();

	// After the finger lifts, the list is idle once its scroll position stops changing.
	private final Runnable mIdleCheck = new Runnable() {
		@Override
		public void run() {
			// Idle is set only when two checks 50 ms apart see the same offset. Otherwise the new
			// offset is recorded and the check runs again.
			if (getScrollY() == mLastCheckY) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				mLastCheckY = getScrollY();
				postDelayed(this, IDLE_CHECK_DELAY);
			}
		}
	};

	public MultiAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContent = new LinearLayout(context);
		mContent.setOrientation(LinearLayout.VERTICAL);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void addHeaderView(View v) {
		// Inserting at the header count keeps headers in call order and ahead of the subclass's
		// container. With two headers already added, the new header goes to index 2.
		mContent.addView(v, mHeaderViews.size(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mHeaderViews.add(v);
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
		// Reports at once, so a new listener learns the current positions without waiting for a
		// scroll.
		reportScroll();
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/** Reports the positions whose views are at least partly on screen. */
	protected void reportScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		List<View> all = new ArrayList<View>(mHeaderViews);
		all.addAll(mItemViews);
		int first = -1, last = -1;
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			// Views that are detached or not yet measured are skipped, but they still count in the
			// total. A skipped view between two visible ones still falls inside the visible count.
			if (v.getParent() == null || v.getHeight() == 0) {
				continue;
			}
			v.getDrawingRect(mRect);
			offsetDescendantRectToMyCoords(v, mRect);
			// A view counts as visible if it overlaps the window from scrollY to scrollY plus
			// height. For example, scrollY 300 and height 800 catch a view spanning 250 to 350.
			if (mRect.bottom > getScrollY() && mRect.top < getScrollY() + getHeight()) {
				first = first == -1 ? i : first;
				last = i;
			}
		}
		int visible = first == -1 ? 0 : last - first + 1;
		mOnScrollListener.onScroll(this, Math.max(first, 0), visible, all.size());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mTouching) {
			setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
		reportScroll();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		reportScroll();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			removeCallbacks(mIdleCheck);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			// Only a release after dragging becomes a fling; a tap without scrolling leaves the
			// state idle.
			if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				setScrollState(OnScrollListener.SCROLL_STATE_FLING);
			}
			mLastCheckY = getScrollY();
			postDelayed(mIdleCheck, IDLE_CHECK_DELAY);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
