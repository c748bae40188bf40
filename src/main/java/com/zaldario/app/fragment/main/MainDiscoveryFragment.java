/*
 * Shows a discovery feed: a header with an interest-category grid and a post button, above a
 * multi-column list of suggested plays. On view creation it reads a location, then sends a
 * GET_PLAY_LIST_REQ with that city and those coordinates. Replies come back through
 * handleCsMessage, which either fills the list or shows a toast. The inherited isLoadSuccess flag
 * makes the fragment request again when it is shown after a failed load. A successful return from
 * the post screen also reloads.
 */
package com.zaldario.app.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.custom.adapter.DiscoveryAdapter;
import com.zaldario.app.custom.adapter.DiscoveryHeaderAdapter;
import com.zaldario.app.custom.view.MultiColumnListView;
import com.zaldario.app.listener.DiscoveryScrollListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.GetPlayListReq;
import com.zaldario.protocol.CsProtocol.PlayType;

import java.util.ArrayList;
import java.util.List;

public class MainDiscoveryFragment extends BaseFragment {
	private final static String TAG = MainDiscoveryFragment.class
			.getCanonicalName();

	private GridView mGridView;
	private TextView mTxtPostAct;

	private MultiColumnListView mMultiListView;
	private DiscoveryHeaderAdapter mGridAdapter;
	private DiscoveryAdapter mListAdapter;

	private int mTotalNum;
	private View mHeadView;
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.fragment_main_discovery,
				container, false);
		initView(newView);
		// Location must be read before loadDiscoveryList, because the request copies mCityName,
		// mLatitude and mLongitude as they stand at that moment.
		initLocation();
		loadDiscoveryList();
		return newView;
	}

	private void initLocation() {
		BDLocation mLocation = BaiduLocationUtil.getLastKnownLocation();
		if (mLocation != null) {
			mCityName = mLocation.getCity();
			// Degrees are scaled by 10000 and truncated to int, so 39.90421 becomes 399042; any
			// precision beyond four decimals is lost.
			mLatitude = (int) (mLocation.getLatitude() * 10000);
			mLongitude = (int) (mLocation.getLongitude() * 10000);
		} else {
			/**
			 * 如果没有发现当前的位置，就使用上一次的位置
			 */
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int) (userLocation.getLatitude() * 10000);
			mLongitude = (int) (userLocation.getLongtitude() * 10000);
		}
	}

	private void initView(View newView) {
		mMultiListView = (MultiColumnListView) newView
				.findViewById(R.id.multi_column_list);
		// The header is inflated without a parent, so it only gets its place when it is added as
		// the list header below.
		mHeadView = LayoutInflater.from(mActivity).inflate(
				R.layout.discovery_header, null);
		mGridView = (GridView) mHeadView.findViewById(R.id.gridview);
		mTxtPostAct = (TextView) mHeadView.findViewById(R.id.post_play);
		mTxtPostAct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, PostActActivity.class);
				// Request code 3009 must match the check in onActivityResult, or a finished post
				// will not trigger a reload.
				startActivityForResult(intent, 3009);
			}
		});
		mGridAdapter = new DiscoveryHeaderAdapter(mActivity, getActivityCate());
		mGridView.setAdapter(mGridAdapter);
		// The header is added here, before any adapter is set in setDiscoveryList.
		mMultiListView.addHeaderView(mHeadView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 3009) {
			loadDiscoveryList();
		}
	}

	private void loadDiscoveryList() {
		CsMessage.Builder reqBuilder = mActivity
				.newCsMessageBuilder(Command.GET_PLAY_LIST_REQ);
		GetPlayListReq.Builder getPlayListBuilder = reqBuilder
				.getGetPlayListReqBuilder();
		// Clearing the nested builder means that only the fields set below go into the request.
		getPlayListBuilder.clear();
		getPlayListBuilder.setBeforeTime(0);
		getPlayListBuilder.setCityName(mCityName);
		getPlayListBuilder.setLatitude(mLatitude);
		getPlayListBuilder.setLongitude(mLongitude);
		getPlayListBuilder.setPlayType(PlayType.PLAY_TYPE_SUGGEST);
		sendMessage(reqBuilder);
	}

	private void printLoadFailLog(CsMessage resp) {
		if (resp.hasCommonResp()) {
			Toast.makeText(
					mActivity,
					mActivity.getErrorString(resp.getCommonResp().getResult())
							+ " DEBUG:" + resp.getCommonResp().getError(),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mActivity,
					"Unknown reponse. cmd:" + resp.getCmd(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setDiscoveryList(CsMessage resp) {
		if (!resp.hasGetPlayListResp()) {
			printLoadFailLog(resp);
		} else {
			// Marks the load as done so that onHiddenChanged stops re-requesting; this is set even
			// when the returned list is empty.
			isLoadSuccess = true;
			mTotalNum = resp.getGetPlayListResp().getTotalPlayCount();
			List<LocalPlayDetail> list = ClassTransFormUtil
					.registerPlayList(resp.getGetPlayListResp().getPlayList());
			if (list != null && list.size() > 0) {
				// Only the last entry is checked: if its play id is 0, it is dropped before the
				// adapter sees the list.
				LocalPlayDetail detail = list.get(list.size() - 1);
				if (detail.getPlayId() == 0) {
					list.remove(detail);
				}
				mListAdapter = new DiscoveryAdapter(mActivity, list, mTotalNum);
				// A new scroll listener is bound to each new adapter, so further paging works on
				// the current list.
				DiscoveryScrollListener mListener = new DiscoveryScrollListener(
						mListAdapter, true, false);
				mMultiListView.setOnScrollListener(mListener);
				mMultiListView.setAdapter(mListAdapter);
			} else {
				mMultiListView.setAdapter(mListAdapter);
			}
		}
	}
	
	private void doClientError(CsMessage resp){
		// When the device is offline, a fixed hint is shown instead of the response's error
		// details.
		if (!CommonUtil.isNetworkConnected(mActivity)) {
			Toast.makeText(mActivity,
					"网络未连接,点击此处设置网络连接",
					Toast.LENGTH_SHORT).show();
		} else {
			printLoadFailLog(resp);
		}
	}
	
	@Override
	public void handleCsMessage(int cmdCode, int seqNum, CsMessage resp) {
		// The switch uses the command inside the response, not the cmdCode argument.
		super.handleCsMessage(cmdCode, seqNum, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_PLAY_LIST_RESP:
			setDiscoveryList(resp);
			break;
		default:
			break;
		}
	}

	private List<String> getActivityCate() {
		List<String> mList = new ArrayList<String>();
		String[] valuses = mActivity.getResources().getStringArray(
				R.array.interst_type_value);
		for (int i = 0; i < valuses.length; i++) {
			mList.add(valuses[i]);
		}
		// The "more interest" label always comes last, so an array of five values yields six grid
		// cells.
		mList.add(getString(R.string.more_interest));
		return mList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible retries the request only while no play list response has been received
		// yet.
		if(!hidden && !isLoadSuccess){
			loadDiscoveryList();
		}
	}
	
	@Override
	public void onRefresh(Intent intent) {
	}
}
