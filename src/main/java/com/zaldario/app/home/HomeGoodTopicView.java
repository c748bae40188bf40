/*
 * Shows the home "good topic" page: a banner carousel of topics placed as a header above a
 * pull-to-refresh list of recommended blogs, where the user can like posts. onCreate works out the
 * location and asks for the banners. A successful banner response then requests the blog list, so
 * banners and blogs always load in that order. Responses arrive through handleCsMessage, and the
 * flags isPullRefresh and isLoadMore decide whether a handler builds the list, replaces it or
 * appends to it. For likes, onLike sends a request and caches the blog in map, and the response
 * updates that cached object.
 */
package com.zaldario.app.home;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.GoodTopicAdapter;
import com.zaldario.app.custom.adapter.TopicViewFlowAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.custom.view.UGCircleFlowIndicator;
import com.zaldario.app.custom.view.UGMyViewFlow;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets list events through its own callbacks (onRefresh, onLoadMore) and gets like taps from
 * GoodTopicAdapter through onLike.
 */
public class HomeGoodTopicView extends HomeBaseView implements GoodTopicAdapter.OnLikeCallback,
		PullRefreshListView.OnRefreshLoadingMoreListener {
	private final String TAG = "HomeGoodTopicView";
	private GoodTopicAdapter mGoodAdapter;
	private PullRefreshListView mGoodListView;
	private View mViewAdvert, mListTitle;
	private TopicViewFlowAdapter mFlowAdapter;
	private UGMyViewFlow viewFlow;
	/**
	 * Blogs the user has tapped like on, keyed by blog id. The like response carries only the id,
	 * so updateLikeNum uses this map to find the object to change. It is created lazily in onLike.
	 */
	private Map<Long, LocalBlogDetail> map;
	/**
	 * Set only in getGoodList. setData acts on a successful list response only when this is
	 * BLOG_LIST_RECOMMEND.
	 */
	private CsProtocol.BlogListType mCurType;
	/**
	 * updateTime from the latest blog list response. A load-more request sends it as beforeTime to
	 * ask for the next older page.
	 */
	private long mUpdateTime;
	/**
	 * These two flags pick which handler deals with the next response, and each handler clears its
	 * own flag.
	 */
	private boolean isPullRefresh = false;
	private boolean isLoadMore = false;
	/**
	 * Coordinates are stored as degrees times 10000, cut to an int, e.g. 39.90469 becomes 399046.
	 */
	private int mLatitude = 0, mLongitude = 0;
	private String mCityName = "";
	private int mTopicImgWidth, mTopicImgHeight;

	public HomeGoodTopicView(BaseFragment fragment, int resId) {
		super(fragment, resId);
		int[] size = CommonUtil.getScreenWH(fragment.getBaseFragmentActivity());
		mTopicImgWidth = size[0];
		// Keeps a 1080:420 banner ratio. The multiply comes before the integer divide, so a
		// 720-pixel-wide screen gives 720*420/1080 = 280.
		mTopicImgHeight = mTopicImgWidth * 420 / 1080;
	}

	@Override
	public void onCreate() {
		// The order matters: the list view must exist before any response handler uses it, and the
		// location must be set before getBannerList copies it into the request.
		initView();
		initLocation();
		getBannerList();
	}

	private void initView() {
		mGoodListView = (PullRefreshListView) mView.findViewById(R.id.content_list);
		// Pull-to-refresh stays off until setListViewData turns it on after the first successful
		// list load.
		mGoodListView.setPullRefresh(false);
		mGoodListView.setOnRefreshListener(this);
		// The banner header is inflated once and reused. It is attached to the list only when
		// there are banners to show.
		mViewAdvert = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.home_head_advert_layout, null);
		mListTitle = mViewAdvert.findViewById(R.id.lay_list_title);
		mListTitle.setVisibility(View.VISIBLE);
	}

	private void initLocation() {
		// Uses the last location fix when one exists, and otherwise the stored user location.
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

	// 获取广告栏数据
	private void getBannerList() {
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		// Resets the builder so the request carries only the fields set below.
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_BANNER);
		getTopicListBuilder.setCityName(mCityName);
		getTopicListBuilder.setLatitude(mLatitude);
		getTopicListBuilder.setLongitude(mLongitude);
		mFragment.sendMessage(reqBuilder);
	}

	/**
	 * Drops a trailing topic whose id is 0, the same end marker the blog lists use, then shows the
	 * header only if items remain. For example, [A, B, 0] shows A and B, while [0] removes the
	 * header.
	 */
	private void setBannerData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());

		if (list == null || list.size() == 0) {
			mGoodListView.removeShowView();
		} else {
			LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
			if (lastTopicDetail.getTopicId() == 0) {
				list.remove(lastTopicDetail);
			}
			if (list.size() > 0) {
				mGoodListView.setShowHeadView(mViewAdvert);
				setAdvertData(list);
			} else {
				mGoodListView.removeShowView();
			}
		}
	}

	/**
	 * 设置广告栏列表
	 */
	private void setAdvertData(List<LocalTopicDetail> list) {
		viewFlow = (UGMyViewFlow) mViewAdvert.findViewById(R.id.lay_advert);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewFlow.getLayoutParams();
		// Sets the carousel height to the computed banner height so it matches the width-based
		// images.
		params.height = mTopicImgHeight;
		viewFlow.setLayoutParams(params);
		LinearLayout pointLay = (LinearLayout) mViewAdvert.findViewById(R.id.lay_advert_indicator);
		UGCircleFlowIndicator pointView = (UGCircleFlowIndicator) mViewAdvert.findViewById(R.id.advert_indicator_view);

		int size_int = list.size();
		mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), mTopicImgWidth, mTopicImgHeight, list);
		viewFlow.setAdapter(mFlowAdapter);
		viewFlow.setParentView(mGoodListView);
		// The side buffer is set to the item count.
		viewFlow.setmSideBuffer(size_int);
		viewFlow.setFlowIndicator(pointView);
		viewFlow.setSelection(0);
		// With a single banner the indicator dots are hidden and nothing auto-scrolls. With more
		// than one, the carousel turns every 5000 ms.
		if (size_int == 1) {
			pointLay.setVisibility(View.GONE);
		} else {
			pointLay.setVisibility(View.VISIBLE);

			viewFlow.setTimeSpan(5000);
			viewFlow.startAutoFlowTimer();
		}
	}

	/**
	 * 获取精华列表
	 */
	private void getGoodList() {
		// Used for the first load, a refresh and a load-more alike. Only a load-more sets
		// beforeTime; the other two ask for the newest page.
		mCurType = CsProtocol.BlogListType.BLOG_LIST_RECOMMEND;
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.GET_BLOG_LIST2_REQ);
		CsProtocol.GetBlogList2Req.Builder getBlogList2Builder = reqBuilder.getGetBlogList2ReqBuilder();
		getBlogList2Builder.clear();
		getBlogList2Builder.setType(CsProtocol.BlogListType.BLOG_LIST_RECOMMEND);
		getBlogList2Builder.setNeedLikeList(false);
		getBlogList2Builder.setNeedReplyList(false);
		if (isLoadMore) {
			getBlogList2Builder.setBeforeTime(mUpdateTime);
		}
		mFragment.sendMessage(reqBuilder);
	}

	private void setListViewData(CsProtocol.CsMessage resp) {
		// Marks the first load as done so onRefresh stops ignoring pulls. Each call here builds a
		// new adapter instead of reusing the old one.
		isLoadSucess = true;
		mGoodListView.setPullRefresh(true);
		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		if (list == null || list.size() == 0) {
			// An empty first page leaves the list with no adapter.
			mGoodListView.setAdapter(null);
		} else {
			mGoodListView.removeLoadMoreView();
			// 末尾 id 为 0 的条目表示没有更多数据
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				// The list has no more pages, so the load-more footer is not added back.
				mGoodListView.setHasMore(false);
				list.remove(lastBlogDetail);
			} else {
				mGoodListView.setHasMore(true);
				mGoodListView.addLoadMoreView();
			}
			mGoodAdapter = new GoodTopicAdapter(mFragment.getBaseFragmentActivity(), list, this);
			mGoodListView.setAdapter(mGoodAdapter);
		}
	}

	private void setListViewRefreshData(CsProtocol.CsMessage resp) {
		// Clears the flag and ends the refresh animation before parsing, so the spinner stops
		// whatever the page holds.
		isPullRefresh = false;
		mGoodListView.onRefreshComplete();
		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		if (list == null || list.size() == 0) {
			// An empty refresh with no adapter yet creates an adapter around the empty or null
			// list. With an existing adapter, the old rows are cleared instead.
			if (mGoodAdapter == null) {
				mGoodAdapter = new GoodTopicAdapter(mFragment.getBaseFragmentActivity(), list, this);
				mGoodListView.setAdapter(mGoodAdapter);
			} else {
				if (mGoodAdapter.getListData() == null) {
					mGoodAdapter.setListData(list);
				} else {
					mGoodAdapter.getListData().clear();
					mGoodAdapter.addNews(list);
				}
				mGoodAdapter.notifyDataSetChanged();
			}
		} else {
			// The footer is removed first and added back only when more pages remain.
			mGoodListView.removeLoadMoreView();
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				mGoodListView.setHasMore(false);
				list.remove(lastBlogDetail);
			} else {
				mGoodListView.setHasMore(true);
				mGoodListView.addLoadMoreView();
			}
			if (mGoodAdapter == null) {
				mGoodAdapter = new GoodTopicAdapter(mFragment.getBaseFragmentActivity(), list, this);
				mGoodListView.setAdapter(mGoodAdapter);
			} else {
				// Reuses the existing adapter and swaps its contents, so the list keeps the same
				// adapter across refreshes.
				mGoodAdapter.getListData().clear();
				mGoodAdapter.addNews(list);
				mGoodAdapter.notifyDataSetChanged();
			}
		}
	}

	private void setBannerRefreshData(CsProtocol.CsMessage resp) {
		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());

		if (list == null || list.size() == 0) {
			// An empty refresh stops the auto-scroll and removes the header. Setting viewFlow to
			// null sends the next non-empty refresh back through setAdvertData, which attaches the
			// header again.
			if (viewFlow == null) {
				mGoodListView.removeShowView();
			} else {
				viewFlow.stopAutoFlowTimer();
				mGoodListView.removeShowView();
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
	 * 设置广告栏列表
	 */
	private void setAdvertRefreshData(List<LocalTopicDetail> list) {
		// viewFlow is null when the header has never been shown or was removed by an empty
		// refresh.
		if (viewFlow == null) {
			if (list.size() > 0) {
				mGoodListView.setShowHeadView(mViewAdvert);
				setAdvertData(list);
			}
		} else {
			// If only the end marker came back (nothing left after removing it), the banner
			// already on screen is left as it is.
			if (list.size() > 0) {
				// Stops the timer before swapping the adapter. It starts again below only when
				// there is more than one banner.
				viewFlow.stopAutoFlowTimer();

				LinearLayout pointLay = (LinearLayout) mViewAdvert.findViewById(R.id.lay_advert_indicator);

				int size_int = list.size();
				mFlowAdapter = new TopicViewFlowAdapter(mFragment.getBaseFragmentActivity(), mTopicImgWidth, mTopicImgHeight, list);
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
			}
		}
	}

	/**
	 * Appends the next page to the existing adapter. onLoadMoreComplete gets 0 when no more pages
	 * remain and 1 when more do, while failures elsewhere pass -1.
	 */
	private void setListViewMoreData(CsProtocol.CsMessage resp) {
		isLoadMore = false;

		CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
		mUpdateTime = getBlogList2Resp.getUpdateTime();
		List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());

		// An empty page is treated as the end of the list.
		if (list == null || list.size() <= 0) {
			mGoodListView.setHasMore(false);
			mGoodListView.onLoadMoreComplete(0);
		} else {
			LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
			if (lastBlogDetail.getBlogId() == 0) {
				list.remove(lastBlogDetail);
				mGoodListView.setHasMore(false);
				mGoodListView.onLoadMoreComplete(0);
			} else {
				mGoodListView.setHasMore(true);
				mGoodListView.onLoadMoreComplete(1);
			}
			mGoodAdapter.addNews(list);
			mGoodAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新点赞数
	 * 
	 * @param resp
	 */
	private void updateLikeNum(CsProtocol.CsMessage resp) {
		if (!resp.hasLikeBlogResp()) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
		} else {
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
			mGoodAdapter.notifyDataSetChanged();
		}
	}

	private void setTopicBannerData(CsProtocol.CsMessage resp) {
		// The banner response gates the blog list. On failure, only the refresh spinner is stopped
		// and no blog list is requested.
		if (!resp.hasGetTopicListResp() || resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mGoodListView.onRefreshComplete();
				isPullRefresh = false;
			}
		} else {
			// On success, a refresh updates the banner in place and a first load builds it. Both
			// then request the blogs.
			if (isPullRefresh) {
				setBannerRefreshData(resp);
				getGoodList();
			} else {
				setBannerData(resp);
				getGoodList();
			}
		}
	}

	@Override
	public void handleCsMessage(CsProtocol.CsMessage resp) {
		// The base view handles the message first, then this view dispatches on the command.
		super.handleCsMessage(resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case LIKE_BLOG_RESP:
			updateLikeNum(resp);
			break;
		case GET_BLOG_LIST2_RESP:
			setData(resp);
			break;
		case GET_TOPIC_LIST_RESP:
			setTopicBannerData(resp);
			break;
		default:
			break;
		}
	}

	private void setData(CsProtocol.CsMessage resp) {
		// On failure, whichever operation was pending is ended and its flag is cleared, so the
		// next pull or scroll can start again.
		if (!resp.hasGetBlogList2Resp() || resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED) {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
			if (isPullRefresh) {
				mGoodListView.onRefreshComplete();
				isPullRefresh = false;
			}
			if (isLoadMore) {
				mGoodListView.onLoadMoreComplete(-1);
				isLoadMore = false;
			}
		} else {
			switch (mCurType) {
			case BLOG_LIST_RECOMMEND:
				// A refresh takes priority over a load-more if both flags are set. With neither
				// flag set, the response is the first page.
				if (isPullRefresh) {
					setListViewRefreshData(resp);
				} else if (isLoadMore) {
					setListViewMoreData(resp);
				} else {
					setListViewData(resp);
				}
				break;
			default:
				break;
			}
		}
	}

	private void doClientError(CsProtocol.CsMessage resp) {
		// When there is no network connection, a toast tells the user. Otherwise the error is only
		// logged.
		if (!CommonUtil.isNetworkConnected(mFragment.getBaseFragmentActivity())) {
			if (resp.getCmd() == CsProtocol.Command.GET_BLOG_LIST2_RESP) {
				mGoodListView.onLoadMoreComplete(-1);
			}
			Toast.makeText(mFragment.getBaseFragmentActivity(), "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		} else {
			mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
		}
	}

	private void setUserHead() {
		Intent setIntent = new Intent(mFragment.getBaseFragmentActivity(), SettingInfoActivity.class);
		// Tells the settings screen which entry point opened it, using the code 3010.
		setIntent.putExtra("set_from", 3010);
		mFragment.startActivity(setIntent);
	}

	/**
	 * Shown when the user tries to like without a head picture. Confirming opens the settings
	 * screen.
	 */
	private void showSetImgDialog() {
		final Dialog dialog = new Dialog(mFragment.getBaseFragmentActivity(), R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		int[] wh = CommonUtil.getScreenWH(mFragment.getBaseFragmentActivity());
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The dialog is 80% of the screen width, e.g. 1080 gives 864.
		params.width = (int) (wh[0] * 0.8);
		// Sets the content again with the changed attributes so the new width takes effect.
		dialog.setContentView(lay, params);
		dialog.show();
	}

	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setUserHead();
				dialog.cancel();
			}
		});
		return lay;
	}

	private void setLikeToBlog(LocalBlogDetail mBlogDetail) {
		CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(
				CsProtocol.Command.LIKE_BLOG_REQ);

		CsProtocol.LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
		likeBlogBuilder.clear();
		likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
		// The request toggles the like: it sends false if the blog is already liked and true
		// otherwise. The response then settles the real state.
		if (mBlogDetail.isInLikeList()) {
			likeBlogBuilder.setLike(false);
		} else {
			likeBlogBuilder.setLike(true);
		}
		// Uses the same location fallback as initLocation, and also sends an address as the POI
		// name.
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			likeBlogBuilder.setLatitude((int) (location.getLatitude() * 10000));
			likeBlogBuilder.setLongitude((int) (location.getLongitude() * 10000));
			likeBlogBuilder.setCityName(location.getCity());
			likeBlogBuilder.setPoiName(location.getAddrStr());
		} else {
			UserLocation userLocation = LocalData.getUserLocation();
			likeBlogBuilder.setCityName(userLocation.getCityName());
			likeBlogBuilder.setLatitude((int) (userLocation.getLatitude() * 10000));
			likeBlogBuilder.setLongitude((int) (userLocation.getLongtitude() * 10000));
			likeBlogBuilder.setPoiName(userLocation.getAddress());
		}
		mFragment.sendMessage(reqBuilder);
	}

	@Override
	public void onLike(LocalBlogDetail blogDetail) {
		// Without a head picture no like is sent and nothing is cached.
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		} else {
			if (map == null) {
				map = new HashMap<Long, LocalBlogDetail>();
			}
			setLikeToBlog(blogDetail);
			// Cached by id so updateLikeNum can find this object. A later tap on the same blog
			// replaces the entry.
			map.put(blogDetail.getBlogId(), blogDetail);
		}
	}

	@Override
	public void onRefresh() {
		// Pulls are ignored until the first list load has succeeded. A refresh starts again from
		// the banners, and the blogs follow through setTopicBannerData.
		if (isLoadSucess) {
			LogUtil.e(TAG, "---onRefresh()---");
			isPullRefresh = true;
			getBannerList();
		}
	}

	@Override
	public void onLoadMore() {
		// The flag must be set before the request so getGoodList adds beforeTime and setData
		// routes the response to setListViewMoreData.
		isLoadMore = true;
		getGoodList();
	}

	@Override
	public void onClickTitleBar() {
		super.onClickTitleBar();
		// Jumps to the top and then smooth-scrolls there when the title bar is tapped.
		mGoodListView.setSelection(0);
		mGoodListView.smoothScrollToPosition(0);
	}
}
