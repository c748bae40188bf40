/*
 * A pager backed by an Adapter that keeps only a window of child views, from position minus the
 * side buffer to position plus the side buffer. The children sit side by side, each one view wide,
 * and the pager scrolls across them. On release, a new page is chosen by fling velocity or by the
 * nearest page. snapToScreen animates there with the Scroller, and when it finishes computeScroll
 * calls loadAround to rebuild the window around the new position. setAdapter, setSelection and
 * data changes also go through loadAround. A runnable on the main Handler turns one page every
 * time span while auto flow is on, and scroll offsets and page switches are passed to the
 * indicator.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager over an Adapter that snaps to one full-width page at a time and can flip pages
 * by itself every time span. Only the pages within the side buffer of the current one are kept as
 * children, so adapters may report a huge count (e.g. Integer.MAX_VALUE for an endless banner).
 */
public class UGViewFlow extends AdapterView<Adapter> {
	/**
	 * In pixels per second, because the velocity is computed over 1000 ms; a release faster than
	 * this turns the page whatever the scroll position.
	 */
	private static final int SNAP_VELOCITY = 1000;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private final List<View> mLoadedViews = new ArrayList<View>();
	private final Scroller mScroller;
	private final int mTouchSlop;
	private final Handler mHandler = new Handler();
	private Adapter mAdapter;
	private UGFlowIndicator mIndicator;
	private VelocityTracker mVelocityTracker;
	/**
	 * Pages kept loaded on each side of the current one; the indicator also uses it as its dot
	 * count.
	 */
	private int mSideBuffer = 2;
	// Adapter position of the first loaded child, and the child index shown.
	private int mFirstIndex;
	/**
	 * Index among the loaded children, so mFirstIndex + mCurrentScreen is the adapter position
	 * shown.
	 */
	private int mCurrentScreen;
	/**
	 * Child index the Scroller is heading to, or -1 when no snap is pending; computeScroll reloads
	 * around it once the animation ends.
	 */
	private int mNextScreen = -1;
	private boolean mDragging;
	private float mLastMotionX;
	private int mTimeSpan = 3000;
	private boolean mAutoFlow;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rebinds every loaded view at the current position, so changed data shows without the
			// page moving.
			loadAround(mFirstIndex + mCurrentScreen, true);
		}
	};

	private final Runnable mAutoFlowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAutoFlow) {
				snapToScreen(mCurrentScreen + 1);
				// Reposts itself; stopAutoFlowTimer clears the flag and removes the callback, so a
				// run that is already pending does nothing.
				mHandler.postDelayed(this, mTimeSpan);
			}
		}
	};

	public UGViewFlow(Context context) {
		this(context, null);
	}

	public UGViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = Math.max(1, sideBuffer);
	}

	int getmSideBuffer() {
		return mSideBuffer;
	}

	public void setTimeSpan(int timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		// Removing before posting keeps a single pending run even after repeated calls, such as
		// one after every touch release.
		mHandler.removeCallbacks(mAutoFlowRunnable);
		mHandler.postDelayed(mAutoFlowRunnable, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mAutoFlow = false;
		mHandler.removeCallbacks(mAutoFlowRunnable);
	}

	public void setFlowIndicator(UGFlowIndicator indicator) {
		mIndicator = indicator;
		// The indicator must not be null, since it is called at once.
		mIndicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Views of the previous adapter are dropped, not reused as convert views.
		mLoadedViews.clear();
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return mCurrentScreen < mLoadedViews.size() ? mLoadedViews.get(mCurrentScreen) : null;
	}

	@Override
	public void setSelection(int position) {
		// Cancels any running snap so that computeScroll does not reload over the new position.
		mScroller.forceFinished(true);
		mNextScreen = -1;
		loadAround(position, false);
	}

	/** Rebuilds the children around the given adapter position, keeping views already bound. */
	private void loadAround(int position, boolean rebind) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		SparseArray<View> old = new SparseArray<View>();
		// Maps the adapter position of each current child so that views still inside the new
		// window are kept as they are.
		for (int i = 0; i < mLoadedViews.size(); i++) {
			old.put(mFirstIndex + i, mLoadedViews.get(i));
		}
		// Loaded views that end up outside the new window are handed out as convert views for
		// newly needed positions.
		List<View> recycled = new ArrayList<View>(mLoadedViews);
		mLoadedViews.clear();
		removeAllViewsInLayout();
		if (count == 0) {
			mFirstIndex = mCurrentScreen = 0;
			requestLayout();
			return;
		}
		// Clamps into range, e.g. count 10 and position 12 give 9.
		position = Math.max(0, Math.min(position, count - 1));
		int first = Math.max(0, position - mSideBuffer);
		// Uses long arithmetic so position + side buffer cannot overflow when count is
		// Integer.MAX_VALUE; e.g. position 5 with buffer 2 gives children 3..7 and mCurrentScreen
		// 2.
		int last = (int) Math.min((long) count - 1, (long) position + mSideBuffer);
		for (int i = first; i <= last; i++) {
			// Kept views leave the recycle list, so no view is handed out twice.
			recycled.remove(old.get(i));
		}
		for (int i = first; i <= last; i++) {
			View view = old.get(i);
			// On rebind, even kept views go through getView again, with themselves as the convert
			// view.
			if (view == null || rebind) {
				View convert = view != null ? view : (recycled.isEmpty() ? null : recycled.remove(0));
				view = mAdapter.getView(i, convert, this);
			}
			LayoutParams params = view.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// Adds without the relayout that addView asks for; a single requestLayout follows the
			// loop.
			addViewInLayout(view, -1, params, true);
			mLoadedViews.add(view);
		}
		mFirstIndex = first;
		mCurrentScreen = position - first;
		requestLayout();
		// The shown page keeps its place on screen although the children shifted, e.g. snapping
		// from child 2 to child 3 of a window starting at 3 gives a window starting at 4 with the
		// page again at child 2.
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured to exactly the pager's own size, one page per child.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i sits at x = i*width, so scrollX = screen*width shows that screen.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped while a snap animates, so a layout pass in the middle of a snap does not make
		// the page jump.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still moving is taken at once, so the finger can
			// catch the page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the touch slop, the drag is taken from the children; resetting mLastMotionX
			// starts it without a jump.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A page settling under the finger stays where it is; the release snaps again.
			mScroller.forceFinished(true);
			mNextScreen = -1;
			mLastMotionX = x;
			// Auto flow pauses while the finger is down and restarts on release if it is enabled.
			mHandler.removeCallbacks(mAutoFlowRunnable);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// Dragging is clamped to the loaded window, from the first child's page to the
				// last.
				int max = (getChildCount() - 1) * getWidth();
				int dx = (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, towards the previous page, which
			// exists only when mCurrentScreen > 0; snapToScreen clamps the next page.
			if (ev.getAction() == MotionEvent.ACTION_UP && velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (ev.getAction() == MotionEvent.ACTION_UP && velocity < -SNAP_VELOCITY) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				// Nearest page, rounded by adding half a width; e.g. width 500 and scrollX 760
				// give 1260/500 = 2. A cancel always takes this branch.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			if (mAutoFlow) {
				startAutoFlowTimer();
			}
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		if (getChildCount() == 0) {
			return;
		}
		mNextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = mNextScreen * getWidth() - getScrollX();
		// Takes 2 ms per pixel, e.g. 500 px in 1000 ms; a zero distance still triggers the reload
		// on the next computeScroll.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			// Keeps computeScroll running on each frame until the Scroller finishes.
			postInvalidate();
		} else if (mNextScreen != -1) {
			int position = mFirstIndex + mNextScreen;
			// Cleared before loadAround, so the reload happens once per snap.
			mNextScreen = -1;
			loadAround(position, false);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Offsets are given in adapter positions times the page width.
			int offset = mFirstIndex * getWidth();
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlow) {
			startAutoFlowTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the callback is removed and mAutoFlow is kept, so onAttachedToWindow starts the
		// timer again.
		mHandler.removeCallbacks(mAutoFlowRunnable);
	}
}
