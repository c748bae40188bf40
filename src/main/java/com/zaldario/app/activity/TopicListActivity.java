/*
 * Shows one topic's header and its paged list of blog posts. From here the user can follow the
 * topic, like posts and post to the topic with an optional picture, and admins can toggle topic
 * flags or delete the topic. Loading runs as a chain over the message channel: getTopicDetail
 * sends a topic search, its response refreshes the header and then requests the blog list, and
 * handleCsMessage routes each response by command. The flags isLoadMore and isPullRefresh decide
 * which list handler takes a GET_BLOG_LIST2 response, and mUpdateTime carries the paging cursor
 * between pages. Posting uploads the chosen picture through ImageUploadTask before sending the
 * post, and blogs that failed to post are read from the database and merged into each fresh page
 * by time.
 */
package com.zaldario.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.BlogBean;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.adapter.TopicDetailAdapter;
import com.zaldario.app.custom.adapter.TopicDetailAdapter.OnLikeCallback;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.custom.view.PullRefreshListView.OnRefreshLoadingMoreListener;
import com.zaldario.app.custom.view.TopicDetailWindow;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.CsMessage.Builder;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GetBlogList2Req;
import com.zaldario.protocol.CsProtocol.GetBlogList2Resp;
import com.zaldario.protocol.CsProtocol.LikeBlogReq;
import com.zaldario.protocol.CsProtocol.LikeTopicReq;
import com.zaldario.protocol.CsProtocol.OperateTopicReq;
import com.zaldario.protocol.CsProtocol.PostBlogReq;
import com.zaldario.protocol.CsProtocol.SearchTopicReq;
import com.zaldario.protocol.CsProtocol.UserFlag;
import com.zaldario.util.FlagUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 圈子列表
 */

public class TopicListActivity extends BaseActivity implements
		OnClickListener, OnFocusChangeListener, OnRefreshLoadingMoreListener,
		OnLikeCallback, IAsyncTaskBinder<Integer, CsMessage> {

	private final String TAG = "TopicListActivity";

	// 回复照片
	private LinearLayout mLayImages;

	// 圈子信息
	private LocalTopicDetail mTopicDetail;

	private PullRefreshListView mListView;

	private TopicDetailAdapter mAdapter;
	/**
	 * Registered in onCreate for POST_BLOG_SUCCESS and unregistered in onDestroy, so it only adds
	 * blogs while this screen exists.
	 */
	private TopicListReceiver mReceiver;

	/**
	 * Set by onRefresh and cleared by the refresh handlers. While it is true, topic and list
	 * responses go to the refresh handlers, and setListViewHead keeps the current topic picture
	 * instead of resetting it to the default.
	 */
	private boolean isPullRefresh = false;
	/**
	 * Becomes true after the first successful list load; onRefresh ignores pulls until then.
	 */
	private boolean isLoadSuccess = false;
	/**
	 * Set by onLoadMore. While it is true, list requests carry mUpdateTime as beforeTime and the
	 * response goes to setListViewMoreData; handleCsMessage checks it before isPullRefresh.
	 */
	private boolean isLoadMore = false;

	// View头部信息
	private ImageView mImgTopic;
	private ImageView mImgOwner;
	private TextView mOwnerNameView;
	private TextView mTopicCountView;

	private View mViewPopWinBg;
	private TopicDetailWindow mPopWindow;

	private ImageView mImgNewTopic;
	private TextView mTxtNewTopicDesc;
	private TextView mTxtFollowNum;
	private Button mBtnSetBanner;
	private Button mBtnSetRecommend;
	private Button mBtnSetOfficial;
	private Button mBtnDelete;

	// 加载footview
	private View mFootView;
	private Button mBtnLoadmore;
	private ProgressBar mBarLoadmore;

	/**
	 * Update time from the latest list response, sent back as beforeTime so the next request
	 * returns the following page.
	 */
	private long mUpdateTime;

	/**
	 * Blogs whose like button was tapped, keyed by blog id, so updateLikeNum can find the object
	 * to change when the server answers; created lazily in onLike.
	 */
	private Map<Long, LocalBlogDetail> map;
	private View mViewNoData;

	// 添加回复内容的视图
	private EditText mEditText;
	private ImageView mImgCamera;
	private View mBtnSend;

	/**
	 * Picture file for the pending post; mLastFile holds the previous selection, which
	 * startPostBlog restores when the newer file turns out empty.
	 */
	private File mImageFile;
	private File mLastFile;

	/**
	 * Thumbnail sizes filled by getImageWidthHeight and used by addImageView.
	 */
	private int leftMargin;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Server id of the uploaded picture. 0 means nothing has been uploaded for the pending post,
	 * so startPostBlog uploads first; doAfterSendBlog resets it to 0 after a successful send.
	 */
	private long mPicId;
	private ImageUploadTask mUploadTask;

	/**
	 * The head_type returned by the picture screen; onPostExecute moves the file into the image
	 * cache only when it is 3.
	 */
	private int mRequestCode;

	// 回复图片的横向滚动布局
	private View mLayHorizontalScrollView;

	private String mPicUrl = "";
	/**
	 * Coordinates in degrees times 10000, truncated to int; for example 39.90875 becomes 399087.
	 */
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";
	private String mPoiName = "";
	/**
	 * Non-null only while a post is in flight. Cancelling it sets it to null, and doAfterSendBlog
	 * then ignores the late response.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list_layout);
		mTopicDetail = (LocalTopicDetail) getIntent().getSerializableExtra(
				"topicDetail");
		initView();
		mReceiver = new TopicListReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.POST_BLOG_SUCCESS");
		registerReceiver(mReceiver, filter);
		if(BaiduLocationUtil.isRunning()){
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			processLocation(location);
		}else{
			BaiduLocationUtil.startLocationService(mLocationCallback);
		}
		getTopicDetail();
	}

	private void initView() {
		mTitleBar = findViewById(R.id.lay_header);
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mImgTitle = (ImageView) findViewById(R.id.img_title);
		findViewById(R.id.lay_title).setOnClickListener(this);
		mTxtTitle.setTextColor(getResources().getColor(
				R.color.user_nickname_color));
		mTxtTitle.setTextSize(16);
		mTitleBar.setBackgroundColor(getResources().getColor(
				R.color.title_bar_bg_color));
		ImageView mImgBack = (ImageView) findViewById(R.id.image_back);
		mImgBack.setImageResource(R.drawable.blos_back);
		mViewBack = findViewById(R.id.lay_back);
		// Shows the name from the intent until the server's topic data arrives and initHeaderData
		// sets it again.
		mTxtTitle.setText(mTopicDetail.getTopicName());

		// 按钮宽高
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTxtRight
				.getLayoutParams();
		int btnWidth = getResources().getDimensionPixelSize(
				R.dimen.btn_add_follow_width);
		int btnHeight = getResources().getDimensionPixelSize(
				R.dimen.btn_add_follow_height);
		params.width = btnWidth;
		params.height = btnHeight;
		mTxtRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mTxtRight.setLayoutParams(params);
		mImgTitle.setImageResource(R.drawable.icon_topic_down_arrow);
		mImgTitle.setVisibility(View.INVISIBLE);
		mViewBack.setOnClickListener(this);
		findViewById(R.id.comment_edit).setOnClickListener(this);

		mViewPopWinBg = findViewById(R.id.popwin_bg);
		mViewNoData = findViewById(R.id.lay_none_blog);

		mListView = (PullRefreshListView) findViewById(R.id.content_list);
		// Pull refresh stays off while the header view is attached and is turned back on once
		// setShowHeadView has run.
		mListView.setPullRefresh(false);
		mListView.setOnRefreshListener(this);

		View headView = LayoutInflater.from(this).inflate(
				R.layout.topic_list_header, null);
		// 圈子
		mImgTopic = (ImageView) headView.findViewById(R.id.topic_pic);
		int[] size = CommonUtil.getScreenWH(this);
		// Scales the first value from getScreenWH by 420/1080; for example 1080 gives 420 and 720
		// gives 280 pixels of picture height.
		int height = size[0] * 420 / 1080;
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mImgTopic
				.getLayoutParams();
		params1.height = height;
		mImgTopic.setLayoutParams(params1);
		// 圈主头像
		mImgOwner = (ImageView) headView.findViewById(R.id.topic_owner_image);
		// 圈主名称
		mOwnerNameView = (TextView) headView
				.findViewById(R.id.topic_owner_name);
		// 圈子帖数
		mTopicCountView = (TextView) headView
				.findViewById(R.id.topic_count_info);
		headView.findViewById(R.id.share_out).setOnClickListener(this);
		mListView.setShowHeadView(headView);
		mListView.setPullRefresh(true);
		// 添加底部加载更多
		initFootView();
		mViewBack.setOnClickListener(this);
	}

	// 获取图片的宽高
	private void getImageWidthHeight() {
		int[] size = CommonUtil.getScreenWH(this);
		leftMargin = getResources().getDimensionPixelSize(
				R.dimen.topic_reply_image_margin);
		int pading = getResources().getDimensionPixelSize(
				R.dimen.topic_reply_image_lay_padding);
		// Integer arithmetic. For example, a 1080 screen with padding 20 and margin 10 gives (1080
		// - 40 + 30) / 4 = 267, and the height is 267 * 3 / 4 = 200.
		imageWidth = (size[0] - pading * 2 + leftMargin * 3) / 4;
		imageHeight = imageWidth * 3 / 4;
	}

	/**
	 * Used only when onCreate had to start the location service. The first parameter is cast to
	 * BDLocation, and a null location falls back to the stored user location in processLocation.
	 */
	private ICallback mLocationCallback = new ICallback() {

		@Override
		public void OnCallback(Object... params) {
			BDLocation location = (BDLocation) params[0];
			processLocation(location);
		}

	};

	/**
	 * A location counts only when it has a non-empty address string. Otherwise the city,
	 * coordinates and address saved in LocalData are used, so the four fields are always filled
	 * before they go into follow and post requests.
	 */
	private void processLocation(BDLocation location) {
		if (location != null && !TextUtils.isEmpty(location.getAddrStr())) {
			mLatitude = (int) (location.getLatitude() * 10000);
			mLongitude = (int) (location.getLongitude() * 10000);
			mCityName = location.getCity() == null ? "" : location.getCity();
			mPoiName = location.getAddrStr() == null ? "" : location
					.getAddrStr();
		} else {
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int) (userLocation.getLatitude() * 10000);
			mLongitude = (int) (userLocation.getLongtitude() * 10000);
			mPoiName = userLocation.getAddress();
		}

	}

	// 设置界面顶部圈子信息
	private void setListViewHead() {
		// During a pull refresh the old picture stays visible until the loader replaces it;
		// otherwise the default image is shown first.
		if (!isPullRefresh) {
			mImgTopic.setImageResource(R.drawable.icon_big_image_default);
		}

		List<String> list = mTopicDetail.getPicUrl();
		if (list != null && list.size() > 0) {
			String url = list.get(0);
			if (!TextUtils.isEmpty(url)) {
				BlosImageLoader.getImageLoader().displayImage(url, mImgTopic);
			}
		}

		// A missing owner or an empty owner picture URL shows the launcher icon and leaves the
		// picture without a click listener.
		if (mTopicDetail.getOwnerUser() == null
				|| mTopicDetail.getOwnerUser().getPicUrl().isEmpty()) {
			// 圈主头像
			mImgOwner.setImageResource(R.drawable.ic_launcher);
		} else {
			BlosImageLoader.getImageLoader().displayImage(
					mTopicDetail.getOwnerUser().getPicUrl(), mImgOwner);
			mImgOwner.setOnClickListener(new OnClickListener() {

				// 进入圈主个人资料
				@Override
				public void onClick(View v) {
					// Tapping your own picture opens your blog list; tapping anyone else's opens
					// that user's info page with their id and name.
					long myUserId = LocalData.getUserProfile().getUserId();
					if (myUserId == mTopicDetail.getOwnerUser().getId()) {
						IntentUtil.gotoMyBlogListActivity(TopicListActivity.this);
					} else {
						IntentUtil.gotoOtherInfoActivity(
								TopicListActivity.this, mTopicDetail
										.getOwnerUser().getId(),
								mTopicDetail.getOwnerUser().getName());
					}
				}
			});
		}
		// The owner name falls back to a fixed text. The count line below reads like "12发表 | 3关注",
		// built from the total blog count and the follower count.
		if (mTopicDetail.getOwnerUser() == null
				|| mTopicDetail.getOwnerUser().getName().isEmpty()) {
			// 圈主名称
			mOwnerNameView.setText("年糕菌");
		} else {
			mOwnerNameView.setText(mTopicDetail.getOwnerUser().getName());
		}
		// 圈子帖数和关注数
		mTopicCountView.setText(new StringBuilder().append(
				mTopicDetail.getTotalBlogCount()).append(
				"发表").append(" | ")
				.append(mTopicDetail.getTotalLikeUserCount()).append(
						"关注")
				.toString());
	}

	private void initFootView() {
		mFootView = LayoutInflater.from(this).inflate(
				R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);

		// The button starts disabled; LoadMoreClickListener is given both the progress bar and the
		// button.
		mBtnLoadmore
				.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(
				this, mBarLoadmore, mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		mBtnLoadmore.setEnabled(false);
	}

	// 填充TitleBar
	private void initHeaderData() {
		// Runs after each successful topic response and needs getOwnerUser to be non-null. The
		// owner sees no follow button. Other users see the state from isInLikeList, and clicking
		// it calls addOrCancleFollowTopic. The method ends by refreshing the list header.
		mImgTitle.setVisibility(View.VISIBLE);

		mTxtTitle.setText(mTopicDetail.getTopicName());
		mImgTitle.setImageResource(R.drawable.icon_topic_down_arrow);
		UserProfile userProfile = LocalData.getUserProfile();
		long loginId = userProfile.getUserId();
		if (loginId == mTopicDetail.getOwnerUser().getId()) {
			mViewRight.setVisibility(View.GONE);
		} else {
			mViewRight.setVisibility(View.VISIBLE);
			if (mTopicDetail.isInLikeList()) {
				mTxtRight.setBackgroundResource(R.drawable.topic_cancel_follow);
				mTxtRight
						.setText("已关注");
			} else {
				mTxtRight.setBackgroundResource(R.drawable.topic_add_follow);
				mTxtRight.setText("关注");
			}
			mViewRight.setOnClickListener(this);
		}

		setListViewHead();
	}

	private void getTopicDetail() {
		// Sends SEARCH_TOPIC_REQ for the current topic id. The response goes to setTopicBaseData,
		// or to setRefreshBaseData during a pull refresh. Without a topic nothing is sent and the
		// screen stays empty.
		if (mTopicDetail != null) {
			Builder reqBuilder = newCsMessageBuilder(Command.SEARCH_TOPIC_REQ);
			SearchTopicReq.Builder searchTopicBuilder = reqBuilder
					.getSearchTopicReqBuilder();
			searchTopicBuilder.clear();
			searchTopicBuilder.setTopicId(mTopicDetail.getTopicId());
			sendMessage(reqBuilder);
		}
	}

	/**
	 * On success the first returned topic replaces mTopicDetail, the header is rebuilt and the
	 * first blog page is requested. A successful but empty topic list ends the chain without a
	 * list request.
	 */
	private void setTopicBaseData(CsMessage resp) {
		if (resp.hasSearchTopicResp()) {
			if (resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {
				List<LocalTopicDetail> list = ClassTransFormUtil
						.registerTopicDetailList(resp.getSearchTopicResp()
								.getTopicList());
				if (list != null && list.size() > 0) {
					mTopicDetail = list.get(0);
					initHeaderData();// 初始化圈子数据
					getTopicListByTopicId();// 加载圈子帖子列表
				}
			} else {
				printLoadFailLog(resp);
			}
		} else {
			printLoadFailLog(resp);
		}
	}

	/**
	 * Like and reply lists are not requested. With isLoadMore, beforeTime asks for the page after
	 * the one already shown; without it the newest page comes back.
	 */
	private void getTopicListByTopicId() {
		if (mTopicDetail != null) {
			Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_LIST2_REQ);
			GetBlogList2Req.Builder getBlogList2Builder = reqBuilder
					.getGetBlogList2ReqBuilder();
			getBlogList2Builder.clear(); // clear all content
			getBlogList2Builder.setNeedLikeList(false);
			getBlogList2Builder.setNeedReplyList(false);
			getBlogList2Builder.setTopicId(mTopicDetail.getTopicId());
			if (isLoadMore) {
				getBlogList2Builder.setBeforeTime(mUpdateTime);
			}
			sendMessage(reqBuilder);
		}
	}

	// 初次请求成功设置listView数据源
	private void setListViewData(CsMessage resp) {
		if (resp.hasGetBlogList2Resp()) {
			if (resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {

				// The READ_TOPIC broadcast with the topic id goes out on every successful initial
				// load.
				Intent intent = new Intent("com.zaldario.app.action.READ_TOPIC");
				intent.putExtra("topicId", mTopicDetail.getTopicId());
				sendBroadcast(intent);

				// From now on onRefresh accepts pulls.
				isLoadSuccess = true;
				mListView.setPullRefresh(true);
				GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
				// 检查是否有帖子
				if (getBlogList2Resp.getTotalBlogCount() == 0) {
					mViewNoData.setVisibility(View.VISIBLE);
				} else {
					mViewNoData.setVisibility(View.GONE);
				}

				// Kept as the paging cursor for the next onLoadMore.
				mUpdateTime = getBlogList2Resp.getUpdateTime();
				List<LocalBlogDetail> list = ClassTransFormUtil
						.registerBlogDetailList(getBlogList2Resp.getBlogList());
				// Failed local posts are inserted into list in place before the end-of-list check
				// below.
				addLocalBlogList(list);
				if (list == null || list.size() == 0) {
					mListView.setAdapter(null);
				} else {
					mListView.removeLoadMoreView();
					// A blog id of 0 in the last position marks the end of the topic. It is
					// removed and has-more is turned off; otherwise the load-more footer is added.
					LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
					if (lastBlogDetail.getBlogId() == 0) {
						mListView.setHasMore(false);
						list.remove(lastBlogDetail);
					} else {
						mListView.setHasMore(true);
						mListView.addLoadMoreView();
					}
					cacheLastReadBlogId(list);
					// 添加数据源
					mAdapter = new TopicDetailAdapter(this, list, this, false);
					mListView.setAdapter(mAdapter);
				}
			} else {
				printLoadFailLog(resp);
			}
		} else {
			printLoadFailLog(resp);
		}
	}

	/**
	 * Only for followed topics: stores the highest blog id in the page against the topic and user.
	 * For example, ids 301, 305 and 299 store 305. Unfollowed topics and null or empty lists store
	 * nothing.
	 */
	private void cacheLastReadBlogId(List<LocalBlogDetail> list) {
		if (!mTopicDetail.isInLikeList() || list == null || list.size() <= 0) {
			return;
		}
		long blogId = 0;
		for (LocalBlogDetail blog : list) {
			if (blog.getBlogId() > blogId) {
				blogId = blog.getBlogId();
			}
		}
		UserProfile userProfile = LocalData.getUserProfile();
		DBAccesser.getInstance(this).cacheLikedTopic(mTopicDetail.getTopicId(),
				blogId, userProfile.getUserId());
	}

	// 加载更多更新listview数据
	private void setListViewMoreData(CsMessage resp) {
		// Appends the next page. onLoadMoreComplete gets 0 when the end is reached (a trailing
		// id-0 entry or an empty page), 1 when more remain and -1 on failure.
		if (resp.hasGetBlogList2Resp()) {
			if (resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {
				// isLoadMore is cleared here and in the failure branches below, so later list
				// responses do not take the load-more path.
				isLoadMore = false;
				GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
				mUpdateTime = getBlogList2Resp.getUpdateTime();
				List<LocalBlogDetail> list = ClassTransFormUtil
						.registerBlogDetailList(getBlogList2Resp.getBlogList());
				if (list != null && list.size() > 0) {
					LocalBlogDetail lastBlogDetail = list
							.get(list.size() - 1);
					if (lastBlogDetail.getBlogId() == 0) {
						list.remove(lastBlogDetail);
						mListView.setHasMore(false);
						mListView.onLoadMoreComplete(0);
					} else {
						mListView.setHasMore(true);
						mListView.onLoadMoreComplete(1);
					}
					mAdapter.addNews(list);
					mAdapter.notifyDataSetChanged();
				} else {
					mListView.setHasMore(false);
					mListView
							.onLoadMoreComplete(0);
				}

			} else {
				isLoadMore = false;
				mListView.onLoadMoreComplete(-1);
				printLoadFailLog(resp);
			}
		} else {
			isLoadMore = false;
			mListView.onLoadMoreComplete(-1);
			printLoadFailLog(resp);
		}
	}

	private void setRefreshBaseData(CsMessage resp) {
		// Works like setTopicBaseData on success. On failure it also stops the refresh spinner and
		// clears isPullRefresh, since no list request will follow to do it.
		if (resp.hasSearchTopicResp()
				&& resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {
			List<LocalTopicDetail> list = ClassTransFormUtil
					.registerTopicDetailList(resp.getSearchTopicResp()
							.getTopicList());
			if (list != null && list.size() > 0) {
				mTopicDetail = list.get(0);
				initHeaderData();
				getTopicListByTopicId();
			}
		} else {
			if (isPullRefresh) {
				mListView.onRefreshComplete();
				isPullRefresh = false;
			}
			printLoadFailLog(resp);
		}
	}

	// 下拉刷新更新listView数据
	private void setListViewRefreshData(CsMessage resp) {
		// Replaces the adapter's contents with the new first page, reusing the adapter when one
		// exists. Every path clears isPullRefresh and stops the spinner, so a failed refresh does
		// not leave the list stuck.
		if (resp.hasGetBlogList2Resp()) {
			if (resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {

				Intent intent = new Intent("com.zaldario.app.action.READ_TOPIC");
				intent.putExtra("topicId", mTopicDetail.getTopicId());
				sendBroadcast(intent);

				isPullRefresh = false;
				mListView.onRefreshComplete();

				GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
				if (getBlogList2Resp.getTotalBlogCount() == 0) {
					mViewNoData.setVisibility(View.VISIBLE);
				} else {
					mViewNoData.setVisibility(View.GONE);
				}

				mUpdateTime = getBlogList2Resp.getUpdateTime();
				List<LocalBlogDetail> list = ClassTransFormUtil
						.registerBlogDetailList(getBlogList2Resp.getBlogList());
				addLocalBlogList(list);
				if (list == null || list.size() == 0) {
					// An empty refreshed page still yields an adapter: a new one over the empty or
					// null list, or the existing one with its data cleared or replaced.
					if (mAdapter == null) {
						mAdapter = new TopicDetailAdapter(this, list, this,
								false);
						mListView.setAdapter(mAdapter);
					} else {
						// 刷新后圈子帖子为空
						if (mAdapter.getListData() == null) {
							mAdapter.setListData(list);
						} else {
							mAdapter.getListData().clear();
							mAdapter.addNews(list);
						}
						mAdapter.notifyDataSetChanged();
					}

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
					cacheLastReadBlogId(list);
					// Same end-of-list handling as the initial load, then the existing adapter's
					// list is cleared and refilled so that positions are not duplicated.
					if (mAdapter == null) {
						mAdapter = new TopicDetailAdapter(this, list, this,
								false);
						mListView.setAdapter(mAdapter);
					} else {
						// 如果adapter已经加载数据，先clear(),在重新加载
						mAdapter.getListData().clear();
						mAdapter.addNews(list);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				isPullRefresh = false;
				mListView.onRefreshComplete();
				printLoadFailLog(resp);
			}
		} else {
			isPullRefresh = false;
			mListView.onRefreshComplete();
			printLoadFailLog(resp);
		}
	}

	private void addLocalBlogList(List<LocalBlogDetail> netList) {
		// Reads blogs this user failed to post in this topic from the database, converts them with
		// the topic id and name, and merges them into netList, which is changed in place. Without
		// failed posts netList is left untouched.
		long loginId = LocalData.getUserProfile().getUserId();
		List<BlogBean> list = DBAccesser.getInstance(this).getPostFailBlog(
				loginId, mTopicDetail.getTopicId());
		DBAccesser.getInstance(this).getPostFailBlog(list, loginId);
		List<LocalBlogDetail> localList = ClassTransFormUtil
				.registerLocalBlogList(this, list, mTopicDetail.getTopicId(),
						mTopicDetail.getTopicName());
		if (localList == null || localList.size() == 0) {
			return;
		}

		int index;

		// 首条帖子带标志位7时，本地帖子插在其后
		if (!netList.isEmpty()
				&& FlagUtil.isFlagSet(netList.get(0).getBlogFlag(), 7)) {
			index = 1;
		} else {
			index = 0;
		}

		insertLocalBlog(netList, localList, index);

	}

	/**
	 * Each local blog goes before the first server blog from index onward that is older. For
	 * example, with times [100 flagged, 90, 80] and index 1, a local blog at 85 lands at position
	 * 2, giving [100, 90, 85, 80]. Blogs inserted earlier take part in later comparisons.
	 */
	private void insertLocalBlog(List<LocalBlogDetail> netList,
			List<LocalBlogDetail> localList, int index) {
		for (LocalBlogDetail localBlogDetail : localList) {
			int pos = index;
			for (int i = index; i < netList.size(); i++) {
				LocalBlogDetail netBlogDetail = netList.get(i);
				if (localBlogDetail.getBlogTime() > netBlogDetail.getBlogTime()) {
					pos = i;
					break;
				}
			}
			netList.add(pos, localBlogDetail);
		}

	}

	private void doFollowSuccess(CsMessage resp) {
		// The follow button is re-enabled on every path. The new state comes from the server's
		// currentLike, not from the value that was requested.
		mViewRight.setEnabled(true);
		if (!resp.hasLikeTopicResp()) {
			printLoadFailLog(resp);
			return;
		}

		boolean isLike = resp.getLikeTopicResp().getCurrentLike();
		mTopicDetail.setInLikeList(isLike);
		if (isLike) {
			mTxtRight.setBackgroundResource(R.drawable.topic_cancel_follow);
			mTxtRight.setText("已关注");
			// The follow broadcast carries the updated topic; the cache row stores the first blog
			// id shown, or 0 when the list is empty.
			Intent intent = new Intent("com.zaldario.app.action.FOLLOWED_TOPIC");
			intent.putExtra("topicDetail", mTopicDetail);
			sendBroadcast(intent);
			UserProfile userProfile = LocalData.getUserProfile();
			long blogId = 0;
			if (mAdapter != null && mAdapter.getCount() > 0) {
				LocalBlogDetail blogDetail = (LocalBlogDetail) mAdapter.getItem(0);
				blogId = blogDetail.getBlogId();
			}

			DBAccesser.getInstance(this).cacheLikedTopic(mTopicDetail.getTopicId(), 
					blogId, userProfile.getUserId());
		} else {
			mTxtRight.setBackgroundResource(R.drawable.topic_add_follow);
			mTxtRight.setText("关注");
			// Unfollowing broadcasts the topic and removes its cached row for this user.
			Intent intent = new Intent("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
			intent.putExtra("topicDetail", mTopicDetail);
			sendBroadcast(intent);
			UserProfile userProfile = LocalData.getUserProfile();
			long loginId = userProfile.getUserId();
			DBAccesser.getInstance(this).deleteTopic(mTopicDetail.getTopicId(), loginId);
		}
	}

	private void updateLikeNum(CsMessage resp) {
		// Looks up the tapped blog in map and changes the count only when the like state actually
		// flips, so a repeated response does not count twice. For example, 5 likes and not liked,
		// then like=true, gives 6; a second like=true leaves 6.
		if (!resp.hasLikeBlogResp()) {
			printLoadFailLog(resp);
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
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleCsMessage(int arg1, int arg2, CsMessage resp) {
		// Lets the base class handle the response first, then dispatches on the command.
		super.handleCsMessage(arg1, arg2, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case POST_BLOG_RESP:
			doAfterSendBlog(resp);
			break;
		case LIKE_BLOG_RESP:
			// 点赞
			updateLikeNum(resp);
			break;
		case GET_BLOG_LIST2_RESP:
			if (isLoadMore) {
				LogUtil.d(TAG, "load more topic list");
				setListViewMoreData(resp);
			} else if (isPullRefresh) {
				LogUtil.d(TAG, "pull refresh topic list");
				setListViewRefreshData(resp);
			} else {
				LogUtil.d(TAG, "init load topic list");
				setListViewData(resp);
			}
			break;
		case SEARCH_TOPIC_RESP:
			// A search response with zero topics shows the closed message and finishes the screen
			// before either topic handler runs.
			if (resp.hasSearchTopicResp()) {
				if (resp.getSearchTopicResp().getTopicCount() == 0) {
					Toast.makeText(
							this,
							"该团子已被关闭",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}
			if (isPullRefresh) {
				setRefreshBaseData(resp);
			} else {
				setTopicBaseData(resp);
			}
			break;
		case LIKE_TOPIC_RESP:
			doFollowSuccess(resp);
			break;
		case RECOMMEND_TOPIC_RESP:
			// For the three admin toggles, a result other than SUCCEED shows the error text. On
			// success, an error field equal to "1" means the flag was set and anything else means
			// it was cleared. The button text flips so that the next operateTopic click sends the
			// opposite request.
			if (resp.getCommonResp().getResult() != ErrorCode.SUCCEED) {
				Toast.makeText(
						this,
						"修改列表推荐失败。"
								+ getErrorString(resp.getCommonResp()
										.getResult()), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			if ("1".equals(resp.getCommonResp()
					.getError())) {
				// 设置推荐
				Toast.makeText(this,
						"已设置为列表推荐",
						Toast.LENGTH_SHORT).show();
				// Setting any of the three flags disables delete; clearing a flag leaves the
				// delete button as it is.
				mBtnDelete.setEnabled(false);
				mBtnSetRecommend.setText(R.string.cancel_recommend);
				mTopicDetail.setInRecommend(true);
			} else {
				Toast.makeText(this,
						"已取消列表推荐",
						Toast.LENGTH_SHORT).show();
				mBtnSetRecommend.setText(R.string.set_recommend);
				mTopicDetail.setInRecommend(false);
			}
			break;
		case DELETE_TOPIC_RESP:
			if (resp.getCommonResp().getResult() != ErrorCode.SUCCEED) {
				Toast.makeText(
						this,
						"删除团子失败。"
								+ getErrorString(resp.getCommonResp()
										.getResult()), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			Toast.makeText(this,
					"删除团子成功",
					Toast.LENGTH_SHORT).show();
			// After deletion all four admin buttons are disabled and bit 2 of the local topic flag
			// is set.
			mBtnDelete.setEnabled(false);
			mBtnSetRecommend.setEnabled(false);
			mBtnSetBanner.setEnabled(false);
			mBtnSetOfficial.setEnabled(false);
			mTopicDetail.setTopicFlag(FlagUtil.setFlag(
					mTopicDetail.getTopicFlag(), 2));
			break;
		case OFFICIAL_TOPIC_RESP:
			if (resp.getCommonResp().getResult() != ErrorCode.SUCCEED) {
				Toast.makeText(
						this,
						"修改官方团子失败。"
								+ getErrorString(resp.getCommonResp()
										.getResult()), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			if ("1".equals(resp.getCommonResp()
					.getError())) {
				Toast.makeText(this,
						"已设置为官方团子",
						Toast.LENGTH_SHORT).show();
				mBtnDelete.setEnabled(false);
				mBtnSetOfficial.setText(R.string.cancel_official);
				// Bit 3 of the topic flag is the one initPopWindow reads to label this button and
				// to disable delete.
				mTopicDetail
						.setTopicFlag(FlagUtil.setFlag(
								mTopicDetail.getTopicFlag(),
								3));
			} else {
				Toast.makeText(this,
						"已取消官方团子",
						Toast.LENGTH_SHORT).show();
				mBtnSetOfficial.setText(R.string.set_official);
				mTopicDetail.setTopicFlag(FlagUtil.unsetFlag(
						mTopicDetail.getTopicFlag(), 3));
			}
			break;
		case BANNER_TOPIC_RESP:
			if (resp.getCommonResp().getResult() != ErrorCode.SUCCEED) {
				Toast.makeText(
						this,
						"修改通栏推荐失败。"
								+ getErrorString(resp.getCommonResp()
										.getResult()), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			if ("1".equals(resp.getCommonResp()
					.getError())) {
				Toast.makeText(this,
						"已设置为通栏推荐",
						Toast.LENGTH_SHORT).show();
				mBtnDelete.setEnabled(false);
				mBtnSetBanner.setText(R.string.cancel_banner);
				mTopicDetail.setInBanner(true);
			} else {
				Toast.makeText(this,
						"已取消通栏推荐",
						Toast.LENGTH_SHORT).show();
				mBtnSetBanner.setText(R.string.set_banner);
				mTopicDetail.setInBanner(false);
			}
			break;
		default:
			break;
		}
	}

	private void doClientError(CsMessage resp) {
		// Without a network, a list request ends its load-more state with -1 and a follow request
		// re-enables the follow button before the toast. With a network, only the failure is
		// logged.
		if (!CommonUtil.isNetworkConnected(this)) {
			if (resp.getCmd() == Command.GET_BLOG_LIST2_RESP) {
				mListView.onLoadMoreComplete(-1);
			} else if (resp.getCmd() == Command.LIKE_TOPIC_RESP) {
				mViewRight.setEnabled(true);
			}

			Toast.makeText(this,
					"网络连接失败，请检查！",
					Toast.LENGTH_SHORT).show();
		} else {
			printLoadFailLog(resp);
		}

	}

	private void doAfterSendBlog(CsMessage resp) {
		// Acts only while the progress dialog exists, so a response that arrives after the user
		// cancelled is ignored. On success setReturnData must run before the image and editor text
		// are cleared, because it reads both.
		if (mProgressDialog != null) {
			mBtnSend.setEnabled(true);
			mProgressDialog.setProgress(120);
			mProgressDialog.dismiss();
			mProgressDialog = null;

			if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
				Toast.makeText(this,
						getErrorString(resp.getCommonResp().getResult()),
						Toast.LENGTH_LONG).show();
			} else {
				setReturnData(resp);
				mImageFile = null;
				mEditText.setText("");
				mLayHorizontalScrollView.setVisibility(View.GONE);
				mPicId = 0;
				mPicUrl = "";
			}
		}
	}

	// 发送成功显示在未刷新前的前台界面
	private void setReturnData(CsMessage resp) {
		// Builds a display copy of the new post from the profile, the cached user info, the editor
		// text, the picture as a file URI and the current time, then adds it to the top of the
		// list.
		UserProfile userProfile = LocalData.getUserProfile();
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(
				String.valueOf(userProfile.getUserId()));
		LocalBlogDetail detail = new LocalBlogDetail();
		detail.setBlogId(resp.getPostBlogResp().getBlogId());
		detail.setUserId(userProfile.getUserId());
		detail.setUserHeadPicUrl(userProfile.getUserLogo());
		detail.setUserName(userInfo.getNick());
		detail.setInLikeList(false);
		detail.setTotalLikeCount(0);
		detail.setTotalReplyCount(0);
		detail.setBlogContent(mEditText.getText().toString());
		if (mImageFile != null && mImageFile.length() > 0) {
			String url = ImageDownloader.Scheme.FILE.wrap(mImageFile
					.getAbsolutePath());
			List<String> imgs = new ArrayList<String>();
			imgs.add(url);
			detail.setBlogPicUrl(imgs);
		}
		detail.setBlogTime(System.currentTimeMillis());

		long flag = 0;
		// Gender 2 gives blog flag 1 and every other value gives 0.
		if (userInfo.getGender() == 2) {
			flag = 1;
		} else {
			flag = 0;
		}

		detail.setBlogFlag(flag);
		detail.setCityName(mCityName);
		detail.setLatitude(mLatitude);
		detail.setLongitude(mLongitude);

		// Tags are joined with "|", e.g. vocation "design", tag "music" and university "X" give
		// "design|music|X".
		StringBuffer buffer = new StringBuffer();
		buffer.append(userInfo.getVocation()).append("|")
				.append(userInfo.getTag()).append("|")
				.append(userInfo.getUniversity());
		detail.setBlogTags(buffer.toString());

		addDataToTopicList(detail);
	}

	// 初始化popWindow
	private void initPopWindow() {
		// Built once and cached in mPopWindow, so later opens reuse these views and
		// updatePopWindow has to push topic edits into them. The owner gets the editable layout
		// with description and more entries; other users get the owner name, owner picture and
		// topic name. Admin buttons are bound only when the logged-in user's flag has the admin
		// bit, so otherwise they stay null.
		if (mPopWindow == null) {
			UserProfile userProfile = LocalData.getUserProfile();
			long loginId = userProfile.getUserId();
			UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(
					String.valueOf(loginId));
			long ownerId = mTopicDetail.getOwnerUser().getId();
			if (ownerId == loginId) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(this);
				View contentView = mLayoutInflater.inflate(
						R.layout.pop_edt_topic_detail_layout, null);
				contentView.findViewById(R.id.lay_invite).setOnClickListener(
						this);
				contentView.findViewById(R.id.lay_followed)
						.setOnClickListener(this);
				contentView.findViewById(R.id.lay_topic_desc).setOnClickListener(
						this);
				contentView.findViewById(R.id.lay_more_attend)
						.setOnClickListener(this);
				// 修改圈子头像
				mImgNewTopic = (ImageView) contentView
						.findViewById(R.id.topic_icon);
				mTxtNewTopicDesc = (TextView) contentView
						.findViewById(R.id.topic_desc);
				// 圈子关注人数
				mTxtFollowNum = (TextView) contentView
						.findViewById(R.id.follow_num);
				mTxtNewTopicDesc.setText(mTopicDetail.getTopicDesc());
				mTxtFollowNum.setText(new StringBuilder().append(
						mTopicDetail.getTotalLikeUserCount()).toString());
				List<String> list = mTopicDetail.getPicUrl();
				if (list != null && list.size() > 0) {
					setImageView(mImgNewTopic, list.get(0), false);
				}

				if (FlagUtil.isFlagSet(userInfo.getUserFlag(),
						UserFlag.USER_FLAG_ADMIN.getNumber())) {
					contentView.findViewById(R.id.admin_btns).setVisibility(
							View.VISIBLE);
					mBtnSetBanner = (Button) contentView
							.findViewById(R.id.btn_set_banner);
					mBtnSetRecommend = (Button) contentView
							.findViewById(R.id.btn_set_recommend);
					mBtnSetOfficial = (Button) contentView
							.findViewById(R.id.btn_set_official);
					mBtnDelete = (Button) contentView
							.findViewById(R.id.btn_delete);
				}
				mPopWindow = new TopicDetailWindow(this, contentView,
						mViewPopWinBg);
			} else {
				LayoutInflater mLayoutInflater = LayoutInflater.from(this);
				View contentView = mLayoutInflater.inflate(
						R.layout.pop_topic_detail_layout, null);
				contentView.findViewById(R.id.lay_invite).setOnClickListener(
						this);
				contentView.findViewById(R.id.lay_followed)
						.setOnClickListener(this);
				ImageView mImgOwner = (ImageView) contentView
						.findViewById(R.id.holder_icon);
				TextView mTxtOwner = (TextView) contentView
						.findViewById(R.id.holder_name);

				mImgNewTopic = (ImageView) contentView
						.findViewById(R.id.topic_icon);
				TextView mTxtTopicName = (TextView) contentView
						.findViewById(R.id.topic_name);
				mTxtNewTopicDesc = (TextView) contentView
						.findViewById(R.id.topic_desc);
				// 圈子关注人数
				mTxtFollowNum = (TextView) contentView
						.findViewById(R.id.follow_num);
				mTxtNewTopicDesc.setText(mTopicDetail.getTopicDesc());
				mTxtFollowNum.setText(new StringBuilder().append(
						mTopicDetail.getTotalLikeUserCount()).toString());
				List<String> list = mTopicDetail.getPicUrl();
				if (list != null && list.size() > 0) {
					setImageView(mImgNewTopic, list.get(0), false);
				}
				// 圈主名称
				mTxtOwner.setText(mTopicDetail.getOwnerUser().getName());
				// 圈子名称
				mTxtTopicName.setText(mTopicDetail.getTopicName());
				setImageView(mImgOwner, mTopicDetail.getOwnerUser().getPicUrl(),
						true);

				if (FlagUtil.isFlagSet(userInfo.getUserFlag(),
						UserFlag.USER_FLAG_ADMIN.getNumber())) {
					contentView.findViewById(R.id.admin_btns).setVisibility(
							View.VISIBLE);
					mBtnSetBanner = (Button) contentView
							.findViewById(R.id.btn_set_banner);
					mBtnSetRecommend = (Button) contentView
							.findViewById(R.id.btn_set_recommend);
					mBtnSetOfficial = (Button) contentView
							.findViewById(R.id.btn_set_official);
					mBtnDelete = (Button) contentView
							.findViewById(R.id.btn_delete);
				}
				mPopWindow = new TopicDetailWindow(this, contentView,
						mViewPopWinBg);
			}

			// Labels start from the layout defaults and switch to the cancel form for each flag
			// already on. Delete is disabled while the topic is official, in the banner or
			// recommended.
			if (mBtnSetBanner != null) {
				if (mTopicDetail.isInBanner()) {
					mBtnSetBanner.setText(R.string.cancel_banner);
				}
				mBtnSetBanner.setOnClickListener(this);
				if (mTopicDetail.isInRecommend()) {
					mBtnSetRecommend.setText(R.string.cancel_recommend);
				}
				mBtnSetRecommend.setOnClickListener(this);
				if (FlagUtil.isFlagSet(mTopicDetail.getTopicFlag(),
						3)) {
					mBtnSetOfficial.setText(R.string.cancel_official);
				}
				mBtnSetOfficial.setOnClickListener(this);
				mBtnDelete.setOnClickListener(this);
				if (FlagUtil.isFlagSet(mTopicDetail.getTopicFlag(),
						3) || mTopicDetail.isInBanner()
						|| mTopicDetail.isInRecommend()) {
					mBtnDelete.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Shows a placeholder first, the head one or the big-image one, then loads the URL over it; an
	 * empty URL leaves the placeholder.
	 */
	private void setImageView(ImageView imageView, String url, boolean isHeader) {
		if (isHeader) {
			imageView.setImageResource(R.drawable.icon_head_no_img);
		} else {
			imageView.setImageResource(R.drawable.icon_big_image_default);
		}
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView);
		}

	}

	public void onTopicDetailWinHide() {
		mImgTitle.setImageResource(R.drawable.icon_topic_down_arrow);
	}

	private void showTopicDetailWin() {
		// Flips the title arrow, builds the window on first use and shows it anchored to the
		// header.
		mImgTitle.setImageResource(R.drawable.icon_topic_up_arrow);
		initPopWindow();
		mPopWindow.show(findViewById(R.id.lay_header), 0, 1);
	}

	private void addOrCancleFollowTopic() {
		// The follow button stays disabled until doFollowSuccess or doClientError re-enables it.
		// The request asks for the opposite of the current isInLikeList and carries the location
		// from processLocation.
		mViewRight.setEnabled(false);
		Builder reqBuilder = newCsMessageBuilder(Command.LIKE_TOPIC_REQ);
		LikeTopicReq.Builder likeTopicBuilder = reqBuilder
				.getLikeTopicReqBuilder();
		likeTopicBuilder.clear();
		likeTopicBuilder.setTopicId(mTopicDetail.getTopicId());
		likeTopicBuilder.setLatitude(mLatitude).setLongitude(mLongitude)
				.setCityName(mCityName).setPoiName(mPoiName);
		if (mTopicDetail.isInLikeList()) {
			likeTopicBuilder.setLike(false);
		} else {
			likeTopicBuilder.setLike(true);
		}
		sendMessage(reqBuilder);
	}

	private void takePicture() {
		// The current file is kept in mLastFile before a new temp file such as
		// camera-image-<millis>...jpg is created in the private cache directory. Its path goes to
		// the picture screen under request code 3008, which onActivityResult handles.
		try {
			Intent intent = new Intent(this, SettingHeadPicActivity.class);
			long time = System.currentTimeMillis();
			mLastFile = mImageFile;
			mImageFile = File.createTempFile("camera-image-" + time, ".jpg",
					FileUtil.getPrivateCacheDir());
			intent.putExtra("imgPath",
					mImageFile.getAbsolutePath());
			startActivityForResult(intent, 3008);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_title:
			if (mPopWindow != null && mPopWindow.isShow()) {
				LogUtil.i("TopicListActivity",
						"----mPopWindow.isShow() = " + mPopWindow.isShow()
								+ " mPopWindow = " + mPopWindow);
				mPopWindow.hide();
			} else {
				LogUtil.i("TopicListActivity", "----showTopicDetailWin()");
				showTopicDetailWin();
			}
			break;
		case R.id.lay_right:
			addOrCancleFollowTopic();
			break;
		case R.id.lay_topic_desc:
			gotoEditTopicDetail();
			mPopWindow.hide();
			break;
		case R.id.lay_more_attend:
			// Opens the blog detail for the fixed id given here.
			IntentUtil.gotoBlogDetail(this, 48425492008685568L, -1, false);
			mPopWindow.hide();
			break;
		case R.id.lay_followed:
			IntentUtil
					.gotoTopicFollowedList(this, mTopicDetail.getTopicId());
			mPopWindow.hide();
			break;
		// No break: the window is hidden and execution continues into share_out, which opens the
		// invite screen.
		case R.id.lay_invite:
			mPopWindow.hide();
		case R.id.share_out:
			IntentUtil.gotoInviteActivity(this, mTopicDetail, false);
			break;
		// All four admin buttons go through operateTopic, which tells them apart by view id.
		case R.id.btn_set_banner:
		case R.id.btn_set_recommend:
		case R.id.btn_set_official:
		case R.id.btn_delete:
			operateTopic(v.getId());
			break;
		case R.id.comment_edit:
			IntentUtil.gotoPostMultiImage(this, mTopicDetail.getTopicId(),
					mTopicDetail.getTopicName());
			break;
		case R.id.btn_send:
			// 检测是否有头像
			if (!CommonUtil.checkUserHeadPic()) {
				showSetImgDialog();
				return;
			}
			startPostBlog();
			break;
		case R.id.img_publish:
			// 检测是否有头像
			if (!CommonUtil.checkUserHeadPic()) {
				showSetImgDialog();
				return;
			}
			takePicture();
			break;
		default:
			break;
		}
	}

	private void startPostBlog() {
		// An empty or missing new picture falls back to the previous selection; an empty file is
		// deleted first.
		if (mImageFile == null || mImageFile.length() == 0) {
			if (mImageFile != null) {
				boolean flag = mImageFile.delete();
				LogUtil.e("TopicImage", "---最后一次选择文件为空删除文件--" + flag);
			}
			mImageFile = mLastFile;
		}

		// 如果即没有文字也没有照片
		if (mImageFile == null
				&& TextUtils.isEmpty(mEditText.getText().toString())) {
			Toast.makeText(this, R.string.ERR_SHARE_BLOG_CONTENT_EMPTY,
					Toast.LENGTH_SHORT).show();
		} else {
			// Disables the follow button for the length of the post; onPostExecute and the cancel
			// listener re-enable it.
			mViewRight.setEnabled(false);

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog
					.setTitle("发表中");
			mProgressDialog
					.setMessage("请稍候...");
			// Upload progress feeds this dialog; doAfterSendBlog sets it to this maximum just
			// before dismissing.
			mProgressDialog.setMax(120);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtil.e("MainLogFragment", "---progressDialog onCancel()--");
					mProgressDialog = null;
					mViewRight.setEnabled(true);
					if (mUploadTask != null) {
						mUploadTask.cancel(true);
						mUploadTask = null;
					}
				}
			});

			mProgressDialog.show();
			// A nonzero mPicId means the picture was already uploaded, so the post is sent again
			// without uploading. Otherwise an existing picture is uploaded first and onPostExecute
			// sends the post.
			if (0 == mPicId) {
				// 若有图片 再先上传图片获得picId
				if (mImageFile != null && mImageFile.length() > 0) {
					UserProfile user = LocalData.getUserProfile();
					mUploadTask = new ImageUploadTask(user.getUserId(),
							user.getSkey(), mImageFile.getAbsolutePath(),
							CsProtocol.PicPurpose.PIC_FOR_BLOG, this);
					mUploadTask.execute();
					return;
				} else {
					if (mImageFile != null) {
						boolean flag = mImageFile.delete();
						LogUtil.e("TopicImage", "---一直没有选择文件---" + flag);
					}
				}
			}
			postTextBlog();
		}
	}

	/**
	 * 发表帖子
	 */
	private void postTextBlog() {
		// Builds POST_BLOG_REQ from the profile's user id and session key, the editor text, the
		// picture id when nonzero, the topic id and the location fields. The answer arrives as
		// POST_BLOG_RESP in doAfterSendBlog.
		LogUtil.e("MainLogFragment", "---postBlog()---");
		UserProfile user = LocalData.getUserProfile();

		Builder reqBuilder = CsProtocol.CsMessage.newBuilder();
		reqBuilder.setCmd(CsProtocol.Command.POST_BLOG_REQ);
		reqBuilder.setUserId(user.getUserId());
		reqBuilder.setSessionKey(user.getSkey());

		PostBlogReq.Builder postBlogBuilder = reqBuilder
				.getPostBlogReqBuilder();
		postBlogBuilder.setBlogContent(mEditText.getText().toString());

		if (0 != mPicId) { // 用户有上传照片
			postBlogBuilder.addBlogPicId(mPicId);
		}
		postBlogBuilder.setTopicId(mTopicDetail.getTopicId());
		postBlogBuilder.setLatitude(mLatitude).setLongitude(mLongitude)
				.setCityName(mCityName).setPoiName(mPoiName);

		sendMessage(reqBuilder);
	}

	@Override
	protected void onDestroy() {
		// Stops the location service and unregisters the receiver added in onCreate.
		super.onDestroy();
		BaiduLocationUtil.stopLocationService();
		unregisterReceiver(mReceiver);
	}

	private void gotoEditTopicDetail() {
		// Request code 3018 returns the edited topic to onActivityResult, which refreshes the
		// header and window.
		Intent intent = new Intent(this, EditTopicActivity.class);
		intent.putExtra("topicDetail", mTopicDetail);
		startActivityForResult(intent, 3018);
	}

	private void operateTopic(int id) {
		// One builder serves all four operations: the command is replaced per button, and setFlag
		// is true when the button still shows the "set" label. Delete is sent only from the dialog
		// listener, which captures both final builders.
		final Builder reqBuilder = newCsMessageBuilder(Command.RECOMMEND_TOPIC_REQ);
		final OperateTopicReq.Builder operateReqBuilder = reqBuilder
				.getOperateTopicReqBuilder();
		operateReqBuilder.setTopicId(mTopicDetail.getTopicId());
		if (id == R.id.btn_set_banner) {
			reqBuilder.setCmd(Command.BANNER_TOPIC_REQ);
			if (getString(R.string.set_banner).equals(
					mBtnSetBanner.getText().toString())) {
				// 设置横幅
				operateReqBuilder.setSetFlag(true);
			} else {
				// 取消横幅
				operateReqBuilder.setSetFlag(false);
			}

		} else if (id == R.id.btn_set_recommend) {
			reqBuilder.setCmd(Command.RECOMMEND_TOPIC_REQ);
			if (getString(R.string.set_recommend).equals(
					mBtnSetRecommend.getText().toString())) {
				operateReqBuilder.setSetFlag(true);
			} else {
				operateReqBuilder.setSetFlag(false);
			}

		} else if (id == R.id.btn_set_official) {
			reqBuilder.setCmd(Command.OFFICIAL_TOPIC_REQ);
			if (getString(R.string.set_official).equals(
					mBtnSetOfficial.getText().toString())) {
				operateReqBuilder.setSetFlag(true);
			} else {
				operateReqBuilder.setSetFlag(false);
			}

		} else if (id == R.id.btn_delete) {
			// "确定" sits on the negative button and is the one that sends DELETE_TOPIC_REQ; the
			// positive "取消" button does nothing.
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("删除团子")
					.setMessage("确定删除此团子？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(
							"取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(
							"确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reqBuilder
											.setCmd(Command.DELETE_TOPIC_REQ);
									operateReqBuilder.setSetFlag(true);
									sendMessage(reqBuilder);
								}
							}).create();
			alertDialog.show();
			return;
		}
		sendMessage(reqBuilder);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; cancelled picks leave the temp file and current state as they
		// are.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3008:
				// Without result data the temp file created by takePicture is deleted.
				if (data == null) {
					if (mImageFile != null) {
						mImageFile.delete();
					}
					return;
				}
				int resCode = data.getIntExtra("head_type",
						0);
				mRequestCode = resCode;
				// 3: 拍照，4: 相册选图
				if (resCode == 3) {
					addImageView(mImageFile);
				} else if (resCode == 4) {
					Uri mUri = data.getData();
					LogUtil.e("TopicImage", "---相册选的图片---mUri = " + mUri);
					if (mUri != null) {
						String mImgpath = getImgPathByUri(mUri);
						// An album pick leaves the camera temp file unused, so it is deleted and
						// replaced by the file at the resolved path; an empty path leaves
						// mImageFile pointing at the deleted file.
						mImageFile.delete();
						if (!TextUtils.isEmpty(mImgpath)) {
							mImageFile = new File(mImgpath);
							addImageView(mImageFile);
						}
					}
				}
				break;
			case 3018:
				// 修改话题详情
				mTopicDetail = (LocalTopicDetail) data
						.getSerializableExtra("topicDetail");
				refreshUI();
				break;
			default:
				break;
			}
		}
	}

	// 添加一张图片

	private void addImageView(File file) {
		// Inflates a thumbnail sized by imageWidth and imageHeight, with a left margin on every
		// thumbnail after the first. It loads the picture at mImageFile's path, shows the strip
		// and enables send, and once one thumbnail exists the camera button is disabled. Its
		// delete control removes the thumbnail and hides the strip when none remain.
		if (file != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.topic_blog_img_layout,
					mLayImages, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.blog_img);
			final View delView = view.findViewById(R.id.lay_del_img);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.width = imageWidth;
			params.height = imageHeight;
			if (mLayImages.getChildCount() >= 1) {
				params.leftMargin = leftMargin;
			}
			imageView.setLayoutParams(params);
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(mImageFile
					.getAbsolutePath());
			BlosImageLoader.getImageLoader().displayImage(imageUrl, imageView);
			mLayImages.addView(view);
			mLayHorizontalScrollView.setVisibility(View.VISIBLE);
			mBtnSend.setEnabled(true);

			if (mLayImages.getChildCount() >= 1) {
				mImgCamera.setEnabled(false);
			}
			delView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mLayImages.removeView(view);
					if (mLayImages.getChildCount() == 0) {
						mLayHorizontalScrollView.setVisibility(View.GONE);
					}

				}
			});

		}

	}

	// 根据Uri获取图片地址
	private String getImgPathByUri(Uri uri) {
		// Reads the MediaStore DATA column for the URI. A missing row or any exception returns "",
		// and the cursor is closed in every case.
		String path = "";
		String column = MediaStore.Images.Media.DATA;
		String[] projection = { column };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndexOrThrow(column);
				path = cursor.getString(index);
			}
		} catch (Exception e) {
			// 查询失败时返回空路径
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	private void refreshUI() {
		// Called after the topic was edited: redraws the list header and updates the cached
		// window.
		setListViewHead();
		updatePopWindow();
	}

	private void updatePopWindow() {
		// Only the description and picture are updated; a window that was never built picks up the
		// new data when initPopWindow first runs.
		if (mPopWindow != null) {
			mTxtNewTopicDesc.setText(mTopicDetail.getTopicDesc());
			List<String> list = mTopicDetail.getPicUrl();
			if (list != null && list.size() > 0) {
				setImageView(mImgNewTopic, list.get(0), false);
			}
		}

	}

	// 进入设置用户头像界面
	private void setUserHead() {
		// Opens user settings with set_from 3010.
		Intent setIntent = new Intent(this, SettingInfoActivity.class);
		setIntent.putExtra("set_from",
				3010);
		startActivity(setIntent);
	}

	private void showSetImgDialog() {
		// Sets the dialog width to 80% of the first value from getScreenWH, e.g. 1080 gives 864.
		final Dialog dialog = new Dialog(this,
				R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);

		int[] wh = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, p);

		dialog.show();
	}

	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(this).inflate(
				R.layout.set_user_head_pic_dialog, null);
		// The confirm button opens user settings and then cancels the dialog.
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setUserHead();
				dialog.cancel();
			}
		});

		return lay;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus without a head picture brings up the set-picture dialog; losing focus does
		// nothing.
		if (!hasFocus) {
			return;
		}
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
			return;
		}
	}

	@Override
	public void onRefresh() {
		// Ignored until the first load succeeded. Clears isLoadMore so the refresh path wins and
		// reloads the topic before the list.
		if (isLoadSuccess) {
			isPullRefresh = true;
			isLoadMore = false;
			getTopicDetail();
		}
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// Must be set before the request so that beforeTime is added and the response is routed to
		// setListViewMoreData.
		isLoadMore = true;
		getTopicListByTopicId();
	}

	private void setLikeToBlog(LocalBlogDetail mBlogDetail) {
		// Asks for the opposite of the blog's current like state. Location comes from the last
		// known service fix, or from the stored user location when there is none, scaled by 10000
		// like the other requests.
		Builder reqBuilder = newCsMessageBuilder(Command.LIKE_BLOG_REQ);
		LikeBlogReq.Builder mLikeBlogBuilder = reqBuilder
				.getLikeBlogReqBuilder();
		mLikeBlogBuilder.clear();
		mLikeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
		if (mBlogDetail.isInLikeList()) {
			mLikeBlogBuilder.setLike(false);
		} else {
			mLikeBlogBuilder.setLike(true);
		}

		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			mLikeBlogBuilder.setLatitude((int) (location.getLatitude() * 10000));
			mLikeBlogBuilder.setLongitude((int) (location.getLongitude() * 10000));
			mLikeBlogBuilder.setCityName(location.getCity());
			mLikeBlogBuilder.setPoiName(location.getAddrStr());
		}else{
			UserLocation userLocation = LocalData.getUserLocation();
			mLikeBlogBuilder.setCityName(userLocation.getCityName());
			mLikeBlogBuilder.setLatitude((int) (userLocation.getLatitude() * 10000));
			mLikeBlogBuilder.setLongitude((int) (userLocation.getLongtitude() * 10000));
			mLikeBlogBuilder.setPoiName(userLocation.getAddress());
		}
		
		sendMessage(reqBuilder);
	}

	// 点击赞
	@Override
	public void onLike(LocalBlogDetail blogDetail) {
		// 检测是否有头像
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		} else {
			// The entry is stored so updateLikeNum can find this object; another tap on the same
			// blog overwrites it.
			if (map == null) {
				map = new HashMap<Long, LocalBlogDetail>();
			}
			setLikeToBlog(blogDetail);
			map.put(blogDetail.getBlogId(), blogDetail);
		}
	}

	private class TopicListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adds the blog from the "blogDetail" extra to the top of the list, after a flag-7
			// first blog if there is one.
			if (intent.getAction().equals("com.zaldario.app.action.POST_BLOG_SUCCESS")) {
				LocalBlogDetail blogDetail = (LocalBlogDetail) intent
						.getSerializableExtra("blogDetail");
				addDataToTopicList(blogDetail);
			}
		}
	}

	@Override
	public void onProgressUpdate(Integer... percent) {
		// The upload task reports values against the dialog maximum of 120; updates after cancel
		// are dropped because the dialog is null.
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(percent[0]);
		}
	}

	@Override
	public void onPostExecute(CsMessage resp) {
		// Clears the task and re-enables the follow button. A failed upload closes the dialog and
		// shows the error. A successful one stores the picture id and URL and sends the post.
		mUploadTask = null;
		mViewRight.setEnabled(true);
		if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Toast.makeText(this,
					getErrorString(resp.getCommonResp().getResult()),
					Toast.LENGTH_LONG).show();
		} else {
			mPicId = resp.getUploadPicResp().getPicId();
			mPicUrl = resp.getUploadPicResp().getPicUrl();
			// Only camera pictures (head_type 3) are moved to the cache file for the returned URL;
			// if the rename fails the original file is kept.
			if (mImageFile != null && mRequestCode == 3) {
				File newFile = ImageFileCache.getCacheFile(mPicUrl);
				if (mImageFile.renameTo(newFile)) {
					mImageFile = newFile;
				}
			}
			postTextBlog();
		}
	}

	@Override
	public void onCancelled() {

	}

	// 保存到topiclist（本地显示）
	private void addDataToTopicList(LocalBlogDetail blogDetail) {
		// Without an adapter a new one is created over this single blog. Otherwise the blog goes
		// to position 1 when the first blog has flag bit 7, is handed to insertItem in other
		// cases, and replaces an empty list, hiding the no-data view.
		List<LocalBlogDetail> blogList = new ArrayList<LocalBlogDetail>();
		blogList.add(blogDetail);
		if (mAdapter == null) {
			// 设置nodata为Gone
			mViewNoData.setVisibility(View.GONE);
			mAdapter = new TopicDetailAdapter(this, blogList, this, false);
			mListView.setAdapter(mAdapter);
		} else {
			List<LocalBlogDetail> list = mAdapter.getListData();
			if (list != null && !list.isEmpty()) {
				LocalBlogDetail firstBlog = list.get(0);
				if (FlagUtil.isFlagSet(firstBlog.getBlogFlag(),
						7)) {
					list.add(1, blogDetail);
				} else {
					mAdapter.insertItem(blogDetail);
				}
			} else {
				// 设置nodata为Gone
				mViewNoData.setVisibility(View.GONE);
				mAdapter.setListData(blogList);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

}
