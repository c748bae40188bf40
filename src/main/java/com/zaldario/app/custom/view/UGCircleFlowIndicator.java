/*
 * Draws a centred row of dots with a 3 dp radius and 6 dp gaps, one dot for each unit of the
 * attached UGViewFlow's side buffer value. The flow calls setViewFlow first, then onScrolled and
 * onSwitched as it moves. Both callbacks reduce a page position modulo the dot count to pick the
 * white dot, and setCurrent redraws only when that dot changes. With no flow attached, the count
 * is zero and nothing is drawn.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a UGViewFlow, one per banner (the flow's side buffer is its banner count);
 * the dot of the page shown is filled white, the others are grey.
 */
public class UGCircleFlowIndicator extends View implements UGFlowIndicator {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSpacing;
	private UGViewFlow mViewFlow;
	private int mCurrent;

	public UGCircleFlowIndicator(Context context) {
		this(context, null);
	}

	public UGCircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mSpacing = 6 * density;
	}

	private int getCount() {
		// The dot count is the flow's side buffer, which setmSideBuffer keeps at 1 or more.
		return mViewFlow == null ? 0 : mViewFlow.getmSideBuffer();
	}

	@Override
	public void setViewFlow(UGViewFlow view) {
		mViewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oh, int ov) {
		int width = mViewFlow == null ? 0 : mViewFlow.getWidth();
		if (width > 0 && getCount() > 0) {
			// h already includes the flow's first index times the width, so rounding h/width gives
			// the adapter position; e.g. h=1450 and width=500 give 2.9, which rounds to 3, and
			// with 2 dots that is dot 1.
			setCurrent(Math.round((float) h / width) % getCount());
		}
	}

	@Override
	public void onSwitched(View view, int position) {
		// Remeasures in case the dot count has changed.
		requestLayout();
		if (getCount() > 0) {
			setCurrent(position % getCount());
		}
	}

	private void setCurrent(int current) {
		if (current != mCurrent) {
			mCurrent = current;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Count diameters plus count-1 gaps plus padding, with 1 px added for the truncation; e.g.
		// density 2 and 3 dots give 3*12 + 2*12 = 60 px.
		int w = (int) (count * 2 * mRadius + Math.max(0, count - 1) * mSpacing) + getPaddingLeft() + getPaddingRight() + 1;
		int h = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		float total = count * 2 * mRadius + Math.max(0, count - 1) * mSpacing;
		// Centre of the first dot: the row is centred in the full width, with padding ignored,
		// then moved right by one radius.
		float x = (getWidth() - total) / 2 + mRadius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// The dots that are not current get a translucent grey.
			mPaint.setColor(i == mCurrent ? Color.WHITE : 0x88CCCCCC);
			canvas.drawCircle(x + i * (2 * mRadius + mSpacing), y, mRadius, mPaint);
		}
	}
}
