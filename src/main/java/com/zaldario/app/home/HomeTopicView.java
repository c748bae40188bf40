/*
 * Shows the home screen's topic feed, loaded from the server through CsProtocol messages: an
 * optional banner carousel, the user's liked topics, and a paged list of recommended topics.
 * Topic-list requests run one at a time as a chain. Each GET_TOPIC_LIST response is routed by
 * mCurType, and the handler for one section sends the request for the next: banner leads to liked,
 * and liked leads to recommended. The isPullRefresh and isLoadMore flags decide whether a response
 * builds new groups or merges into the existing ones. A broadcast receiver updates the liked group
 * in place when a topic is updated, followed or unfollowed elsewhere in the app.
 */
package com.zaldario.app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.TopicGroup;
import com.zaldario.app.custom.adapter.TopicAdapter;
import com.zaldario.app.custom.adapter.TopicViewFlowAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.custom.view.UGCircleFlowIndicator;
import com.zaldario.app.custom.view.UGMyViewFlow;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the pull list's refresh listener, so a pull restarts the request chain at the
 * liked-topic step.
 */
public class HomeTopicView extends HomeBaseView implements PullRefreshListView.OnRefreshLoadingMoreListener{

	private final String TAG = "HomeTopicView";
	
	private UGMyViewFlow viewFlow;
	
	private PullRefreshListView mTopicListView; 
	private View mViewAdvert;
	
	private TopicAdapter mTopicAdapter;
	private TopicViewFlowAdapter mFlowAdapter;
	
	private TopicChangeReceiver mReceiver;
	
	/**
	 * Holds the type of the last request sent, and setData uses it to decide which section a
	 * GET_TOPIC_LIST response belongs to. Responses carry no type of their own here, so only one
	 * topic-list request can be outstanding at a time.
	 */
	private CsProtocol.TopicListType mCurType;
	
	private TopicGroup mLikedGroup;		//用户喜欢的话题列表
	private TopicGroup mRecommendGroup; //推荐话题列表
	
	/**
	 * Holds the update time from the latest recommended-list response, which is sent as the
	 * before-time cursor when the next page is requested.
	 */
	private long mUpdateTime;
	
	/**
	 * While true, responses go to the refresh handlers, which merge into the existing groups
	 * instead of building new ones. The flag is cleared when the recommended refresh arrives or
	 * when any request fails.
	 */
	private boolean isPullRefresh = false;
	private boolean isLoadMore = false;
	
	/**
	 * Holds degrees times 10000, truncated to int. For example, 39.90421 becomes 399042 and
	 * 116.40739 becomes 1164073, because the cast truncates and does not round.
	 */
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";
	
	public HomeTopicView(BaseFragment fragment, int layoutId) {
		super(fragment, layoutId);
	}
	
	@Override
	public void onCreate() {
		initView();
		
		//注册话题变更广播,包括更新、关注、取消关注
		mReceiver = new TopicChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.UPDATE_TOPIC");
		filter.addAction("com.zaldario.app.action.FOLLOWED_TOPIC");
		filter.addAction("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
		// From API 33 NOT_EXPORTED keeps out broadcasts from other apps, whose extras are read here.
		if (Build.VERSION.SDK_INT >= 33) {
			mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter);
		}
		
		// Location has to be set before the first request, because every topic-list request
		// carries the city name and coordinates.
		initLocation();//经纬度定位 
		getLikedTopicList();
	}
	
	/**
	 *功能：销毁
	 **/
	public void onDestory() {
		super.onDestory();
		
		if (mReceiver != null) {
			mFragment.getBaseFragmentActivity().unregisterReceiver(mReceiver);
		}
	}
	
	private void initView() {
		mTopicListView = (PullRefreshListView) mView.findViewById(R.id.content_list);
		// Pull refresh stays off until the first liked-topic response arrives, when
		// setLikedListViewData turns it on.
		mTopicListView.setPullRefresh(false);
		mTopicListView.setOnRefreshListener(this);
	}
	
	private void initLocation() {
		// Uses the Baidu SDK's last known fix when there is one, and otherwise falls back to the
		// location saved in LocalData.
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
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
	
	/**
	 * 功能：广告 
	 **/
	private void getBannerList() {
		// The type is recorded before sending so that setData routes the reply to the banner
		// handlers.
		mCurType = CsProtocol.TopicListType.TOPIC_LIST_BANNER;
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_BANNER);
		getTopicListBuilder.setCityName(mCityName);
		getTopicListBuilder.setLatitude(mLatitude);
		getTopicListBuilder.setLongitude(mLongitude);
		
		mFragment.sendMessage(reqBuilder);
	}
	
	/**
	 *功能：广告 
	 **/
	private void setBannerData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil 
				.registerTopicDetailList(getTopicListResp.getTopicList());
		// A missing or empty list removes the banner header entirely.
		if (null == list || list.size() == 0) {
			mTopicListView.removeShowView();
			return;
		}
		// A trailing topic with ID 0 is dropped before display, and every list handler here does
		// the same. For example, [A, B, 0] shows only A and B.
		LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
		if (lastTopicDetail.getTopicId() == 0) {
			list.remove(lastTopicDetail);
		}
		if (list.size() > 0) {
			mTopicListView.setShowHeadView(mViewAdvert);
			setAdvertData(list);
		} else {
			mTopicListView.removeShowView();
		}
	}
	
	private void setAdvertData(List<LocalTopicDetail> list) {
		viewFlow = (UGMyViewFlow) mViewAdvert.findViewById(R.id.lay_advert);
		LinearLayout pointLay = (LinearLayout) mViewAdvert.findViewById(R.id.lay_advert_indicator);
		UGCircleFlowIndicator pointView = (UGCircleFlowIndicator) mViewAdvert 
				.findViewById(R.id.advert_indicator_view);
		
		int size_int = list.size();
		mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), 0, 0, list);
		
		viewFlow.setAdapter(mFlowAdapter);
		viewFlow.setParentView(mTopicListView);
		viewFlow.setmSideBuffer(size_int); // 实际图片张数
		viewFlow.setFlowIndicator(pointView);
		viewFlow.setSelection(0); // 设置初始位置
		// A single banner hides the dot indicator and does not auto-scroll. Two or more banners
		// show the dots and flip automatically with a time span of 5000.
		if (size_int == 1) {
			pointLay.setVisibility(View.GONE);
		} else {
			pointLay.setVisibility(View.VISIBLE);
			viewFlow.setTimeSpan(5000); // 设置自动滚动时间间隔
			viewFlow.startAutoFlowTimer(); // 启动自动滚动
		}
	}
	
	/**
	 * 功能：已喜欢话题列表
	 **/
	private void getLikedTopicList() {
		mCurType = CsProtocol.TopicListType.TOPIC_LIST_USER_LIKE;
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_USER_LIKE);
		getTopicListBuilder.setCityName(mCityName);
		getTopicListBuilder.setLatitude(mLatitude);
		getTopicListBuilder.setLongitude(mLongitude);
		UserProfile userProfile = LocalData.getUserProfile();
		List<CsProtocol.LastReadBlog> list = 
				DBAccesser.getInstance(mFragment.getBaseFragmentActivity())
						  .getLastReadBlogList(userProfile.getUserId());
		// Attaches the current user's locally stored last-read blog records to the request, but
		// only when there are any.
		if (null != list && list.size() > 0) {
			getTopicListBuilder.addAllLastBlog(list);
		}
		mFragment.sendMessage(reqBuilder);
	}
	
	private void setLikedListViewData(CsProtocol.CsMessage resp) {
		// onRefresh checks isLoadSucess, so pull refresh becomes possible only after the liked
		// list has been answered once.
		isLoadSucess = true;
		mTopicListView.setPullRefresh(true);

		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResp.getTopicList()); 

		// A non-empty list replaces mLikedGroup with a new group of kind 0. An empty list, or one
		// holding only the ID 0 item, falls back to the placeholder row.
		if (list != null && list.size() != 0) {
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1); 
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
			}
			if (list.size() == 0) {
				addDefaultTopic(list);
			} else {
				mLikedGroup = new TopicGroup(0, list);
			}
		} else {
			addDefaultTopic(list);
		}
	}
	
	/**
	* 添加默认问题栏，一般在没有订阅时
	*/
	private void addDefaultTopic(List<LocalTopicDetail> list){
		// A null list is replaced with a new one so the placeholder can still be added.
		if(null == list){
			list = new ArrayList<LocalTopicDetail>();
		}
		list.add(getAddTopicItem());
		// The group is created on the first load. On later calls the existing group receives the
		// placeholder list through addRefreshData.
		if(null == mLikedGroup){
			mLikedGroup = new TopicGroup(0, list);
		}else{
			mLikedGroup.addRefreshData(list);
		}
	}
	
	/**
	* 点击进入更多推荐话题时，添加一虚拟项
	* 让listview加上这一item即可实现效果
	*/
	private LocalTopicDetail getRecomMoreBtn(){
		LocalTopicDetail moreBtn = new LocalTopicDetail();
		// ID -1 marks the virtual "more recommendations" row, which the handlers below keep as the
		// last item of the recommended group.
		moreBtn.setTopicId(-1);
		moreBtn.setInRecommend(true);
		return moreBtn;
	}
	
	/**
	* 还没有添加喜欢的话题时，添加一虚拟项
	* 让listview加上这一item即可实现效果 
	*/
	private LocalTopicDetail getAddTopicItem(){
		LocalTopicDetail topic = new LocalTopicDetail();
		topic.setTopicName("还没有添加任何喜欢的团子");
		topic.setTopicDesc("还没有添加任何喜欢的团子");
		// ID -2 marks the no-liked-topics placeholder. addTopicInLikeList looks for this ID so it
		// can remove the placeholder when the first topic is followed.
		topic.setTopicId(-2);
		topic.setInLikeList(true);
		return topic;
	}
	
	/**
	 * 功能：得到系统推荐话题列表
	 **/
	private void getRecommendTopicList() {
		LogUtil.e(TAG, "----getRecommendTopicList()----");
		
		mCurType = CsProtocol.TopicListType.TOPIC_LIST_RECOMMEND;
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_RECOMMEND);
		getTopicListBuilder.setCityName(mCityName);
		getTopicListBuilder.setLatitude(mLatitude);
		getTopicListBuilder.setLongitude(mLongitude);
		// Only a load-more request sends the cursor, so a first load or a refresh asks for the
		// newest page.
		if (isLoadMore) {
			getTopicListBuilder.setBeforeTime(mUpdateTime);
		}
		
		mFragment.sendMessage(reqBuilder);
	}
	
	private void setRecomListViewData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		// The cursor is saved before the list is checked, so it advances even when the page comes
		// back empty.
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResp.getTopicList());

		LogUtil.e(TAG, "----setRecomListViewData()----list =" + list);
		
		// An empty reply still builds the adapter, with the recommended group holding only the -1
		// row beside the liked group.
		if (list == null || list.size() == 0) {
			if(null == list){
				list = new ArrayList<LocalTopicDetail>();
			}
			list.add(getRecomMoreBtn());
			mRecommendGroup = new TopicGroup(1, list);
			// mTopicAdapter is first created here, and until then the broadcast receiver ignores
			// every intent.
			mTopicAdapter = new TopicAdapter(mFragment.getBaseFragmentActivity());
			mTopicAdapter.setTopics(mLikedGroup, mRecommendGroup);
			mTopicListView.setAdapter(mTopicAdapter);
			return;
		}
		
		mTopicListView.removeLoadMoreView();	
			
		LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
		if (lastTopicDetail.getTopicId() == 0) {
			list.remove(lastTopicDetail);
		}
		// For example, a server list [X, Y, 0] becomes the group [X, Y, -1].
		list.add(getRecomMoreBtn());
		mRecommendGroup = new TopicGroup(1, list);
		mTopicAdapter = new TopicAdapter(mFragment.getBaseFragmentActivity());
		mTopicAdapter.setTopics(mLikedGroup, mRecommendGroup);
		mTopicListView.setAdapter(mTopicAdapter);
	}
	
	private void setRecomListViewMoreData(CsProtocol.CsMessage resp) {
		// The flag is cleared first so that later recommended responses are not handled as further
		// pages.
		isLoadMore = false;
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResp.getTopicList());
		
		if (list == null || list.size() == 0) {
			mTopicListView.setHasMore(false);
			mTopicListView.onLoadMoreComplete(0);
		}else {
			// A trailing ID 0 marks this as the last page: has-more is set false and the
			// completion code is 0. Otherwise more pages remain and the code is 1.
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
				mTopicListView.setHasMore(false);
				mTopicListView.onLoadMoreComplete(0);
			} else {
				mTopicListView.setHasMore(true);
				mTopicListView.onLoadMoreComplete(1);
			}
			list.add(getRecomMoreBtn());
			// 先踢掉最后一项模拟占位符
			List<LocalTopicDetail> recomList = mRecommendGroup.getTopicList();
			recomList.remove(recomList.get(recomList.size() - 1));
			// The old -1 row was removed above and the new page ends with its own -1 row, so the
			// group keeps exactly one -1 row at the end. For example, [A, -1] plus the page [B, C,
			// 0] gives [A, B, C, -1].
			mRecommendGroup.addAll(list);
			mTopicAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 *功能：Banner下拉刷新 
	 **/
	private void setBannerRefreshData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil 
				.registerTopicDetailList(getTopicListResp.getTopicList());
		
		if (null == list || list.size() == 0) { // 删除banner
			// If a carousel exists, its timer is stopped and viewFlow is set to null. A later
			// non-empty refresh then rebuilds the header through setAdvertData.
			if (viewFlow == null) {
				mTopicListView.removeShowView();
			} else {
				viewFlow.stopAutoFlowTimer();
				mTopicListView.removeShowView();
				viewFlow = null;
			}
		} else {
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
			}
			setAdvertRefreshData(list);
		}
	}
	
	private void setAdvertRefreshData(List<LocalTopicDetail> list) { 
		// A null viewFlow means no header is shown, so a non-empty list takes the same path as a
		// first load.
		if (viewFlow == null) {//原来无广告现在有广告
			if (list.size() > 0) {
				mTopicListView.setShowHeadView(mViewAdvert);
				setAdvertData(list);
			}
		} else {
			if (list.size() > 0) { // 仍有广告
				// The timer is stopped before reconfiguring and restarted only when there are two
				// or more banners, so a refresh down to one banner leaves the carousel still.
				viewFlow.stopAutoFlowTimer();
				
				LinearLayout pointLay = (LinearLayout) mViewAdvert              
						.findViewById(R.id.lay_advert_indicator);

				int size_int = list.size();
				mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), 0, 0, list);

				viewFlow.setmSideBuffer(size_int); // 实际图片张数
				viewFlow.setSelection(0); // 设置初始位置

				if (size_int == 1) {
					pointLay.setVisibility(View.GONE);
				} else {
					pointLay.setVisibility(View.VISIBLE);
					viewFlow.setTimeSpan(5000); // 设置自动滚动时间间隔
					viewFlow.startAutoFlowTimer(); // 启动自动滚动
				}
			}
		}
	}
	
	/**
	 *功能：已喜欢话题列表刷新数据 
	 **/
	private void setLikedListViewRefreshData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResp.getTopicList());
		
		// Unlike the first load, a non-empty refresh merges into the existing group through
		// addRefreshData instead of replacing it.
		if(list != null && list.size() !=0){
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1); 
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
			} 
			if (list.size() == 0) {
				addDefaultTopic(list);
			} else {
				if (null == mLikedGroup) {
					mLikedGroup = new TopicGroup(0, list);
				} else {
					mLikedGroup.addRefreshData(list);
				}
			}
		}else{
			addDefaultTopic(list);
		}
	}
	
	/**
	 *功能：推荐话题列表下拉刷新数据 
	 **/
	private void setRecomListViewRefreshData(CsProtocol.CsMessage resp) {
		// The refresh state and spinner end before the reply is parsed, because this is the last
		// step of the refresh chain whatever the reply holds.
		isPullRefresh = false;
		mTopicListView.onRefreshComplete();
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mUpdateTime = getTopicListResp.getUpdateTime();
		List<LocalTopicDetail> list = ClassTransFormUtil
				.registerTopicDetailList(getTopicListResp.getTopicList());
		
		// Reuses mRecommendGroup and mTopicAdapter from the first recommended load, merging the
		// data and notifying the adapter rather than creating a new one.
		if (list == null || list.size() == 0) {
			if(null == list){
				list = new ArrayList<LocalTopicDetail>();
			}
			list.add(getRecomMoreBtn());
			mRecommendGroup.addRefreshData(list);
			mTopicAdapter.notifyDataSetChanged();
			return;
		}
		
		mTopicListView.removeLoadMoreView();
		
		LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
		// A trailing ID 0 means no further page, so the load-more footer removed above is not
		// added back. Otherwise the footer is restored.
		if (lastTopicDetail.getTopicId() == 0) {
			mTopicListView.setHasMore(false);
			list.remove(lastTopicDetail);
		} else {
			mTopicListView.setHasMore(true);
			mTopicListView.addLoadMoreView();
		}
		list.add(getRecomMoreBtn());
		mRecommendGroup.addRefreshData(list);
		mTopicAdapter.notifyDataSetChanged();
	}

	/**
	 * The base handler runs first. This view then acts only on client errors and topic-list
	 * responses, and ignores every other command.
	 */
	public void handleCsMessage(CsProtocol.CsMessage resp) { 
		super.handleCsMessage(resp); 
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
			case CLIENT_ERROR:					//客户端异常
				doClientError(resp);
				break;
			case GET_TOPIC_LIST_RESP: 			//话题列表数据
				setData(resp);
				break;
			default:
				break;
		}
	}
	
	/**
	 *功能：数据获取(Banner、已喜欢话题列表、推荐列表) 
	 **/
	private void setData(CsProtocol.CsMessage resp) {
		// Two failures are handled the same way: a reply with no topic-list payload, or a result
		// other than SUCCEED. Both log the reply and end any pull or load-more state, using code
		// -1 for load-more. They return without sending the next request, so the chain stops at
		// the failed step.
		if (!resp.hasGetTopicListResp()) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mTopicListView.onRefreshComplete();
				isPullRefresh = false;
			} 
			if (isLoadMore) {
				mTopicListView.onLoadMoreComplete(-1);
				isLoadMore = false;
			}
			return;
		}
		
		if (resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mTopicListView.onRefreshComplete();
				isPullRefresh = false;
			} 
			if (isLoadMore) {
				mTopicListView.onLoadMoreComplete(-1);
				isLoadMore = false;
			}
			return;
		} 
		
		// On success, a banner reply leads to the liked request, and a liked reply leads to the
		// recommended request. A recommended reply ends the chain, and the flags choose between
		// refresh, next page and first load.
		switch (mCurType) {
			case TOPIC_LIST_BANNER:
				if (isPullRefresh) {
					setBannerRefreshData(resp); // banner刷新
					getLikedTopicList();		// 获取已喜欢话题
				} else {
					setBannerData(resp);		// banner
					getLikedTopicList();		// 获取已喜欢话题
				} 
				break;
			case TOPIC_LIST_USER_LIKE:
				if (isPullRefresh) {
					setLikedListViewRefreshData(resp); // 已喜欢话题刷新
					getRecommendTopicList();		   // 获取推荐话题
				} else {
					setLikedListViewData(resp);		   // 已喜欢话题
					getRecommendTopicList();		   // 获取推荐话题
				} 
				break;
			case TOPIC_LIST_RECOMMEND:
				if (isPullRefresh) {
					setRecomListViewRefreshData(resp); // 推荐话题刷新
				} else if (isLoadMore) {
					setRecomListViewMoreData(resp);	   // 下一页推荐话题
				} else {
					setRecomListViewData(resp); 		   // 推荐话题
				}
				break;
			default:
				break;
		}
	} 
	
	private void doClientError(CsProtocol.CsMessage resp) {
		// With no network, a toast is shown, and the load-more state ends only when the message's
		// command is GET_TOPIC_LIST_RESP. With a network, the error is only logged.
		if (!CommonUtil.isNetworkConnected(mFragment.getBaseFragmentActivity())) {
			if (resp.getCmd() == CsProtocol.Command.GET_TOPIC_LIST_RESP) {
				mTopicListView.onLoadMoreComplete(-1);
			}
			Toast.makeText(mFragment.getBaseFragmentActivity(),
					"网络连接失败，请检查！", Toast.LENGTH_SHORT).show(); 
		} else {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
		} 
	}

	public void onRefresh() {
		// A pull is ignored until the first liked list has loaded. The refresh starts at the liked
		// step, so the banner is not requested again.
		if (isLoadSucess) {
			isPullRefresh = true;
			getLikedTopicList();
		}
	}

	public void onLoadMore() {
	}
	
	//更新互动信息
	private void updateTopicList(LocalTopicDetail topicDetail) {
		// Finds the first item with the same ID, removes it, then inserts the new object. If
		// nothing matches, remove(null) changes nothing and the topic is simply inserted.
		List<LocalTopicDetail> list = mLikedGroup.getTopicList();
		LocalTopicDetail delTopicDetail = null;
		for (LocalTopicDetail localTopicDetail : list) {
			if(localTopicDetail.getTopicId() == topicDetail.getTopicId()){
				delTopicDetail = localTopicDetail;
				break;
			}
		}
		list.remove(delTopicDetail);
		mLikedGroup.insertItem(topicDetail);
		mTopicAdapter.notifyDataSetChanged();
	}
	
	private void addTopicInLikeList(LocalTopicDetail topic) {
		List<LocalTopicDetail> list = mLikedGroup.getTopicList();
		// When the only item is the -2 placeholder, it is cleared so the followed topic does not
		// appear beside it.
		if (null != list && list.size() == 1) {
			LocalTopicDetail topicDetail = list.get(0);
			if (topicDetail.getTopicId() == -2) {
				list.clear();
			}
		}
		mLikedGroup.insertItem(topic);
		
		mTopicAdapter.notifyDataSetChanged();
	}
	
	private void delTopicFromLikeList(LocalTopicDetail topic) {
		long topicId = topic.getTopicId();
		mLikedGroup.removeItem(topicId);
		
		List<LocalTopicDetail> list = mLikedGroup.getTopicList();
		// If removal leaves the group empty, the -2 placeholder is added back, matching what
		// addDefaultTopic shows when the server returns nothing.
		if (list.size() == 0) {
			list.add(getAddTopicItem());
		}
		mTopicAdapter.notifyDataSetChanged();
	}
	
	public void onClickTitleBar() {
		super.onClickTitleBar();
		
		// setSelection jumps to the top at once, and smoothScrollToPosition then animates to the
		// same row.
		mTopicListView.setSelection(0);
		mTopicListView.smoothScrollToPosition(0);
	}
	
	private class TopicChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents that arrive before both the liked group and the adapter exist, which means
			// before the first recommended response, are dropped.
			if (mLikedGroup == null || mTopicAdapter == null) {
				return;
			}
			if (action.equals("com.zaldario.app.action.UPDATE_TOPIC")) { //更新互动信息
				LogUtil.e(TAG, "---action = " + action);
				// All three actions read the same "topicDetail" extra and cast it to
				// LocalTopicDetail.
				LocalTopicDetail topicDetail = 
						(LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				updateTopicList(topicDetail);
			} else if (action.equals("com.zaldario.app.action.FOLLOWED_TOPIC")) {//关注话题
				LocalTopicDetail topic = 
						(LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				addTopicInLikeList(topic);
			} else if (action.equals("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC")) {//取消关注
				LocalTopicDetail topic = 
						(LocalTopicDetail) intent.getSerializableExtra("topicDetail");
				delTopicFromLikeList(topic);//取消关注
			}
		}
	}
}
