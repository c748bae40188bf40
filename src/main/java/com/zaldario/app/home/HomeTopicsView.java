/*
 * Runs the home topics screen: a header with a banner carousel, a grid of the user's liked topics
 * plus fixed entries, a horizontal strip of recommended topics, and below them a pull-to-refresh
 * list of recommended blogs. onCreate builds the views, registers a topic broadcast receiver,
 * resolves a location, shows responses cached in local files, and then requests fresh data. Server
 * replies arrive through handleCsMessage and are routed by command, and for topic lists by the
 * async number set on the request (4 banner, 2 liked, 5 recommended). The isPullRefresh and
 * isLoadMore flags choose which setter handles a reply, and they are cleared when that reply
 * arrives, when it fails, or when the view is hidden. Likes are sent from onLike and applied to
 * the same blog object when the reply comes back, while the receiver keeps the liked grid in step
 * with follow, unfollow, create and read events.
 */
package com.zaldario.app.home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.BaseFragmentActivity;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.TopicDetailAdapter;
import com.zaldario.app.custom.adapter.TopicLikedAdapter;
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
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeTopicsView extends HomeBaseView implements View.OnClickListener,
		PullRefreshListView.OnRefreshLoadingMoreListener, TopicDetailAdapter.OnLikeCallback {
	private final String TAG = "HomeTopicsView";

	private PullRefreshListView mListView;
	private View mViewAdvert, mViewSearch;
	private UGMyViewFlow viewFlow;
	private HorizontalScrollView mHorizontalScrollView;
	private GridView mGridView;
	private LinearLayout mLayRecommend;
	private TopicDetailAdapter mListAdapter;
	private TopicViewFlowAdapter mFlowAdapter;
	private TopicLikedAdapter mGridAdapter;
	private List<LocalTopicDetail> mLikedList;
	private View mLayBanner;

	private long mUpdateTime;
	/**
	 * Set by onRefresh and onLoadMore. They decide which requests loadData sends and which setter
	 * handles each reply.
	 */
	private boolean isPullRefresh = false;
	private boolean isLoadMore = false;

	/**
	 * Time of the last banner and recommended-topic load, in epoch ms. It is also reset whenever a
	 * first blog list arrives.
	 */
	private long refreshBannerTime = 0;
	/**
	 * Ten minutes in ms. A pull refresh reloads the banner and the recommended topics only once
	 * this much time has passed since refreshBannerTime.
	 */
	private final static int BANNER_LOAD_EXPIRED = 600000;

	private BroadcastReceiver mReceiver;

	/**
	 * Start time of the latest loadData call, used by setBlogData to report how long the blog list
	 * took to load.
	 */
	private long mBeginQueryTime;
	/**
	 * Blogs the user has liked or unliked, keyed by blog id, so updateLikeNum can find the object
	 * the list shows. Created on the first like.
	 */
	private Map<Long, LocalBlogDetail> map;
	/**
	 * Topics opened from the liked grid, keyed by topic id, so a READ_TOPIC broadcast can clear
	 * their new-blog badge.
	 */
	private Map<Long, LocalTopicDetail> mapTopic;
	private BaseFragmentActivity mActivity;

	/**
	 * Banner size in pixels: full screen width and a 420:1080 height ratio.
	 */
	private int mTopicImgWidth, mTopicImgHeight;
    private TextView mTxtCategory;

    public HomeTopicsView(BaseFragment fragment, int layoutId) {
		super(fragment, layoutId);
		mActivity = fragment.getBaseFragmentActivity();
		int[] size = CommonUtil.getScreenWH(fragment.getBaseFragmentActivity());
		mTopicImgWidth = size[0];
		// Integer math multiplies before dividing, so a 1080 px wide screen gives 1080 * 420 /
		// 1080 = 420 px, and a 720 px screen gives 280 px.
		mTopicImgHeight = mTopicImgWidth * 420 / 1080;
	}

	@Override
	public void onCreate() {
		// Views must exist before loadLocalData fills them, and the receiver is registered before
		// any broadcast can refer to the grid.
		initView();

		mReceiver = new TopicReadReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.READ_TOPIC");
		filter.addAction("com.zaldario.app.action.FOLLOWED_TOPIC");
		filter.addAction("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
		filter.addAction("com.zaldario.app.action.CREATE_TOPIC");
		// From API 33 the not-exported flag is passed, so only this app can deliver these four
		// actions. Older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= 33) {
			mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter);
		}

		// Location comes first because every topic-list request in loadData carries the city and
		// coordinates.
		initLocation();
		// Cached responses are shown at once, and the network replies then replace them.
		loadLocalData();
		loadData();
	}

	/**
	 * Coordinates are stored as degrees times 10000, truncated to int, which is the form the topic
	 * requests expect.
	 */
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";

	/**
	 * Prefers the last fix from the location SDK. Without one it falls back to the location saved
	 * in LocalData. Example: a latitude of 39.91234 becomes (int) 399123.4 = 399123.
	 */
	private void initLocation() {
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			mCityName = location.getCity();
			mLatitude = (int) (location.getLatitude() * 10000.0);
			mLongitude = (int) (location.getLongitude() * 10000.0);
		} else {
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int) (userLocation.getLatitude() * 10000.0);
			mLongitude = (int) (userLocation.getLongtitude() * 10000.0);
		}
	}

	/**
	 * Sends up to four requests depending on the mode. First load: banner (4), liked (2),
	 * recommended (5) and the blog list. Pull refresh within ten minutes of the last banner load:
	 * only liked and the blog list. Load more: only the blog list with a before-time cursor.
	 */
	private void loadData() {
		// The previous start time is kept before mBeginQueryTime is overwritten, so the gap
		// between two calls can be measured.
		long lastLoadTime = mBeginQueryTime;
		mBeginQueryTime = System.currentTimeMillis();

		// Load more only pages the blog list, so all topic-list requests are skipped.
		if (!isLoadMore) {
			CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
					CsProtocol.Command.GET_TOPIC_LIST_REQ);
			// True on a first or non-refresh load, or on a refresh more than 600000 ms after
			// refreshBannerTime. For example, a refresh 11 minutes later reloads the banner, while
			// one 3 minutes later does not.
			boolean loadBanner = !isPullRefresh || (isPullRefresh && mBeginQueryTime - refreshBannerTime > BANNER_LOAD_EXPIRED);
			if (loadBanner) {
				// 获取Banner内容
				refreshBannerTime = mBeginQueryTime;
				reqBuilder.setAsyncNumber(4);
				CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
				getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_BANNER);
				getTopicListBuilder.setCityName(mCityName);
				getTopicListBuilder.setLatitude(mLatitude);
				getTopicListBuilder.setLongitude(mLongitude);
				mFragment.sendMessage(reqBuilder);
			}
			// 获取用户喜欢的Topic
			reqBuilder.setAsyncNumber(2);
			CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
			getTopicListBuilder.clear();
			getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_USER_LIKE);
			getTopicListBuilder.setCityName(mCityName);
			getTopicListBuilder.setLatitude(mLatitude);
			getTopicListBuilder.setLongitude(mLongitude);
			UserProfile userProfile = LocalData.getUserProfile();
			// The user's last-read blogs are attached to the liked-topics request. When the stored
			// list is null or empty, nothing is added.
			List<CsProtocol.LastReadBlog> list = DBAccesser.getInstance(mFragment.getBaseFragmentActivity())
					.getLastReadBlogList(userProfile.getUserId());
			if (list != null && list.size() > 0) {
				getTopicListBuilder.addAllLastBlog(list);
			}
			mFragment.sendMessage(reqBuilder);

			if (loadBanner) {
				// 获取推荐的Topic
				reqBuilder.setAsyncNumber(5);
				getTopicListBuilder.clear();
				getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_RECOMMEND);
				getTopicListBuilder.setCityName(mCityName);
				getTopicListBuilder.setLatitude(mLatitude);
				getTopicListBuilder.setLongitude(mLongitude);
				mFragment.sendMessage(reqBuilder);

				if (isPullRefresh && mBeginQueryTime - refreshBannerTime > BANNER_LOAD_EXPIRED
						&& mBeginQueryTime - lastLoadTime < 60000L) {
					return;
				}
			}
		}

		// 获取推荐列表内容
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_BLOG_LIST2_REQ);
		// Like and reply lists are not requested for the home list.
		CsProtocol.GetBlogList2Req.Builder getBlogList2Builder = reqBuilder.getGetBlogList2ReqBuilder();
		getBlogList2Builder.setType(CsProtocol.BlogListType.BLOG_LIST_RECOMMEND);
		getBlogList2Builder.setNeedLikeList(false);
		getBlogList2Builder.setNeedReplyList(false);
		if (isLoadMore) {
			// mUpdateTime is the paging cursor of the blogs: the first, refresh and load-more blog
			// replies write it, the recommend-topic reply does not.
			getBlogList2Builder.setBeforeTime(mUpdateTime);
		}
		mFragment.sendMessage(reqBuilder);
	}

	private void initView() {
		// Pull refresh stays disabled until setListViewData enables it after the first blog list
		// arrives.
		mListView = (PullRefreshListView) mView.findViewById(R.id.content_list);
		mListView.setPullRefresh(false);
		mListView.setOnRefreshListener(this);
		// The banner, search bar, liked grid and recommended strip all live in one inflated header
		// that scrolls with the blog list.
		mViewAdvert = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.home_topic_head_layout,
				null);
		mLayBanner = mViewAdvert.findViewById(R.id.lay_banner);

        mTxtCategory = (TextView) mViewAdvert.findViewById(R.id.btn_topic_category);
        mViewSearch = mViewAdvert.findViewById(R.id.lay_search);

		mGridView = (GridView) mViewAdvert.findViewById(R.id.topic_gridview);
		mHorizontalScrollView = (HorizontalScrollView) mViewAdvert.findViewById(R.id.h_ScrollView);
		mLayRecommend = (LinearLayout) mViewAdvert.findViewById(R.id.lay_recommend);
		mListView.setShowHeadView(mViewAdvert);
		mViewSearch.setOnClickListener(this);
        mTxtCategory.setOnClickListener(this);
	}

	/**
	 * Fills each section from the last saved server reply. Passing fromNet = -1 stops the setters
	 * from saving the same data back to the file.
	 */
	private void loadLocalData() {
		CsProtocol.CsMessage resp = mActivity.parseLocalData("home_banner.txt");
		// A null result is taken to mean nothing was cached, so the section is hidden instead of
		// parsed.
		if (resp == null) {
			mLayBanner.setVisibility(View.GONE);
		} else {
			setBannerData(resp, -1);
		}

		resp = mActivity.parseLocalData("home_mine.txt");
		// Called even with a null response: the grid then shows only the default entries (discover
		// and create).
		setLikedListViewData(resp, -1);

		resp = mActivity.parseLocalData("home_recommend.txt");
		if (resp == null) {
			mHorizontalScrollView.setVisibility(View.GONE);
		} else {
			setRecomListViewData(resp, -1);
		}

		resp = mActivity.parseLocalData("home_list.txt");
		if (resp == null) {
			mListView.setAdapter(null);
		} else {
			setBlogData(resp, -1);
		}
	}

	/**
	 * Shows the banner topics, creating the carousel on first use or swapping its content later.
	 * An empty list stops the auto-scroll, hides the banner and drops viewFlow, so a later
	 * non-empty list builds it again. fromNet = -1 marks cached input that is not saved again.
	 */
	private void setBannerData(final CsProtocol.CsMessage resp, int fromNet) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();

		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		if (list == null || list.size() == 0) {
			if (viewFlow == null) {
				mLayBanner.setVisibility(View.GONE);
			} else {
				viewFlow.stopAutoFlowTimer();
				mLayBanner.setVisibility(View.GONE);
				viewFlow = null;
			}
		} else {
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
			// A trailing entry with topic id 0 is removed and never shown as a banner page.
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
			}

			if (list.size() > 0) {
				mLayBanner.setVisibility(View.VISIBLE);
				if (viewFlow == null) {
					setAdvertData(list);
				} else {
					setAdvertRefreshData(list);
				}
				// Only replies from the network that still have pages after the removal are
				// written to home_banner.txt.
				if (fromNet != -1) {
					mFragment.getBaseFragmentActivity().saveData(resp, "home_banner.txt");
				}
			} else {
				mLayBanner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds the carousel for the first time: it sets its height to mTopicImgHeight, its adapter,
	 * its parent list, a side buffer equal to the item count and the dot indicator, then starts at
	 * page 0.
	 */
	private void setAdvertData(List<LocalTopicDetail> list) {
		viewFlow = (UGMyViewFlow) mViewAdvert.findViewById(R.id.lay_advert);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewFlow.getLayoutParams();
		params.height = mTopicImgHeight;
		viewFlow.setLayoutParams(params);

		LinearLayout pointLay = (LinearLayout) mViewAdvert.findViewById(R.id.lay_advert_indicator);
		UGCircleFlowIndicator pointView = (UGCircleFlowIndicator) mViewAdvert.findViewById(R.id.advert_indicator_view);

		int size_int = list.size();

		mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), mTopicImgWidth, mTopicImgHeight,
				list);
		viewFlow.setAdapter(mFlowAdapter);
		viewFlow.setParentView(mListView);
		viewFlow.setmSideBuffer(size_int);
		viewFlow.setFlowIndicator(pointView);
		viewFlow.setSelection(0);

		// With one page the dots are hidden and the carousel does not auto-scroll. With more pages
		// it advances every 5000 ms.
		if (size_int == 1) {
			pointLay.setVisibility(View.GONE);
		} else {
			pointLay.setVisibility(View.VISIBLE);
			viewFlow.setTimeSpan(5000);
			viewFlow.startAutoFlowTimer();
		}
	}

	/**
	 * Rebuilds the liked grid from a reply, or from the current mLikedList when resp is null. The
	 * adapter and its click handler are created once and later calls only refresh the data.
	 */
	private void setLikedListViewData(CsProtocol.CsMessage resp, int fromNet) {
		if (resp != null) {
			CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
			mLikedList = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		}
		List<LocalTopicDetail> mGriList = addDefaultButton(mLikedList);

		if (mGridAdapter == null) {
			mGridAdapter = new TopicLikedAdapter(mFragment.getBaseFragmentActivity(), mGriList);
			mGridView.setAdapter(mGridAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LocalTopicDetail topicDetail = (LocalTopicDetail) mGridAdapter.getItem(position);
					LocalTopicDetail topicDetail2 = mGridAdapter.getListData().get(position);
					// Only a debug log, written when getItem and getListData return the same
					// object for this position.
					if (topicDetail == topicDetail2)
						LogUtil.e("devlog", "---topicDetail == topicDetail2 = " + topicDetail);
					// Negative ids are the fixed entries added by addDefaultButton and open
					// screens instead of a topic. Any other id is a real topic.
					if (topicDetail.getTopicId() == CREATE_TOPIC) {
						IntentUtil.gotoPostTopicActivity(mFragment.getBaseFragmentActivity());

					} else if (topicDetail.getTopicId() == FIND_TOPIC) {
						mFragment.getBaseFragmentActivity().createFragment(
								MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue(), null);

					} else if (topicDetail.getTopicId() == QUERY_ALL_TOPIC) {
						IntentUtil.gotoMyLikedTopicActivity(mFragment.getBaseFragmentActivity());
					} else {
						if (mapTopic == null) {
							mapTopic = new HashMap<Long, LocalTopicDetail>();
						}
						// The topic is remembered so a later READ_TOPIC broadcast can find this
						// instance and clear its badge.
						mapTopic.put(topicDetail.getTopicId(), topicDetail);
						IntentUtil.gotoTopicListActivity(mFragment.getBaseFragmentActivity(), topicDetail);
					}
				}
			});
		} else {
			mGridAdapter.refreshData(mGriList);
		}
		// Only network replies with at least one liked topic are cached, so an empty reply does
		// not overwrite home_mine.txt.
		if (fromNet != -1) {
			if (mLikedList != null && mLikedList.size() > 0)
				mFragment.getBaseFragmentActivity().saveData(resp, "home_mine.txt");
		}
	}

	/**
	 * Negative ids mark the fixed grid entries built by getLocalTopicItem, which the grid click
	 * handler tests for.
	 */
	private static final int CREATE_TOPIC = -1;
	private static final int FIND_TOPIC = -2;
	private static final int QUERY_ALL_TOPIC = -3;

	// At most 11 liked topics are shown, followed by the default entries
	private List<LocalTopicDetail> addDefaultButton(List<LocalTopicDetail> list) {
		List<LocalTopicDetail> mGridList = new ArrayList<LocalTopicDetail>();
		if (list != null) {
			if (list.size() >= 11) {
				for (int i = 0; i < 11; i++) {
					mGridList.add(list.get(i));
				}
				mGridList.add(getLocalTopicItem(QUERY_ALL_TOPIC));
				return mGridList;
			} else {
				mGridList.addAll(list);
				mGridList.add(getLocalTopicItem(FIND_TOPIC));
				mGridList.add(getLocalTopicItem(CREATE_TOPIC));
			}
		} else {
			mGridList.add(getLocalTopicItem(FIND_TOPIC));
			mGridList.add(getLocalTopicItem(CREATE_TOPIC));
		}
		return mGridList;
	}

	/**
	 * Builds a fixed grid entry holding only an id and a label. An id other than the three
	 * constants gets no name.
	 */
	private LocalTopicDetail getLocalTopicItem(long topicId) {
		LocalTopicDetail topicDetail = new LocalTopicDetail();
		topicDetail.setTopicId(topicId);
		if (topicId == CREATE_TOPIC) {
			topicDetail.setTopicName("创建团子");
		} else if (topicId == FIND_TOPIC) {
			topicDetail.setTopicName("发现团子");
		} else if (topicId == QUERY_ALL_TOPIC) {
			topicDetail.setTopicName("查看全部");
		}
		return topicDetail;
	}

	/**
	 * Rebuilds the recommended strip from scratch. Clearing the children first stops a repeated
	 * reply from adding the same topics twice. resp must not be null.
	 */
	private void setRecomListViewData(CsProtocol.CsMessage resp, int fromNet) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());

		if (list == null || list.size() == 0) {
			mHorizontalScrollView.setVisibility(View.GONE);
		} else {
			mHorizontalScrollView.setVisibility(View.VISIBLE);
			mLayRecommend.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				addRecommendTopic(list.get(i));
			}

			if (fromNet != -1)
				mFragment.getBaseFragmentActivity().saveData(resp, "home_recommend.txt");
		}
	}

	/**
	 * The recommended-topic reply ends a pull refresh. Replies handled after it in the same
	 * refresh see isPullRefresh as false and take the non-refresh path.
	 */
	private void setRecomTopicRefresh(CsProtocol.CsMessage resp) {
		isPullRefresh = false;
		mListView.onRefreshComplete();
		setRecomListViewData(resp, 0);
	}

	/**
	 * Reports load time to analytics under a key for the current mode, then checks the reply and
	 * hands it to the first-load, refresh or load-more setter.
	 */
	private void setBlogData(CsProtocol.CsMessage resp, int fromNet) {
		String key = "home_tab0_load_ms";
		if (isPullRefresh)
			key = "home_tab0_reload_ms";
		else if (isLoadMore)
			key = "home_tab0_loadmore_ms";

		// Elapsed ms since loadData started this query, reported both as the event value and as
		// the __ct__ attribute.
		int loadTime = (int) (System.currentTimeMillis() - mBeginQueryTime);
		java.util.HashMap<String, String> m = new java.util.HashMap<String, String>();
		m.put("__ct__", String.valueOf(loadTime));
		MobclickAgent.onEventValue(mActivity, key, m, loadTime);
		LogUtil.d("Total used " + loadTime + " ms");

		// A reply without a blog list or without SUCCEED ends any refresh or load-more in
		// progress, so the list spinners stop. Load more is closed with the -1 status.
		if (!resp.hasGetBlogList2Resp() || (resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED)) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if (isLoadMore) {
				mListView.onLoadMoreComplete(-1);
				isLoadMore = false;
				mListView.setLoadingMore(false);
			}
			return;
		}

		if (isPullRefresh) {
			setListViewRefreshData(resp);
		} else if (isLoadMore) {
			setListViewMoreData(resp);
		} else {
			setListViewData(resp, fromNet);
		}
	}

	/**
	 * Replaces the list content after a pull refresh and saves the reply to home_list.txt. The new
	 * update time becomes the load-more cursor.
	 */
	private void setListViewRefreshData(CsProtocol.CsMessage resp) {
		isPullRefresh = false;
		mListView.onRefreshComplete();

		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		// An empty reply empties the list. It creates the adapter, sets its data or clears the
		// existing data, depending on what is already present.
		if (list == null || list.size() == 0) {
			if (mListAdapter == null) {
				mListAdapter = new TopicDetailAdapter(
						mFragment.getBaseFragmentActivity(),
						list,
						this,
						true);
				mListView.setAdapter(mListAdapter);
			} else {
				if (mListAdapter.getListData() == null) {
					mListAdapter.setListData(list);
				} else {
					mListAdapter.getListData().clear();
					mListAdapter.addNews(list);
				}
				mListAdapter.notifyDataSetChanged();
			}
		} else {
			// A trailing blog with id 0 marks the end: it is removed and load more is turned off.
			// Otherwise the load-more footer is added back.
			mListView.removeLoadMoreView();
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				mListView.setHasMore(false);
				list.remove(lastBlogDetail);
			} else {
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}

			if (mListAdapter == null) {
				mListAdapter = new TopicDetailAdapter(
						mFragment.getBaseFragmentActivity(),
						list, this,
						true);
				mListView.setAdapter(mListAdapter);
			} else {
				mListAdapter.getListData().clear();
				mListAdapter.addNews(list);
				mListAdapter.notifyDataSetChanged();
				// The adapter is set on the list again after its data changes.
				mListView.setAdapter(mListAdapter);
			}

			mFragment.getBaseFragmentActivity().saveData(resp, "home_list.txt");
		}
	}

	/**
	 * Appends the next page. onLoadMoreComplete gets 0 when the end is reached (an empty page or a
	 * trailing id-0 blog) and 1 when more pages remain. It assumes the adapter was created by an
	 * earlier list load.
	 */
	private void setListViewMoreData(CsProtocol.CsMessage resp) {
		isLoadMore = false;
		mListView.setLoadingMore(false);

		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		if (list == null || list.size() <= 0) {
			mListView.setHasMore(false);
			mListView.onLoadMoreComplete(0);
		} else {
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				list.remove(lastBlogDetail);
				mListView.setHasMore(false);
				mListView.onLoadMoreComplete(0);
			} else {
				mListView.setHasMore(true);
				mListView.onLoadMoreComplete(1);
			}
			mListAdapter.addNews(list);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies a like reply to the blog stored by onLike. The count changes only when the flag
	 * really flips, so a repeated reply does nothing. Example: 4 likes, not liked, reply like=true
	 * → 5 and liked; the same reply again leaves 5.
	 */
	private void updateLikeNum(CsProtocol.CsMessage resp) {
		if (!resp.hasLikeBlogResp()) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			return;
		}
		boolean like = resp.getLikeBlogResp().getCurrentLike();
		long blogId = resp.getLikeBlogResp().getBlogId();
		LocalBlogDetail localDetai = map.get(blogId);
		if (like) {
			if (!localDetai.isInLikeList()) {
				localDetai.setInLikeList(true);
				int num = localDetai.getTotalLikeCount();
				localDetai.setTotalLikeCount(num + 1);
			}
		} else {
			if (localDetai.isInLikeList()) {
				localDetai.setInLikeList(false);
				int num = localDetai.getTotalLikeCount();
				localDetai.setTotalLikeCount(num - 1);
			}
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Refresh variant of setLikedListViewData. It needs mGridAdapter to exist already, and it
	 * caches only a non-empty liked list.
	 */
	private void setLikedListViewRefreshData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		mLikedList = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		List<LocalTopicDetail> mGridList = addDefaultButton(mLikedList);

		mGridAdapter.refreshData(mGridList);
		if (mLikedList != null && mLikedList.size() > 0)
			mFragment.getBaseFragmentActivity().saveData(resp, "home_mine.txt");
	}

	/**
	 * Refresh variant of setBannerData. It does not write the reply to home_banner.txt, and an
	 * empty list left after the trailing id-0 entry is removed is handled by setAdvertRefreshData.
	 */
	private void setBannerRefreshData(final CsProtocol.CsMessage resp) {
		LogUtil.i(TAG, "---pull refresh setBannerRefreshData()---");

		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
		if (list == null || list.size() == 0) {
			if (viewFlow == null) {
				mLayBanner.setVisibility(View.GONE);
			} else {
				viewFlow.stopAutoFlowTimer();
				mLayBanner.setVisibility(View.GONE);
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

	/**
	 * Swaps banner content on a carousel that may or may not exist. An existing carousel has its
	 * timer stopped before the adapter is replaced, and it keeps the parent and indicator it was
	 * given in setAdvertData.
	 */
	private void setAdvertRefreshData(List<LocalTopicDetail> list) {
		if (viewFlow == null) {
			if (list.size() > 0) {
				mLayBanner.setVisibility(View.VISIBLE);
				setAdvertData(list);
			} else {
				mLayBanner.setVisibility(View.GONE);
			}
		} else {
			if(list.size() > 0) {
				mLayBanner.setVisibility(View.VISIBLE);
				viewFlow.stopAutoFlowTimer();
				LinearLayout pointLay = (LinearLayout) mViewAdvert.findViewById(R.id.lay_advert_indicator);
				int size_int = list.size();

				mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), mTopicImgWidth,
						mTopicImgHeight, list);
				viewFlow.setAdapter(mFlowAdapter);
				viewFlow.setmSideBuffer(size_int);
				viewFlow.setSelection(0);

				if (size_int == 1) {
					pointLay.setVisibility(View.GONE);
				} else {
					pointLay.setVisibility(View.VISIBLE);
					viewFlow.setTimeSpan(5000);
					viewFlow.startAutoFlowTimer();
				}
			} else {
				// No pages left: the carousel is stopped and dropped, so the next non-empty banner
				// goes through setAdvertData.
				viewFlow.stopAutoFlowTimer();
				mLayBanner.setVisibility(View.GONE);
				viewFlow = null;
			}
		}
	}

	@Override
	public void handleCsMessage(CsProtocol.CsMessage resp) {
		// The base class sees every message first. Commands not listed below are ignored here.
		super.handleCsMessage(resp);
		final CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
			case CLIENT_ERROR:
				doClientError(resp);
				break;
			case GET_BLOG_LIST2_RESP:
				setBlogData(resp, 0);
				break;
			case LIKE_BLOG_RESP:
				updateLikeNum(resp);
				break;
			case GET_TOPIC_LIST_RESP:
				setTopicData(resp, 0);
				break;
		}
	}

	/**
	 * Routes a topic-list reply by the async number set in loadData. A failed reply only logs and
	 * ends a pull refresh, so the three sections keep what they show. fromNet is passed on only
	 * for the banner.
	 */
	private void setTopicData(final CsProtocol.CsMessage resp, int fromNet) {
		if (!resp.hasGetTopicListResp() || (resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED)) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mListView.onRefreshComplete();
				isPullRefresh = false;

			}
		} else {
			switch ((int) resp.getAsyncNumber()) {
				// 获取主页按钮
				case 2:
					if (isPullRefresh) {
						setLikedListViewRefreshData(resp);
					} else {
						setLikedListViewData(resp, 0);
					}
					break;
				// 获取推荐的Topic
				case 5:
					if (isPullRefresh) {
						LogUtil.i(TAG, "----pull refresh setRecomListViewData()---");
						setRecomTopicRefresh(resp);
					} else {
						setRecomListViewData(resp, 0);
					}
					break;
				// 获取Banner
				case 4:
					if (isPullRefresh) {
						setBannerRefreshData(resp);
					} else {
						setBannerData(resp, fromNet);
					}
					break;
			}
		}
	}

	private void doClientError(CsProtocol.CsMessage resp) {
		// When offline, a failed topic-list command also resets the load-more state before the
		// toast is shown. With a connection, the failure is only logged.
		if (!CommonUtil.isNetworkConnected(mFragment.getBaseFragmentActivity())) {
			if (resp.getCmd() == CsProtocol.Command.GET_TOPIC_LIST_RESP) {
				isLoadMore = false;
				mListView.onLoadMoreComplete(-1);
				mListView.setLoadingMore(false);
			}
			Toast.makeText(mFragment.getBaseFragmentActivity(), "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		} else {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
		}
	}

	/**
	 * Handles the first or cached blog list. It marks the load as successful, which lets onRefresh
	 * work, turns pull refresh on, and resets refreshBannerTime, so a refresh within ten minutes
	 * skips the banner and recommended requests.
	 */
	private void setListViewData(CsProtocol.CsMessage resp, int fromNet) {
		isLoadSucess = true;
		refreshBannerTime = System.currentTimeMillis();

		mListView.setPullRefresh(true);
		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		if (list == null || list.size() == 0) {
			if (mListAdapter == null) {
				mListAdapter = new TopicDetailAdapter(
						mFragment.getBaseFragmentActivity(),
						list,
						this,
						true);
				mListView.setAdapter(mListAdapter);
			} else {
				mListAdapter.getListData().clear();
				mListAdapter.notifyDataSetChanged();
			}
			// On an empty list the list view is left with no adapter, whichever branch ran above.
			mListView.setAdapter(null);
		} else {
			mListView.removeLoadMoreView();
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				mListView.setHasMore(false);
				list.remove(lastBlogDetail);
			} else {
				mListView.setHasMore(true);
				mListView.addLoadMoreView();
			}

			if (mListAdapter == null) {
				mListAdapter = new TopicDetailAdapter(
						mFragment.getBaseFragmentActivity(),
						list, this, true);
				mListView.setAdapter(mListAdapter);
			} else {
				mListAdapter.getListData().clear();
				mListAdapter.addNews(list);
				mListAdapter.notifyDataSetChanged();
				mListView.setAdapter(mListAdapter);
			}
			// Cached input (-1) is not written back to home_list.txt.
			if (fromNet != -1)
				mFragment.getBaseFragmentActivity().saveData(resp, "home_list.txt");
		}
	}

	/**
	 * Adds one recommended topic to the strip with its name, its icon and a click that opens the
	 * topic.
	 */
	private void addRecommendTopic(final LocalTopicDetail topic) {

		int padding = mFragment.getResources().getDimensionPixelSize(R.dimen.home_recom_topic_padding);
		int width = mFragment.getResources().getDimensionPixelSize(R.dimen.recommend_topic_icon_size);

		// Spacing chosen so about 4.5 icons fill the screen. Example: a 1080 px screen, 200 px
		// icons and 30 px padding give (1080 - 900 - 30) / 4 = 37.5, truncated to 37 px.
		int margin = (int) ((CommonUtil.getScreenWH(mFragment.getBaseFragmentActivity())[0] - width * 4.5 - padding)
				/ 4.0);

		View view = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.home_recom_topic_item,
				null);
		ImageView topicIcon = (ImageView) view.findViewById(R.id.item_topic_icon);

		TextView name = (TextView) view.findViewById(R.id.item_topic_name);
		// Names longer than 6 characters wrap after the fifth: an 8-character name becomes 5
		// characters, a newline, then 3. A 6-character name stays on one line.
		if (topic.getTopicName().length() > 6) {
			String newName = new StringBuilder().append(topic.getTopicName().substring(0, 5)).append("\n")
					.append(topic.getTopicName().substring(5)).toString();
			name.setText(newName);
		} else {
			name.setText(topic.getTopicName());
		}
		List<String> picList = topic.getPicUrl();
		// The placeholder is set first and is replaced only when the first picture URL is
		// non-empty.
		topicIcon.setImageResource(R.drawable.icon_head_no_img);
			if (picList != null && picList.size() > 0 && !TextUtils.isEmpty(picList.get(0))) {
				BlosImageLoader.getImageLoader().displayImage(picList.get(0), topicIcon);
			}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.gotoTopicListActivity(mFragment.getBaseFragmentActivity(), topic);
			}
		});
		// Only items after the first get the left margin, so the strip starts flush.
		if (mLayRecommend.getChildCount() > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin;
			mLayRecommend.addView(view, params);
		} else {
			mLayRecommend.addView(view);
		}
	}

	@Override
	public void onRefresh() {
		// Ignored until a blog list has loaded successfully.
		if (isLoadSucess) {
			isPullRefresh = true;
			loadData();
		}
	}

	@Override
	public void onLoadMore() {
		isLoadMore = true;
		// Sets the loading flag on the list before the request, so that onLoadMoreComplete or
		// setLoadingMore(false) in the reply handling closes it.
		mListView.setLoadingMore(true);
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.lay_search:
                IntentUtil.gotoSearchActivity(mActivity);
                break;
            case R.id.btn_topic_category:
                mFragment.getBaseFragmentActivity().createFragment(
                        MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue(), null);
                break;
		}
	}

	@Override
	public void onDestory() {
		// Stops the carousel timer and removes the receiver registered in onCreate.
		super.onDestory();
		if (viewFlow != null) {
			viewFlow.stopAutoFlowTimer();
		}

		if (mReceiver != null) {
			mFragment.getBaseFragmentActivity().unregisterReceiver(mReceiver);
		}
	}

	private void setUserHead() {
		Intent setIntent = new Intent(mFragment.getBaseFragmentActivity(), SettingInfoActivity.class);
		// The set_from extra tells the settings screen where it was opened from.
		setIntent.putExtra("set_from", 3010);
		mFragment.startActivity(setIntent);
	}

	/**
	 * Dialog asking the user to set a profile picture, 80% of the screen wide. Example: 1080 px
	 * gives 864 px.
	 */
	private void showSetImgDialog() {
		final Dialog dialog = new Dialog(mFragment.getBaseFragmentActivity(), R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);

		int wh[] = CommonUtil.getScreenWH(mFragment.getBaseFragmentActivity());
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int) (wh[0] * 0.8);
		// The content is set a second time together with the window attributes that carry the new
		// width.
		dialog.setContentView(lay, p);
		dialog.show();
	}

	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.set_user_head_pic_dialog,
				null);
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

	/**
	 * Sends the opposite of the blog's current like state, along with the location and place name.
	 * It uses the last SDK fix or, without one, the saved user location, each stored as degrees
	 * times 10000.
	 */
	private void setLikeToBlog(LocalBlogDetail mBlogDetail) {
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.LIKE_BLOG_REQ);
		CsProtocol.LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
		likeBlogBuilder.clear();
		likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
		if (mBlogDetail.isInLikeList()) {
			likeBlogBuilder.setLike(false);
		} else {
			likeBlogBuilder.setLike(true);
		}

		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			likeBlogBuilder.setLatitude((int) (location.getLatitude() * 10000.0));
			likeBlogBuilder.setLongitude((int) (location.getLongitude() * 10000.0));
			likeBlogBuilder.setCityName(location.getCity());
			likeBlogBuilder.setPoiName(location.getAddrStr());
		} else {
			UserLocation userLocation = LocalData.getUserLocation();
			likeBlogBuilder.setCityName(userLocation.getCityName());
			likeBlogBuilder.setLatitude((int) (userLocation.getLatitude() * 10000.0));
			likeBlogBuilder.setLongitude((int) (userLocation.getLongtitude() * 10000.0));
			likeBlogBuilder.setPoiName(userLocation.getAddress());
		}
		mFragment.sendMessage(reqBuilder);
	}

	@Override
	public void onLike(LocalBlogDetail blogDetail) {
		// Users without a profile picture get the dialog and no like is sent.
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		} else {
			if (map == null) {
				map = new HashMap<Long, LocalBlogDetail>();
			}
			setLikeToBlog(blogDetail);
			// The blog is stored by id so updateLikeNum can change this same object when the reply
			// arrives.
			map.put(blogDetail.getBlogId(), blogDetail);
		}
	}

	/**
	 * Keeps the liked grid in step with topic events from other screens. Each supported action is
	 * matched by its exact string.
	 */
	private class TopicReadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zaldario.app.action.READ_TOPIC")) {
				long topicId = intent.getLongExtra("topicId", 0);
				// Only topics opened from this grid are in mapTopic, so read events for other
				// topics are ignored.
				if (mapTopic != null) {
					LocalTopicDetail topicDetail = mapTopic.get(topicId);
					if (topicDetail != null) {
						topicDetail.setNewBlogCount(0);
						mGridAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("com.zaldario.app.action.FOLLOWED_TOPIC")) {
				LocalTopicDetail topicDetail = getTopicExtra(intent);
				if (topicDetail != null) {
					addTopicInLikeList(topicDetail);
				}
			} else if (action.equals("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC")) {
				LocalTopicDetail topic = getTopicExtra(intent);
				if (topic != null) {
					delTopicFromLikeList(topic);
				}
			} else if (action.equals("com.zaldario.app.action.CREATE_TOPIC")) {
				LocalTopicDetail topicDetail = getTopicExtra(intent);
				if (topicDetail != null) {
					addTopicInLikeList(topicDetail);
				}
			}
		}

		/**
		 * Returns null when the extra is missing or is not a LocalTopicDetail, and the caller then
		 * skips the event.
		 */
		private LocalTopicDetail getTopicExtra(Intent intent) {
			Object extra = intent.getSerializableExtra("topicDetail");
			return extra instanceof LocalTopicDetail ? (LocalTopicDetail) extra : null;
		}
	}

	/**
	 * Puts the topic at the front of the liked list and rebuilds the grid, including the 11-topic
	 * cap. An entry with the same id already in the list is not removed first.
	 */
	private void addTopicInLikeList(LocalTopicDetail topicDetail) {
		if (mLikedList == null) {
			mLikedList = new ArrayList<LocalTopicDetail>();
		}
		mLikedList.add(0, topicDetail);
		List<LocalTopicDetail> mGridList = addDefaultButton(mLikedList);
		mGridAdapter.refreshData(mGridList);
	}

	/**
	 * Removes the first liked topic with a matching id and rebuilds the grid. If nothing matches,
	 * the grid is rebuilt unchanged.
	 */
	private void delTopicFromLikeList(LocalTopicDetail topic) {
		if (mLikedList == null || mLikedList.size() == 0)
			return;

		LocalTopicDetail delTopic = null;
		for (LocalTopicDetail localTopicDetail : mLikedList) {
			if (localTopicDetail.getTopicId() == topic.getTopicId()) {
				delTopic = localTopicDetail;
				break;
			}
		}
		if (delTopic != null) {
			mLikedList.remove(delTopic);
		}
		mGridAdapter.refreshData(addDefaultButton(mLikedList));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the view ends any refresh or load-more in progress, so their indicators stop and
		// the flags are clear for the next load.
		if (hidden) {
			if (isPullRefresh) {
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if (isLoadMore) {
				mListView.onLoadMoreComplete(-1);
				isLoadMore = false;
				mListView.setLoadingMore(false);
			}
		}
	}
}
