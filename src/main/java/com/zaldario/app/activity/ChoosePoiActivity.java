/*
 * Lists points of interest matching a fixed keyword within 1000 meters of the last located point,
 * twenty per page, and returns the tapped one's name with RESULT_OK. Pages load one at a time: the
 * first from onCreate, later ones when scrolling stops with the footer row visible. mPageNum,
 * mHasMore and mLoading are shared between the scroll listener and the search callback, which adds
 * each page, advances the page number and drops the footer once every result is shown.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.zaldario.app.R;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChoosePoiActivity extends BaseActivity {

	private static final int PAGE_ITEM_COUNT = 20;

	private static final String TAG = ChoosePoiActivity.class
			.getCanonicalName();

	public static final String POI_NAME = "poi_name";

	public static final String POI_ADDRESS = "poi_address";

	private PoiSearch mPoiSearch = PoiSearch.newInstance();

	private ListView mListView;

	private View mFooterView;

	private TextView mFooterText;

	private ProgressBar mFooterProgress;

	private SimpleAdapter mDataAdapter;

	private ArrayList<Map<String, Object>> mDataArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_poi);
		mListView = (ListView) findViewById(R.id.poi_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击底部的加载更多时没有对应的数据
				if (position >= mDataArray.size()) {
					return;
				}
				String poi = (String) mDataArray.get(position).get(POI_NAME);
				Intent data = new Intent();
				// Strips the numbering that onGetPoiResult prefixes, so "23. Name" becomes "Name";
				// every name built there has the ". " separator.
				data.putExtra(POI_NAME, poi.substring(poi.indexOf(". ") + 2));
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.left_to_right_in,
						R.anim.left_to_right_out);
			}
		});
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		mFooterView = inflater.inflate(R.layout.footer_more, mListView, false);
		mFooterText = (TextView) mFooterView.findViewById(R.id.load_more_text);
		mFooterProgress = (ProgressBar) mFooterView
				.findViewById(R.id.load_progress);
		mListView.addFooterView(mFooterView);
		mDataArray = new ArrayList<Map<String, Object>>();
		mDataAdapter = new SimpleAdapter(this, mDataArray,
				R.layout.poi_list_item, new String [] {POI_NAME, POI_ADDRESS}, 
				new int [] {R.id.poi_name, R.id.poi_address});
		mListView.setAdapter(mDataAdapter);

		loadMore();

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LogUtil.d(TAG, "getLastVisiblePosition:"
						+ view.getLastVisiblePosition()
						+ " mListView.getCount():" + view.getCount()
						+ " scrollState:" + scrollState);
				if (!mHasMore) {
					return;
				}

				// Needs no request in flight, the final row visible and scrolling at rest;
				// getCount includes the footer, so with 20 items it is 21 and the footer sits at
				// position 20.
				if (!mLoading && view.getCount() == view.getLastVisiblePosition() + 1
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private int mPageNum = 0;
	private boolean mHasMore = true;
	private boolean mLoading = false;

	private void loadMore() {
		// Set before the request so scroll events during the search do not start a duplicate page.
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.getPaint().setFakeBoldText(true);
		PoiNearbySearchOption option = new PoiNearbySearchOption();
		option.location(BaiduLocationUtil.getLastPoint());
		option.keyword("学校");
		option.pageNum(mPageNum);
		option.pageCapacity(PAGE_ITEM_COUNT);
		option.radius(1000);
		// The listener is replaced on every call; it reads mPageNum when the result arrives, which
		// is still the requested page because the increment comes last.
		mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult poiResult) {
				mLoading = false;
				mFooterProgress.setVisibility(View.GONE);
				mFooterText.getPaint().setFakeBoldText(false);
				LogUtil.d("POI", "total:" + poiResult.getTotalPoiNum()
						+ " mPageNum:" + mPageNum);
				// A null list returns before mPageNum advances, so the next qualifying scroll asks
				// for the same page again.
				if (poiResult.getAllPoi() == null) {
					return;
				}
				// Numbers continue across pages: the third item of page 1 is 1 x 20 + 3 = 23.
				int i = 1;
				for (PoiInfo info : poiResult.getAllPoi()) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(POI_NAME, (mPageNum * PAGE_ITEM_COUNT + i) + ". "
							+ info.name);
					item.put(POI_ADDRESS, info.address);
					mDataArray.add(item);
					i++;
				}
				mDataAdapter.notifyDataSetChanged();

				// 全部结果已加载（列表项数含底部视图）时移除加载更多
				if (poiResult.getTotalPoiNum() + 1 == mListView.getCount()) {
					// Example: 45 results finish after three pages, when 45 rows plus the footer
					// make a count of 46.
					mListView.removeFooterView(mFooterView);
					mHasMore = false;
				}

				mPageNum++;
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
			}
		});
		mPoiSearch.searchNearby(option);
	}

	@Override
	protected void onDestroy() {
		// Releases the search instance created with the activity.
		mPoiSearch.destroy();
		super.onDestroy();
	}
}
