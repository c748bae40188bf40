/*
 * Single-row strip that places measured children left to right, separated by the
 * imageview_margin_right dimension, and stops at the first child that no longer fits. Measuring is
 * left to LinearLayout; only placement is custom, and an optional moreView is toggled during
 * layout.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zaldario.app.R;

public class UserTagLayout extends LinearLayout {
	private View moreView;
	/**
	 * Every constructor replaces 16 with the dimension value.
	 */
	private int margin = 16;

	public UserTagLayout(Context context) {
		super(context);
		this.margin = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
	}

	public UserTagLayout(Context context, int horizontalSpacing, int verticalSpacing) {
		super(context);
		this.margin = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
	}

	public UserTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.margin = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
	}

	public void setMoreView(View view) {
		moreView = view;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t,
			int r, int b) {
		int paddingLeft =  getPaddingLeft();
		int paddingTop =  getPaddingTop();
		int width = r - l;

		//裁剪
		int mTotalWidth = paddingLeft;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			int w = childView.getMeasuredWidth();
			int h = childView.getMeasuredHeight();
			// The test counts the trailing margin. With width 300, no padding, margin 16 and
			// 100-wide children, the first child goes at 0 and the second at 116. The third fails
			// because 232 + 116 > 300, and it and the children after it are not placed in this
			// pass.
			if (mTotalWidth + w + margin > width) {
				if (moreView != null) {
					moreView.setVisibility(View.GONE);
				}
				break;
			}
			childView.layout(mTotalWidth, paddingTop, w + mTotalWidth, paddingTop + h);
			mTotalWidth += w + margin;
			
			if (moreView != null) {
				// moreView ends visible when every child fits and gone as soon as one overflows,
				// since the overflow branch runs last.
				moreView.setVisibility(View.VISIBLE);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.LinearLayout#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
