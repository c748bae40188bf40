/*
 * Shows the blog posts for one interest value taken from the launching intent, loading them page
 * by page from the server and letting the user like or unlike posts. onCreate builds the views and
 * sends the first list request. handleCsMessage routes each response by command: list responses go
 * to setBlogList or setBlogListMore depending on isLoadMore, and like responses go to
 * updateLikeNum. The scroll listener calls scrollNext to request the next page, using the time of
 * the last loaded post as the cursor. onLike sends a toggle request and records the post in map,
 * so the later response can update that same local object's count and like list.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.custom.adapter.BlogAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 兴趣分隔的日志列表
 */
public class BlogInterestListActivity extends BaseActivity implements OnScrollNext,BlogAdapter.OnLikeCallback{
	/**
	 * Interest value from the intent extra "interestValue"; it is both the screen title and the
	 * filter sent with every list request.
	 */
	private String mTypeValue;
	/**
	 * Replaced on every first-page response; later pages are appended to it with addNews.
	 */
	private BlogAdapter mAdapter;
	private BlogScrollListener mScrollListener;
	
	// 兴趣list
	private ListView mListView;

	private View mFootView;
	private ProgressBar mBarLoadmore;
	private Button mBtnLoadmore;
	
	/**
	 * Created lazily in onLike; maps blog id to the post whose like toggle was sent, so
	 * updateLikeNum can find the local object. Liking the same post again overwrites its entry.
	 */
	private Map<Long,LocalBlogDetail> map;
	/**是否刷新下一页*/
	private boolean isLoadMore = false;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_interest_list_layout);
		mTypeValue = getIntent().getStringExtra("interestValue");
		initView();
		getBlogListByInterest();
	}
	
	/**
	 * 初始化容器
	 */
	private void initView(){
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		
		mTxtTitle.setText(mTypeValue);
		mViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Starts false so the first response is handled as a full list; once scrollNext sets it,
		// this code never clears it again.
		isLoadMore = false;
		
		mListView = (ListView) findViewById(R.id.blog_interest_list);
		initFootView();
		
	}
	
	/**
	 * 初始化加载更多view
	 */
	private void initFootView(){
		// Inflated without a parent because setBlogList attaches or removes it as a list footer.
		mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this,mBarLoadmore,mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		
		// The button starts disabled; paging is driven by the scroll listener calling scrollNext.
		mBtnLoadmore.setEnabled(false);
	}
	
	/**
	 * 获取兴趣日志列表
	 */
	private void getBlogListByInterest(){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_BLOG_LIST_REQ);
		CsProtocol.GetBlogListReq.Builder getBlogListReq = reqBuilder.getGetBlogListReqBuilder();
		getBlogListReq.clear();
		getBlogListReq.setInterest(mTypeValue);
		// 加载下一页使用（日志的时间）
		if(isLoadMore){
			// The last adapter item's time becomes the beforeTime cursor. With 20 loaded posts,
			// item 19's time is sent and the server is asked for older posts. mAdapter is set
			// before this runs, because scrollNext is only reachable after setBlogList installs
			// the scroll listener.
			int count = mAdapter.getCount();
			LocalBlogDetail blogDetail = (LocalBlogDetail) mAdapter.getItem(count - 1);
			getBlogListReq.setBeforeTime(blogDetail.getBlogTime());
		}
		sendMessage(reqBuilder);
	}
	
	/**
	 * 填充日志数据
	 */
	private void setBlogList(CsProtocol.CsMessage resp){
		if (!resp.hasGetBlogListResp()) {
			printLoadFailLog(resp);
		}else{
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			mAdapter = new BlogAdapter(this, list,this);
			
			// An empty first page clears the list and installs no scroll listener, so no further
			// pages are requested.
			if(list == null || list.size() == 0){
				mListView.setAdapter(null);
			}else{
				LocalBlogDetail lastBlog = list.get(list.size() - 1);
				// Removing first keeps the footer from being added twice when the list is
				// refreshed.
				mListView.removeFooterView(mFootView);
				boolean hasRoot = true;
				
				// 最后一条id为0表示没有下一页
				if(lastBlog.getBlogId() == 0){
					hasRoot = false;
					list.remove(lastBlog);
				}else{
					mListView.addFooterView(mFootView);
				}
				
				// hasRoot reaches the listener both through the constructor and through
				// setHasMore.
				mScrollListener = new BlogScrollListener(mAdapter, false,hasRoot);
				mScrollListener.setHasMore(hasRoot);
				mScrollListener.setScrollListener(this);
				// Pauses image loading while the list scrolls and forwards scroll events to
				// mScrollListener.
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true,mScrollListener));
				// The adapter is set after the footer change; on older Android versions footers
				// must be added before setAdapter.
				mListView.setAdapter(mAdapter);
			}
		}
	}
	
	/**
	 * 加载更多刷新日志列表
	 */
	private void setBlogListMore(CsProtocol.CsMessage resp) {
		if (!resp.hasGetBlogListResp()) {
			printLoadFailLog(resp);
			// On failure the footer stays in place and shows the error text instead of the loading
			// state.
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		}else{
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			if (list == null || list.size() <= 0) {
				mBtnLoadmore.setText("加载失败,请稍后再试");
				mBarLoadmore.setVisibility(View.GONE);
			}else{
				mBtnLoadmore.setText("加载更多");
				mBarLoadmore.setVisibility(View.GONE);
				// Disabled again because the next page is triggered by scrolling, not by the
				// button.
				mBtnLoadmore.setEnabled(false);
				
				// 最后一条id为0表示没有下一页
				LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
				// The sentinel post with id 0 is dropped before appending. The footer is removed
				// and hasMore is set false, which stops further scrollNext calls.
				if (lastBlogDetail.getBlogId() == 0) {
					mListView.removeFooterView(mFootView);
					list.remove(lastBlogDetail);
					mScrollListener.setHasMore(false);
				}else{
					mScrollListener.setHasMore(true);
				}
				
				mAdapter.addNews(list);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 修改赞的数量
	 */
	private void updateLikeNum(CsProtocol.CsMessage resp){
		if (!resp.hasLikeBlogResp()) {
			printLoadFailLog(resp);
		}else{
			// The server's like state after the toggle, which decides whether a local like is
			// added or removed.
			boolean like = resp.getLikeBlogResp().getCurrentLike();
			long blogId = resp.getLikeBlogResp().getBlogId();
			LocalBlogDetail localDetai = map.get(blogId);
			// 设置为已赞
			if(like){
				// Only changed when the local state differs, so a repeated response does not count
				// twice.
				if(!localDetai.isInLikeList()){
					// 添加一个新的赞
					addBlogLike(localDetai);
				}
			// 取消赞
			}else {
				if(localDetai.isInLikeList()){
					delBlogLike(localDetai);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 取消赞
	 */
	private void delBlogLike(LocalBlogDetail localDetai){
		localDetai.setInLikeList(false);
		int num = localDetai.getTotalLikeCount();
		// For example, a count of 5 becomes 4; addBlogLike does the reverse.
		localDetai.setTotalLikeCount(num-1);
		UserProfile userProfile = LocalData.getUserProfile();
		List<LocalBlogLike> likeList = localDetai.getLike();
		if (likeList != null) {
			for (LocalBlogLike localBlogLike : likeList) {
				// The current user's entry is found by user id. The loop breaks right after the
				// removal, because continuing a for-each loop over a modified list would throw
				// ConcurrentModificationException.
				if (localBlogLike.getUserId() == userProfile.getUserId()) {
					likeList.remove(localBlogLike);
					break;
				}
			}
		}
		localDetai.setLike(likeList);
	}
	
	/**
	 * 添加一个新的赞
	 */
	private void addBlogLike(LocalBlogDetail localDetai) {
		localDetai.setInLikeList(true);
		int num = localDetai.getTotalLikeCount();
		localDetai.setTotalLikeCount(num+1);
		
		UserProfile userProfile = LocalData.getUserProfile();
		
		List<LocalBlogLike> likeList = localDetai.getLike();
		// A post with no likes yet gets a new list, which setLike then stores on the post.
		if(likeList == null){
			likeList = new ArrayList<LocalBlogLike>();
		}
		LocalBlogLike blogLike = new LocalBlogLike();
		blogLike.setUserId(userProfile.getUserId());
		blogLike.setUserName(userProfile.getUserName());
		blogLike.setUserHeadPicUrl(userProfile.getUserLogo());
		blogLike.setLikeTime(System.currentTimeMillis());
		// Inserted at index 0 so the newest like is shown first.
		likeList.add(0, blogLike);
		
		localDetai.setLike(likeList);
	}
	

	/**
	 * 消息总处理
	 */
	@Override
	public void handleCsMessage(int cmdType, int param, CsProtocol.CsMessage resp) {
		super.handleCsMessage(cmdType, param, resp);
		switch (resp.getCmd()) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_BLOG_LIST_RESP:
			// The same response command serves both the first page and later pages; isLoadMore
			// picks the handler.
			if (isLoadMore) {
				setBlogListMore(resp);
			}else{
				setBlogList(resp);
			}
			break;
		case LIKE_BLOG_RESP:
			updateLikeNum(resp);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 出错处理
	 */
	private void doClientError(CsProtocol.CsMessage resp){
		if (!CommonUtil.isNetworkConnected(this)) {
			printLoadFailLog(resp);
		}else{
			printLoadFailLog(resp);
		}
	}

	/**
	 * 设置头像
	 */
	private void setUserHead(){
		Intent setIntent = new Intent(this,SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}
	
	/**
	 * 提示设置头像的dialog
	 */
	private void showSetImgDialog(){
		final Dialog dialog = new Dialog(this,R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		
		int[] wh = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// The dialog is 80% of the screen width, for example 864 pixels on a 1080-pixel-wide
		// screen.
		p.width = (int)(wh[0]*0.8);
		dialog.setContentView(lay,p);
		dialog.show();
	}
	private View initDialogView(final Dialog dialog){
		View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setUserHead();
				// Opens the settings screen first, then closes the dialog.
				dialog.cancel();
			}
		});
		return lay;
	}
	@Override
	public void onLike(final LocalBlogDetail blogDetail) {
		// 首先判断是否有头像
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		}else {
			if (map == null) {
				map = new HashMap<Long, LocalBlogDetail>();
			}
			//呼叫服务器修改赞的状态
			setLikeToBlog(blogDetail);
			// The post is recorded by id so that the LIKE_BLOG_RESP handler can change this same
			// object.
			map.put(blogDetail.getBlogId(), blogDetail);
		}
	}


	private void setLikeToBlog(LocalBlogDetail mBlogDetail){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.LIKE_BLOG_REQ);
		CsProtocol.LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
		likeBlogBuilder.clear();
		likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
		// The request asks for the opposite of the post's current local state.
		if (mBlogDetail.isInLikeList()) {
			likeBlogBuilder.setLike(false);
		}else{
			likeBlogBuilder.setLike(true);
		}
		// 从定位中获取
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location != null) {
			// Degrees are scaled by 10000 and truncated to int, so 39.91234 becomes 399123.
			likeBlogBuilder.setLatitude((int)(location.getLatitude()*10000));
			likeBlogBuilder.setLongitude((int)(location.getLongitude()*10000));
			likeBlogBuilder.setCityName(location.getCity());
			likeBlogBuilder.setPoiName(location.getAddrStr());
		}else{
			// 没有定位时从本地保存的位置中获取
			UserLocation userLocation = LocalData.getUserLocation();
			likeBlogBuilder.setCityName(userLocation.getCityName());
			likeBlogBuilder.setLatitude((int)(userLocation.getLatitude()*10000));
			likeBlogBuilder.setLongitude((int)(userLocation.getLongtitude()*10000));
			likeBlogBuilder.setPoiName(userLocation.getAddress());
		}
		sendMessage(reqBuilder);
	}

	@Override
	public void scrollNext() {
		// From now on, list responses are appended as further pages rather than replacing the
		// list.
		isLoadMore = true;
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		getBlogListByInterest();
		
	}

	@Override
	public void onShareOrReport(LocalBlogDetail blogDetail) {
		Intent intent = new Intent(this, ShareOrReportPopMenu.class);
		intent.putExtra("blogDetail", blogDetail);
		intent.putExtra("set_from", 1);
		startActivityForResult(intent, 3016);
	}
}
