/*
 * Shows a paginated, pull-to-refresh list of topics near the user's location, fetched from the
 * server, and keeps it in step with broadcasts that create or edit a topic. onCreateView registers
 * the receiver, reads the location and sends the first list request. Every reply comes back
 * through handleCsMessage and setData, which use the isPullRefresh and isLoadMore flags to choose
 * one of three paths: a first load, a refresh that replaces the rows, or a load-more that appends
 * to them. A last item whose topic id is 0 is treated as an end marker and is dropped before
 * display.
 */
package com.zaldario.app.fragment.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.FindAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

public class MainFindFragment extends BaseFragment implements PullRefreshListView.OnRefreshLoadingMoreListener, View.OnClickListener {

	private PullRefreshListView mListView;

	private FindAdapter mAdapter;

	private View mViewSearch;

	private FindReceiver mReceiver;
	
	/**
	 * Update time from the latest successful list reply. It is sent as beforeTime only on a
	 * load-more request, so first loads and refreshes always start from the top.
	 */
	private long mUpdateTime;

	private boolean isPullRefresh = false; // 用于判断是否是刷新
	private boolean isLoadMore = false; // 用于判断是否点击加载更多
	
	/**
	 * Coordinates are degrees times 10000, truncated to int. For example, latitude 39.91234 is
	 * stored as 399123.
	 */
	private int mLatitude = 0, mLongitude = 0;
	private String mCityName = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_find, container,
				false);
		// The receiver is registered here and unregistered in onDestroy, so it stays active while
		// the fragment is hidden.
		mReceiver = new FindReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.CREATE_TOPIC");
		filter.addAction("com.zaldario.app.action.UPDATE_TOPIC");
		// From API 33 NOT_EXPORTED keeps out broadcasts from other apps, whose extras are read here.
		if (Build.VERSION.SDK_INT >= 33) {
			mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mReceiver, filter);
		}
		initView(view, inflater);
		// Must run before getAllTopic, because the request reads mCityName, mLatitude and
		// mLongitude.
		initLocation();
		getAllTopic();
		return view;
	}

	private void initView(View view, LayoutInflater inflater) {
		mListView = (PullRefreshListView) view.findViewById(R.id.content_list);
		// Pull-to-refresh stays off until the first list loads; setListViewData switches it on.
		mListView.setPullRefresh(false);
		mListView.setOnRefreshListener(this);

		mViewSearch = view.findViewById(R.id.lay_search);
		mViewSearch.setOnClickListener(this);
	}
	
	/**
	 * Prefers the last Baidu location fix and falls back to the stored user location when there is
	 * none.
	 */
	private void initLocation() {
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if(location != null) {
			mCityName = location.getCity();
			mLatitude = (int) (location.getLatitude() * 10000);
			mLongitude = (int) (location.getLongitude() * 10000);
		} else {
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int) (userLocation.getLatitude() * 10000);
			mLongitude = (int) (userLocation.getLongtitude() * 10000);
		}
	}

	private void getAllTopic() {
		CsProtocol.CsMessage.Builder builder = mActivity
				.newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListRequest = builder
				.getGetTopicListReqBuilder();
		// The request is emptied first so that only the fields set below are sent.
		getTopicListRequest.clear();
		getTopicListRequest.setType(CsProtocol.TopicListType.TOPIC_LIST_ALL);
		getTopicListRequest.setCityName(mCityName);
		getTopicListRequest.setLatitude(mLatitude);
		getTopicListRequest.setLongitude(mLongitude);
		if (isLoadMore) {
			getTopicListRequest.setBeforeTime(mUpdateTime);
		}
		sendMessage(builder);
	}

	/**
	 * Handles the first load. Setting isLoadSuccess enables onRefresh and stops onHiddenChanged
	 * from asking again. An empty reply leaves the list with no adapter.
	 */
	private void setListViewData(CsProtocol.CsMessage message) {
		isLoadSuccess = true;
		mListView.setPullRefresh(true);
		CsProtocol.GetTopicListResp response = message.getGetTopicListResp();
		mUpdateTime = response.getUpdateTime();
		List<LocalTopicDetail> topicDetailList = ClassTransFormUtil
				.registerTopicDetailList(response.getTopicList());
		if (topicDetailList == null || topicDetailList.size() == 0) {
			mListView.setAdapter(null);
		} else {
			mListView.removeLoadMoreView();
			// End-marker check. If the last item has id 0, no more pages are expected and the item
			// is removed; otherwise the load-more footer is added. For example, 21 items ending in
			// id 0 show as 20 rows with no footer.
			LocalTopicDetail topicDetail = topicDetailList.get(topicDetailList.size() - 1);
			if(topicDetail.getTopicId() == 0) {
				mListView.setHasMore(false);
				topicDetailList.remove(topicDetail);
			} else {
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}
			mAdapter = new FindAdapter(mActivity, topicDetailList);
			mListView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Handles a refresh. When an adapter already exists it is kept and its data is cleared and
	 * refilled, so the list view keeps the same adapter object. An empty reply empties the list
	 * shown.
	 */
	private void setListViewRefreshData(CsProtocol.CsMessage message) {
		isPullRefresh = false;
		mListView.onRefreshComplete();
		CsProtocol.GetTopicListResp response = message.getGetTopicListResp();
		mUpdateTime = response.getUpdateTime();
		List<LocalTopicDetail> topicDetailList = ClassTransFormUtil
				.registerTopicDetailList(response.getTopicList());
		if (topicDetailList == null || topicDetailList.size() == 0) {
			if(mAdapter == null) {
				mAdapter = new FindAdapter(mActivity, topicDetailList);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.getListData().clear();
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mListView.removeLoadMoreView();
			LocalTopicDetail topicDetail = topicDetailList.get(topicDetailList.size() - 1);
			if(topicDetail.getTopicId() == 0) {
				mListView.setHasMore(false);
				topicDetailList.remove(topicDetail);
			} else {
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}
			if(mAdapter == null) {
				mAdapter = new FindAdapter(mActivity, topicDetailList);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.getListData().clear();
				mAdapter.addNews(topicDetailList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Appends the next page to mAdapter. onLoadMoreComplete gets 0 when the end is reached and 1
	 * when more remain; the failure paths pass -1.
	 */
	private void setListViewMoreData(CsProtocol.CsMessage response) {
		isLoadMore = false;
		CsProtocol.GetTopicListResp getTopicListResponse = response.getGetTopicListResp();
		mUpdateTime = getTopicListResponse.getUpdateTime();
		List<LocalTopicDetail> topicDetailList = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResponse.getTopicList());
		if (topicDetailList != null && topicDetailList.size() > 0) {
			LocalTopicDetail topicDetail = topicDetailList.get(topicDetailList.size() - 1);
			if(topicDetail.getTopicId() == 0) {
				topicDetailList.remove(topicDetail);
				mListView.setHasMore(false);
				mListView.onLoadMoreComplete(0);
			} else {
				mListView.setHasMore(true);
				mListView.onLoadMoreComplete(1);
			}
			mAdapter.addNews(topicDetailList);
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setHasMore(false);
			mListView.onLoadMoreComplete(0);
		}
	}

	@Override
	public void handleCsMessage(int wParam, int lParam, CsProtocol.CsMessage csMessage) {
		// The base class sees each message before this fragment dispatches on its command.
		super.handleCsMessage(wParam, lParam, csMessage);
		switch (csMessage.getCmd()) {
		case CLIENT_ERROR:
			doClientError(csMessage);
			break;
		case GET_TOPIC_LIST_RESP:
			setData(csMessage);
			break;
		default:
			break;
		}
	}

	private void setData(CsProtocol.CsMessage response) {
		// Success needs both a list body and a SUCCEED result. isPullRefresh is checked before
		// isLoadMore, so a refresh wins if both are set.
		if(response.hasGetTopicListResp() && response.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
			if(isPullRefresh) {
				setListViewRefreshData(response);
			} else if(isLoadMore) {
				setListViewMoreData(response);
			} else {
				setListViewData(response);
			}
		} else {
			// On failure, whichever request was in progress is ended and its flag cleared, so the
			// user can pull or load more again. After a failed first load isLoadSuccess stays
			// false, so onHiddenChanged retries.
			mActivity.printLoadFailLog(response);
			if (isPullRefresh) {
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if (isLoadMore) {
				mListView.onLoadMoreComplete(-1);
				isLoadMore = false;
			}
		}
	}

	private void doClientError(CsProtocol.CsMessage response) {
		// With no network the user sees a toast, and a pending load-more on the list view is ended
		// with -1. Otherwise the failure is only logged.
		if(!CommonUtil.isNetworkConnected(mActivity)) {
			if(response.getCmd() == CsProtocol.Command.GET_TOPIC_LIST_RESP) {
				mListView.onLoadMoreComplete(-1);
			}
			Toast.makeText(mActivity, "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		} else {
			mActivity.printLoadFailLog(response);
		}
	}

	@Override
	public void onRefresh() {
		// Refresh is ignored until a first load has succeeded.
		if(isLoadSuccess) {
			isPullRefresh = true;
			getAllTopic();
		}
	}

	@Override
	public void onLoadMore() {
		// The flag makes getAllTopic send mUpdateTime as beforeTime, and it routes the reply to
		// setListViewMoreData.
		isLoadMore = true;
		getAllTopic();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lay_search:
			IntentUtil.gotoSearchTopicActivity(mActivity);
			break;
		}
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		// The title bar's right button opens the screen for posting a topic.
		IntentUtil.gotoPostTopicActivity(mActivity);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each time the fragment is shown, it asks for the list again until one first load
		// succeeds.
		if (!hidden && !isLoadSuccess) {
			getAllTopic();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(mReceiver);
	}
	
	private class FindReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions carry the topic under the "topicDetail" extra. A created topic goes to
			// the list and an edited one is merged into it.
			if(action.equals("com.zaldario.app.action.CREATE_TOPIC")) {
				LocalTopicDetail topicDetail = (LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				addToplicToList(topicDetail);
			} else if(action.equals("com.zaldario.app.action.UPDATE_TOPIC")) {
				LocalTopicDetail topicDetail = (LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				updateTopic(topicDetail);
			}
		}
	}
	
	/**
	 * If nothing has loaded yet, the new topic becomes the only row of a fresh adapter. Otherwise
	 * the adapter inserts it into its current data.
	 */
	private void addToplicToList(LocalTopicDetail topicDetail) {
		if(mAdapter == null) {
			List<LocalTopicDetail> list = new ArrayList<LocalTopicDetail>();
			list.add(topicDetail);
			mAdapter = new FindAdapter(mActivity, list);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.insertItem(topicDetail);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void updateTopic(LocalTopicDetail topicDetail) {
		// nothing loaded yet, or no topic in the broadcast
		if(mAdapter == null || topicDetail == null) {
			return;
		}
		List<LocalTopicDetail> list = mAdapter.getListData();
		// Matches rows by topic id and copies the picture URL, description and blog count into
		// each match. The rest of each row is kept. The list is redrawn even when nothing matched.
		for(LocalTopicDetail localTopicDetail : list) {
			if(localTopicDetail.getTopicId() == topicDetail.getTopicId()) {
				localTopicDetail.setPicUrl(topicDetail.getPicUrl());
				localTopicDetail.setTopicDesc(topicDetail.getTopicDesc());
				localTopicDetail.setTotalBlogCount(topicDetail.getTotalBlogCount());
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClickTitleBar() {
		super.onClickTitleBar();
		// setSelection jumps to the top at once, and the smooth scroll then targets the same first
		// row.
		mListView.setSelection(0);
		mListView.smoothScrollToPosition(0);
	}
}
