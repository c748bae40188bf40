package com.zaldario.app.custom.adapter;

import android.view.View;

import java.util.List;

/**
 * Pager over a fixed list of page views, each with a title (for a TabPageIndicator).
 */
public class MyPagerAdapter extends FaceViewPageAdapter {
	private final String[] mTitles;

	public MyPagerAdapter(String[] titles, List<View> pages) {
		super(pages);
		mTitles = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position < mTitles.length ? mTitles[position] : null;
	}
}
