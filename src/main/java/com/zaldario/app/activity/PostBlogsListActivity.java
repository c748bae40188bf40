/*
 * Shows one user's posted blogs as a paged list. onCreate reads the user id and requests the first
 * page. handleCsMessage sends each list response to setMyBlogList, which rebuilds the adapter, or
 * to setLoadMoreData, which appends, depending on the shared isLoadMore flag. scrollNext is
 * registered with BlogScrollListener as its callback; it sets that flag and requests older
 * entries. A returned item whose blog id is 0 marks the end of the list: it is dropped and the
 * load-more footer is removed.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.custom.adapter.PostBlogAdapter;
import com.zaldario.app.custom.adapter.PostBlogAdapter.OnBlogItemClickListener;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.GetBlogListReq;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class PostBlogsListActivity extends BaseActivity implements OnScrollNext,
		OnBlogItemClickListener, OnClickListener {
	/**
	 * Falls back to 0 when the starting intent carries no "userId" extra.
	 */
	private long mUserId;
	private ListView mListView;
	private BlogScrollListener mScrollListener;

	/**
	 * Set true by scrollNext and cleared by setLoadMoreData; handleCsMessage reads it to decide
	 * whether a list response replaces the list or is appended to it.
	 */
	private boolean isLoadMore = false;
	private View mRootView;// 自定义ListView底部
	private ProgressBar mBarLoadmore;
	private Button mBtnLoadmore;
	
	private PostBlogAdapter mBlogListAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_blog_list_layout);
		mUserId = getIntent().getLongExtra("userId", 0);
		initView();
		getMyPostBlogList(isLoadMore);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setText(R.string.mine_post);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mViewRight = findViewById(R.id.lay_right);
		mViewRight.setVisibility(View.VISIBLE);
		mViewRight.setOnClickListener(this);
		initRootView();
	}
	
	private void initRootView() {
		mRootView = LayoutInflater.from(this).inflate(
				R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mRootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mRootView.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(
				this, mBarLoadmore, mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		// 默认首次进入，不加载
		mBtnLoadmore.setEnabled(false);
	}
	
	/**
	 * 发布列表消息请求
	 */
	private void getMyPostBlogList(boolean isLoadMore) {
		// Only the user id is set for a first page; a load-more request also sets a beforeTime.
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_LIST_REQ);
		GetBlogListReq.Builder getBlogListReq = reqBuilder.getGetBlogListReqBuilder();
		getBlogListReq.clear();
		getBlogListReq.setUserId(mUserId);
		// Paging uses the time of the last adapter item, so the server returns entries older than
		// it. The adapter must hold at least one item, otherwise getItem(count - 1) asks for index
		// -1.
		if (isLoadMore) {
			int count = mBlogListAdapter.getCount();
			LocalBlogDetail blogDetail = (LocalBlogDetail) mBlogListAdapter
					.getItem(count - 1);
			getBlogListReq.setBeforeTime(blogDetail.getBlogTime());
		}
		sendMessage(reqBuilder);
	}
	
	
	/**
	 * 填充所有我的发布信息列表
	 * 
	 * @param resp
	 */
	private void setMyBlogList(CsMessage resp) {
		if (!resp.hasGetBlogListResp()) {
			printLoadFailLog(resp);
		} else {
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			if (list != null && list.size() != 0) {
				LocalBlogDetail lastBlog = list.get(list.size() - 1);
				boolean hasFoot;
				// The footer is removed before any re-add, so repeated first-page loads never
				// attach it twice.
				mListView.removeFooterView(mRootView);
				// Example: five items whose last has blog id 0 leave four rows and no footer. If
				// the last id is nonzero, more pages exist and the footer is shown.
				if (lastBlog.getBlogId() == 0) {
					hasFoot = false;
					list.remove(lastBlog);
				} else {
					hasFoot = true;
					mListView.addFooterView(mRootView);
				}
				// Each first-page response replaces the adapter and the scroll listener, including
				// a reload triggered from onActivityResult.
				mBlogListAdapter = new PostBlogAdapter(this, list, this, false);
				mScrollListener = new BlogScrollListener(
						mBlogListAdapter, false,hasFoot);
				mScrollListener.setHasMore(hasFoot);
				mScrollListener.setScrollListener(this);
				// The wrapper pauses image loading while scrolling and flinging and passes scroll
				// events on to mScrollListener.
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader
						.getImageLoader(), true, true, mScrollListener));
				mListView.setAdapter(mBlogListAdapter);
			} else {
				// An empty or missing list clears the view and leaves mBlogListAdapter unchanged.
				mListView.setAdapter(null);
			}
		}
	}
	
	
	/**
	 * 加载更多数据.
	 * 
	 * @param resp
	 */
	private void setLoadMoreData(CsMessage resp) {
		// The flag is cleared before parsing, so a failed page does not leave later responses
		// routed here.
		isLoadMore = false;
		if (!resp.hasGetBlogListResp()) {
			printLoadFailLog(resp);
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		} else {
			List<LocalBlogDetail> list = ClassTransFormUtil
					.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			if (list != null && list.size() > 0) {
				mBtnLoadmore.setText("加载更多");
				mBarLoadmore.setVisibility(View.GONE);
				// The button stays disabled after a successful page.
				mBtnLoadmore.setEnabled(false);
				// 判断最后一条
				LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
				// The same end-of-list rule as setMyBlogList applies: the sentinel is dropped
				// before appending, and hasMore tells the scroll listener whether to page again.
				if (lastBlogDetail.getBlogId() == 0) {
					mListView.removeFooterView(mRootView);
					list.remove(lastBlogDetail);//判断完以后删除
					mScrollListener.setHasMore(false);
				} else {
					mScrollListener.setHasMore(true);
				}
				mBlogListAdapter.addNews(list);
				mBlogListAdapter.notifyDataSetChanged();					
			} else {
				printLoadFailLog(resp);
				mBtnLoadmore.setText("加载失败,请稍后再试");
				mBarLoadmore.setVisibility(View.GONE);
			}
		}
	}
	

	@Override
	public void handleCsMessage(int what, int arg, CsMessage resp) {
		super.handleCsMessage(what, arg, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_BLOG_LIST_RESP:
			if (isLoadMore) {
				setLoadMoreData(resp);
			} else {
				setMyBlogList(resp);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 判断网络连接状态，进行错误内容在单独显示
	 * 
	 * @param resp
	 */
	private void doClientError(CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(this)) {
			printLoadFailLog(resp);
		} else {
			printLoadFailLog(resp);
		}
	}

	@Override
	public void scrollNext() {
		// The flag is set before sending, so the matching response goes to setLoadMoreData.
		isLoadMore = true;
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		getMyPostBlogList(isLoadMore);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 3010 is the request code passed to gotoPostBlog in onClick.
			case 3010:
				LocalBlogDetail blogDetail = (LocalBlogDetail) data
						.getSerializableExtra("blogDetail");
				// If no adapter exists yet, because the first load returned nothing, the whole
				// list is reloaded instead of inserting into it.
				if (mBlogListAdapter == null) {
					getMyPostBlogList(false);
					break;
				}
				mBlogListAdapter.insertData(blogDetail);
				mBlogListAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBlogItemClick(int positon, LocalBlogDetail blogDetail) {
		IntentUtil.gotoBlogDetail(this, blogDetail, -1,false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			// Opens the post screen; its result returns to onActivityResult under code 3010.
			IntentUtil.gotoPostBlog(this, 0, 3010);
			break;
		default:
			break;
		}
	}
	

}
