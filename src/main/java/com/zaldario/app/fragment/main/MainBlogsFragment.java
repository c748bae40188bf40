/*
 * Shows the main feed of blog posts in a pull-to-refresh list and keeps it in step with the server
 * and with other screens. A first load asks the server for the full ordered list of blog ids plus
 * the first page of details. The ids are kept so that later pages of up to 20 details can be
 * requested by position as the user scrolls. Pull-to-refresh resends the request from the saved
 * end time with the ids already shown, so shown blogs are updated and new ones inserted. Like
 * toggles are sent as requests and applied when the answer arrives, while a broadcast receiver
 * applies likes, replies, deletions and new-message counts reported elsewhere; every server answer
 * comes through handleCsMessage.
 */
package com.zaldario.app.fragment.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.SearchFriendActivity;
import com.zaldario.app.activity.ShareOrReportPopMenu;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogIdInfo;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.custom.adapter.BlogAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blos首页面Fragment
 */
public class MainBlogsFragment extends BaseFragment implements BlogAdapter.OnLikeCallback,
		PullRefreshListView.OnRefreshLoadingMoreListener {
	public static final int MSG_MOVE = 6;
	private static final String TAG = "MainBlogsFragment";
	
	
	private View mViewNew;
	private ImageView mFromImgView;
	private TextView mTxtNew;
	private BroadcastReceiver mRefreshReceiver;

	private PullRefreshListView mListView;
	private BlogAdapter mBlogAdapter;
	/**
	 * Full ordered id list of the feed, taken from InitDataUtil after each id-list response;
	 * loadMoreData indexes into it by the adapter's current count, and setLoadMoreData compares
	 * its size with the shown count to decide whether more pages remain.
	 */
	private List<LocalBlogIdInfo> mBlogIdList;

	/** 是否是下拉刷新 */
	private boolean mPullRefresh = false;
	/**本地缓存已发送到服务器的动态  */
	private List<LocalBlogDetail> mSendedList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.fragment_main_blogs,
				container, false);
		// The receiver is registered here and unregistered in onDestroy, so these two calls must
		// stay paired or the activity leaks it or throws on unregister.
		mRefreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.BLOG_LIKE");
		filter.addAction("com.zaldario.app.action.BLOG_REPLY");
		filter.addAction("com.zaldario.app.action.DEL_BLOG_SUC");
		filter.addAction("com.zaldario.app.action.NEW_USER_AFFAIR");
		// From Android 13 on, a dynamically registered receiver must declare whether it is
		// exported; NOT_EXPORTED limits it to broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mRefreshReceiver, filter);
		}
		initView(newView,inflater);
		// The first load is only sent with a live session; if it does not succeed, onHiddenChanged
		// retries it the next time the fragment is shown.
		if (CommonUtil.isSessionAlive()) {
	    	loadNewBlogList();
	    }
		return newView;
	}

	private void initView(View view, LayoutInflater inflater) {
		mListView = (PullRefreshListView) view.findViewById(R.id.content_list);
		cancleListViewFadingEdge();
		mViewNew = view.findViewById(R.id.home_top_lay);
		mFromImgView = (ImageView) view.findViewById(R.id.from_image);
		mTxtNew = (TextView) mViewNew.findViewById(R.id.txt_home_new);
		mViewNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readNewAffair();
				
			}
		});
		// The unread count and sender picture are read from the "affair" preferences so the banner
		// is correct on creation, before any NEW_USER_AFFAIR broadcast arrives; with a count of 0
		// the banner is hidden.
		SharedPreferences pref = mActivity.getSharedPreferences("affair", Context.MODE_MULTI_PROCESS);
		long count = pref.getLong("new_affair_num", 0);
		String url = pref.getString("new_affair_pic", "");
		LogUtil.d(TAG, "New affair count " + count);
		if (count > 0) {
			mTxtNew.setText(count + "条新消息");
			// The launcher icon is set first as a placeholder and is only replaced if the image
			// loads and its bitmap has not been recycled.
			mFromImgView.setImageResource(R.drawable.ic_launcher);
			if (!TextUtils.isEmpty(url)) {
				BlosImageLoader.getImageLoader().displayImage(url,
						mFromImgView, new BlosImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null && !loadedImage.isRecycled()) {
									mFromImgView.setImageBitmap(loadedImage);
								}
							}
						});
			}
			mViewNew.setVisibility(View.VISIBLE);
		} else {
			mViewNew.setVisibility(View.GONE);
		}
	}
	
	private void readNewAffair() {
		IntentUtil.gotoNewsActivity(mActivity);
		
	}

	/**
     * 消除ListView拖拽后底部的渐变色，针对api >= 9
     */
    private void cancleListViewFadingEdge(){
		if (Build.VERSION.SDK_INT >= 9) {
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
    
    
    /**
     * Builds the id-list request used by both the first load and pull-to-refresh; which handler
     * reads the answer is decided by mPullRefresh when the response arrives.
     */
    private void loadNewBlogList() {
    	long beginTime = 0l;
    	// A first load starts from time 0, while a refresh starts from the end time saved by the
    	// last id-list response, or Long.MAX_VALUE if none was ever saved.
    	if (mPullRefresh) {
    		SharedPreferences sPref = mActivity.getSharedPreferences(
    				"user", Context.MODE_PRIVATE);
    		beginTime = sPref.getLong("end_time", Long.MAX_VALUE);
    	}
    	LogUtil.e("devtag", "---下拉刷新开始时间--beginTime = " + beginTime);
        CsProtocol.CsMessage.Builder reqBuilder = 
        		mActivity.newCsMessageBuilder(CsProtocol.Command.GET_BLOG_ID_LIST_REQ);
        CsProtocol.GetBlogIdListReq.Builder getBlogIdListBuilder = reqBuilder
				.getGetBlogIdListReqBuilder();

		getBlogIdListBuilder.clear();
		getBlogIdListBuilder.setType(CsProtocol.BlogListType.BLOG_LIST_MAIN_ALL);
		getBlogIdListBuilder
				.setBeginTime(beginTime);
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			// Coordinates are sent as fixed-point ints in units of 1/10000 degree, truncated
			// toward zero: a latitude of 31.23456 becomes 312345.
			getBlogIdListBuilder.setLatitude((int)(location.getLatitude() * 1E4));
			getBlogIdListBuilder.setLongitude((int)(location.getLongitude() * 1E4));
		} else {
			getBlogIdListBuilder.setLatitude(0).setLongitude(0);
		}
		
		// Up to the first 20 blogs already shown are sent as refresh ids so the response can carry
		// their current state; pullRefreshData matches them back by id.
		if (mBlogAdapter != null) {
			List<LocalBlogDetail> list = mBlogAdapter.getListData();
			int count = 0;
			if (list != null) {
				for (LocalBlogDetail blogDetail : list) {
					getBlogIdListBuilder.addRefreshBlogId(blogDetail.getBlogId());
					count ++;
					if (count >= 20) {
						break;
					}
				}
			}
			
		}
		
		sendMessage(reqBuilder);
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@SuppressLint("SimpleDateFormat")
	private String getTimeDesc(long utcTime) {
		String desc;
		long now = System.currentTimeMillis();
		if (now - utcTime <= 5 * 60 * 1000) {
			desc = getString(R.string.time_desc_just_now);
		} else if (now - utcTime < 60 * 60 * 1000) {
			desc = (now - utcTime) / 1000 / 60 + getString(R.string.time_desc_minutes_ago);
		} else if (now - utcTime < 24 * 60 * 60 * 1000) {
			desc = (now - utcTime) / 1000 / 60 / 60 + getString(R.string.time_desc_hours_ago);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_desc_format));
			desc = sdf.format(new Date(utcTime));
		}
		return desc;
	}

	/**
	 * Handles the first-load answer: saves the end time for later refreshes, stores the full id
	 * list, shows the first page and sets whether the list can load more.
	 */
	private void onLoadNewBlogList(CsProtocol.CsMessage resp) {
		if (!resp.hasGetBlogIdListResp()) {
			printLoadFailLog(resp);
		} else {
			// This flag lives in BaseFragment; setting it stops onHiddenChanged from repeating the
			// first load.
			isLoadSuccess = true;
			long endTime = resp.getGetBlogIdListResp().getEndTime();
			SharedPreferences sPref = mActivity.getSharedPreferences(
					"user", Context.MODE_PRIVATE);
			sPref.edit().putLong("end_time", endTime).commit();
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp
					.getGetBlogIdListResp().getBlogList());
			
			if (list != null && list.size() > 0) {
				//保存列表的所有blogId
				List<LocalBlogIdInfo> blogIdList = ClassTransFormUtil.registerBlogIdInfo(resp
						.getGetBlogIdListResp().getBlogIdList());
				InitDataUtil.getInstance(mActivity).setBlogIdInfos(blogIdList);
				mBlogIdList = InitDataUtil.getInstance(mActivity).getBlogIdInfos();

				mListView.removeLoadMoreView();
				// More pages exist when fewer details came back than ids: 20 details against 100
				// ids adds the load-more footer. The footer is removed first so it is never added
				// twice.
				if (list.size() < mBlogIdList.size()) {
					mListView.setHasMore(true);
					mListView.addLoadMoreView();
				} else {
					mListView.setHasMore(false);
				}
				mBlogAdapter = new BlogAdapter(mActivity, list, this);
				mListView.setAdapter(mBlogAdapter);
				mListView.setOnRefreshListener(this);	
			} else {
				// With no blogs in the answer, the list is bound to the existing adapter, which is
				// null if no load has succeeded yet.
				mListView.setAdapter(mBlogAdapter);
			}
		}

	}


	/**
	 * Handles a refresh answer. Blogs already shown are kept only if the server returned them in
	 * the refresh list, with their fields overwritten from it; the rest are dropped. New blogs are
	 * then added, after removing local copies of ones this user just posted.
	 */
	private void pullRefreshData(CsProtocol.CsMessage resp) {
		if (!resp.hasGetBlogIdListResp()) {
			printLoadFailLog(resp);
			mListView.onRefreshComplete();
			// The flag must be cleared on both paths; otherwise the next first-load answer would
			// be routed here.
			mPullRefresh = false;
		} else {
			/**
			 * 保存下拉刷新时的结束时间(获取动态列表的下一个开始时间)
			 */
			long endTime = resp.getGetBlogIdListResp().getEndTime();
			SharedPreferences sPref = mActivity.getSharedPreferences(
					"user", Context.MODE_PRIVATE);
			sPref.edit().putLong("end_time", endTime).commit();
			LogUtil.e("devtag", "---pullRefreshData()--保存endTime = " + endTime);
			if (resp.getGetBlogIdListResp().getRefreshBlogCount() > 0) {
				//将已显示的动态中位于刷新的动态列表中的动态刷新
				Map<Long, CsProtocol.BlogDetail> refreshMap = new HashMap<Long, CsProtocol.BlogDetail>();
				for (CsProtocol.BlogDetail blog : resp.getGetBlogIdListResp()
						.getRefreshBlogList()) {
					refreshMap.put(blog.getBlogId(), blog);
				}
				List<LocalBlogDetail> refreshBlogs = new ArrayList<LocalBlogDetail>();
				// Matching blogs are collected before the adapter's list is cleared, so the same
				// objects are re-added by addNews in their existing order.
				for (LocalBlogDetail blog : mBlogAdapter.getListData()) {
					CsProtocol.BlogDetail newBlog = refreshMap.get(blog.getBlogId());
					if (newBlog != null) {
						blog.setBlogFlag(newBlog.getBlogFlag());
						// Name and head picture are only overwritten when present in the answer;
						// the counts, like flag, tags, reply and like lists are always replaced.
						if (newBlog.hasUserName()) {
							blog.setUserName(newBlog.getUserName());
						}
						if (newBlog.hasUserHeadPicUrl()) {
							blog.setUserHeadPicUrl(newBlog.getUserHeadPicUrl());
						}
						blog.setTotalLikeCount(newBlog.getTotalLikeCount());
						blog.setTotalReplyCount(newBlog.getTotalReplyCount());
						blog.setInLikeList(newBlog.getInLikeList());
						blog.setBlogTags(newBlog.getBlogTags());
						blog.setMovingReply(ClassTransFormUtil.registerReply(newBlog
								.getMovingReplyList()));
						blog.setLike(ClassTransFormUtil.registerBlogLike(newBlog.getLikeList()));
						refreshBlogs.add(blog);
					}
				}
				mBlogAdapter.getListData().clear();
				mBlogAdapter.addNews(refreshBlogs);
			} else {
				mBlogAdapter.getListData().clear();
			}

			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp
					.getGetBlogIdListResp().getBlogList());
			if (list != null && list.size() > 0) {
				List<LocalBlogIdInfo> blogIdList = ClassTransFormUtil.registerBlogIdInfo(resp
						.getGetBlogIdListResp().getBlogIdList());
				InitDataUtil.getInstance(mActivity).addBlogIdList(blogIdList);
				mBlogIdList = InitDataUtil.getInstance(mActivity).getBlogIdInfos();
				
				// Runs before insertData so a post added locally by onRefresh(Intent) and now
				// returned by the server is not shown twice.
				filterCacheData(list);
				mBlogAdapter.insertData(list);
				mBlogAdapter.notifyDataSetChanged();
			} else {
				mBlogAdapter.notifyDataSetChanged();
			}

			mListView.onRefreshComplete();
			mPullRefresh = false;
		}

	}

	/**
	 * Removes from both the local sent cache and the adapter's list every cached post whose id
	 * appears in the pulled list. The check is a nested loop over both lists; nothing happens if
	 * either list is null. removeAll matches by equals, so adapter entries are removed only when
	 * they equal the cached objects.
	 */
	private void filterCacheData(List<LocalBlogDetail> pullList) {
		List<LocalBlogDetail> delList = null;
		if (mSendedList != null && pullList != null) {
			for (LocalBlogDetail localBlogDetail : pullList) {
				long blogId = localBlogDetail.getBlogId();
				for (LocalBlogDetail blogDetail : mSendedList) {
					if (blogId == blogDetail.getBlogId()) {
						if (delList == null) {
							delList = new ArrayList<LocalBlogDetail>();
						}
						delList.add(blogDetail);
					}
				}
			}
		}
		if (delList != null) {
			mSendedList.removeAll(delList);
			mBlogAdapter.getListData().removeAll(delList);
		}
		
	}

	/**
	 * Shows a long toast: the mapped error text plus the raw error when the response has a common
	 * result, otherwise the response's command.
	 */
	private void printLoadFailLog(CsProtocol.CsMessage resp) {
		if (resp.hasCommonResp()) { // 有错误码,打印错误码
			Toast.makeText(
					mActivity,
					mActivity.getErrorString(resp.getCommonResp().getResult())
							+ " DEBUG:" + resp.getCommonResp().getError(),
					Toast.LENGTH_LONG).show();
		} else { // 没有错误码,打印协议码
			Toast.makeText(mActivity,
					"Unknown reponse. cmd:" + resp.getCmd(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Handles a load-more page. The footer is finished with -1 when the answer has no page or an
	 * empty one, 0 when every id is now shown, and 1 when ids remain.
	 */
	private void setLoadMoreData(CsProtocol.CsMessage resp) {

		if (!resp.hasGetBlogListResp()) { 
			mListView.onLoadMoreComplete(-1);
		} else {
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp
					.getGetBlogListResp().getBlogList());
			if (list != null && list.size() > 0) {
				LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
				// A trailing entry with blog id 0 is dropped before counting, so it is neither
				// shown nor counted as a loaded blog.
				if (lastBlogDetail.getBlogId() == 0l) {
					list.remove(lastBlogDetail);
				}
				
				// getCount is read before addNews, so the sum is the shown count after this page:
				// 40 shown plus 20 new against 60 ids means no more pages.
				if (mBlogAdapter.getCount() + list.size() >= mBlogIdList.size()) {
					mListView.setHasMore(false);
					mListView.onLoadMoreComplete(0);
				} else {
					mListView.setHasMore(true);
					mListView.onLoadMoreComplete(1);
				}
				mBlogAdapter.addNews(list);
				mBlogAdapter.notifyDataSetChanged();

			} else {
				printLoadFailLog(resp);
				mListView.onLoadMoreComplete(-1);
			}
		}
	}

	/**
	 * When offline, only a failed load-more gets a response (ending the footer) and no toast is
	 * shown; with a network, the error is shown as a toast.
	 */
	private void doClientError(CsProtocol.CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(mActivity)) {
			if (resp.getCmd() == CsProtocol.Command.GET_BLOG_LIST_RESP) {
				mListView.onLoadMoreComplete(-1);
			}
		} else {
			printLoadFailLog(resp);
		}
		
	}
    
	/**
	 * Applies the server's like state to the blog stored in map by onLike. The local state only
	 * changes when it differs from the server's, so a like already applied by a broadcast is not
	 * counted twice.
	 */
	private void updateLikeNum(CsProtocol.CsMessage resp) {
		if (!resp.hasLikeBlogResp()) {
			printLoadFailLog(resp);
		} else {
			boolean like = resp.getLikeBlogResp().getCurrentLike();
			long blogId = resp
					.getLikeBlogResp().getBlogId();
			LocalBlogDetail localDetai = map.get(blogId);
			if (like) {
				if (!localDetai.isInLikeList()) {
					addBlogLike(localDetai);
				}
			} else {
				if (localDetai.isInLikeList()) {
					delBlogLike(localDetai);
				}
			}
			mBlogAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the blog as liked by the current user, adds one to its like count and puts a like
	 * entry for the user, stamped now, at the front of its like list, creating the list if it was
	 * null.
	 */
	private void addBlogLike(LocalBlogDetail localDetai) {
		localDetai.setInLikeList(true);
		int num = localDetai.getTotalLikeCount();
		localDetai
				.setTotalLikeCount(num + 1);	
		UserProfile userProfile = LocalData.getUserProfile();
		List<LocalBlogLike> likeList = localDetai.getLike();
		if (likeList == null) {
			likeList = new ArrayList<LocalBlogLike>();
		}
		LocalBlogLike blogLike = new LocalBlogLike();
		blogLike.setUserId(userProfile.getUserId());
		blogLike.setUserName(userProfile.getUserName());
		blogLike.setUserHeadPicUrl(userProfile.getUserLogo());
		blogLike.setLikeTime(System.currentTimeMillis());
		likeList.add(0, blogLike);
		localDetai.setLike(likeList);
	}
	
	
	
	/**
	 * Reverses addBlogLike: clears the flag, subtracts one and removes the first like entry whose
	 * user id matches the current user.
	 */
	private void delBlogLike(LocalBlogDetail localDetai) {
		localDetai.setInLikeList(false);
		int num = localDetai.getTotalLikeCount();
		localDetai
				.setTotalLikeCount(num - 1);
		UserProfile userProfile = LocalData.getUserProfile();
		List<LocalBlogLike> likeList = localDetai.getLike();
		if (likeList != null) {
			for (LocalBlogLike localBlogLike : likeList) {
				if (localBlogLike.getUserId() == userProfile.getUserId()) {
					likeList.remove(localBlogLike);
					// Leaving the for-each right after remove is needed, since continuing to
					// iterate a list changed this way throws ConcurrentModificationException.
					break;
				}
			}
		}
		localDetai.setLike(likeList);
	}
    
    @Override
    public void handleCsMessage(int msgWhat, int msgArg, CsProtocol.CsMessage resp) {
        super.handleCsMessage(msgWhat, msgArg, resp);
        CsProtocol.Command cmd = resp.getCmd();
        // Responses this fragment does not handle fall through to default and are left to the
        // superclass call above.
        switch (cmd) {
        case CLIENT_ERROR: {
        	doClientError(resp);
			break;
		}
        
        case GET_BLOG_LIST_RESP:
        	setLoadMoreData(resp);
            break;
        case LIKE_BLOG_RESP:
        	updateLikeNum(resp);
            break;
        case GET_BLOG_ID_LIST_RESP:
        	// Both loads use the same command, so the pull-refresh flag set in onRefresh is the
        	// only way to tell a refresh answer from a first-load answer.
        	if (mPullRefresh) {
        		pullRefreshData(resp);
        	} else {
        		onLoadNewBlogList(resp);
        	}
        	break;
        default:
        	break;
        }

    }

    @Override
	public void onDestroy(){
		super.onDestroy();
		mActivity.unregisterReceiver(mRefreshReceiver);
		
	}

    /**
     * 执行加载更多动态详细信息的方法
     */
    private void loadMoreData() {
    	CsProtocol.CsMessage.Builder reqBuilder = mActivity
    			.newCsMessageBuilder(CsProtocol.Command.GET_BLOG_LIST_REQ);
        CsProtocol.GetBlogListReq.Builder getBlogListReq = reqBuilder
                .getGetBlogListReqBuilder();
        getBlogListReq.clear();
        //获取更多动态列表时的动态Id
        List<Long> list = new ArrayList<Long>();
        int size = mBlogAdapter.getCount();
        for (int i = size; i < size + 20 && i < mBlogIdList.size(); i ++) {
        	LocalBlogIdInfo blogIdInfo = mBlogIdList.get(i);
        	if (blogIdInfo != null) {
        		list.add(blogIdInfo.getBlogId());
        	}
        }
        
        if (list.size() > 0) {
        	getBlogListReq.addAllBlogId(list);
            //是否需要返回回复列表
            getBlogListReq.setNeedReplyList(true);
            //是否需要返回赞列表
            getBlogListReq.setNeedLikeList(true);
    		
            sendMessage(reqBuilder);
        }


    }

    @Override
	public void onHiddenChanged(boolean hidden){
    	super.onHiddenChanged(hidden);
    	LogUtil.e(TAG, "----onHiddenChanged()--hiden = " + hidden);
    	// Retries the first load when the fragment becomes visible and no id-list answer has yet
    	// succeeded.
    	if (!hidden && !isLoadSuccess) {
    		loadNewBlogList();
    	}
    	
    }

	@Override
	public void onLike(LocalBlogDetail blogDetail) {
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		} else {
			if (map == null) {
				map = new HashMap<Long, LocalBlogDetail>();
			}
			setLikeToBlog(blogDetail);
			map.put(blogDetail.getBlogId(), blogDetail);
		}
		
	}
	
	/**
	 * Blogs the user has sent like requests for, keyed by blog id; created lazily on the first
	 * like and read by updateLikeNum.
	 */
	private Map<Long, LocalBlogDetail> map; 
	
	/**
	 * Sends a toggle: like=false if the blog is already in the user's like list, true otherwise.
	 * Local state is not changed here, only in updateLikeNum.
	 */
	private void setLikeToBlog(LocalBlogDetail mBlogDetail){
		 CsProtocol.CsMessage.Builder reqBuilder = 
				 mActivity.newCsMessageBuilder(CsProtocol.Command.LIKE_BLOG_REQ);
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
	    	 likeBlogBuilder.setLatitude((int)(location.getLatitude() * 1E4));
	    	 likeBlogBuilder.setLongitude((int)(location.getLongitude() * 1E4));
	    	 likeBlogBuilder.setCityName(location.getCity());
	    	 likeBlogBuilder.setPoiName(location.getAddrStr());
	     } else {
	    	 // Without a recent fix, the saved user location supplies city, address and
	    	 // coordinates, scaled by 1E4 like the fix.
	    	 UserLocation userLocation = LocalData.getUserLocation();
	    	 likeBlogBuilder.setCityName(userLocation.getCityName());
	    	 likeBlogBuilder.setLatitude((int)(userLocation.getLatitude() * 1E4));
	    	 likeBlogBuilder.setLongitude((int)(userLocation.getLongtitude() * 1E4));
	    	 likeBlogBuilder.setPoiName(userLocation.getAddress());
	     }
	     
    	 sendMessage(reqBuilder);
	}
	
	private void setUserHead() {
		Intent setIntent = new Intent(mActivity, SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}
	
	private void showSetImgDialog() {
		final Dialog dialog = new Dialog(mActivity, R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		int[] wh = CommonUtil.getScreenWH(mActivity);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// The dialog width is 80% of the first value returned by getScreenWH, truncated: 1080
		// gives 864.
		p.width = (int)(wh[0] * 0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}
	
	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(mActivity).inflate(
				R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens settings to set a head picture and closes the dialog.
				setUserHead();
				dialog.cancel();
			}
		});
		return lay;	
	}

	/**
     * 更新点赞、回复、删除动态及新消息提示
     */
    private class RefreshReceiver extends  BroadcastReceiver{

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		LogUtil.d(TAG, "onReceive " + action);
    		if ("com.zaldario.app.action.BLOG_LIKE".equals(action)) {
    			long blogId = intent.getLongExtra("blogId", 0);
    			boolean like = intent.getBooleanExtra("blogLike", false);
    			// Unlike updateLikeNum, the broadcast's like state is applied without comparing it
    			// to the blog's current flag; blogs not shown are ignored.
    			LocalBlogDetail localDetail = getLikedBlogDetail(blogId);
    			if (localDetail != null) {
    				if (like) {
    					addBlogLike(localDetail);
        			} else {
        				delBlogLike(localDetail);
        			}
    				mBlogAdapter.notifyDataSetChanged();
    			} 
    		} else if ("com.zaldario.app.action.BLOG_REPLY".equals(action)) {
    			LocalReply reply = (LocalReply) intent
    					.getSerializableExtra("blogReply");
    			long blogId = intent.getLongExtra("blogId", 0);
    			int replyNum = intent.getIntExtra("blogReplyNum", 0);
    			LocalBlogDetail localDetail = getLikedBlogDetail(blogId);
    			if (localDetail != null) {
    				// The reply count is taken from the broadcast rather than incremented, and the
    				// reply is added only if the blog is shown.
    				localDetail.setTotalReplyCount(replyNum);
    				addReply(localDetail, reply);
    			}	    			
    		} else if ("com.zaldario.app.action.DEL_BLOG_SUC".equals(action)) {
    			long blogId = intent.getLongExtra("blogId", 0);
    			// Id 0 is the default when the extra is missing, so it is treated as no blog.
    			if (blogId != 0) {
    				delBlogSuccess(blogId);
				}
    			
				
			}
    		else if ("com.zaldario.app.action.NEW_USER_AFFAIR".equals(action)) {
				// Same banner logic as initView, but the count and picture come from the broadcast
				// instead of preferences.
				long count = intent.getLongExtra("count", 0);
				LogUtil.d(TAG, "New affair count " + count);
				if (count > 0) {
					mTxtNew.setText(count + "条新消息");
					String url = intent.getStringExtra("picUrl");
					mFromImgView.setImageResource(R.drawable.ic_launcher);
					if (!TextUtils.isEmpty(url)) {
						BlosImageLoader.getImageLoader().displayImage(url, mFromImgView, new BlosImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (loadedImage != null && !loadedImage.isRecycled()) {
									mFromImgView.setImageBitmap(loadedImage);
								}
							}
						});
					}
					mViewNew.setVisibility(View.VISIBLE);
				} else {
					mViewNew.setVisibility(View.GONE);
				}
			}
    	}

    }

    /**
     * Linear search over the adapter's items by id; returns null when there is no adapter or no
     * match.
     */
    private LocalBlogDetail getLikedBlogDetail(long blogId) {
    	if (mBlogAdapter == null) {
    		return null;
    	}
    	int length =  mBlogAdapter.getCount();
    	for (int i = 0; i < length; i++) {
			LocalBlogDetail blogDetail = (LocalBlogDetail) mBlogAdapter
					.getItem(i);
			if (blogId == blogDetail.getBlogId()) {
				return blogDetail;
			}

		}
    	return null;
    }

	/**
	 * Puts the reply first and sets the same list as both the static and the moving replies. A
	 * null reply changes nothing and does not refresh the adapter.
	 */
	private void addReply(LocalBlogDetail blogDetail, LocalReply reply) {
			List<LocalReply> list = blogDetail.getStaticReply();
			if (list == null) {
				list = new ArrayList<LocalReply>();
			}
			if (reply != null) {
				list.add(0, reply);
				blogDetail.setStaticReply(list);
				blogDetail.setMovingReply(list);
				mBlogAdapter.notifyDataSetChanged();
			}
	}
	
	// 删除动态成功后要去除该动态
	private void delBlogSuccess(long blogId) {
		if (mBlogAdapter == null) {
			return;
		}
		List<LocalBlogDetail> list = mBlogAdapter.getListData();
		LocalBlogDetail blogDetail = null;
		for (int i = 0; i < list.size(); i++) {
			LocalBlogDetail item = list.get(i);
			if (item.getBlogId() == blogId) {
				blogDetail = item;
				break;
			}
		}
		if (blogDetail != null) {
			list.remove(blogDetail);
			if (mSendedList != null && mSendedList.contains(blogDetail)) {
				mSendedList.remove(blogDetail);
			}
		}
		
		mBlogAdapter.notifyDataSetChanged();
		
		List<LocalBlogIdInfo> blogInfoList = InitDataUtil.getInstance(mActivity).getBlogIdInfos();
		LocalBlogIdInfo blogIdInfo = null;
		for (int i = 0; i < blogInfoList.size(); i++) {
			LocalBlogIdInfo info = blogInfoList.get(i);
			if (blogId == info.getBlogId()) {
				blogIdInfo = info;
				break;
			}
		}
		
		if (blogIdInfo != null) {
			blogInfoList.remove(blogIdInfo);
		}
		
	}

	/**
     * 分享或举报
     * @param blogDetail
     */
	@Override
	public void onShareOrReport(LocalBlogDetail blogDetail) {
		// Sends the blog with the intent and starts the menu for a result; onActivityResult only
		// passes the result to the superclass.
		Intent intent = new Intent(mActivity, ShareOrReportPopMenu.class);
		intent.putExtra("blogDetail", blogDetail);
		intent.putExtra("set_from", 1);
		startActivityForResult(intent, 3016);
	}

	@Override
	public void onRefresh() {
		// The flag must be set before the request, since handleCsMessage reads it when the answer
		// arrives to pick pullRefreshData.
		mPullRefresh = true;
		
		loadNewBlogList();
		
	}

	@Override
	public void onLoadMore() {
		loadMoreData();
	}

	@Override
	public void onClickTitleBar() {
		mListView.smoothScrollToPosition(0);
	}

	@Override
	public void onRightClick(View v) {
		Intent intent = new Intent(mActivity, SearchFriendActivity.class);
        startActivity(intent);
	}

	@Override
	public void onRefresh(Intent intent) {
		LocalBlogDetail localBlogDetail = (LocalBlogDetail) intent
				.getSerializableExtra("blogDetail");
		if (localBlogDetail != null) {
			/**
			 * 进行缓存并插入到列表的头部
			 */
			if (mSendedList == null) {
				mSendedList = new ArrayList<LocalBlogDetail>();
			}
			mSendedList.add(localBlogDetail);
			List<LocalBlogDetail> list = new ArrayList<LocalBlogDetail>();
			list.add(localBlogDetail);

			if (mBlogAdapter == null) {
				mBlogAdapter = new BlogAdapter(mActivity, list, this);
				mListView.setAdapter(mBlogAdapter);
			} else {
				mBlogAdapter.insertData(list);
			}
			mListView.setSelection(0);
			mBlogAdapter.notifyDataSetChanged();
		}	
		
	}
}
