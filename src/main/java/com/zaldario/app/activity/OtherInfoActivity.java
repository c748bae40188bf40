/*
 * Shows another user's profile and that user's blog posts in one list. onCreate reads the user id
 * from the intent and asks the server for the profile. When the profile response comes back,
 * handleCsMessage fills the list header and then asks for the first page of blog posts. Blog
 * responses go to the first-page setup or to the append path, chosen by isLoadMore, which
 * scrollNext turns on before it requests older posts. Follow, chat and shared-topic actions all
 * read mProfile, so they depend on the profile response having been handled first.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.adapter.PostBlogAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import io.rong.imlib.RongIMClient;

import java.io.Serializable;
import java.util.List;

/**
 * Handles its own clicks, the list's scroll-to-end callback through OnScrollNext, and taps on blog
 * items from PostBlogAdapter.
 */
public class OtherInfoActivity extends BaseActivity implements
		View.OnClickListener, OnScrollNext, PostBlogAdapter.OnBlogItemClickListener {
	/**
	 * Profile header inflated in initView; it is attached to the list only once a profile response
	 * has filled it.
	 */
	private View mHeadView;
	/**
	 * Load-more footer; setOtherBlogList and setOtherBlogMore add it or remove it depending on
	 * whether more pages exist.
	 */
	private View mFootView;
	
	//header
	private View mOtherViewBack;
	private ImageView mImgOther;
	private TextView mTxtOtherName;
	private TextView mTxtOtherDesc;
	private TextView mTxtOtherLevel;
	private ImageView mImgOtherGender;
	private TextView mTxtFansNum;
	private TextView mTxtAttentionNum;
	private TextView mTxtBlogNum;
	private TextView mTxtTopicNum;
	private View mViewTag;
	private TextView mTxtOtherTag;
	private View mLineTag;
	private LinearLayout mLaySameFriends;
	private View mMoreFriend;
	private View mViewSameFriend;
	private View mLineFriend;
	private View mViewSameTopic;
	private LinearLayout mLaySameTopics;
	private TextView mTxtOtherPost;
	private ListView mListView;
	private PostBlogAdapter mOtherAdapter;
	
	//footer
	private ProgressBar mBarLoadmore;
	private Button mBtnLoadmore;
	
	private BlogScrollListener mScrollListener;
	private View mViewFollow;
	private TextView mTxtFollow;
	private View mViewChat;
	private ImageView mImgFollow;
	
	/**
	 * Picks how GET_BLOG_LIST_RESP is handled. Only initView sets it to false, so once scrollNext
	 * has run, every later blog list response is appended to the list as a further page.
	 */
	private boolean isLoadMore = false;
	
	/**
	 * Null until a profile response with a payload arrives; the follow request, chat launch,
	 * same-topic list and follow result handling all read it.
	 */
	private CsProtocol.GetProfileResp mProfile;
	
	/**
	 * Current follow state as last reported by the server; addOrCancleFollow asks for the opposite
	 * state.
	 */
	private boolean mFollowed = false;
	/**
	 * -1 means the intent carried no userId extra, and getOtherProfile then sends no request.
	 */
	private long mUserId = -1;
	private String mUserName = "";
	
	/**
	 * Shared follows and shared topics, kept so they can be passed whole to SameFriendsActivity
	 * and SameTopicsActivity.
	 */
	private List<LocalGeneral> mSameFriends = null;
	private List<LocalGeneral> mSameTopics = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_blog_list_layout);
		
		mUserId = getIntent().getLongExtra("userId", -1);
		// getStringExtra returns null when the extra is missing, which replaces the "" initial
		// value.
		mUserName = getIntent().getStringExtra("userNick");
		
		initView();
		// Only the profile is requested here; the blog list request goes out after the profile
		// response is handled.
		getOtherProfile();
	}

	private void initView(){
		isLoadMore = false;
		// Hides the inherited title bar; the header's own back view closes the screen through
		// onClick.
		mTitleBar = findViewById(R.id.my_blog_head);
		mTitleBar.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.my_info_list);
		
		//init head 
		mHeadView = LayoutInflater.from(this).inflate(R.layout.other_person_info, null);
		mOtherViewBack = mHeadView.findViewById(R.id.other_lay_back);
		mImgOther = (ImageView) mHeadView.findViewById(R.id.other_img);
		mTxtOtherName = (TextView) mHeadView.findViewById(R.id.other_name);
		mTxtOtherDesc = (TextView) mHeadView.findViewById(R.id.other_desc);
		mTxtOtherLevel = (TextView) mHeadView.findViewById(R.id.other_level);
		mImgOtherGender = (ImageView) mHeadView.findViewById(R.id.other_gender);
		
		
		mTxtFansNum = (TextView) mHeadView.findViewById(R.id.other_fan);
		mTxtAttentionNum = (TextView) mHeadView.findViewById(R.id.other_follow_num);
		mTxtBlogNum = (TextView) mHeadView.findViewById(R.id.other_post_blog);
		mTxtTopicNum = (TextView) mHeadView.findViewById(R.id.other_post_topic);
		
		mViewTag = mHeadView.findViewById(R.id.other_tag_layout);
		mTxtOtherTag = (TextView) mHeadView.findViewById(R.id.other_tag);
		mLineTag = mHeadView.findViewById(R.id.other_tag_line);
		
		mLaySameFriends = (LinearLayout) mHeadView.findViewById(R.id.other_same_friends_lay);
		mMoreFriend = mHeadView.findViewById(R.id.more_friends);
		mViewSameFriend = mHeadView.findViewById(R.id.general_layout);
		mLineFriend = mHeadView.findViewById(R.id.general_line);
		
		mViewSameTopic =mHeadView.findViewById(R.id.same_topic_layout);
		mLaySameTopics = (LinearLayout) mHeadView.findViewById(R.id.other_same_topic_lay);
		
		mTxtOtherPost = (TextView) mHeadView.findViewById(R.id.other_post_blog_num);
		mViewFollow = mHeadView.findViewById(R.id.other_follow);
		mImgFollow = (ImageView) mHeadView.findViewById(R.id.img_follow);
		mTxtFollow = (TextView) mHeadView.findViewById(R.id.other_follow_txt);
		mViewChat = mHeadView.findViewById(R.id.other_chat);
		// The footer is built now but added to the list only when the first blog page shows that
		// more pages exist.
		initRootView();
		
		// Every view registered here is dispatched by id in onClick.
		mViewFollow.setOnClickListener(this);
		mTxtTopicNum.setOnClickListener(this);
		mTxtBlogNum.setOnClickListener(this);
		mViewChat.setOnClickListener(this);
		
		mOtherViewBack.setOnClickListener(this);
	}

	private void initRootView(){
		mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
		
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);

		// The button starts disabled, and setOtherBlogMore disables it again after each page it
		// appends.
		mBtnLoadmore.setEnabled(false);
	}
	
	private void getOtherProfile(){
		// With no valid id the user only gets a toast and the screen stays empty.
		if(mUserId == -1){
			Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
		} else{
			CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_PROFILE_REQ);
			CsProtocol.GetProfileReq.Builder getProfileBuilder = reqBuilder.getGetProfileReqBuilder();
			// Clears the nested builder so that no field from an earlier request is sent again.
			getProfileBuilder.clear();
			getProfileBuilder.setUserId(mUserId);
			sendMessage(reqBuilder);
		}
	}
	
	/**
	 * Requests a page of this user's posts. On a load-more it sends the blogTime of the adapter's
	 * last item as the before time, so the server returns older posts. That path assumes
	 * mOtherAdapter exists and holds at least one LocalBlogDetail.
	 */
	private void getOtherBlogList(){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_BLOG_LIST_REQ);
		CsProtocol.GetBlogListReq.Builder getBlogListReq = reqBuilder.getGetBlogListReqBuilder();
		getBlogListReq.clear();
		getBlogListReq.setUserId(mUserId);
		if(isLoadMore){
			int size = mOtherAdapter.getCount();
			LocalBlogDetail detail = (LocalBlogDetail) mOtherAdapter.getItem(size-1);
			getBlogListReq.setBeforeTime(detail.getBlogTime());
		}
		sendMessage(reqBuilder);
	}
	
	/**
	 * A null or empty URL leaves whatever image the view already shows. On load, the bitmap is set
	 * only if it is present and not recycled.
	 */
	private void setImageView(String url, final ImageView imageView){
		if(!TextUtils.isEmpty(url)){
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener(){
	    		@Override
	    		public void onLoadingComplete(String imageUri, View view,
	    				Bitmap loadedImage) {
	    			if(null != loadedImage && !loadedImage.isRecycled()){
	    				imageView.setImageBitmap(loadedImage);
	    			}
	    		}
	    	});
		}
	}
	
	/**
	 * Without a profile payload it only logs. Otherwise it fills every header field and then adds
	 * the header to the list.
	 */
	private void setOtherProfile(CsProtocol.CsMessage resp){
		if(!resp.hasGetProfileResp()){
			printLoadFailLog(resp);
		} else{
			mProfile = resp.getGetProfileResp();
			// The placeholder is set first, so it stays if the URL is empty or the load fails.
			final int headPicResId = R.drawable.icon_head_no_img;
			int resId;
			// Any gender value other than male gets the girl icon and the "关注她" fan label.
			if(mProfile.getGender() == CsProtocol.GenderType.GENDER_MALE){
				resId = R.drawable.icon_boy;
			} else{
				resId = R.drawable.icon_girl;
			}
			mImgOtherGender.setImageResource(resId);
			
			//set head pic
			mImgOther.setImageResource(headPicResId);
			setImageView(mProfile.getHeadPicUrl(), mImgOther);
			
			mTxtOtherName.setText("");
			if(!TextUtils.isEmpty(mProfile.getNickname())){
				mTxtOtherName.setText(mProfile.getNickname());
			}
			
			mTxtBlogNum.setText(mProfile.getTotalBlogCount() + "发表");
			mTxtTopicNum.setText(mProfile.getTotalOwnTopicCount() + "团子");
			mTxtAttentionNum.setText(mProfile.getTotalFollowCount() + "关注");
			if(mProfile.getGender() == CsProtocol.GenderType.GENDER_MALE){
				mTxtFansNum.setText(mProfile.getTotalFanCount() + "关注他");
			}else{
				mTxtFansNum.setText(mProfile.getTotalFanCount() + "关注她");
			}
			
			//set age to tag
			String tags = mProfile.getTags();
			if(!TextUtils.isEmpty(tags)){
				String[] userTag = tags.split("\\|");
				String ageTag = "";
				if(userTag.length >= 2){
					ageTag = userTag[1];
				}
				if(!TextUtils.isEmpty(ageTag)){
					mTxtOtherTag.setText(ageTag);
				} else{
					mViewTag.setVisibility(View.GONE);
					mLineTag.setVisibility(View.GONE);
				}
			} else{
				mViewTag.setVisibility(View.GONE);
				mLineTag.setVisibility(View.GONE);
			}
			
			mTxtOtherDesc.setText(mProfile.getIdentityDesc());
			// The shared follow list is converted to LocalGeneral entries and kept for the
			// more-friends screen.
			mSameFriends = ClassTransFormUtil.registerGeneralList(mProfile.getSharedFollowList());
			setSameFriends(mSameFriends);
			setSameTopics();
			
			mTxtOtherPost.setText(mProfile.getTotalBlogCount() + "篇发表");
			
			// Three button states are possible: following and followed back, following only, and
			// not following. doFollowResult uses the same texts, colors and images.
			mFollowed = mProfile.getIsFollow();
			if(mProfile.getIsFollow()){
				if(mProfile.getIsFan()){
					mTxtFollow.setText(R.string.follow_and_fan);
					mTxtFollow.setTextColor(getResources().getColor(R.color.user_nickname_color));
					mImgFollow.setImageResource(R.drawable.icon_follow_each);
				} else{
					mTxtFollow.setText(R.string.cancle_follow_user);
					mTxtFollow.setTextColor(getResources().getColor(R.color.user_nickname_color));
					mImgFollow.setImageResource(R.drawable.icon_cancle_follow1);
				}
				mViewFollow.setBackgroundResource(R.drawable.icon_cancle_follow_bg1);
			} else{
				mTxtFollow.setText(R.string.follow_user);
				mTxtFollow.setTextColor(Color.WHITE);
				mImgFollow.setImageResource(R.drawable.icon_add_follow);
				mViewFollow.setBackgroundResource(R.drawable.icon_add_follow_bg);
			}
			// The profile response is what triggers the blog list request, so the header is always
			// added before setAdapter is called. Older ListView versions require that order for
			// header views.
			mListView.addHeaderView(mHeadView);
		}
	}
	
	
	/**
	 * Fills one row of shared-friend avatars. Image i (counting from 0) is added while
	 * (i+1)*imgWidth + i*marginRight < realWidth. With imgWidth 40, marginRight 8 and realWidth
	 * 300, i=5 gives 240+40=280, which fits, and i=6 gives 280+48=328, which does not, so six
	 * avatars are shown. A list holding only an id-0 entry counts as empty and hides the section.
	 */
	private void setSameFriends(List<LocalGeneral> list){
		int marginRight = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
		int padding = getResources().getDimensionPixelSize(R.dimen.liked_layout_left_right_padding);
		int imgWidth = getResources().getDimensionPixelSize(R.dimen.liked_user_pic_size);
		if(list != null && list.size() > 0){
			if(list.size() == 1 && list.get(0).getId() == 0){
				mMoreFriend.setVisibility(View.GONE);
				mViewSameFriend.setVisibility(View.GONE);
				mLineFriend.setVisibility(View.GONE);
				return;
			}
			mLaySameFriends.removeAllViews();
			mLaySameFriends.setVisibility(View.VISIBLE);
			// Usable row width is the screen width minus the layout padding on both sides.
			int realWidth = CommonUtil.getScreenWH(this)[0] - padding * 2;
			for(int i = 0 ; i < list.size(); i++){
				final LocalGeneral general = list.get(i);
				// An id 0 entry ends the list; the more-friends click listener below is still set.
				if(general.getId() == 0){
					break;
				}
				if((i + 1) * imgWidth + i* marginRight < realWidth){
					ImageView lastImageView = (ImageView)LayoutInflater.from(this).inflate(R.layout.blog_liked_people_layout, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
					lastImageView.setLayoutParams(params);
					setImageView(general.getPicUrl(), lastImageView);
					lastImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping an avatar opens that friend's profile, passing the friend's
							// id and name.
							IntentUtil.gotoOtherInfoActivity(OtherInfoActivity.this, general.getId(), general.getName()); 
						}
					});
					mLaySameFriends.addView(lastImageView);
				}
			}
		} else{
			mMoreFriend.setVisibility(View.GONE);
			mViewSameFriend.setVisibility(View.GONE);
			mLineFriend.setVisibility(View.GONE);
		}
		// The listener is set even when the section has been hidden.
		mMoreFriend.setOnClickListener(this);
	}
	
	/**
	 * Reads mProfile directly, so it may only run after setOtherProfile has assigned it.
	 */
	private void setSameTopics(){
		mSameTopics = ClassTransFormUtil.registerGeneralList(mProfile.getSharedTopicList());
		int marginRight = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
		int padding = getResources().getDimensionPixelSize(R.dimen.liked_layout_left_right_padding);
		if(mSameTopics != null && mSameTopics.size() > 0){
			if(mSameTopics.size() == 1 && mSameTopics.get(0).getId() == 0){
				mViewSameTopic.setVisibility(View.GONE);
				return;
			}
			mLaySameTopics.removeAllViews();
			mLaySameTopics.setVisibility(View.VISIBLE);
			int realWidth = CommonUtil.getScreenWH(this)[0] - padding * 2;
			int usedWidth = 0;
			for(int i = 0 ; i < mSameTopics.size(); i++){
				LocalGeneral general = mSameTopics.get(i);
				if(general.getId() == 0){
					break;
				}
				int strWidth = getStringWidth(general.getName());
				// Adds topic labels while they fit in the row. With marginRight 8, realWidth 300
				// and widths 100, 90, 80: 0+100+0=100, then 100+90+8=198, then 198+80+8=286, so
				// all three fit. A later narrow label can still fit after a wide one was skipped.
				if(usedWidth + strWidth + (usedWidth > 0 ? marginRight : 0) < realWidth){
					TextView lastTextView = (TextView)LayoutInflater.from(this).inflate(R.layout.same_topic_layout, null);
					lastTextView.setText(general.getName());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Only non-first labels get a left margin, which matches how usedWidth counts
					// marginRight.
					if(usedWidth > 0){
						params.leftMargin= marginRight;
					}
					lastTextView.setLayoutParams(params);
					if(usedWidth > 0){
						usedWidth += strWidth + marginRight;
					} else{
						usedWidth += strWidth;
					}
					mLaySameTopics.addView(lastTextView);
				}
			}
		} else{
			mViewSameTopic.setVisibility(View.GONE);
		}
		// Tapping anywhere in the shared-topic section opens the full list through
		// gotoSameTopicActivity.
		mViewSameTopic.setOnClickListener(this);
	}
	
	/**
	 * Returns the pixel width of the glyph bounds of str, measured with a new Paint set to the
	 * font_size_14 dimension. The fit check in setSameTopics uses this instead of a measured
	 * TextView.
	 */
	private int getStringWidth(String str){
		Paint pFont = new Paint();
		pFont.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_14));
		Rect rect = new Rect();
		pFont.getTextBounds(str, 0, str.length(), rect);  
		return rect.width();
	}
	
	/**
	 * Handles the first page. A last entry with blogId 0 marks the end of the data: it is dropped
	 * and no footer is shown. Otherwise the footer is added so the user can page further. The
	 * footer is removed first so it is never added twice. An empty page clears the adapter.
	 */
	private void setOtherBlogList(CsProtocol.CsMessage resp){
		if(!resp.hasGetBlogListResp()){
			printLoadFailLog(resp);
		} else{
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			if(list != null && list.size() != 0){
				LocalBlogDetail lastBlog = list.get(list.size() - 1);
				mListView.removeFooterView(mFootView);
				boolean hasFoot;
				if(lastBlog.getBlogId() == 0){
					hasFoot = false;
					list.remove(lastBlog);
				} else{
					hasFoot = true;
					mListView.addFooterView(mFootView);
				}
				
				// A new adapter and scroll listener are created each time, so a reload replaces
				// the list rather than adding to it.
				mOtherAdapter = new PostBlogAdapter(this, list ,this, false);
				mScrollListener = new BlogScrollListener(mOtherAdapter, true, hasFoot);
				// The scroll listener calls back scrollNext on this activity when it wants the
				// next page.
				mScrollListener.setScrollListener(this);
				mScrollListener.setHasMore(hasFoot);
				// The Universal Image Loader wrapper pauses image loading while scrolling and
				// flinging, and passes scroll events on to mScrollListener.
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, mScrollListener));
				mListView.setAdapter(mOtherAdapter);
			} else{
				
				mListView.setAdapter(null);
			}
		}
	}
	
	/**
	 * Appends a later page. A missing payload or an empty page shows a failure message on the
	 * button. For a page [A, B, end marker with blogId 0], the footer is removed, the marker is
	 * dropped, A and B are appended, and hasMore becomes false.
	 */
	private void setOtherBlogMore(CsProtocol.CsMessage resp){
		if(!resp.hasGetBlogListResp()){
			printLoadFailLog(resp);
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		} else{
			List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
			if(list != null && list.size() > 0){
				mBtnLoadmore.setText("加载更多");
				mBarLoadmore.setVisibility(View.GONE);

				mBtnLoadmore.setEnabled(false);
				
				
				LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
				if(lastBlogDetail.getBlogId() == 0){
					mListView.removeFooterView(mFootView);
					list.remove(lastBlogDetail);
					mScrollListener.setHasMore(false);
				} else{
					mScrollListener.setHasMore(true);
				}
				mOtherAdapter.addNews(list);
				mOtherAdapter.notifyDataSetChanged();
				
			} else{
				printLoadFailLog(resp);
				mBtnLoadmore.setText("加载失败,请稍后再试");
				mBarLoadmore.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Needs both a follow payload and a SUCCEED result. It uses the server's currentFollow, not a
	 * toggled local value, so the button matches what the server reports.
	 */
	private void doFollowResult(CsProtocol.CsMessage resp){
		if(!resp.hasFollowUserResp() || resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED){
			printLoadFailLog(resp);
		} else{
			boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
			long userId = resp.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(userId);
			mFollowed = isFollow;
			// Updates the stored follow count before the button is redrawn.
			updateFollowNumCache(isFollow);
			if(!isFollow){
				if(relation != null){
					relation.setFollow(false);
				}
				mTxtFollow.setText(R.string.follow_user);
				mTxtFollow.setTextColor(Color.WHITE);
				mImgFollow.setImageResource(R.drawable.icon_add_follow);
				mViewFollow.setBackgroundResource(R.drawable.icon_add_follow_bg);
			} else{
				if(relation != null){
					relation.setFollow(true);
				} else{
					// When following someone not yet in the relation cache, a new entry is created
					// with fan set to false, so the button shows the following-only state.
					relation = new LocalUserRelation();
					relation.setFan(false);
					relation.setFollow(true);
					relation.setUserId(mUserId);
					relation.setRemarkName(mProfile.getRemarkName());
					UserRelationManager.getInstance().addFollow(relation);
				}
				
				if(relation.isFan()){
					mTxtFollow.setText(R.string.follow_and_fan);
					mTxtFollow.setTextColor(getResources().getColor(R.color.user_nickname_color));
					mImgFollow.setImageResource(R.drawable.icon_follow_each);
					mViewFollow.setBackgroundResource(R.drawable.icon_cancle_follow_bg1);
				} else{
					mTxtFollow.setText(R.string.cancle_follow_user);
					mTxtFollow.setTextColor(getResources().getColor(R.color.user_nickname_color));
					mImgFollow.setImageResource(R.drawable.icon_cancle_follow1);
					mViewFollow.setBackgroundResource(R.drawable.icon_cancle_follow_bg1);
				}
			}
		}
	}
	
	/**
	 * Reads the logged-in user's stored follow count, adds or removes one (10 becomes 11 on a
	 * follow), writes it back as follow_num and broadcasts the new value under set_key so other
	 * screens can refresh.
	 */
	private void updateFollowNumCache(boolean isFollow){
		long myUserId = LocalData.getUserProfile().getUserId();
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(myUserId));
		int followNum = userInfo.getFollowNum();
		if(isFollow){
			followNum++;
		} else{
			followNum--;
		}
		DBAccesser.getInstance(this).updateInteger("follow_num", followNum);
		Intent intent= new Intent("com.zaldario.app.action.REFRESH_FOLLOW_NUM");
		intent.putExtra("set_key", followNum);
		sendBroadcast(intent);
	}
	/**
	 * The base class handles the message first, then it is routed by command.
	 */
	@Override
	public void handleCsMessage(int what, int arg, CsProtocol.CsMessage resp) {
		super.handleCsMessage(what, arg, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
			case CLIENT_ERROR:
				doClientError(resp);
				break;
			case GET_BLOG_LIST_RESP:
				if(isLoadMore){
					setOtherBlogMore(resp);
				} else{
					setOtherBlogList(resp);
				}
				break;
			case GET_PROFILE_RESP:
				setOtherProfile(resp);
				// The blog list is requested even when the profile response had no payload.
				getOtherBlogList();
				break;
			case FOLLOW_USER_RESP:
				doFollowResult(resp);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Both branches only log the failure, whether or not the network is connected.
	 */
	private void doClientError(CsProtocol.CsMessage resp){
		if(!CommonUtil.isNetworkConnected(this)){
			printLoadFailLog(resp);
		} else{
			printLoadFailLog(resp);
		}
	}
	
	
	/**
	 * Asks the server to flip the follow state by sending the opposite of mFollowed. The follow
	 * view sits in the header, which appears only after mProfile is set, so mProfile is non-null
	 * when this runs. The remark name is sent only when it is non-empty.
	 */
	private void addOrCancleFollow(){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.FOLLOW_USER_REQ);
		CsProtocol.FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
		followUserBuilder.clear();
		followUserBuilder.setUserId(mUserId);
		if(!TextUtils.isEmpty(mProfile.getRemarkName())){
			followUserBuilder.setRemarkName(mProfile.getRemarkName());
		}
		followUserBuilder.setFollow(!mFollowed);
		sendMessage(reqBuilder);
	}
	
	/**
	 * Builds the chat user id from the profile id with a "_dev" or "_idc" suffix chosen by
	 * PackageUtil.CHAT_DEV; user 42 becomes "42_idc" when CHAT_DEV is false. The user info is
	 * stored in the database and in the InitDataUtil cache before the conversation screen opens
	 * with it as an extra.
	 */
	private void gotoConversationActivity(){
		
		RongIMClient.UserInfo userInfo;
		String uId;
		
		if(PackageUtil.CHAT_DEV){
			uId = mProfile.getUserId() + "_dev";
		} else{
			uId = mProfile.getUserId() + "_idc";
		}
		
		String name = mProfile.getNickname();
		String url = mProfile.getHeadPicUrl();
		
		userInfo = new RongIMClient.UserInfo(uId, name, url);
		//update cache
		DBAccesser.getInstance(this).cacheChatUserInfo(userInfo, LocalData.getUserProfile().getUserId());
		InitDataUtil.getInstance(this).addChatUserInfo(uId, userInfo);
		
		Intent intent = new Intent(this, ConversationActivity.class);
		
		intent.putExtra("userInfo", userInfo);
		startActivity(intent);
	}
	
	private void setUserHead() {
		 Intent setIntent=new Intent(this, SettingInfoActivity.class);
		 setIntent.putExtra("set_from", 3010);
		 startActivity(setIntent);
	}
	
	/**
	 * The dialog's width is set to 80% of the screen width, so a 1080-pixel screen gives 864. The
	 * second setContentView call applies that width to the dialog window.
	 */
	private void showSetImgDialog(){
		final Dialog dialog = new Dialog(this,
				R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		
		int[] wh = CommonUtil.getScreenWH(this);

		WindowManager.LayoutParams p = dialog.getWindow()
				.getAttributes();
		p.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}

	
	/**
	 * The confirm button opens the settings screen and then closes the dialog.
	 */
	private View initDialogView(final Dialog dialog) {
		View lay=LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog,null);
		TextView txtView=(TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setUserHead();
				dialog.cancel();
			}
		});
		return lay;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.other_lay_back:
			finish();
			break;
		case R.id.other_post_topic: 
			IntentUtil.gotoPostTopicsActivity(this, mUserId);
			break;
		case R.id.other_follow:
			addOrCancleFollow();
			break;
		case R.id.other_chat:
			// Starting a chat requires the logged-in user to have a head picture; without one, a
			// dialog asks them to set it.
			if(!CommonUtil.checkUserHeadPic()){ //set head pic 
				showSetImgDialog();
			} else{
				gotoConversationActivity();
			}
			break;
		case R.id.more_friends:
			Intent intent = new Intent(this, SameFriendsActivity.class);
			// The list is passed as a Serializable extra, so the list returned by
			// ClassTransFormUtil has to be serializable.
			intent.putExtra("sameFriends", (Serializable)mSameFriends);
			startActivity(intent);
			break;
		case R.id.same_topic_layout:
			gotoSameTopicActivity();
			break;
		default:
			break;
		}
	}

	private void gotoSameTopicActivity(){
		Intent intent = new Intent(this, SameTopicsActivity.class);
		intent.putExtra("sameTopics", (Serializable)mSameTopics);
		startActivity(intent);
	}
	
	/**
	 * Sets isLoadMore before sending the request, so the response is appended rather than
	 * replacing the list. It also shows the loading text and the progress bar on the footer.
	 */
	@Override
	public void scrollNext() {
		isLoadMore = true;
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		getOtherBlogList();
	}

	/**
	 * Opens the detail screen for the tapped post; the position is not used.
	 */
	@Override
	public void onBlogItemClick(int positon, LocalBlogDetail blogDetail) {
		IntentUtil.gotoBlogDetail(this, blogDetail, -1, false);
	}
}
