/*
 * A picker drawn by hand that holds no child views. It gets item views from the adapter with a
 * detached LinearLayout as their parent and draws them around mCurrentItem, shifted by
 * mScrollingOffset. Every motion goes through doScroll: drags from the GestureDetector, and flings
 * and animated turns from the Scroller via computeScroll. doScroll folds whole item heights of
 * offset into mCurrentItem, stops at the ends and notifies listeners. When a Scroller run ends, or
 * the finger lifts with nothing running, justify animates the leftover offset to the nearest item.
 * The item height comes from measuring one item in onMeasure, and scrolling does nothing until
 * that height is known.
 */
package com.zaldario.app.custom.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zaldario.app.R;
import com.zaldario.app.custom.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical spinning picker: the adapter's item views are drawn in a column with the current item
 * in the middle band (five rows when the height wraps). Dragging or flinging turns the wheel, which
 * always comes to rest on an item; changing listeners hear every change of the current item.
 */
public class WheelView extends View {
	/**
	 * Rows the height makes room for when it wraps; onDraw draws as many rows as the real height
	 * fits.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem;
	/**
	 * Height of one row; it stays 0 until onMeasure runs with items, and while it is 0 scrolling
	 * and drawing do nothing.
	 */
	private int mItemHeight;
	// How far the wheel is turned past the current item, in pixels (positive: towards later items).
	private int mScrollingOffset;
	/**
	 * Last Scroller y already applied, so computeScroll feeds doScroll only the difference; it is
	 * reset to 0 before each Scroller run, since every run starts at 0.
	 */
	private int mLastScrollY;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final Drawable mCenterDrawable;
	// Parent for inflating item views, and the views reused between draws.
	private final LinearLayout mItemsParent;
	private final List<View> mItemViews = new ArrayList<View>();
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mItemsParent = new LinearLayout(context);
		mItemsParent.setOrientation(LinearLayout.VERTICAL);
		// Drawn over the middle band after the items.
		mCenterDrawable = getResources().getDrawable(R.drawable.wheel_val);
		// The default background applies only when the layout sets none.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.wheel_bg);
		}
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching stops a fling or a settling turn.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous y minus the current y, so dragging up turns towards
				// later items.
				doScroll((int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollY = 0;
				// Velocity is negated for the same reason; the bounds are wide, so the wheel's
				// ends stop a fling through doScroll, not through the Scroller's limits.
				mScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		// Cached views belong to the old adapter.
		mItemViews.clear();
		mScrollingOffset = 0;
		// Clamps the current item into the new count and tells the listeners; an empty adapter
		// brings it back to 0.
		if (mCurrentItem > 0 && mCurrentItem >= getItemsCount()) {
			changeCurrentItem(Math.max(0, getItemsCount() - 1));
		}
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** With animated, the wheel turns to the item instead of jumping there. */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// E.g. count 10 and index 15 give 9.
		index = Math.max(0, Math.min(index, count - 1));
		if (index == mCurrentItem) {
			return;
		}
		if (animated && mItemHeight > 0) {
			mLastScrollY = 0;
			// The distance counts from where the wheel really is; e.g. with 40 px rows, going from
			// item 2 to item 5 at offset 10 scrolls 110 px, and listeners hear each item passed.
			mScroller.startScroll(0, 0, 0, (index - mCurrentItem) * mItemHeight - mScrollingOffset, 400);
			invalidate();
		} else {
			mScrollingOffset = 0;
			// A jump, so listeners hear one change.
			changeCurrentItem(index);
		}
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	private void doScroll(int dy) {
		int count = getItemsCount();
		if (mItemHeight == 0 || count == 0) {
			return;
		}
		mScrollingOffset += dy;
		// Integer division truncates towards zero, so rest keeps the sign of the offset; e.g. 40
		// px rows, current item 3 and offset -50 give position 2 and rest -10.
		int position = mCurrentItem + mScrollingOffset / mItemHeight;
		int rest = mScrollingOffset % mItemHeight;
		// The wheel stops at its first and last items.
		if (position < 0 || (position == 0 && rest < 0)) {
			position = 0;
			rest = 0;
			// Reaching an end also stops a fling there.
			mScroller.forceFinished(true);
		} else if (position > count - 1 || (position == count - 1 && rest > 0)) {
			position = count - 1;
			rest = 0;
			mScroller.forceFinished(true);
		}
		// What is left is always less than one row.
		mScrollingOffset = rest;
		if (position != mCurrentItem) {
			changeCurrentItem(position);
		}
		invalidate();
	}

	/** Turns the wheel to the nearest item. */
	private void justify() {
		if (mScrollingOffset == 0) {
			return;
		}
		int target = -mScrollingOffset;
		// The target takes the offset back to zero, or on to the next item when more than half a
		// row has turned; e.g. 40 px rows and offset 25 give -25 + 40 = 15, which lands on the
		// next item with offset 0.
		if (Math.abs(mScrollingOffset) > mItemHeight / 2) {
			target += mScrollingOffset > 0 ? mItemHeight : -mItemHeight;
		}
		mLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, target, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			if (mScroller.isFinished()) {
				// Justifying after justify's own run returns at once, because the offset is then
				// 0.
				justify();
			} else {
				postInvalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null) {
			// Touches are consumed even when the wheel is disabled, so they do not reach views
			// behind it.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Stops a scrolling parent from taking the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// With no fling running, the wheel settles now; a running fling is settled by
		// computeScroll when it ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	/** The view of item index, drawn from the view used for the same slot last time. */
	private View getItemView(int index, int slot) {
		// Views are reused by draw slot, and the adapter may return a different view, which then
		// replaces the cached one.
		View cached = slot < mItemViews.size() ? mItemViews.get(slot) : null;
		View view = mViewAdapter.getItem(index, cached, mItemsParent);
		if (slot < mItemViews.size()) {
			mItemViews.set(slot, view);
		} else {
			mItemViews.add(view);
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padH = getPaddingLeft() + getPaddingRight();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mItemHeight = 0;
		int itemWidth = 0;
		if (getItemsCount() > 0) {
			// Only the current item is measured, and its height is used for every row.
			View item = getItemView(Math.max(0, Math.min(mCurrentItem, getItemsCount() - 1)), 0);
			// An unspecified width stays unspecified; otherwise the item may take up to the width
			// minus the padding.
			item.measure(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(Math.max(0, width - padH), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = item.getMeasuredHeight();
			itemWidth = item.getMeasuredWidth();
		}
		// A wrapped height is five rows plus padding, e.g. 40 px rows with 10 px padding above and
		// below give 220.
		setMeasuredDimension(resolveSize(itemWidth + padH, widthMeasureSpec),
				resolveSize(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0 || mItemHeight == 0) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Top of the middle band, where the current item is drawn when the offset is 0.
		int centerTop = (getHeight() - mItemHeight) / 2;
		// Enough rows on each side to fill the height, plus one for a partly shown row; e.g.
		// height 200 and 40 px rows give 3, so rows -3..3.
		int half = getHeight() / mItemHeight / 2 + 1;
		int slot = 0;
		for (int k = -half; k <= half; k++) {
			int index = mCurrentItem + k;
			if (index < 0 || index >= count) {
				// No rows are drawn before the first or after the last item, and these do not use
				// a slot.
				continue;
			}
			View item = getItemView(index, slot++);
			item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, width, mItemHeight);
			canvas.save();
			// The offset moves every row up as the wheel turns towards later items.
			canvas.translate(getPaddingLeft(), centerTop + k * mItemHeight - mScrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		mCenterDrawable.setBounds(0, centerTop, getWidth(), centerTop + mItemHeight);
		mCenterDrawable.draw(canvas);
	}
}
