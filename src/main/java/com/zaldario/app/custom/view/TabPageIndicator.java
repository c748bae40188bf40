/*
 * Creates one equal-width TextView tab per page of the attached ViewPager and keeps the selection
 * in step both ways. A tab click sets the pager's page, and the pager's page-selected callback
 * restyles the tabs, scrolls the chosen tab toward the centre and redraws the bars. The indicator
 * takes the pager's page-change listener slot, so other listeners register here and each callback
 * is forwarded to them. setViewPager must come before notifyDataSetChanged or setCurrentItem,
 * since both use the pager directly.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldario.app.R;

/**
 * One tab per pager page, titled by the adapter's page titles. The selected tab has the selected
 * colour and a thick bar under it; the other tabs sit on a thin bar of the unselected colour.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private final LinearLayout mTabLayout;
	private final Paint mPaint = new Paint();
	private ViewPager mViewPager;
	private OnPageChangeListener mListener;
	private int mSelectedIndex;
	private final int mTextColor, mSelectedColor, mUnselectedColor;
	private final int mSelectedHeight, mUnselectedHeight;
	private final float mTextSize;
	private final int mPadLeft, mPadTop, mPadRight, mPadBottom;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tab's index equals its page index, because tabs are added in page order and
			// nothing else goes into this layout.
			mViewPager.setCurrentItem(mTabLayout.indexOfChild(view));
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; this turns it on so the bars under the tabs are
		// drawn.
		setWillNotDraw(false);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabPageIndicator);
		mTextColor = a.getColor(R.styleable.TabPageIndicator_tabTextColor,
				res.getColor(R.color.default_tab_indicator_txt_unselected_color));
		mTextSize = a.getDimension(R.styleable.TabPageIndicator_tabTextSize,
				res.getDimension(R.dimen.default_tab_indicator_textsize));
		mSelectedColor = a.getColor(R.styleable.TabPageIndicator_selectedColor,
				res.getColor(R.color.default_tab_indicator_selected_color));
		mSelectedHeight = a.getDimensionPixelSize(R.styleable.TabPageIndicator_selectedHeight,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_selected_height));
		mUnselectedHeight = a.getDimensionPixelSize(R.styleable.TabPageIndicator_unSelectedHeight,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_unselected_height));
		mUnselectedColor = a.getColor(R.styleable.TabPageIndicator_unselectedColor,
				res.getColor(R.color.default_tab_indicator_unselected_color));
		mPadLeft = a.getDimensionPixelSize(R.styleable.TabPageIndicator_tabPaddingLeft,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_paddingleft));
		mPadRight = a.getDimensionPixelSize(R.styleable.TabPageIndicator_tabPaddingRight,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_paddingright));
		mPadTop = a.getDimensionPixelSize(R.styleable.TabPageIndicator_tabPaddingTop,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_paddingtop));
		mPadBottom = a.getDimensionPixelSize(R.styleable.TabPageIndicator_tabPaddingBottom,
				res.getDimensionPixelSize(R.dimen.default_tab_indicator_paddingbottom));
		a.recycle();
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any page-change listener already set on the pager; other code uses
		// setOnPageChangeListener on this view instead.
		view.setOnPageChangeListener(this);
		mSelectedIndex = view.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// All tabs are rebuilt from the adapter each time, so their count and titles follow it.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			// getDimension already returns pixels, so the size is set in pixel units to avoid
			// scaling it a second time.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setPadding(mPadLeft, mPadTop, mPadRight, mPadBottom);
			tab.setOnClickListener(mTabClickListener);
			// A width of zero with weight 1 gives every tab an equal share of the row.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Clamps the old selection to the new range: 5 with three pages becomes 2. With no pages
		// it becomes 0, for which no tab exists, so nothing is scrolled.
		setSelected(Math.min(mSelectedIndex, Math.max(0, count - 1)));
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// Also called directly, so the tabs update even when the pager reports no page change, as
		// when the page asked for is already current.
		setSelected(item);
	}

	private void setSelected(int item) {
		mSelectedIndex = item;
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			tab.setSelected(i == item);
			tab.setTextColor(i == item ? mSelectedColor : mTextColor);
		}
		View tab = mTabLayout.getChildAt(item);
		if (tab != null) {
			// Scrolls so the tab sits in the centre: a view width of 400, tab left of 300 and tab
			// width of 100 give 300 - 150 = 150. smoothScrollTo clamps offsets that fall outside
			// the scroll range.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bottom = getHeight();
		mPaint.setColor(mUnselectedColor);
		// The thin bar spans the whole tab row, and the selected tab's thicker bar is drawn over
		// it.
		canvas.drawRect(0, bottom - mUnselectedHeight, mTabLayout.getWidth(), bottom, mPaint);
		View tab = mTabLayout.getChildAt(mSelectedIndex);
		if (tab != null) {
			mPaint.setColor(mSelectedColor);
			canvas.drawRect(tab.getLeft(), bottom - mSelectedHeight, tab.getRight(), bottom, mPaint);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tabs are restyled before forwarding, so the listener sees this view already updated.
		setSelected(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
