/*
 * Shows the logged-in user's profile header above a list of that user's blogs. onCreate binds the
 * header views, then sends a profile request and a blog-list request; the answers come back
 * through handleCsMessage, which routes them by command to setMyProfile and setMyBlogList.
 * mUserInfo, read from the local database in initView, supplies the head picture and follow count,
 * so initView must run before any response or click is handled. Clicks on header items open other
 * screens, and a blog returned from another activity is added to the adapter.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.adapter.PostBlogAdapter;
import com.zaldario.app.custom.adapter.PostBlogAdapter.OnBlogItemClickListener;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.GenderType;
import com.zaldario.protocol.CsProtocol.GetBlogListReq;
import com.zaldario.protocol.CsProtocol.GetProfileReq;
import com.zaldario.protocol.CsProtocol.GetProfileResp;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 * Listens both for clicks on header views and for blog item clicks raised by PostBlogAdapter.
 */
public class MyBlogListActivity extends BaseActivity implements
				OnClickListener, OnBlogItemClickListener {
	private TextView mTxtFans;
	private TextView mTxtAttention;
	private TextView mTxtTopic;
	private TextView mTxtBlog;
	private TextView mTxtUserTag;
	private TextView mTxtUserPost;
	private TextView mTxtUserName;
	private ImageView mImgHead;
	private TextView mTxtSign;
	private TextView mTxtUserLevel;
	private ImageView mImgGender;
	private PostBlogAdapter mAdapter;
	private View mRootView;
	private View mHeadView;
	private ListView mListView;
	private ProgressBar mBarLoadmore;
	private Button mBtnLoadmore;
	private View myViewBack;
	private BlogScrollListener mScrollListener;
	/**
	 * Local database record for the logged-in user; setMyProfile reads its head picture and
	 * onClick reads its follow count.
	 */
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_blog_list_layout);
		initView();
		getMyProfile();
		getMyBlogList();
	}

	/**
	 * The header layout is inflated without a parent and only bound here; it is added to the list
	 * later, when the profile response arrives.
	 */
	private void initView() {
		mTitleBar = findViewById(R.id.my_blog_head);
		mTitleBar.setVisibility(View.GONE);
		UserProfile profile = LocalData.getUserProfile();
		// The numeric user id is turned into its decimal string, so id 42 looks up the record
		// "42".
		mUserInfo = DBAccesser.getInstance(this).getUserInfo(profile.getUserId() + "");
		mListView = (ListView) findViewById(R.id.my_info_list);
		mHeadView = LayoutInflater.from(MyBlogListActivity.this).inflate(
				R.layout.my_blog_list_head, null);
		mImgHead = (ImageView)mHeadView.findViewById(R.id.my_info_img);
		myViewBack = mHeadView.findViewById(R.id.my_lay_back);
		mTxtUserName = (TextView)mHeadView.findViewById(R.id.my_info_name);
		mTxtSign = (TextView)mHeadView.findViewById(R.id.my_sign);
		mTxtUserLevel = (TextView)mHeadView.findViewById(R.id.my_info_level);
		mImgGender = (ImageView)mHeadView.findViewById(R.id.my_info_gender);
		mTxtFans = (TextView)mHeadView.findViewById(R.id.my_info_fan);
		mTxtAttention = (TextView)mHeadView.findViewById(R.id.my_info_attention);
		mTxtTopic = (TextView)mHeadView.findViewById(R.id.my_info_topic);
		mTxtBlog = (TextView) mHeadView.findViewById(R.id.my_info_blog);
		mTxtUserTag = (TextView)mHeadView.findViewById(R.id.my_info_tag);
		mTxtUserPost = (TextView)mHeadView.findViewById(R.id.my_info_post);
		// Only back, fans, attention and topic get the listener; the blog, tag and post labels do
		// nothing when tapped.
		myViewBack.setOnClickListener(this);
		mTxtFans.setOnClickListener(this);
		mTxtAttention.setOnClickListener(this);
		mTxtTopic.setOnClickListener(this);
	}

	/**
	 * Builds a load-more footer with the progress bar hidden and the button disabled; the click
	 * listener is given both views so it can switch between them.
	 */
	private void initRootView() {
		mRootView = LayoutInflater.from(MyBlogListActivity.this).inflate(
				R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mRootView
				.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mRootView.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(
				this, mBarLoadmore, mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		mBtnLoadmore.setEnabled(false);
	}

	/**
	 * The profile request carries user id 0 rather than the stored user id.
	 */
	private void getMyProfile() {
		CsMessage.Builder req = newCsMessageBuilder(Command.GET_PROFILE_REQ);
		GetProfileReq.Builder getProfileBuilder = req.getGetProfileReqBuilder();
		getProfileBuilder.clear();
		getProfileBuilder.setUserId(0);
		sendMessage(req);
	}

	/**
	 * Uses the logged-in user's id from LocalData and a before-time of 0.
	 */
	private void getMyBlogList() {
		UserProfile user = LocalData.getUserProfile();
		CsMessage.Builder req = newCsMessageBuilder(Command.GET_BLOG_LIST_REQ);
		GetBlogListReq.Builder getBlogListReq = req.getGetBlogListReqBuilder();
		getBlogListReq.clear();
		getBlogListReq.setUserId(user.getUserId());
		getBlogListReq.setBeforeTime(0l);
		sendMessage(req);
	}

	private void setMyProfile(CsMessage resp) {
		if (!resp.hasGetProfileResp()) {
			printLoadFailLog(resp);
		} else {
			GetProfileResp profile = resp.getGetProfileResp();
			String imgUrl = null;
			if (TextUtils.isEmpty(mUserInfo.getHeadPic())) {
				imgUrl = LocalData.getUserProfile().getUserLogo();
			} else {
				imgUrl = ImageDownloader.Scheme.FILE.wrap(mUserInfo.getHeadPic());
			}
			// The placeholder is shown first so the view has an image while the loader works.
			mImgHead.setImageResource(R.drawable.icon_head_no_img);
			BlosImageLoader.getImageLoader().displayImage(imgUrl, mImgHead, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// A null or recycled bitmap is skipped, and the placeholder stays.
					if (arg2 != null && !arg2.isRecycled())
						mImgHead.setImageBitmap(arg2);				
				}
			});
			mTxtUserName.setText(profile.getNickname());
			if (TextUtils.isEmpty(profile.getIdentityDesc())) {
				mTxtSign.setVisibility(View.GONE);
			} else {
				mTxtSign.setVisibility(View.VISIBLE);
				mTxtSign.setText(profile.getIdentityDesc());
			}
			int resId;
			// Any gender other than male, including an unset one, shows the girl icon.
			if (profile.getGender() == GenderType.GENDER_MALE) {
				resId = R.drawable.icon_boy;
			} else {
				resId = R.drawable.icon_girl;
			}
			mImgGender.setImageResource(resId);
			mTxtUserTag.setText(profile.getTags());
			// Each count is shown as the number followed by a fixed text suffix; the total blog
			// count fills two labels.
			mTxtBlog.setText(profile.getTotalBlogCount() + "发表");
			mTxtTopic.setText(profile.getTotalOwnTopicCount() + "团子");
			mTxtAttention.setText(profile.getTotalFollowCount() + "关注");
			mTxtFans.setText(profile.getTotalFanCount() + "关注我");
			mTxtUserPost.setText(profile.getTotalBlogCount() + "篇发表");
			// The header is added only after a successful profile response, so a failed one leaves
			// the list without a header.
			mListView.addHeaderView(mHeadView);
		}
	}

	private void setMyBlogList(CsMessage resp) {
		if (!resp.hasGetBlogListResp()) {
			printLoadFailLog(resp);
		} else {
			List<LocalBlogDetail> list = ClassTransFormUtil
					.registerBlogDetailList(resp.getGetBlogListResp()
							.getBlogList());
			// drop a trailing entry without a blog id
			if (null != list && list.size() > 0) {
				// Only the last element is checked: ids [5, 3, 0] become [5, 3], while a 0 earlier
				// in the list stays.
				LocalBlogDetail blogDetail = list.get(list.size() - 1);
				if (blogDetail.getBlogId() == 0) {
					list.remove(blogDetail);
				}
			}
			if (null != list && list.size() > 0) {
				mAdapter = new PostBlogAdapter(this, list,
					this, false);
				// PauseOnScrollListener pauses image loading during both scroll and fling, then
				// passes scroll events on to BlogScrollListener.
				mScrollListener = new BlogScrollListener(mAdapter, true, false);
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(),
					true, true, mScrollListener));
				mListView.setAdapter(mAdapter);
			} else {
				// With an empty result no new adapter is built, and the list is given whatever
				// adapter mAdapter already holds.
				mListView.setAdapter(mAdapter);
			}
		}
	}
	
	/**
	 * The base class sees every message first; commands other than the three listed are ignored
	 * here.
	 */
	@Override
	public void handleCsMessage(int request, int what, CsMessage resp) {
		super.handleCsMessage(request, what, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_BLOG_LIST_RESP:
			setMyBlogList(resp);
			break;
		case GET_PROFILE_RESP:
			setMyProfile(resp);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Logs the failure through printLoadFailLog whether or not the network is connected.
	 */
	private void doClientError(CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(this)) {
			printLoadFailLog(resp);
		} else {
			printLoadFailLog(resp);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_lay_back:
			this.finish();
			break;
		case R.id.my_info_topic: {
			final UserProfile usreProfile = LocalData.getUserProfile();
			IntentUtil.gotoPostTopicsActivity(this, usreProfile.getUserId());
			break;
		}
		case R.id.my_info_attention:
			// The follow count comes from the local database record, not from the profile
			// response.
			IntentUtil.gotoMyFollowActivity(this, mUserInfo.getFollowNum());
			break;
		case R.id.my_info_fan:
			IntentUtil.gotoMyFansActivity(this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored.
		if (resultCode != RESULT_OK)
			return;				
		// Only request code 3010 is handled: the blog in the "blogDetail" extra is inserted into
		// the adapter and the list is refreshed.
		if (requestCode == 3010) {
			LocalBlogDetail blogDetail = (LocalBlogDetail) data.getSerializableExtra("blogDetail");
			mAdapter.insertData(blogDetail);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBlogItemClick(int positon, LocalBlogDetail blogDetail) {
		// The clicked position is not used; the detail screen gets the blog together with -1 and
		// false.
		IntentUtil.gotoBlogDetail(this, blogDetail, -1, false);
	}
}
