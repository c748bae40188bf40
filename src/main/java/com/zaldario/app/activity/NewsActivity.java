/*
 * Shows the current user's affair messages in a list, filled first from the local database and
 * then refreshed from the server. onCreate registers a receiver for deleted blogs, reads the user
 * id, loads the cache and sends a GET_AFFAIR_LIST_REQ carrying mLastAffairId. Each
 * GET_AFFAIR_LIST_RESP that brings new affairs is put at the top, cached, raises mLastAffairId and
 * triggers another request; a reply with no usable affairs clears the affair notifications
 * instead. Older pages come from the database through the footer and the scroll callback, using
 * the last shown item's affair id. Follow requests from the adapter and their responses update the
 * cached user relation and redraw the list.
 */
package com.zaldario.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalAffair;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.NewsAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * App新消息列表
 */
public class NewsActivity extends BaseActivity implements NewsAdapter.OnAddFollowListener,
		View.OnClickListener, OnScrollNext {
	private ListView mListView;
	private NewsAdapter mNewsAdapter;
	private BlogScrollListener mScrollListener;
	private Button mBtnLoadmore;
	private ProgressBar mBarLoadmore;
	private View mRootView;
	private BroadcastReceiver mReceiver;
	/**
	 * Number of affairs known for this user: starts at the database count and grows by one for
	 * each new non-zero affair from the server. It is compared with the shown row count to decide
	 * whether the load-more footer stays.
	 */
	private int mAffairNum = 0;
	/**
	 * Stays 0 when no user profile is stored.
	 */
	private long mCurUserId = 0;
	/**
	 * Highest affair id seen so far, from the cache or the server; sent as the last affair id of
	 * each list request.
	 */
	private long mLastAffairId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		initView();
		// Registered here and unregistered in onDestroy, so it only receives while the activity
		// exists.
		mReceiver = new NewBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.DEL_BLOG_SUC");
		registerReceiver(mReceiver, filter);
		
		UserProfile user = LocalData.getUserProfile();
		if(user != null){
			mCurUserId = user.getUserId();
		}

		// The cache is read first so mLastAffairId already holds the highest cached id when the
		// server request is built.
		setDataFromDB();
		getNewsList();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mImgTitle = (ImageView) findViewById(R.id.img_title);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
		mTxtTitle.setText(R.string.mine_newest_msg);
		mTxtRight.setText(R.string.clear);
		mViewRight.setVisibility(View.VISIBLE);
		initFootView();
	}

	private void initFootView() {
		mRootView = LayoutInflater.from(this).inflate(
				R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mRootView
				.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mRootView
				.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this,mBarLoadmore,mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		// The footer button starts disabled; scrollNext and setMoreData also leave it disabled.
		mBtnLoadmore.setEnabled(false);
	}

	private void setDataFromDB() {
		mAffairNum = DBAccesser.getInstance(this).getAffairTotalNum(mCurUserId);
		if (mAffairNum > 0) {
			List<LocalAffair> list = DBAccesser.getInstance(this)
					.getAffairList(mCurUserId, 20, 0, 0);
			if (list != null && list.size() != 0) {
				
				// The code treats element 0 as the newest; with cached ids 57 and 42,
				// mLastAffairId becomes 57.
				long curMaxAffairId = list.get(0).getAffairId();
				if(curMaxAffairId > mLastAffairId){
					mLastAffairId = curMaxAffairId;
				}
				
				// Removing first keeps the footer from being added twice. It is added only when
				// fewer rows were read than the stored total: 20 of 35 keeps the footer and
				// hasMore, 12 of 12 drops it.
				mListView.removeFooterView(mRootView);
				boolean hasRoot = false;
				if (list.size() < mAffairNum) {
					hasRoot = true;
					mListView.addFooterView(mRootView);
				}
				mNewsAdapter = new NewsAdapter(this, list, this);
				mScrollListener = new BlogScrollListener(mNewsAdapter, false,hasRoot);
				mScrollListener.setScrollListener(this);
				mScrollListener.setHasMore(hasRoot);
				mListView.setOnScrollListener(new PauseOnScrollListener(
						BlosImageLoader.getImageLoader(), true, true,
						mScrollListener));
				mListView.setAdapter(mNewsAdapter);
			}else{
				// When the count is 0 this branch is not reached and mNewsAdapter stays null, so
				// loadNewestData builds the adapter later.
				mListView.setAdapter(null);
			}
		}
	}

	private void getNewsList() {
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_AFFAIR_LIST_REQ);
		CsProtocol.GetAffairListReq.Builder getAffairListBuilder = reqBuilder
				.getGetAffairListReqBuilder();
		getAffairListBuilder.setLastAffairId(mLastAffairId);
		sendMessage(reqBuilder);
		// The title shows the receiving text with a rotating image until loadNewestData restores
		// it.
		mTxtTitle.setText(R.string.receiving_msg);
		mImgTitle.setImageResource(R.anim.rotate_loading);
		mImgTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * 取消所有关注动态通知
	 */
	private void cancelAllAffairNotify() {
		
		// Resets the shared new-affair counter to 0; commit writes it synchronously before the
		// broadcast below.
		SharedPreferences pref = getSharedPreferences("affair",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("new_affair_num", 0);
		editor.commit();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// cancelAll removes every notification this app has posted, not only affair ones.
			notificationManager.cancelAll();
		}
		
		// Tells listeners that the unread affair count is now 0.
		Intent intent = new Intent("com.zaldario.app.action.NEW_USER_AFFAIR");
		intent.putExtra("count", 0L);
		sendBroadcast(intent);
	}

	private void loadNewestData(CsProtocol.CsMessage resp) {
		mTxtTitle.setText(R.string.mine_newest_msg);
		mImgTitle.setVisibility(View.GONE);
		if (resp.hasGetAffairListResp()
				&& resp.getGetAffairListResp().getAffairCount() > 0) {
			List<CsProtocol.Affair> list = resp.getGetAffairListResp().getAffairList();
			if (list != null && list.size() > 0) {
				List<LocalAffair> localList = ClassTransFormUtil
						.registerAffair(list);
				if (localList != null && localList.size() > 0) {

					// A trailing entry with affair id 0 is dropped; if it was the only entry the
					// reply counts as no news. For example ids 88, 87, 0 become 88, 87.
					LocalAffair lastAffair = localList.get(localList.size() - 1);
					if (lastAffair.getAffairId() == 0) {
						localList.remove(lastAffair);
					}
					if (localList.isEmpty()) {
						cancelAllAffairNotify();
						return;
					}

					// With no cached list a fresh adapter is built without footer and with hasMore
					// false, since the server rows are all there is.
					if (mNewsAdapter == null) {
						mListView.removeFooterView(mRootView);
						mNewsAdapter = new NewsAdapter(this, localList, this);
						mScrollListener = new BlogScrollListener(mNewsAdapter,
								false, false);
						mScrollListener.setScrollListener(this);
						mScrollListener.setHasMore(false);
						mListView.setOnScrollListener(new PauseOnScrollListener(
								BlosImageLoader.getImageLoader(), true, true,
								mScrollListener));
						mListView.setAdapter(mNewsAdapter);
					} else {
						// New affairs go above the rows already shown.
						mNewsAdapter.inserToFirst(localList);
						mNewsAdapter.notifyDataSetChanged();
					}
					// mLastAffairId must be raised before getNewsList, so the follow-up request
					// asks only for newer affairs; the loop ends when a reply has none. The raw
					// protocol list is cached, including any zero-id entry.
					saveLastAffairId(localList);
					DBAccesser.getInstance(this).cacheAffairInfo(list);
					getNewsList();
				} else {
					cancelAllAffairNotify();
				}
			}
		} else {
			cancelAllAffairNotify();
		}
	}

	private void saveLastAffairId(List<LocalAffair> list) {
		// Skips null and zero-id entries. With mLastAffairId 57 and ids 60 and 59, it becomes 60
		// and mAffairNum grows by 2.
		for (LocalAffair affair : list) {
			if (affair == null || affair.getAffairId() == 0) {
				continue;
			}
			if (affair.getAffairId() > mLastAffairId) {
				mLastAffairId = affair.getAffairId();
			}
			mAffairNum++;
		}
	}

	@Override
	public void handleCsMessage(int what, int arg, CsProtocol.CsMessage resp) {
		// The base class handles the message first; then only the three commands below are acted
		// on here.
		super.handleCsMessage(what, arg, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case FOLLOW_USER_RESP:
			doAddFollowSuccess(resp);
			break;
		case GET_AFFAIR_LIST_RESP:
			loadNewestData(resp);
			break;
		default:
			break;
		}
	}

	private void doClientError(CsProtocol.CsMessage resp) {
		// Both branches only log the failed response.
		if (CommonUtil.isNetworkConnected(this)) {
			printLoadFailLog(resp);
		} else {
			printLoadFailLog(resp);
		}
	}

	private void doAddFollowSuccess(CsProtocol.CsMessage resp) {
		if (!resp.hasFollowUserResp()) {
			printLoadFailLog(resp);
		} else {
			// A relation is only set to followed when the server reports a current follow and the
			// user is already cached; it is never set back to false here.
			boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
			long userId = resp.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance()
					.getRelationByUserId(userId);
			if (isFollow && relation != null) {
				relation.setFollow(true);
			}
			mNewsAdapter.notifyDataSetChanged();
		}
	}
	
	private void addAttention(LocalAffair affair){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.FOLLOW_USER_REQ);
		CsProtocol.FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
		// The builder is cleared before filling, so only the target user, the optional remark name
		// and the follow flag are sent.
		followUserBuilder.clear();
		followUserBuilder.setUserId(affair.getFromUserId());
		LocalUserRelation localRelation = UserRelationManager.getInstance().getRelationByUserId(affair.getFromUserId());
		// An existing non-empty remark name is sent along so the follow keeps it.
		if (localRelation != null && !TextUtils.isEmpty(localRelation.getRemarkName())) {
			followUserBuilder.setRemarkName(localRelation.getRemarkName());
		}
		followUserBuilder.setFollow(true);
		sendMessage(reqBuilder);
	}

	@Override
	public void onAddFollow(LocalAffair affair) {
		addAttention(affair);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			Dialog alertDialog = new AlertDialog.Builder(this).setTitle("清空动态")
					.setMessage("确定清空全部动态？此操作不可恢复。").setIcon(R.drawable.ic_launcher)
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes this user's stored affairs, then empties the adapter's list
							// in place so the screen matches.
							DBAccesser.getInstance(NewsActivity.this)
									.clearUserAffairs(mCurUserId);
							if (mNewsAdapter != null) {
								mNewsAdapter.getListData().clear();
								mNewsAdapter.notifyDataSetChanged();
							}
						}
					}).create();
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	private class NewBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldario.app.action.DEL_BLOG_SUC".equals(action)) {
				long blogId = intent.getLongExtra("blogId", 0);
				// An intent without a blog id yields 0 and is ignored.
				if (blogId != 0) {
					delInvalideMsg(blogId);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void setMoreData() {
		// The last shown row is the paging cursor; its affair id tells the database where the next
		// page starts.
		int index = mNewsAdapter.getCount() - 1;
		LocalAffair affair = (LocalAffair) mNewsAdapter.getItem(index);
		
		List<LocalAffair> list = DBAccesser.getInstance(this).getAffairList(
				mCurUserId, 20, 0, affair.getAffairId());
		if (list != null && list.size() > 0) {
			mBtnLoadmore.setText("加载更多");
			mBarLoadmore.setVisibility(View.GONE);
			mBtnLoadmore.setEnabled(false);
			
			// The count is taken before addNews. With 20 shown, 20 loaded and mAffairNum 45 more
			// remain; with 20 shown, 15 loaded and 35 total the footer is removed.
			if (list.size() + mNewsAdapter.getCount() < mAffairNum) {
				mScrollListener.setHasMore(true);
			} else {
				mListView.removeFooterView(mRootView);
				mScrollListener.setHasMore(false);
			}
			
			mNewsAdapter.addNews(list);
			mNewsAdapter.notifyDataSetChanged();
		} else {
			// On an empty page only the text changes; the footer stays and the button stays
			// disabled.
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		}
	}

	@Override
	public void scrollNext() {
		// Shows the loading state, then reads the next page from the database on this thread.
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		mBtnLoadmore.setEnabled(false);
		setMoreData();
	}

	private void delInvalideMsg(long blogId) {
		if (mNewsAdapter != null) {
			List<LocalAffair> list = mNewsAdapter.getListData();
			// Matches are gathered into a separate list and removed after the loop, because
			// removing while iterating the adapter's list would break the iteration.
			List<LocalAffair> delList = null;
			for (LocalAffair localAffair : list) {
				if (localAffair.getMainId() == blogId) {
					if (delList == null) {
						delList = new ArrayList<LocalAffair>();
					}
					delList.add(localAffair);
				}
			}
			if (delList != null) {
				list.removeAll(delList);
				mNewsAdapter.notifyDataSetChanged();
			}
		}
		// The stored affairs for the blog are deleted even when no list is shown.
		DBAccesser.getInstance(this).deleteAffair(mCurUserId, blogId);
	}
}
