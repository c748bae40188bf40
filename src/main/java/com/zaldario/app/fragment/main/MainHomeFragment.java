/*
 * Hosts a two-page home pager with a topics view and a friends view built from the same layout. A
 * tab indicator drives the pager and reports page changes back here. mCurPage records the selected
 * page and decides which view receives server messages, title-bar clicks and hidden-state changes,
 * and which view is loaded on selection when its last load did not succeed. The right title-bar
 * button opens a drop-down menu whose two entries launch topic search and friend search.
 * Destroying the fragment destroys both views.
 */
package com.zaldario.app.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.SearchFriendActivity;
import com.zaldario.app.activity.SearchTopicActivity;
import com.zaldario.app.bean.PopMenuItem;
import com.zaldario.app.custom.adapter.MyPagerAdapter;
import com.zaldario.app.custom.view.CustomPopMenu;
import com.zaldario.app.custom.view.TabPageIndicator;
import com.zaldario.app.home.HomeBaseView;
import com.zaldario.app.home.HomeFriendsView;
import com.zaldario.app.home.HomeTopicsView;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

public class MainHomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	private TabPageIndicator mTabIndicator;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private HomeBaseView mNewTopicsView;
	private HomeBaseView mFriendView;
	private CustomPopMenu mPopMenu;
	/**
	 * Page index: 0 is topics and 1 is friends; onHiddenChanged sends every non-zero value to the
	 * friends view.
	 */
	private int mCurPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.fragment_main_home, container, false);
		initView(newView, inflater);
		initViewPager();
		return newView;
	}

	private void initView(View view, LayoutInflater inflater) {
		mTabIndicator = (TabPageIndicator)view.findViewById(R.id.tab_indicator);
		mViewPager = (ViewPager)view.findViewById(R.id.home_viewPager);
		mNewTopicsView = new HomeTopicsView(this, R.layout.fragment_main_blogs);
		mFriendView = new HomeFriendsView(this, R.layout.fragment_main_blogs);
		
		// Page order comes from this list: index 0 topics, 1 friends, paired by position with the
		// home_tab_title strings.
		List<View> list = new ArrayList<View>();
		list.add(mNewTopicsView.getView());
		list.add(mFriendView.getView());
		mPopMenu = new CustomPopMenu(mActivity, getSearchItems());
		mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow getSearchItems, which builds at most two entries, so only 0 and
				// 1 occur.
				if(position == 0) {
					mPopMenu.dismiss();
					Intent intent = new Intent(mActivity, SearchTopicActivity.class);
					startActivity(intent);
				} else if(position == 1) {
					mPopMenu.dismiss();
					Intent intent = new Intent(mActivity, SearchFriendActivity.class);
					startActivity(intent);
				}
			}
		});
		String [] titles = getResources().getStringArray(R.array.home_tab_title);
		mPagerAdapter = new MyPagerAdapter(titles, list);
		mViewPager.setAdapter(mPagerAdapter);
		mTabIndicator.setViewPager(mViewPager);
		mTabIndicator.setOnPageChangeListener(this);
	}

	private List<PopMenuItem> getSearchItems() {
		List<PopMenuItem> list = new ArrayList<PopMenuItem>();
		String[] strs = getResources().getStringArray(R.array.search_menu_item);
		for(int i = 0; i < strs.length; i++) {
			PopMenuItem popMenuItem = new PopMenuItem();
			popMenuItem.setItemName(strs[i]);
			// Only the first two strings get an icon, and the loop stops at the third, so three
			// strings in search_menu_item yield two items.
			if(0 == i) {
				popMenuItem.setResId(R.drawable.home_search_topic);
			} else if(1 == i) {
				popMenuItem.setResId(R.drawable.home_add_friend);
			} else {
				break;
			}
			list.add(popMenuItem);
		}
		return list;
	}
	
	private void initViewPager() {
		mCurPage = 0;
		// Only the topics page is loaded up front; the friends view loads on its first selection.
		mNewTopicsView.onCreate();
		mTabIndicator.setCurrentItem(mCurPage);
	}

	@Override
	public void onPageSelected(int position) {
		mCurPage = position;
		// The InitDataUtil counter is reset on every page switch, before the new page's load
		// check.
		InitDataUtil.getInstance(mActivity).resetCount();
		switch(position) {
		case 0:
			// A view whose previous load succeeded is not reloaded when revisited; a failed or
			// never-run load is retried by calling onCreate again.
			if(!mNewTopicsView.isLoadSuccess()) {
				mNewTopicsView.onCreate();
			}
			break;
		case 1:
			if(!mFriendView.isLoadSuccess()) {
				mFriendView.onCreate();
			}
			break;
		case 2:
			if(!mFriendView.isLoadSuccess()) {
				mFriendView.onCreate();
			}
			break;
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
		super.handleCsMessage(arg1, arg2, resp);
		// Only the current page's view receives the reply; the other view does not see messages
		// that arrive while it is off-screen.
		switch(mCurPage) {
		case 0:
			mNewTopicsView.handleCsMessage(resp);
			break;
		case 1:
			mFriendView.handleCsMessage(resp);
			break;
		case 2:
			mFriendView.handleCsMessage(resp);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		// No horizontal shift; the vertical offset is popmenu_yoff in pixels.
		mPopMenu.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
	}

	@Override
	public void onClickTitleBar() {
		switch(mCurPage) {
		case 0:
			mNewTopicsView.onClickTitleBar();
			break;
		case 1:
			mFriendView.onClickTitleBar();
			break;
		case 2:
			mFriendView.onClickTitleBar();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mNewTopicsView.onDestory();
		mFriendView.onDestory();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only the current page's view is told of the change.
		if(0 == mCurPage) {
			mNewTopicsView.onHiddenChanged(hidden);
		} else {
			mFriendView.onHiddenChanged(hidden);
		}
	}
}
