/*
 * Shows one blog post with its author header, images, likers and a paged comment list, and lets
 * the user like it, follow the author, chat, share, copy text and reply. onCreate reads the post
 * or its id from the intent, draws any passed detail at once, then requests the full detail from
 * the server. Every server answer comes back through handleCsMessage, which routes it by command
 * to a handler that updates both the views and the shared mBlogDetail. Comments live in a
 * CommentAdapter; a trailing reply whose id is 0 marks the end of the thread, and otherwise a
 * footer and a scroll listener fetch older pages by time. Like, reply and follow changes are also
 * broadcast to other screens.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.adapter.BlogImageGridAdapter;
import com.zaldario.app.custom.adapter.CommentAdapter;
import com.zaldario.app.custom.view.InputRelativeLayout;
import com.zaldario.app.custom.view.UserImageView;
import com.zaldario.app.custom.view.UserTagLayout;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol.BlogFlag;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.FollowUserReq;
import com.zaldario.protocol.CsProtocol.GetBlogDetailReq;
import com.zaldario.protocol.CsProtocol.GetBlogReplyListReq;
import com.zaldario.protocol.CsProtocol.LikeBlogReq;
import com.zaldario.protocol.CsProtocol.ReplyBlogReq;
import com.zaldario.util.FlagUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, long-click, focus, load-next and comment-row callback, so one instance
 * handles events from the header, the comment box and the list rows.
 */
public class BlogDetailActivity extends BaseActivity implements View.OnClickListener, OnScrollNext, CommentAdapter.OnReviewListener, View.OnFocusChangeListener, View.OnLongClickListener {

	private final String TAG = "BlogDetailActivity";
	
	/**
	 * Id of the shown blog; 0 means none was passed and no detail is requested. It is replaced by
	 * the id of a passed detail before loading, and sendReply treats -1 as a post still being
	 * uploaded.
	 */
	private long blogId = 0;
	/**
	 * Comment count passed by the caller, -1 when absent. It steers the soft keyboard: -1 or a
	 * positive count keeps it hidden at start, while 0 focuses the comment box and shows the
	 * keyboard.
	 */
	private int commentNum = -1;
	/**
	 * Replies sent since the detail was last loaded; reset to 0 on each detail response because
	 * the fresh total already counts earlier ones.
	 */
	private int mSentReplyNum = 0;
	/**
	 * Trimmed text of the latest sent reply. The success handler uses it to build the local reply
	 * and to tell whether the box was edited meanwhile.
	 */
	private String mSentContent;
	/**
	 * Set when opened from the home feed. Together with a positive topic id, it makes the title
	 * bar's right button open the topic instead of sharing.
	 */
	private boolean fromHome = false;
	/**
	 * Like state last confirmed by the server or the detail. setLikeToBlog toggles against it, and
	 * updateLikeNum compares each response to it.
	 */
	private boolean mCurLike = false;
	/**
	 * True while the next reply answers mToReply rather than the blog author; reset after each
	 * successful reply.
	 */
	private boolean isReply = false;
	/**
	 * Pixel size passed to the emoji renderer, set in initView to the detail font dimension plus
	 * 15.
	 */
	private int mBlogFontSize = 0;
	
	private View mLayReply;
	private EditText mEditText;
	private TextView mBtnSendReply;
	private ListView mListView;
	private View mHeadView;
	private UserImageView mUserImage;
	private View mLayAdd;
	private ImageView mImageAdd;
	private TextView mUserName;
	private ImageView mUserSex;
	private TextView mTxtContent;
	private GridView mGridView;
	private TextView mTxtTime;
	private View mChatView;
	private TextView mTxtLike;
	private TextView mTxtMore;
	private LinearLayout mLayTag;
	private LinearLayout mLayLiked;
	private TextView mAdress;
	private TextView mBlogDistance;
	private RelativeLayout mExtraLay;
	private BlogImageGridAdapter mImageAdapter;
	private View mAreaLike; 	// 心情图标所在的区域
	private ImageView mImgLike; // 心情图标
	private View mLayBlogContent;
	private TextView mTxtAttention;
	private CommentAdapter mCommnetAdapter;
	
	private View mRootView;			// 底部加载更多所在的View
	private ProgressBar mBarLoadmore; // 动画
	private Button mBtnLoadmore;		// 加载更多
	/**
	 * The blog shown; null until passed in the intent or loaded, and changed in place when likes
	 * change.
	 */
	private LocalBlogDetail mBlogDetail;
	/**
	 * Comment being answered, taken from the intent or from onReview; read only while isReply is
	 * true, except for the first setup in initListView.
	 */
	private LocalReply  mToReply;
	/**
	 * Created once the list first holds replies; tracks whether older pages exist and calls
	 * scrollNext when the end is reached.
	 */
	private BlogScrollListener mScrollListener;
	
	private int blogImageWidth; // 博客图片的宽度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlogDetail = (LocalBlogDetail) getIntent().getSerializableExtra("blogDetail");
		blogId = getIntent().getLongExtra("blogId", 0);
		fromHome = getIntent().getBooleanExtra("set_from", false);
		commentNum = getIntent().getIntExtra("commentNum", -1);
		mToReply = (LocalReply) getIntent().getSerializableExtra("blogReply");
		// The branches are tested in order, so a positive count with a reply target falls into the
		// empty middle branch and keeps the default keyboard mode. Only -1, or a positive count
		// without a target, hides the keyboard.
		if (commentNum == -1) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else if (commentNum == 0 || mToReply != null) {

		} else if (commentNum > 0) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		setContentView(R.layout.blog_detail);
		initView();
		// A passed detail is drawn at once so the screen is filled before the network answer; its
		// id then overrides the extra id.
		if (mBlogDetail != null) {
			initViewData();
		}
		if (mBlogDetail != null) {
			blogId = mBlogDetail.getBlogId();
		}
		// The detail is refetched whenever an id is known, and its response redraws the views
		// through setBlogDetailData.
		if (blogId > 0) {
			loadBlogDetail();
		}
	}
	
	/**
	 * Binds the title bar fields held by BaseActivity and inflates the post header into the list,
	 * so the post scrolls with its comments. The right button stays hidden until initViewData
	 * decides what it does.
	 */
	private void initView() {
		mTitleBar = findViewById(R.id.blog_detail_header);
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setTextSize(16);
		findViewById(R.id.blog_detail_header).setOnClickListener(this);
		mViewBack = findViewById(R.id.lay_back);
		mViewRight.setVisibility(View.GONE);
		mViewBack.setOnClickListener(this);
		mTxtRight.setText("进入团子");
		mTxtRight.setTextColor(getResources().getColor(R.color.user_nickname_color));
		mTxtTitle.setTextColor(getResources().getColor(R.color.user_nickname_color));
		mTitleBar.setBackgroundColor(getResources().getColor(R.color.title_bar_bg_color));
		
		ImageView mBack = (ImageView) findViewById(R.id.image_back);
		mBack.setImageResource(R.drawable.blos_back);
		mViewRight.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.comment_edit);
		mEditText.setHint(R.string.post_comment);
		mEditText.setOnFocusChangeListener(this);
		// With zero comments, the box takes focus after a 200 ms delay through addSimpleTimer
		// rather than during setup.
		if (commentNum == 0) {
			addSimpleTimer(new Runnable() {
				@Override
				public void run() {
					mEditText.requestFocus();
				}
			}, 200);
		}
		mBtnSendReply = (TextView) findViewById(R.id.btn_send);
		mListView = (ListView) findViewById(R.id.blog_content_list);
		mLayReply = findViewById(R.id.send_comment_lay);
		mHeadView = LayoutInflater.from(this).inflate(R.layout.blog_detail_header, null);
		mUserImage = (UserImageView) mHeadView.findViewById(R.id.user_image);
		mLayAdd = mHeadView.findViewById(R.id.add_follow_lay);
		mImageAdd = (ImageView) mHeadView.findViewById(R.id.img_add);
		mTxtAttention = (TextView) mHeadView.findViewById(R.id.add_attention);
		mUserName = (TextView) mHeadView.findViewById(R.id.user_name);
		mUserSex = (ImageView) mHeadView.findViewById(R.id.user_sex);
		mTxtContent = (TextView) mHeadView.findViewById(R.id.blog_content);
		mGridView = (GridView) mHeadView.findViewById(R.id.blog_image_grid);
		mTxtTime = (TextView) mHeadView.findViewById(R.id.blog_send_time);
		mChatView = mHeadView.findViewById(R.id.blog_chat);
		mTxtLike = (TextView) mHeadView.findViewById(R.id.blog_like);
		mTxtMore = (TextView) mHeadView.findViewById(R.id.blog_more);
		mLayTag = (LinearLayout) mHeadView.findViewById(R.id.user_tag_lay);
		mLayLiked = (LinearLayout) mHeadView.findViewById(R.id.liked_people_lay);
		mAdress = (TextView) mHeadView.findViewById(R.id.blog_send_address);
		mBlogDistance = (TextView) mHeadView.findViewById(R.id.blog_distance);
		mExtraLay = (RelativeLayout) mHeadView.findViewById(R.id.blog_extra_lay);
		mAreaLike = mHeadView.findViewById(R.id.area_like);
		mImgLike = (ImageView) mHeadView.findViewById(R.id.img_like);
		mLayBlogContent = mHeadView.findViewById(R.id.lay_blog_content);
		// The header is added before any adapter is set on the list, which happens later in
		// setCurrentAdapter; older ListView versions reject headers added after setAdapter.
		mListView.addHeaderView(mHeadView);
		initRootView();
		
		mBlogFontSize = getResources().getDimensionPixelSize(R.dimen.blog_detail_font_size) + 15;
		
		mAreaLike.setOnClickListener(this);
		mTxtMore.setOnClickListener(this);
		mBtnSendReply.setOnClickListener(this);
		mLayAdd.setOnClickListener(this);
		mViewBack.setOnClickListener(this);
		mLayLiked.setOnClickListener(this);
		mChatView.setOnClickListener(this);
		mLayBlogContent.setOnLongClickListener(this);
	}
	
	/**
	 * Builds the load-more footer. Its button starts disabled, and LoadMoreClickListener gets the
	 * bar and button to drive. The footer is attached to the list only when more replies exist.
	 */
	private void initRootView() {
		mRootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
		mBarLoadmore = (ProgressBar) mRootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mRootView.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		mBtnLoadmore.setEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtil.i(TAG,"---onSaveInstanceState()----");
		
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.i(TAG,"---onRestoreInstanceState()----");
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * On a touch down outside the reply bar, the touch is consumed if it closes the keyboard or,
	 * failing that, the emoji panel, so that tap only dismisses input. Every other touch is
	 * dispatched normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){  
            if(isShouldHideInput(mLayReply, ev)){  	
                if(showOrHideKeyBoard(false)){  
                	return true;  
                }else{  
                	// The cast holds because isShouldHideInput returns true only for an
                	// InputRelativeLayout.
                	InputRelativeLayout faceLay = (InputRelativeLayout) mLayReply;
                    if(faceLay.hideFaceView()){  
                        return true;  
                    }  
                }  
            }  
        }  
       return super.dispatchTouchEvent(ev); 
}
	
	/**
	 * Returns true when the touch lies outside v's rectangle in window coordinates, with the edges
	 * counted as outside. It returns false for a null view or one that is not an
	 * InputRelativeLayout. Example: v at (0, 1700), size 1080x140, spans y 1700 to 1840, so a tap
	 * at y 900 returns true and a tap at y 1750 with x inside returns false.
	 */
	public  boolean isShouldHideInput(View v, MotionEvent event) {
		boolean hide = false;
		if (v != null && v instanceof InputRelativeLayout) {
			int [] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				hide = false;
			}else {
				hide = true;
			}
		}
		return hide;
	}
	
	
	/**
	 * Asks the server for the full detail of blogId. The answer arrives as GET_BLOG_DETAIL_RESP
	 * and is handled by setBlogDetailData.
	 */
	private void loadBlogDetail() {
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_DETAIL_REQ);
		GetBlogDetailReq.Builder getBlogDetailBuilder = reqBuilder.getGetBlogDetailReqBuilder();
		getBlogDetailBuilder.clear();
		getBlogDetailBuilder.setBlogId(blogId);
		sendMessage(reqBuilder);
	}
	
	/**
	 * For the logged-in user, the head picture path stored in the local database is preferred and
	 * wrapped as a file URI. For anyone else, or when no local path exists, headUrl is used.
	 */
	private void setUserImage(ImageView imageView, long pUserId, String headUrl) {
		UserProfile userProfile = LocalData.getUserProfile();
		String url = "";
		long userId = userProfile.getUserId();
		if (userId == pUserId) {
			UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(userId));
			if (!TextUtils.isEmpty(userInfo.getHeadPic())) {
				url = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
			}
		}
		if (TextUtils.isEmpty(url)) {
			url = headUrl;
		}
		setImageView(imageView, url);
	}
	
	/**
	 * Empty URLs are ignored, leaving whatever the view already shows. The completion callback
	 * adds no extra work.
	 */
	private void setImageView(ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap img) {
				}
			});
		}
	}
	
	/**
	 * A response without a detail has two outcomes. If the blog is no longer in the server cache,
	 * the user sees the error, a DEL_BLOG_SUC broadcast carries blogId to other screens, and this
	 * screen closes. Any other failure is only logged.
	 */
	private void setBlogDetailData(CsMessage resp) {
		if (!resp.hasGetBlogDetailResp()) {
			if (ErrorCode.ERR_NOT_IN_CACHE == resp.getCommonResp().getResult()) {
				Toast.makeText(this, getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("com.zaldario.app.action.DEL_BLOG_SUC");
				intent.putExtra("blogId", blogId);
				sendBroadcast(intent);
				finish();
			} else {
				printLoadFailLog(resp);
			}
		} else {
			mBlogDetail = ClassTransFormUtil.registerBlogDetail(resp.getGetBlogDetailResp().getBlogDetail());
			mSentReplyNum = 0;
			initViewData();
		}
	}
	
	/**
	 * Draws every header part from mBlogDetail and can run more than once: first from the intent's
	 * copy, then again from the server's. Most parts therefore set both their shown and hidden
	 * states. The first run creates the comment adapter; later runs replace its rows.
	 */
	private void initViewData() {
		mTxtTitle.setText(mBlogDetail.getTopicName());
		// Both branches show the right button. With a topic to open, it keeps its text; otherwise
		// it becomes a text-less share icon, matching the lay_right case in onClick.
		if (fromHome && mBlogDetail.getTopicId() > 0) {
			mViewRight.setVisibility(View.VISIBLE);
		} else {
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText("");
			mTxtRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_out_sel, 0, 0, 0);
		}
		setUserImage(mUserImage, mBlogDetail.getUserId(), mBlogDetail.getUserHeadPicUrl());
		mUserImage.setOnClickListener(this);
		if (!TextUtils.isEmpty(mBlogDetail.getUserName())) {
			mUserName.setText(mBlogDetail.getUserName());
		}
		
		long blogFlag = mBlogDetail.getBlogFlag();
		// The author's sex comes from one bit of the blog flag; without the female bit, the boy
		// icon shows.
		boolean isGirl = FlagUtil.isFlagSet(blogFlag, BlogFlag.BLOG_FLAG_USER_FEMALE.getNumber());
		if (isGirl) {
			mUserSex.setImageResource(R.drawable.icon_girl);
		} else {
			mUserSex.setImageResource(R.drawable.icon_boy);
		}
		setUserTagData(mBlogDetail);
		if (!TextUtils.isEmpty(mBlogDetail.getBlogContent())) {
			mTxtContent.setText(FaceHandlerUtil.getInstace().getExpressionString(this, mBlogDetail.getBlogContent(), mBlogFontSize));
		} else {
			mTxtContent.setVisibility(View.GONE);
		}
		
		mImageAdapter = new BlogImageGridAdapter(this, mBlogDetail.getBlogPicUrl());
		mGridView.setAdapter(mImageAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IntentUtil.gotoImageBrowserActivity(BlogDetailActivity.this, position, mBlogDetail.getBlogPicUrl());
			}
		});
		
		// With the show-address bit set, the place name is used; otherwise the city name is used
		// if present. Neither is written when both are absent.
		boolean showAddress = FlagUtil.isFlagSet(blogFlag, BlogFlag.BLOG_FLAG_SHOW_ADDRESS.getNumber());
		if (showAddress) {
			mAdress.setText(mBlogDetail.getPoiName());
		} else if (!TextUtils.isEmpty(mBlogDetail.getCityName())) {
			mAdress.setText(mBlogDetail.getCityName());
		}
		
		// The distance is shown only when above 0 km; for example, 3 shows as 3km.
		int distance = CommonUtil.getDistanceKm(this, mBlogDetail.getLatitude(), mBlogDetail.getLongitude());
		if (distance > 0) {
			mBlogDistance.setText(new StringBuilder(String.valueOf(distance)).append("km").toString());
		}
		
		// The address row is hidden only when neither the address nor the distance text ended up
		// set.
		if (TextUtils.isEmpty(mAdress.getText().toString()) && TextUtils.isEmpty(mBlogDistance.getText().toString())) {
			mExtraLay.setVisibility(View.GONE);
		} else {
			mExtraLay.setVisibility(View.VISIBLE);
		}
		
		mCurLike = mBlogDetail.isInLikeList();
		
		if (mCurLike) {
			mImgLike.setImageResource(R.drawable.icon_like_blog);
		} else {
			mImgLike.setImageResource(R.drawable.icon_not_like_blog);
		}
		
		if (mBlogDetail.getTotalLikeCount() > 0) { // 显示攒的数量
			mTxtLike.setText(String.valueOf(mBlogDetail.getTotalLikeCount()));
		} else {
			mTxtLike.setText("");
		}
		mTxtTime.setText(CommonUtil.getMDFormatTime(this, mBlogDetail.getBlogTime()));
		
		setlikedPeople(mBlogDetail);
		
		
		// Chatting with oneself is not offered, so the chat button hides on the user's own blog.
		UserProfile userProfile = LocalData.getUserProfile();
		if (userProfile.getUserId() == mBlogDetail.getUserId()) {
			mChatView.setVisibility(View.GONE);
		} else {
			mChatView.setVisibility(View.VISIBLE);
		}
		setAttendView(mBlogDetail); // 判断是否是自己的博客，从而设置关注相关的显示
		if (mCommnetAdapter != null) {
			setRefreshListView(mBlogDetail);
		} else {
			initListView(mBlogDetail);
		}
	}
	
	/**
	 * Chooses the follow button from the cached relation. No relation, or one that is not
	 * followed, shows follow; followed and also a fan shows mutual; followed only shows unfollow.
	 * The button hides on the user's own blog.
	 */
	private void setAttendView(LocalBlogDetail blogDetail) {
		UserProfile userProfile = LocalData.getUserProfile();
		if (blogDetail.getUserId() == userProfile.getUserId()) {
			mLayAdd.setVisibility(View.GONE);
		}else {
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(mBlogDetail.getUserId());
			if (relation == null) {
				mTxtAttention.setText(R.string.follow_user);
				mImageAdd.setImageResource(R.drawable.icon_add_follow);
				mLayAdd.setBackgroundResource(R.drawable.icon_add_follow_bg);
			}else {
				if (relation.isFollow()) {
					if (relation.isFan()) {
						mTxtAttention.setText(R.string.follow_and_fan);
						mImageAdd.setImageResource(R.drawable.follow_each_other_icon);
					}else {
						mTxtAttention.setText(R.string.cancle_follow_user);
						mImageAdd.setImageResource(R.drawable.icon_cancle_follow);
					}
					mLayAdd.setBackgroundResource(R.drawable.icon_cancle_follow_bg);
				}else {
					mTxtAttention.setText(R.string.follow_user);
					mImageAdd.setImageResource(R.drawable.icon_add_follow);
					mLayAdd.setBackgroundResource(R.drawable.icon_add_follow_bg);
				}
			}
			mLayAdd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Lays out liker avatars in one row within the screen width minus both side paddings. A user
	 * id of 0 ends the list, and a single such entry hides the row. When the next avatar would not
	 * fit, the last added avatar is swapped for a tile showing the total like count. Example:
	 * width 300, avatar 40, margin 8: avatars 0 to 5 need up to 6*40+5*8 = 280 and fit; avatar 6
	 * needs 328, so avatar 5 is removed and the count tile takes its place.
	 */
	private void setlikedPeople(final LocalBlogDetail blogDetail) {
		int marginRight = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
		int left_rightPadding = getResources().getDimensionPixelSize(R.dimen.liked_layout_left_right_padding);
		int picWidth = getResources().getDimensionPixelSize(R.dimen.liked_user_pic_size);
		
		List<LocalBlogLike> list = blogDetail.getLike();
		if (list != null && list.size() > 0) {
			if (list.size() == 1 && list.get(0).getUserId() == 0) {
				mLayLiked.setVisibility(View.GONE);
			} else {
				// Old children are removed first because this runs again after each like change.
				mLayLiked.removeAllViews();
				mLayLiked.setVisibility(View.VISIBLE);
				ImageView imgView = null;
				int realWidth = CommonUtil.getScreenWH(this)[0] - left_rightPadding * 2;
				for (int i = 0; i < list.size(); i++) {
					final LocalBlogLike blogLike = list.get(i);
					if (blogLike.getUserId() == 0) {
						break;
					}
					if ((i + 1) * picWidth + i * marginRight < realWidth) {
						imgView = (ImageView) LayoutInflater.from(this).inflate(R.layout.blog_liked_people_layout, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picWidth, picWidth);
						imgView.setLayoutParams(params);
						setUserImage(imgView, blogLike.getUserId(), blogLike.getUserHeadPicUrl());
						imgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								gotoUserInfo(blogLike.getUserId(), blogLike.getUserName());
							}
						});
						mLayLiked.addView(imgView);
					}else {
						mLayLiked.removeView(imgView);
						TextView txtImg = (TextView) LayoutInflater.from(this).inflate(R.layout.blog_liked_people_more, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picWidth, picWidth);
						txtImg.setLayoutParams(params);
						txtImg.setText(String.valueOf(blogDetail.getTotalLikeCount()));
						mLayLiked.addView(txtImg);
						((UserTagLayout)mLayLiked).setMoreView(txtImg);
						break;
					}
				}
			}
		} else {
			mLayLiked.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The user's own id opens their own blog list; any other id opens that user's profile.
	 */
	private void gotoUserInfo(long userId, String userName) {
		long myUsreId = LocalData.getUserProfile().getUserId();
		if (myUsreId == userId) {
			IntentUtil.gotoMyBlogListActivity(this);
		} else {
			IntentUtil.gotoOtherInfoActivity(this, userId, userName);
		}
	}
	
	/**
	 * Tags are stored as one string and split on the pipe character, escaped because split takes a
	 * regular expression. The row shows when any segment is non-empty, but only the first segment
	 * is rendered: for example, "a||b" shows "a".
	 */
	private void setUserTagData(LocalBlogDetail blogDetail) {
		boolean showTag = false; // false隐藏， true显示
		String blogTags = blogDetail.getBlogTags();
		if (!TextUtils.isEmpty(blogTags)) {
			mLayTag.removeAllViews();
			String[] tags = blogTags.split("\\|");
			boolean hasTag = false;
			for (int i = 0; i < tags.length; i++) {
				if (!TextUtils.isEmpty(tags[i])) {
					hasTag = true;
					break;
				}
			}
			if (hasTag) {
				showTag = true;
				String vocationTag = tags[0];
				addUserTag(vocationTag);
			} else {
				showTag = false;
			}
			mLayTag.setVisibility(showTag ? View.VISIBLE : View.GONE);
		} else {
			mLayTag.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each tag view gets a 4dp right margin to space it from the next.
	 */
	private void addUserTag(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			int margin = CommonUtil.dip2px(this, 4);
			TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.blog_user_tag_layout, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, margin, 0);
			view.setLayoutParams(params);
			view.setText(tag);
			mLayTag.addView(view);
		}
	}
	
	/**
	 * Refills the existing adapter's list in place with the detail's replies, so the adapter keeps
	 * the same list object. The footer is removed before it may be added again, so it is never
	 * attached twice. A trailing reply with id 0 is dropped and means no more pages; any other
	 * last reply keeps the footer and lets scrolling load more. The scroll listener is created
	 * here only when setCurrentAdapter skipped it because the first list was empty.
	 */
	private void setRefreshListView(LocalBlogDetail blogDetail) {
		List<LocalReply> replyList = mCommnetAdapter.getListData();
		replyList.clear();
		replyList.addAll(blogDetail.getStaticReply());
		if (replyList.size() > 0) {
			LocalReply last = replyList.get(replyList.size() - 1);
			mListView.removeFooterView(mRootView);
			boolean replyRoot;
			if (last.getReplyId() == 0) {
				replyRoot = false;
				replyList.remove(last);
			} else {
				mListView.addFooterView(mRootView);
				replyRoot = true;
			}
			if (mScrollListener != null) {
				mScrollListener.setHasMore(replyRoot);
			} else {
				mScrollListener = new BlogScrollListener(mCommnetAdapter, true, replyRoot);
				mScrollListener.setScrollListener(this);
				mScrollListener.setHasMore(replyRoot);
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, mScrollListener));
			}
		} else {
			mListView.removeFooterView(mRootView);
		}
		mCommnetAdapter.notifyDataSetChanged();
	}

	/**
	 * First-time setup. It wraps the detail's reply list in a new adapter, which setCurrentAdapter
	 * trims and attaches. A passed reply target switches the box to answering that comment. When
	 * the caller passed a count of 0 or more, or a target, the list jumps to its last row, and a
	 * count of 0 also opens the keyboard.
	 */
	private void initListView(LocalBlogDetail blogDetail) {
		List<LocalReply> replyList = blogDetail.getStaticReply();
		if (replyList == null) {
			replyList = new ArrayList<LocalReply>();
		}
		mCommnetAdapter = new CommentAdapter(this, replyList, this);
		setCurrentAdapter();
		if (mToReply != null) {
			isReply = true;
			String hint = new StringBuilder("回复：").append(mToReply.getUserName()).toString();
			mEditText.setHint(hint);
			mEditText.requestFocus();
		}
		if (commentNum >= 0 || mToReply != null) {
			if (commentNum == 0) {
				showOrHideKeyBoard(true);
			}
			mListView.setSelection(mCommnetAdapter.getCount() - 1);
			mListView.smoothScrollToPosition(mCommnetAdapter.getCount() - 1);
		}
	}
	
	/**
	 * Handles a page of older replies. A missing or empty page shows the retry text on the footer
	 * button and hides the spinner. Otherwise a trailing id-0 reply is removed, which ends paging
	 * and drops the footer, and the rest are appended to the adapter.
	 */
	private void setReplyMore(CsMessage resp) {
		if (!resp.hasGetBlogReplyListResp()) {
			printLoadFailLog(resp);
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		} else {
			List<LocalReply> list = ClassTransFormUtil.registerReply(resp.getGetBlogReplyListResp().getReplyList());
			if (list != null && list.size() > 0) {
				mBtnLoadmore.setText("加载更多");
				mBarLoadmore.setVisibility(View.GONE);
				// The button is left disabled here; only the no-network path in doClientError
				// enables it.
				mBtnLoadmore.setEnabled(false);
				LocalReply Reply = list.get(list.size() - 1);
				if (Reply.getReplyId() == 0) {
					list.remove(list.size() - 1);
					mListView.removeFooterView(mRootView);
					mScrollListener.setHasMore(false);
				} else {
					mScrollListener.setHasMore(true);
				}
				mCommnetAdapter.addNews(list);
				mCommnetAdapter.notifyDataSetChanged();
			} else {
				printLoadFailLog(resp);
				mBtnLoadmore.setText("加载失败,请稍后再试");
				mBarLoadmore.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Applies the server's like state. Only when it differs from mCurLike are other screens told
	 * by broadcast and the local detail's count and likers changed. setLikeToBlog already swapped
	 * the icon, so here it is set to the confirmed state. mCurLike always ends at the server
	 * value.
	 */
	private void updateLikeNum(CsMessage resp) {
		if (!resp.hasLikeBlogResp()) {
			printLoadFailLog(resp);
		} else {
			boolean like = resp.getLikeBlogResp().getCurrentLike();
			if (mCurLike != like) { // 数据有差异
				Intent intent = new Intent("com.zaldario.app.action.BLOG_LIKE");
				intent.putExtra("blogId", mBlogDetail.getBlogId());
				intent.putExtra("blogLike", like);
				sendBroadcast(intent);
				if (like) {
					mImgLike.setImageResource(R.drawable.icon_like_blog);
					addBlogLike(mBlogDetail);
				} else {
					mImgLike.setImageResource(R.drawable.icon_not_like_blog);
					delBlogLike(mBlogDetail);
				}
				setlikedPeople(mBlogDetail);
				if (mBlogDetail.getTotalLikeCount() > 0) {
					mTxtLike.setText(String.valueOf(mBlogDetail.getTotalLikeCount()));
				} else {
					mTxtLike.setText("");
				}
			}
			mCurLike = like;
		}
	}
	
	/**
	 * Records the current user as the newest liker: the flag is set, the count goes up by one, and
	 * an entry built from the profile is inserted at the front so setlikedPeople draws it first. A
	 * null list is replaced by a new one.
	 */
	private void addBlogLike(LocalBlogDetail blogDetail) {
		blogDetail.setInLikeList(true);
		int num = blogDetail.getTotalLikeCount();
		blogDetail.setTotalLikeCount(num + 1);
		UserProfile userProfile = LocalData.getUserProfile();
		List<LocalBlogLike> likeList = blogDetail.getLike();
		if (likeList == null) {
			likeList = new ArrayList<LocalBlogLike>();
		}
		LocalBlogLike blogLike = new LocalBlogLike();
		blogLike.setUserId(userProfile.getUserId());
		blogLike.setUserName(userProfile.getUserName());
		blogLike.setUserHeadPicUrl(userProfile.getUserLogo());
		blogLike.setLikeTime(System.currentTimeMillis());
		likeList.add(0, blogLike);
		blogDetail.setLike(likeList);
	}
	
	/**
	 * Reverses addBlogLike: the flag is cleared, the count goes down by one, and the first entry
	 * with the user's id is removed. The loop stops right after remove, because continuing a
	 * for-each over a list just changed would throw ConcurrentModificationException.
	 */
	private void delBlogLike(LocalBlogDetail blogDetail) {
		blogDetail.setInLikeList(false);
		int num = blogDetail.getTotalLikeCount();
		blogDetail.setTotalLikeCount(num - 1);
		UserProfile userProfile = LocalData.getUserProfile();
		List<LocalBlogLike> likeList = blogDetail.getLike();
		for (LocalBlogLike localBlogLike : likeList) {
			if (localBlogLike.getUserId() == userProfile.getUserId()) {
				likeList.remove(localBlogLike);
				break;
			}
		}
		blogDetail.setLike(likeList);
	}
	
	/**
	 * Entry point for every server reply to this screen. Each command goes to its handler, and
	 * unknown commands are ignored. The follow case runs on into default, which only breaks.
	 */
	@Override
	public void handleCsMessage(int what, int arg, CsMessage resp) {
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case LIKE_BLOG_RESP: { // 添加或取消攒
			updateLikeNum(resp);
		}
			break;
		case REPLY_BLOG_RESP: { // 添加评论
			doReplySuccess(resp);
		}
			break;
		case GET_BLOG_DETAIL_RESP: { // 获取数据
			setBlogDetailData(resp);
		}
			break;
		case GET_BLOG_REPLY_LIST_RESP: {
			setReplyMore(resp);
		}
			break;
		case FOLLOW_USER_RESP: { // 加关注
			doFollowSuccess(resp);
		}
		default:
			break;
		}
	}
	
	/**
	 * Without a network, only a GET_BLOG_LIST_RESP error changes the footer: its button becomes
	 * enabled and shows a network-settings text. With a network, the error is only logged.
	 */
	private void doClientError(CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(this)) {
			if (resp.getCmd() == Command.GET_BLOG_LIST_RESP) {
				mBtnLoadmore.setEnabled(true);
				mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
				mBarLoadmore.setVisibility(View.GONE);
			}
		} else {
			printLoadFailLog(resp);
		}
	}
	
	/**
	 * Applies the server's follow state for the returned user id to both the button and the shared
	 * relation cache. On follow, a new follow-only relation is created when none is cached, or
	 * follow is set on the cached one. On unfollow, a relation that is still a fan keeps existing
	 * with follow cleared; any other is removed.
	 */
	private void doFollowSuccess(CsMessage resp) {
		if (!resp.hasFollowUserResp()) {
			printLoadFailLog(resp);
		}else {
			boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
			long userId = resp.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(userId);
			if (isFollow) {
				if (relation != null && relation.isFan()) {
					mTxtAttention.setText(R.string.follow_and_fan);
					mImageAdd.setImageResource(R.drawable.follow_each_other_icon);
					mLayAdd.setBackgroundResource(R.drawable.icon_cancle_follow_bg);
				} else {
					mTxtAttention.setText(R.string.cancle_follow_user);
					mImageAdd.setImageResource(R.drawable.icon_cancle_follow);
					mLayAdd.setBackgroundResource(R.drawable.icon_cancle_follow_bg);
				}
				if (relation == null) {
					relation = new LocalUserRelation();
					relation.setFan(false);
					relation.setFollow(true);
					relation.setUserId(userId);
					UserRelationManager.getInstance().addFollow(relation);
				}else {
					relation.setFollow(true);
				}
			} else {
				mTxtAttention.setText(R.string.follow_user);
				mImageAdd.setImageResource(R.drawable.icon_add_follow);
				mLayAdd.setBackgroundResource(R.drawable.icon_add_follow_bg);
				if (relation != null) { // 粉丝列表中可能移除
					if (relation.isFan()) {
						relation.setFollow(false);
					} else {
						UserRelationManager.getInstance().removeRelation(userId);
					}
				}
			}
		}
	}
	
	/**
	 * The send button is restored before the result is checked, so it works again after a failure
	 * too. On success, a local reply is built from the response id, the kept content and the
	 * profile. It targets mToReply when answering a comment, or the author otherwise, and is
	 * appended to the list and scrolled to.
	 */
	private void doReplySuccess(CsMessage resp) {
		mBtnSendReply.setText(R.string.comment_send);
		mBtnSendReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0 );
		mBtnSendReply.setClickable(true);
		if (!resp.hasReplyBlogResp()) {
			printLoadFailLog(resp);
		} else {
			UserProfile userProfile = LocalData.getUserProfile();
			UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(userProfile.getUserId()));
			LocalReply reply = new LocalReply();
			reply.setReplyId(resp.getReplyBlogResp().getReplyId());
			reply.setMainId(mBlogDetail.getBlogId());
			// The reply text is the content kept when the reply was sent. The box is cleared below
			// only if it still holds that text.
			reply.setReplyContent(mSentContent);
			reply.setUserId(userProfile.getUserId());
			reply.setUserName(userInfo.getNick());
			reply.setUserHeadPicUrl(userProfile.getUserLogo());

			if (isReply) {
				reply.setToUserId(mToReply.getUserId());
				reply.setToUserName(mToReply.getUserName());
				reply.setToUserHeadPicUrl(mToReply.getUserHeadPicUrl());
				reply.setToReplyId(mToReply.getReplyId());
			}else {
				reply.setToUserId(mBlogDetail.getUserId());
				reply.setToUserName(mBlogDetail.getUserName());
				reply.setToUserHeadPicUrl(mBlogDetail.getUserHeadPicUrl());
				reply.setToReplyId(0);
			}
			reply.setReplyTime(System.currentTimeMillis());
			
			mEditText.clearFocus();
			if (mSentContent.equals(mEditText.getText().toString().trim())) {
				mEditText.setText("");
			}
			showOrHideKeyBoard(false);
			mEditText.setHint(R.string.post_comment);
			// The target is cleared, so the next send goes to the author unless another comment is
			// picked. mToReply keeps its old value but is not read while isReply is false.
			isReply = false;
			mCommnetAdapter.addNew(reply);
			mCommnetAdapter.notifyDataSetChanged();
			mListView.setSelection(mCommnetAdapter.getCount() - 1);
			mListView.smoothScrollToPosition(mCommnetAdapter.getCount() - 1);
			Intent intent = new Intent("com.zaldario.app.action.BLOG_REPLY");
			intent.putExtra("blogReply", reply);
			// Other screens receive the new reply and the total held in the detail plus the
			// replies sent since the detail was loaded.
			mSentReplyNum++;
			// Example: with a loaded total of 12, the first send broadcasts 13 and the second
			// broadcasts 14.
			intent.putExtra("blogReplyNum", mBlogDetail.getTotalReplyCount() + mSentReplyNum);
			intent.putExtra("blogId", mBlogDetail.getBlogId());
			sendBroadcast(intent);
		}
	}
	
    /**
     * Shows or hides the soft keyboard for the comment box and returns what the input method call
     * reports. It returns false when no input method service exists. Callers treat true as "this
     * tap only closed the keyboard".
     */
    private boolean showOrHideKeyBoard(boolean show) {
    	boolean result = false;
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	if( null == imm ) {
    		return result;
    	}
    	if(show){
    		result = imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    	}else{
    		result = imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    	}
    	return result;
    }
	
	/**
	 * Toggles the like before the server answers. The icon flips to the opposite of mCurLike at
	 * once, and a copy floats up from the like area, growing and fading over one second. The
	 * request goes out when the fade starts and asks for the opposite of mCurLike; updateLikeNum
	 * applies the answer.
	 */
	private void setLikeToBlog() {
		final TextView animView = (TextView) findViewById(R.id.anim_like);
		View parentView = findViewById(R.id.for_anim);
		if (mCurLike) {
			animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_like_blog, 0, 0, 0 );
			mImgLike.setImageResource(R.drawable.icon_not_like_blog);
		} else {
			animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_like_blog, 0, 0, 0 );
			mImgLike.setImageResource(R.drawable.icon_like_blog);
		}
		animView.bringToFront();
		// The floating view is placed at the like area's screen position minus its container's,
		// which gives the position in the container's coordinates. Example: an area at (600, 900)
		// in a container at (0, 200) gives margins 600 and 700.
		int [] locChild = {0, 0};
		int [] locRoot = {0, 0};
		mAreaLike.getLocationOnScreen(locChild);
		parentView.getLocationOnScreen(locRoot);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(locChild[0] - locRoot[0], locChild[1] - locRoot[1], 0, 0);
		animView.setLayoutParams(params);
		
		Animation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
		Animation translateAnimation = new TranslateAnimation(
				-1, 0.0f, -1, -mTxtLike.getWidth()/2,
				-1, 0.0f, -1, -mTxtLike.getHeight()*2);
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(translateAnimation);
		set.addAnimation(alphaAnimation);
		set.addAnimation(scaleAnimation);
		set.setDuration(1000);
		animView.setVisibility(View.VISIBLE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.LIKE_BLOG_REQ);
				LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
				likeBlogBuilder.clear();
				likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
				if (mCurLike) {
					likeBlogBuilder.setLike(false);
				}else {
					likeBlogBuilder.setLike(true);
				}
				BDLocation location = BaiduLocationUtil.getLastKnownLocation();
				if (location != null) {
					// Coordinates are sent as integers in units of 1/10000 degree, truncated
					// toward zero: 31.23456 becomes 312345.
					likeBlogBuilder.setLatitude((int)(location.getLatitude() * 10000));
					likeBlogBuilder.setLongitude((int)(location.getLongitude() * 10000));
					likeBlogBuilder.setCityName(location.getCity() == null ? "" : location.getCity());
					likeBlogBuilder.setPoiName(location.getAddrStr() == null ? "" : location.getAddrStr());
				}
				sendMessage(reqBuilder);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animView.setVisibility(View.GONE);
			}
		});
		animView.startAnimation(set);
	}
	
	/**
	 * Sends the box text as a reply: to mToReply when isReply, otherwise to the author with reply
	 * id 0. The button shows a spinner and ignores clicks until doReplySuccess restores it.
	 * Location comes from the last fix, or from the stored user location when there is none.
	 * Nothing is sent before a detail is loaded.
	 */
	private void sendReply() {//加载gif图更改按钮文字
		if(blogId == -1){
			Toast.makeText(this, "年糕正在努力上传中,请稍后再试！", Toast.LENGTH_SHORT).show();
		}else if (mBlogDetail != null) {
			mBtnSendReply.setText("");
			mBtnSendReply.setCompoundDrawablesWithIntrinsicBounds(R.anim.rotate_loading, 0, 0, 0 );
			mBtnSendReply.setClickable(false);
			CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.REPLY_BLOG_REQ);
			ReplyBlogReq.Builder replyBlogBuilder = reqBuilder.getReplyBlogReqBuilder();
			replyBlogBuilder.clear();
			replyBlogBuilder.setBlogId(mBlogDetail.getBlogId());
			mSentContent = mEditText.getText().toString().trim();
			replyBlogBuilder.setReplyContent(mSentContent);
			if (isReply) {
				replyBlogBuilder.setToReplyId(mToReply.getReplyId());
				replyBlogBuilder.setToUserId(mToReply.getUserId());
			}else {
				replyBlogBuilder.setToReplyId(0);
				replyBlogBuilder.setToUserId(mBlogDetail.getUserId());
			}
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			if (location != null) {
				replyBlogBuilder.setLatitude((int)(location.getLatitude() * 10000));
				replyBlogBuilder.setLongitude((int)(location.getLongitude() * 10000));
				replyBlogBuilder.setCityName(location.getCity() == null ? "" : location.getCity());
				replyBlogBuilder.setPoiName(location.getAddrStr() == null ? "" : location.getAddrStr());
			} else {
				UserLocation userLocation = LocalData.getUserLocation();
				replyBlogBuilder.setCityName(userLocation.getCityName());
				replyBlogBuilder.setLatitude((int)(userLocation.getLatitude() * 10000));
				replyBlogBuilder.setLongitude((int)(userLocation.getLongtitude() * 10000));
				replyBlogBuilder.setPoiName(userLocation.getAddress());
			}
			sendMessage(reqBuilder);
		}
	}
	
	/**
	 * 添加或取消关注
	 */
	private void addOrCancleAttention() {
		// Asks to flip following the author. It sends follow when no relation is cached or the
		// cached one is not followed, and unfollow otherwise. A cached remark name goes along with
		// the request, and the answer arrives as FOLLOW_USER_RESP.
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
		FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
		followUserBuilder.clear();
		followUserBuilder.setUserId(mBlogDetail.getUserId());
		LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(mBlogDetail.getUserId());
		if (relation != null && !TextUtils.isEmpty(relation.getRemarkName())) {
			followUserBuilder.setRemarkName(relation.getRemarkName());
		}
		boolean follow = relation == null ? true : !relation.isFollow();
		followUserBuilder.setFollow(follow);
		sendMessage(reqBuilder);
	}
	
	/**
	 * One handler for every clickable view registered in initView and initViewData, chosen by view
	 * id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Tapping the title bar scrolls back up to the post.
		case R.id.blog_detail_header: {
			mListView.setSelection(0);
			mListView.smoothScrollToPosition(0);
		}
			break;
		case R.id.user_image:
			gotoUserInfo(mBlogDetail.getUserId(), mBlogDetail.getUserName());
			break;
		case R.id.add_follow_lay: // 添加关注
			addOrCancleAttention();
			break;
		// Chat and the comment box both require a head picture; without one, the set-picture
		// dialog shows instead.
		case R.id.blog_chat:
			if (!CommonUtil.checkUserHeadPic()) {
				showSetImgDialog();
			}else {
				gotoConversationActivity();
			}
			break;
		case R.id.area_like: // 点赞
			setLikeToBlog();
			break;
		case R.id.blog_more: // 更多
			gotoShareBlog();
			break;
		case R.id.liked_people_lay: // 去点赞更多界面
			Intent moreIntent = new Intent(this, LikedMoreActivity.class);
			moreIntent.putExtra("blogId", mBlogDetail.getBlogId());
			startActivity(moreIntent);
			break;
		// Back first closes the keyboard if it is open; only a tap with nothing to close finishes
		// the screen.
		case R.id.lay_back: // 返回
			if(!showOrHideKeyBoard(false)){
				finish();
			}
			break;
		case R.id.lay_right: // 进入团子或分享
			if (fromHome && mBlogDetail.getTopicId() > 0) {
				LocalTopicDetail topic = new LocalTopicDetail();
				topic.setTopicId(mBlogDetail.getTopicId());
				topic.setTopicName(mBlogDetail.getTopicName());
				topic.setInLikeList(false);
				IntentUtil.gotoTopicListActivity(this, topic);
			}else {
				gotoShareBlog();
			}
			break;
		case R.id.btn_send: // 发送
			sendReply();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the share-or-report menu with the detail; onActivityResult checks its result under
	 * request code 3016.
	 */
	private void gotoShareBlog() {
		Intent intent = new Intent(this, ShareOrReportPopMenu.class);
		intent.putExtra("blogDetail", mBlogDetail);
		intent.putExtra("set_from", 2);
		startActivityForResult(intent, 3016);
	}
	
	/**
	 * The chat target id is the author id plus a suffix chosen by PackageUtil.CHAT_DEV, for
	 * example 42_dev or 42_idc. The user info is cached in the database and in memory before the
	 * conversation opens.
	 */
	private void gotoConversationActivity() {
		String targetId;
		if (PackageUtil.CHAT_DEV) {
			targetId = new StringBuilder(String.valueOf(mBlogDetail.getUserId())).append("_dev").toString();
		}else {
			targetId = new StringBuilder(String.valueOf(mBlogDetail.getUserId())).append("_idc").toString();
		}
		String name = mBlogDetail.getUserName();
		String url = mBlogDetail.getUserHeadPicUrl();
		RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(targetId, name, url);
		DBAccesser.getInstance(this).cacheChatUserInfo(userInfo, LocalData.getUserProfile().getUserId());
		InitDataUtil.getInstance(this).addChatUserInfo(targetId, userInfo);
		Intent intent = new Intent(this, ConversationActivity.class);
		intent.putExtra("userInfo", userInfo);
		startActivity(intent);
	}
	
	/**
	 * Closes this screen when the share menu returns OK with set_from 3015.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 3016 && data != null) {
			if (data.getIntExtra("set_from", 0) == 3015) {
				finish();
			}
		}
	}
	
	/**
	 * Attaches the adapter for the first time. With replies, a trailing id-0 reply is removed and
	 * ends paging; otherwise the footer is added before setAdapter. A new scroll listener is then
	 * installed, wrapped so image loading pauses during scrolls and flings. An empty list gets
	 * only the adapter.
	 */
	private void setCurrentAdapter() {
		List<LocalReply> replyList = mCommnetAdapter.getListData();
		if (replyList == null || replyList.size() == 0) {
			mListView.setAdapter(mCommnetAdapter);
		} else {
			LocalReply last = replyList.get(replyList.size() - 1);
			mListView.removeFooterView(mRootView);
			boolean replyRoot;
			if (last.getReplyId() == 0) {
				replyRoot = false;
				replyList.remove(last);
			} else {
				mListView.addFooterView(mRootView);
				replyRoot = true;
			}
			mScrollListener = new BlogScrollListener(mCommnetAdapter, true, replyRoot);
			mScrollListener.setScrollListener(this);
			mScrollListener.setHasMore(replyRoot);
			mListView.setOnScrollListener(new PauseOnScrollListener(
					BlosImageLoader.getImageLoader(), true, true, mScrollListener));
			mListView.setAdapter(mCommnetAdapter);
		}
	}
	
	
	/**
	 * Requests replies older than the last one shown, using its reply time as the cursor. The
	 * adapter must hold at least one reply.
	 */
	private void loadMoreData() {
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_REPLY_LIST_REQ);
		GetBlogReplyListReq.Builder getReplyListBuilder = reqBuilder.getGetBlogReplyListReqBuilder();
		getReplyListBuilder.clear();
		int replyCount = mCommnetAdapter.getCount();
		LocalReply Reply = (LocalReply) mCommnetAdapter.getItem(replyCount - 1);
		getReplyListBuilder.setBlogId(mBlogDetail.getBlogId());
		getReplyListBuilder.setBeforeTime(Reply.getReplyTime());
		sendMessage(reqBuilder);
	}

	@Override
	public void scrollNext() {
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		loadMoreData();
	}

	@Override
	public void onReview(LocalReply reply) {
		isReply = true;
		mToReply = reply;
		LogUtil.e("alex", "---回复--"+mToReply.getUserName()+"--的评论");
		String hint = new StringBuilder("回复：").append(mToReply.getUserName()).toString();
		mEditText.setHint(hint);
		mEditText.requestFocus();
	}
	
	/**
	 * Opens settings to set a head picture, tagged with set_from 3010.
	 */
	private void setUserHead() {
		Intent setIntent = new Intent(this,SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}
	
	/**
	 * Dialog at 80 percent of the screen width; its button opens setUserHead and closes the
	 * dialog. setContentView is called a second time with the changed attributes to apply that
	 * width.
	 */
	private void showSetImgDialog() {
		Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		
		int [] wh = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int)(wh[0]*0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}
	
	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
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

	/**
	 * Focusing the comment box without a head picture prompts the user to set one; the box keeps
	 * its focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (!CommonUtil.checkUserHeadPic()) {
				showSetImgDialog();
			}
		}
	}
	
	/**
	 * Copy menu for post or comment text, sized like the set-picture dialog.
	 */
	private void showMenuDialog(final String content) {
		Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
		View lay = initMenuDialog(dialog, content);
		dialog.setContentView(lay);
		
		int [] wh = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int)(wh[0]*0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}
	
	private View initMenuDialog(final Dialog dialog, final String content) {
		View lay = LayoutInflater.from(this).inflate(R.layout.listview_item_menu, null);
		TextView txtTitle = (TextView) lay.findViewById(R.id.menu_title);
		
		TextView txtCopy = (TextView) lay.findViewById(R.id.menu_copy);
		txtCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyContent(content);
				dialog.cancel();
			}
		});
		return lay;
	}
	
	/**
	 * Puts the text on the clipboard as plain text with no label.
	 */
	private void copyContent(String content) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		cmb.setPrimaryClip(ClipData.newPlainText(null, content)); 
	}

	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		// 内容长按有复制
		showMenuDialog(mBlogDetail.getBlogContent());
		return true;
	}

	@Override
	public void onContentLongClick(LocalReply Reply) {
		showMenuDialog(Reply.getReplyContent());
	}
}
