/*
 * Shows a topic discovery screen: a header holding a horizontal row of suggested topics and a
 * category grid, above a paged topic list that supports pull-to-refresh and load-more.
 * onCreateView registers a follow/unfollow broadcast receiver, reads the location, replays
 * responses cached in find_like.txt and find_list.txt, and then sends the network requests. Every
 * reply comes back through handleCsMessage, which routes it by command and by the async-number tag
 * set on the request. The isPullRefresh and isLoadMore flags then decide whether a list reply
 * replaces or extends the list. Follow toggles are held in a map keyed by topic id until their
 * reply arrives, then broadcast so every list item with that id is updated.
 */
package com.zaldario.app.fragment.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.AllTopicCategoryActivity;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.TopicNewAdapter;
import com.zaldario.app.custom.adapter.TopicTypeAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFragment extends BaseFragment implements PullRefreshListView.OnRefreshLoadingMoreListener,View.OnClickListener,TopicNewAdapter.OnFollowTopicListener{

	private PullRefreshListView mListView;
	private View mViewSearch;
	
	private View mHeadView;
	private View mViewGuess;
	private GridView mTypeGridView;
	private LinearLayout mLayLiked;
	private HorizontalScrollView mHorizontalScrollView;
	
	/**
	 * Created with built-in categories by setLocalCategoryData; setTopicCategory only refreshes
	 * its contents, so it must exist before a category reply arrives.
	 */
	private TopicTypeAdapter mTypeAdapter;  //话题分类的Adapter
	/**
	 * Created lazily by the first list reply; until then follow broadcasts are ignored.
	 */
	private TopicNewAdapter mNewAdapter;  //话题列表的Adapter
	
	/**
	 * Mode flags that setData reads to send a list reply to the refresh, append or first-load
	 * handler; each path clears its own flag on success, on failure and when the fragment is
	 * hidden.
	 */
	private boolean isPullRefresh  = false;
	private boolean isLoadMore = false;
	/**
	 * Paging cursor taken from the latest list reply and sent as beforeTime when the next page is
	 * requested.
	 */
	private long mUpdateTime;
	
	/**
	 * Coordinates are stored as degrees times 10000, truncated to int; see initLocation.
	 */
	private int mLatitude = 0;       //纬度
	private int mLongitude = 0;      //经度
	private String mCityName = "";   //城市
	private String mPoiName = "";    //具体位置
	
	private TopicFollowListener mReceiver;
	/**
	 * Topics whose follow request is in flight, keyed by topic id, because the reply carries only
	 * the id and the new like state; created on the first onFollow.
	 */
	private Map<Long, LocalTopicDetail> map;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters: views must exist before the cached replay fills them, and the
		// receiver and location are set before any request goes out.
		View newView = inflater.inflate(R.layout.main_find_layout, container, false);
		initView(newView, inflater);
		mReceiver = new TopicFollowListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.FOLLOWED_TOPIC");
		filter.addAction("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
		// From API 33 NOT_EXPORTED keeps out broadcasts from other apps, whose extras are read here.
		if (Build.VERSION.SDK_INT >= 33) {
			mActivity.registerReceiver(mReceiver , filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mReceiver , filter);
		}
		initLocation();
		loadLocalData();
		loadData();
		return newView;
	}
	
	private void initView(View view,LayoutInflater inflater){
		mListView = (PullRefreshListView) view.findViewById(R.id.content_list);
		// Pull-to-refresh stays off until setListViewData handles the first successful list, and
		// onRefresh also checks isLoadSuccess.
		mListView.setPullRefresh(false);
		mListView.setOnRefreshListener(this);
		
		mViewSearch = view.findViewById(R.id.lay_search);
		
		// The header is inflated without a parent and handed to the list as its head view, so its
		// children are found through mHeadView and not through the fragment root.
		mHeadView = inflater.inflate(R.layout.find_head_layout, null);
		mViewGuess = mHeadView.findViewById(R.id.lay_guess_title);
		mHorizontalScrollView = (HorizontalScrollView) mHeadView.findViewById(R.id.find_ScrollView);
		mLayLiked = (LinearLayout) mHeadView.findViewById(R.id.lay_liked_topic);
		mTypeGridView = (GridView) mHeadView.findViewById(R.id.topic_type_gridview);
		
		mListView.setShowHeadView(mHeadView);
		
		mViewSearch.setOnClickListener(this);
		mHeadView.findViewById(R.id.topic_type_header).setOnClickListener(this);
		
		mTypeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the category screen with the tapped item's name and id, which are the
				// 1-based local ids or server ids, whichever the adapter currently holds.
				LocalGeneral general = (LocalGeneral) mTypeAdapter.getItem(position);
				IntentUtil.gotoTopicCateActivity(mActivity, general.getName(), general.getId());
			}
		});
	}
	
	/**
	 * 初始化位置信息
	 */
	private void initLocation(){
		// Prefers the last fix from the location client and falls back to the stored user
		// location. Example: latitude 39.9042 becomes (int) 399042.0 = 399042, and a negative
		// value truncates toward zero.
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if(location != null){
			mCityName = location.getCity();
			mLatitude = (int) (location.getLatitude() * 10000);
			mLongitude = (int) (location.getLongitude() * 10000);
			mPoiName = location.getAddrStr();
		}else{
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int)(userLocation.getLatitude() * 10000);
			mLongitude = (int)(userLocation.getLongtitude() * 10000);
			mPoiName = userLocation.getAddress();
		}
	}
			
	/**
	 * 加载本地化的数据
	 */
	private void loadLocalData(){
		
		// A cached "guess" reply is replayed through handleCsMessage with from = -1, so handlers
		// know not to write it back to disk. With no cache, the guess row is hidden and the
		// built-in categories are shown right away.
		CsProtocol.CsMessage resp = mActivity.parseLocalData("find_like.txt");
		if(resp == null){
			mViewGuess.setVisibility(View.GONE);
			mHorizontalScrollView.setVisibility(View.GONE);
			setLocalCategoryData();
		}else{
			handleCsMessage(-1, 0, resp);
		}
		
		resp = mActivity.parseLocalData("find_list.txt");
		if(resp != null){
			handleCsMessage(-1, 0, resp);
		}
	}
	
	private void loadData(){
		CsProtocol.CsMessage.Builder reqBuilder;
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder;
		
		// A first load or refresh sends two requests, suggested topics tagged 7 and all topics
		// tagged 1; load-more sends only the tag-1 request. setData switches on these same tags.
		if(!isLoadMore){//加载猜你喜欢的话题
			reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
			reqBuilder.setAsyncNumber(7);
			getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
			getTopicListBuilder.clear();
			getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_GUESS);
			getTopicListBuilder.setCityName(mCityName);
			getTopicListBuilder.setLatitude(mLatitude);
			getTopicListBuilder.setLongitude(mLongitude);
			sendMessage(reqBuilder);
		}	

		reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
		reqBuilder.setAsyncNumber(1);
		getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_ALL);
		getTopicListBuilder.setCityName(mCityName);
		getTopicListBuilder.setLatitude(mLatitude);
		getTopicListBuilder.setLongitude(mLongitude);
		
		// Only load-more pages backward from the cursor; a refresh or first load asks for the
		// newest page.
		if(isLoadMore){
			getTopicListBuilder.setBeforeTime(mUpdateTime);
		}
		
		sendMessage(reqBuilder);
	}
	
	private void setUserLikedTopic(CsProtocol.CsMessage resp,int from){
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		// An empty suggestion list hides both the title and the scroller, so no empty header row
		// is left.
		if(list == null || list.size() == 0){
			mViewGuess.setVisibility(View.GONE);
			mHorizontalScrollView.setVisibility(View.GONE);
		}else{
			mViewGuess.setVisibility(View.VISIBLE);
			mHorizontalScrollView.setVisibility(View.VISIBLE);
			//先清除在添加
			mLayLiked.removeAllViews();
			// Old views were removed above, so each reply replaces the row instead of appending to
			// it.
			for(int i = 0 ; i < list.size() ; i++){
				addLikedTopic(list.get(i));
			}
			// Replies replayed from the cache have from = -1 and are not saved again.
			if(from != -1){
				mActivity.saveData(resp, "find_like.txt");
			}
		}	
	}
	
	private void addLikedTopic(final LocalTopicDetail topic){
		
		int padding = getResources().getDimensionPixelSize(R.dimen.home_recom_topic_padding);
		int width = getResources().getDimensionPixelSize(R.dimen.recommend_topic_icon_size);
		// The margin is sized so that 4.5 icon widths, the padding and four gaps fill the screen
		// width. Example: width 1080, icon 160, padding 20 gives (1080 - 720 - 20) / 4 = 85 px.
		int margin = (int) ((CommonUtil.getScreenWH(mActivity)[0]-4.5 * width - padding)/4);	
		
		
		View view = LayoutInflater.from(mActivity).inflate(R.layout.home_recom_topic_item, null);
		ImageView topicIcon = (ImageView) view.findViewById(R.id.item_topic_icon);
		TextView name = (TextView) view.findViewById(R.id.item_topic_name);
		
		//对名字进行处理
		if (topic.getTopicName().length()>6) {
			// Names over six characters break after the fifth. Example: an eight-character name
			// becomes the first five characters, a newline, then the last three. A six-character
			// name stays on one line.
			String newName = topic.getTopicName().substring(0, 5)+"\n"+topic.getTopicName().substring(5);
			name.setText(newName);
		}else{
			name.setText(topic.getTopicName());
		}
	
		List<String> picList = topic.getPicUrl();
		// The placeholder shows whenever there is no usable first URL, and until the loader
		// replaces it.
		topicIcon.setImageResource(R.drawable.icon_head_no_img);
		if(picList != null && picList.size() > 0){
			if(!TextUtils.isEmpty(picList.get(0))){
				BlosImageLoader.getImageLoader().displayImage(picList.get(0), topicIcon);
			}
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentUtil.gotoTopicListActivity(mActivity, topic);
			}
		});
		
		// Only items after the first get the left margin, so the first icon sits flush with the
		// row start.
		if(mLayLiked.getChildCount() > 0){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin;
			mLayLiked.addView(view,params);
		}else{
			mLayLiked.addView(view);
		}
	}
	
	/**
	 * 设置本地话题的分类
	 */
	private void setLocalCategoryData(){
		LogUtil.e("shandian", "---setLocalCategoryData()---");
		List<LocalGeneral> list = new ArrayList<LocalGeneral>();
		// The names and image arrays are read by the same index, and ids are position + 1. A
		// missing image resource gives 0, which is stored as the string "0".
		String[] names = getResources().getStringArray(R.array.topic_category);
		TypedArray ar = getResources().obtainTypedArray(R.array.topic_category_img);
		for(int i = 0; i < names.length; ++i){
			LocalGeneral general = new LocalGeneral();
			general.setId(i + 1);
			general.setName(names[i]);
			general.setPicUrl(String.valueOf(ar.getResourceId(i, 0)));
			list.add(general);
		}
		// TypedArray instances must be recycled once read.
		ar.recycle();
		
		mTypeAdapter = new TopicTypeAdapter(mActivity, list);
		mTypeGridView.setAdapter(mTypeAdapter);
	}

	/**
	 * 设置话题分类数据
	 * @param resp
	 */
	private void setTopicCategory(CsProtocol.CsMessage resp){
		LogUtil.e("shan", "----设置服务器端获取的分类---");
		// The category list is applied only when the reply succeeded and is non-empty; an empty
		// list keeps the current categories.
		if(resp.hasGetTopicCategroyResp() && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED){
			CsProtocol.GetTopicCategroyResp getTopicCategroyResp = resp.getGetTopicCategroyResp();
			List<LocalGeneral> list = ClassTransFormUtil.registerGeneralList(getTopicCategroyResp.getCategroyList());
			if(list != null && list.size()>0){
				mTypeAdapter.refreshData(list);
			}
		}else{
			mActivity.printLoadFailLog(resp);
		}
	}
	
	
	
	/**
	 * 设置话题列表数据
	 */
	private void setListViewData(CsProtocol.CsMessage resp,int from){
		// Marks the first load done, which lets onRefresh and onHiddenChanged treat the fragment
		// as loaded.
		isLoadSuccess = true;
		mListView.setPullRefresh(true);
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		// An empty first page still creates or clears the adapter, so the list shows no stale
		// rows.
		if(list == null || list.size() == 0){
			if(mNewAdapter == null){
				mNewAdapter = new TopicNewAdapter(mActivity, list,this);
				mListView.setAdapter(mNewAdapter);
			}else{
				mNewAdapter.getListData().clear();
				mNewAdapter.notifyDataSetChanged();
			}
		}else{
			mListView.removeLoadMoreView();
			// A trailing entry with topic id 0 marks the end of the data. It is removed before
			// display and disables load-more; otherwise the load-more footer is added back.
			LocalTopicDetail lastTopicDetail =list.get(list.size()-1);
			if(lastTopicDetail.getTopicId() == 0){
				mListView.setHasMore(false);
				list.remove(lastTopicDetail);
			}else{
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}
			
			if(mNewAdapter == null){
				mNewAdapter = new TopicNewAdapter(mActivity, list,this);
				mListView.setAdapter(mNewAdapter);
			}else{
				mNewAdapter.getListData().clear();
				mNewAdapter.addNews(list);
				mNewAdapter.notifyDataSetChanged();
			}
			if(from != -1){
				mActivity.saveData(resp, "find_list.txt");
			}
		}
	}

	
	
	/**
	 * 列表数据下拉刷新处理
	 */
	private void setListViewRefreshData(CsProtocol.CsMessage resp){
		// Clears the refresh state before parsing, so the pull indicator closes whatever the reply
		// holds.
		isPullRefresh = false;
		mListView.onRefreshComplete();
		
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		if(list == null || list.size() == 0){
			if(mNewAdapter == null){
				mNewAdapter = new TopicNewAdapter(mActivity, list,this);
				mListView.setAdapter(mNewAdapter);
			}else{
				mNewAdapter.getListData().clear();
				mNewAdapter.notifyDataSetChanged();
			}
		}else{
			mListView.removeLoadMoreView();
			LocalTopicDetail lastTopicDetail =list.get(list.size()-1);
			if(lastTopicDetail.getTopicId() == 0){
				mListView.setHasMore(false);
				list.remove(lastTopicDetail);
			}else{
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}
			
			if(mNewAdapter == null){
				mNewAdapter = new TopicNewAdapter(mActivity, list,this);
				mListView.setAdapter(mNewAdapter);
			}else{
				mNewAdapter.getListData().clear();
				mNewAdapter.addNews(list);
				mNewAdapter.notifyDataSetChanged();
			}
			// Unlike setListViewData, there is no from check here and the refreshed page is always
			// cached.
			mActivity.saveData(resp, "find_list.txt");
		}
	}
	
	
	/**
	 * 列表数据上拉加载处理
	 */
	private void setListViewMoreData(CsProtocol.CsMessage resp){
		// Load-more replies are appended to the current rows. onLoadMoreComplete gets 0 when the
		// end marker or an empty page ends paging, and 1 when more remain.
		isLoadMore = false;
		mListView.setLoadingMore(false);
		
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		if(list == null || list.size() <= 0){
			mListView.setHasMore(false);
			mListView.onLoadMoreComplete(0);
		}else{
			LocalTopicDetail lastTopicDetail = list.get(list.size()-1);
			if(lastTopicDetail.getTopicId() == 0){
				list.remove(lastTopicDetail);
				mListView.setHasMore(false);
				mListView.onLoadMoreComplete(0);
			}else{
				mListView.setHasMore(true);
				mListView.onLoadMoreComplete(1);
			}
			// Relies on mNewAdapter already existing, which holds because load-more is only
			// offered after a first page was shown.
			mNewAdapter.addNews(list);
			mNewAdapter.notifyDataSetChanged();
		}
	
	}
	
	/**
	 * 收藏话题成功之后的处理
	 */
	private void doFollowSuccess(CsProtocol.CsMessage resp){
		if(!resp.hasLikeTopicResp()){
			mActivity.printLoadFailLog(resp);
		}else{
			// Looks up the detail stored by onFollow, sets its new like state, then broadcasts it
			// with that state. This fragment's own receiver also gets the broadcast and syncs the
			// matching list row. The local liked-topic table is updated for the current user.
			boolean isLike = resp.getLikeTopicResp().getCurrentLike();
			long topicId = resp.getLikeTopicResp().getTopicId();
			LocalTopicDetail mTopicDetail = map.get(topicId);
			mTopicDetail.setInLikeList(isLike);
			if(isLike){
				Intent intent = new Intent("com.zaldario.app.action.FOLLOWED_TOPIC");
				intent.putExtra("topicDetail", mTopicDetail);
				mActivity.sendBroadcast(intent);
				UserProfile userProfile = LocalData.getUserProfile();
				DBAccesser.getInstance(mActivity).cacheLikedTopic(mTopicDetail.getTopicId(), 0L, userProfile.getUserId());
			}else{
				Intent intent = new Intent("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
				intent.putExtra("topicDetail", mTopicDetail);
				mActivity.sendBroadcast(intent);
				UserProfile userProfile = LocalData.getUserProfile();
				long loginId = userProfile.getUserId();
				DBAccesser.getInstance(mActivity).deleteTopic(mTopicDetail.getTopicId(), loginId);
			}
			mNewAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void handleCsMessage(int sump , int total, CsProtocol.CsMessage resp) {
		// The base class handles the message first; sump is passed on as "from", where -1 marks a
		// cached replay.
		super.handleCsMessage(sump, total, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_TOPIC_LIST_RESP:
			setData(resp, sump);
			break;
		case LIKE_TOPIC_RESP:
			doFollowSuccess(resp);
			break;
		case GET_TOPIC_CATEGROY_RESP:
			setTopicCategory(resp);
			break;
		default:
			break;	
		}
	}
	
	private void doClientError(CsProtocol.CsMessage resp){
		// The toast is shown only when the device is offline; other client errors are only logged.
		if(!CommonUtil.isNetworkConnected(mActivity)){
			if(resp.getCmd() == CsProtocol.Command.GET_TOPIC_LIST_RESP){
				isLoadMore = false;
				mListView.onLoadMoreComplete(-1);
				mListView.setLoadingMore(false);
			}
			Toast.makeText(mActivity, "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		}else{
			mActivity.printLoadFailLog(resp);
		}
	}
	
	private void setData(CsProtocol.CsMessage resp,int from){
		if(resp.hasGetTopicListResp() && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED){
			// The tag set in loadData tells the two GET_TOPIC_LIST replies apart, since both have
			// the same command.
			int asyncNum = (int)resp.getAsyncNumber();
			switch (asyncNum) {
			case 1:
				if(isPullRefresh){
					setListViewRefreshData(resp);
				}else if(isLoadMore){
					setListViewMoreData(resp);
				}else{
					setListViewData(resp,from);
				}
				break;
			// Outside a refresh, a suggestion reply also resets the grid to the built-in
			// categories.
			case 7:
				if(isPullRefresh){
					setUserLikedTopic(resp,from);
				}else{
					setUserLikedTopic(resp,from);
					setLocalCategoryData();
				}
				break;
			}
		}else{
			// On failure, whichever refresh or load-more state is active is ended, so the list can
			// start a new request.
			mActivity.printLoadFailLog(resp);
			//加载数据失败处理
			if(isPullRefresh){
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if(isLoadMore){
				mListView.onLoadMoreComplete(-1);
				isLoadMore = false;
				mListView.setLoadingMore(false);
			}
		}
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		IntentUtil.gotoPostTopicActivity(mActivity);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again retries loading if no list reply has succeeded yet.
		if(!hidden && !isLoadSuccess){
			//指示还没有加载数据，那么加载数据
			loadData();
		}
		//隐藏时结束刷新和加载状态
		if(hidden){
			if(isPullRefresh){
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if(isLoadMore){
				mListView.onLoadMoreComplete(-1);
				isLoadMore = false;
				mListView.setLoadingMore(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_search:
			IntentUtil.gotoSearchTopicActivity(mActivity);
			break;
		case R.id.topic_type_header:
			startActivity(new Intent(mActivity, AllTopicCategoryActivity.class));
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		mActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void onRefresh() {
		// A pull is ignored until a first page has loaded.
		if(isLoadSuccess){
			isPullRefresh = true;
			loadData();
		}
	}

	@Override
	public void onLoadMore() {
		// The flag is set before loadData so that only the paged all-topics request is sent, and
		// so its reply goes to setListViewMoreData.
		isLoadMore = true;
		mListView.setLoadingMore(true);
		loadData();
	}
	
	/**
	 * 收藏或者取消收藏话题
	 */
	private void addOrCancleFollowTopic(LocalTopicDetail mTopicDetail){
		CsProtocol.CsMessage.Builder reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.LIKE_TOPIC_REQ);
		CsProtocol.LikeTopicReq.Builder likeTopicBuilder = reqBuilder.getLikeTopicReqBuilder();
		likeTopicBuilder.clear();
		likeTopicBuilder.setTopicId(mTopicDetail.getTopicId());
		likeTopicBuilder.setLatitude(mLatitude).setLongitude(mLongitude).setCityName(mCityName).setPoiName(mPoiName);
		// Requests the opposite of the topic's current state; the reply from doFollowSuccess
		// reports the state actually applied.
		if(mTopicDetail.isInLikeList()){
			likeTopicBuilder.setLike(false);
		}else{
			likeTopicBuilder.setLike(true);
		}
		//发送数据
		sendMessage(reqBuilder);
		
	}

	/**
	 * 设置用户头像
	 */
	private void setUserHead(){
		Intent setIntent = new Intent(mActivity, SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}
	
	/**
	 * 显示dialog
	 */
	private void showSetImgDialog(){
		// The content is set once, then again with the window attributes, making the dialog 80% of
		// the screen width, for example 864 px on a 1080 px screen.
		Dialog dialog = new Dialog(mActivity,R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		
		int[] wh = CommonUtil.getScreenWH(mActivity);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); 
		p.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}
	
	/**
	 * 初始化dialog的view
	 */
	private View initDialogView(final Dialog dialog){
		View lay = LayoutInflater.from(mActivity).inflate(R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming opens the settings screen and closes the dialog.
				setUserHead();
				dialog.cancel();
			}
		});	
		return lay;
	}
	
	@Override
	public void onFollow(LocalTopicDetail topicDetail) {
		// Following requires a head picture; without one the user is prompted to set it and no
		// request is sent.
		boolean isOk = CommonUtil.checkUserHeadPic();
		if (!isOk) {
			showSetImgDialog();
		}else{
			if(map == null){
				map = new HashMap<Long, LocalTopicDetail>();
			}
			// The topic is stored before sending, so doFollowSuccess can find it by id when the
			// reply arrives; a repeat tap on the same id replaces the entry.
			map.put(topicDetail.getTopicId(), topicDetail);
			addOrCancleFollowTopic(topicDetail);
		}		
	}
	
	private void addOrCancleFollowedTopic(LocalTopicDetail topicDetail){
		//列表尚未加载时无需同步
		if(mNewAdapter == null){
			return;
		}
		List<LocalTopicDetail> list = mNewAdapter.getListData();
		LocalTopicDetail topic = null;
		for(LocalTopicDetail localTopicDetail : list){
			if(localTopicDetail.getTopicId() == topicDetail.getTopicId()){
				topic = localTopicDetail;
				break;
			}
		}
		if(topic != null){
			topic.setInLikeList(topicDetail.isInLikeList());
			mNewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Both actions are handled the same way, because the serialized detail already carries its new
	 * isInLikeList value.
	 */
	private class TopicFollowListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.zaldario.app.action.FOLLOWED_TOPIC")){
				LocalTopicDetail topicDetail = (LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				addOrCancleFollowedTopic(topicDetail);
			}else if(action.equals("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC")){
				LocalTopicDetail topicDetail = (LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				addOrCancleFollowedTopic(topicDetail);
			}
		}
	}
	
	
}
