/*
 * Binds a list of blog posts to home-feed rows for an Android ListView, reusing each inflated row
 * through a Holder kept in the view's tag. getView fills in the author, avatar, tags, text with
 * expression images, first picture, source label, time, counts and like state. It also wires
 * clicks that open profiles, topics or the post detail, or that call back through OnLikeCallback.
 * When a post with a picture has moving replies, startFadeOutAnimation and startFadeInAnimation
 * call each other to cycle those replies over the picture while the overlay stays visible. The
 * post list is held by reference and changed only by the public list methods, which do not notify
 * the view themselves.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogIdInfo;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * 首页文章适配器
 * 
 */
public class BlogAdapter extends BaseAdapter {
	// 上下文
	private Context mContext;
	// 文章列表数据
	private List<LocalBlogDetail> mList;
	// 点赞回调
	private OnLikeCallback mLikeCallback;
	// 图片高度
	private int mBlogImgeHeight = 0;

	/**
	 * Pixel sizes handed to FaceHandlerUtil when rendering post text and replies; they are set
	 * once in the constructor, and the two reply sizes always hold the same value.
	 */
	private int mBlogFontSize;// 文字大小
	private int sReplyFontSize;// 评论字体大小
	private int mReplyFontSize;// 浮动评论字体大小

	public BlogAdapter(Context context, List<LocalBlogDetail> list,
			OnLikeCallback callback) {
		this.mContext = context;
		this.mList = list;
		this.mLikeCallback = callback;
		// The reply size is the dimension resource plus 6 px and the post text size is its
		// resource plus 12 px; for example, a 36 px reply dimension gives 42, which the
		// floating-reply size then copies.
		this.sReplyFontSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.home_reply_font_size) + 6;
		this.mBlogFontSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.home_blog_content_font_size) + 12;
		this.mReplyFontSize = sReplyFontSize;
		// Must run after mContext is assigned, because the screen width is read through it.
		calculateImgHeifht();
	}

	/**
	 * 计算出图片的高度
	 */
	private void calculateImgHeifht() {
		// Half of the screen width left after subtracting CommonUtil.dip2px of 75; e.g. a 1080 px
		// wide screen where dip2px gives 225 yields (1080 - 225) / 2 = 427 px, used as the picture
		// frame height and as the bound for the floating reply's top margin.
		mBlogImgeHeight = (CommonUtil.getScreenWH(mContext)[0] - CommonUtil
				.dip2px(mContext, 75)) / 2;
	}

	/**
	 * Appends to the same list object the adapter holds, which is the one passed in by the caller;
	 * the ListView reflects the change only after the caller invokes notifyDataSetChanged, and the
	 * same holds for the other list methods.
	 */
	public void addNews(List<LocalBlogDetail> others) {
		mList.addAll(others);
	}

	/**
	 * Swaps the reference, so later addNews or insert calls mutate this new list, not the old one.
	 */
	public void setListData(List<LocalBlogDetail> data) {
		mList = data;
	}

	/**
	 * 插入新的列表
	 * 
	 * @param data
	 */
	public void insertData(List<LocalBlogDetail> data) {
		// Prepends the whole batch in its given order, so its first element becomes position 0.
		mList.addAll(0, data);
	}

	public void insertItem(LocalBlogDetail item) {
		mList.add(0, item);
	}

	public List<LocalBlogDetail> getListData() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids of existing posts shift whenever items are
		// inserted at the front.
		return pos;
	}

	// 设置图片
	private void setImageView(final ImageView imageView, String iconUrl) {
		// An empty URL leaves whatever drawable the caller already placed, such as the default
		// head or big-image placeholder.
		if (!TextUtils.isEmpty(iconUrl)) {
			BlosImageLoader.getImageLoader().displayImage(iconUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Null or recycled bitmaps are ignored so the placeholder stays
							// visible.
							if (loadedImage == null || loadedImage.isRecycled()) {
								return;
							}
							imageView.setImageBitmap(loadedImage);
						}
					});
		}
	}

	/**
	 * 设置被点赞的用户昵称
	 * 
	 * @param mTxtLikeNames
	 * @param likedUsers
	 */
	private void setLikedUserName(TextView mTxtLikeNames,
			List<LocalBlogLike> likedUsers) {
		mTxtLikeNames.setVisibility(View.VISIBLE);
		// Builds HTML anchors whose href is the user id and whose text is the name, separated by
		// ", "; for users 7 "A" and 9 "B" the buffer becomes <a href='7'>A</a>, <a href='9'>B</a>,
		// which setTextClick then turns into profile links.
		StringBuffer userNameText = new StringBuffer();
		for (int i = 0; i < likedUsers.size(); i++) {
			userNameText.append("<a href='");
			userNameText.append(likedUsers.get(i).getUserId());
			userNameText.append("'>");
			userNameText.append(likedUsers.get(i).getUserName());
			userNameText.append("</a>");
			if (i != likedUsers.size() - 1) {
				userNameText.append(", ");
			}
		}

		String usersName = userNameText.toString();
		mTxtLikeNames.setText(Html.fromHtml(usersName.substring(0,
				usersName.length() - 1)));
		setTextClick(mTxtLikeNames);
	}

	/**
	 * 设置文件中超链接可点击事件
	 * 
	 * @param textView
	 */
	private void setTextClick(TextView textView) {
		// LinkMovementMethod is needed for ClickableSpans in the TextView to receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = textView.getText();
		// Only spannable text, such as the result of Html.fromHtml, carries URLSpans; plain text
		// is left unchanged.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans drops every span copied from the original text, not only URL spans, so
			// only the replacements added below remain.
			style.clearSpans();// should clear old spans
			// Each href must be a decimal user id, since Long.parseLong throws
			// NumberFormatException otherwise; each replacement span keeps the original span's
			// start and end.
			for (URLSpan url : urls) {
				// 取出URL包含的id，修改点击事件
				MyURLSpan myURLSpan = new MyURLSpan(
						Long.parseLong(url.getURL()), mContext);
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			textView.setText(style);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// First use inflates the row and caches its children in a Holder set as the tag; recycled
		// rows reuse that Holder, so every view below is reset on each bind or it would keep data
		// from another post.
		if (convertView == null) {
			holder = new Holder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// With a null root, the inflater does not apply the layout_ attributes of the XML
			// root.
			convertView = inflater.inflate(R.layout.home_list_item, null);
			holder.userIcon = (ImageView) convertView
					.findViewById(R.id.blog_user_image);
			holder.userName = (TextView) convertView
					.findViewById(R.id.blog_user_name);
			holder.userSex = (ImageView) convertView
					.findViewById(R.id.blog_user_sex);
			holder.blogContent = (TextView) convertView
					.findViewById(R.id.blog_content);
			holder.blogFrame = convertView.findViewById(R.id.blog_content_frame);
			holder.blogImg = (ImageView) convertView
					.findViewById(R.id.blog_image);
			holder.floatLay = convertView.findViewById(R.id.float_lay);
			holder.moveIcon = (ImageView) convertView
					.findViewById(R.id.move_icon);
			holder.moveReplyContent = (TextView) convertView
					.findViewById(R.id.move_reply);
			holder.blogTime = (TextView) convertView
					.findViewById(R.id.blog_send_time);
			holder.blogCommentNum = (TextView) convertView
					.findViewById(R.id.blog_comment_num);
			holder.commentArea = convertView.findViewById(R.id.area_comment);
			holder.blogLikeNum = (TextView) convertView
					.findViewById(R.id.blog_like_num);
			holder.blogMore = (TextView) convertView
					.findViewById(R.id.blog_more);
			holder.likedUsers = (TextView) convertView
					.findViewById(R.id.txt_liked);
			holder.reviewLay = convertView.findViewById(R.id.review_lay);
			holder.mTagLay = (LinearLayout) convertView
					.findViewById(R.id.tag_layout);
			holder.address = (TextView) convertView
					.findViewById(R.id.blog_address);
			holder.blogType = (TextView) convertView
					.findViewById(R.id.blog_type);
			holder.animView = (TextView) convertView
					.findViewById(R.id.anim_like);
			holder.likeArea = convertView.findViewById(R.id.area_like);
			holder.imgLike = (ImageView) convertView.findViewById(R.id.img_like);
			holder.topicName = (TextView)convertView.findViewById(R.id.topic_name);
			// setLikeNum reads the Holder back from this tag, so the tag must be set before it
			// runs.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final LocalBlogDetail blogDetail = mList.get(position);
		// 用户头像
		holder.userIcon.setImageResource(R.drawable.icon_head_no_img);
		// Bit 0 of the blog flag chooses the girl icon; for example, flag 3 gives girl and flag 2
		// gives boy.
		boolean toys = ((blogDetail.getBlogFlag() & 1) == 1);
		if (toys) {
			holder.userSex.setImageResource(R.drawable.icon_girl);
		} else {
			holder.userSex.setImageResource(R.drawable.icon_boy);
		}

		setUserImage(holder.userIcon, blogDetail);

		// Listeners are recreated on every bind so they capture this position's blogDetail rather
		// than the post the recycled row showed before.
		holder.userIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPersonInfo(blogDetail);
			}
		});
		if (!TextUtils.isEmpty(blogDetail.getUserName())) {
			holder.userName.setText(blogDetail.getUserName());
		} else {
			holder.userName.setText("");
		}
		// The topic label is hidden when empty; a click opens the topic list with a
		// LocalTopicDetail that holds only the id and name.
		if (TextUtils.isEmpty(blogDetail.getTopicName())) {
			holder.topicName.setVisibility(View.GONE);
		} else {
			holder.topicName.setText(blogDetail.getTopicName());
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocalTopicDetail localTopic = new LocalTopicDetail();
					localTopic.setTopicId(blogDetail.getTopicId());
					localTopic.setTopicName(blogDetail.getTopicName());
					IntentUtil.gotoTopicListActivity(mContext, localTopic);
				}
			});
		}
		// 用户标签
		setUserTagData(holder.mTagLay, blogDetail);

		// 消息内容
		if (!TextUtils.isEmpty(blogDetail.getBlogContent())) {
			holder.blogContent.setVisibility(View.VISIBLE);
			// Content goes through FaceHandlerUtil with mBlogFontSize to produce the displayed
			// text.
			holder.blogContent.setText(FaceHandlerUtil.getInstace()
					.getExpressionString(mContext, blogDetail.getBlogContent(),
							mBlogFontSize));
		} else {
			holder.blogContent.setVisibility(View.GONE);
		}

		// 设置文章图片
		List<String> picUrl = blogDetail.getBlogPicUrl();
		// 设置文章图片
		if (picUrl != null && picUrl.size() > 0) {
			// Only the first picture URL is shown. The frame is forced to mBlogImgeHeight, and the
			// image is requested at twice that width by that height, e.g. 854 x 427 in the earlier
			// example. The cast requires the frame's parent to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.blogFrame.getLayoutParams();
			params.height = mBlogImgeHeight;
			holder.blogFrame.setLayoutParams(params);
			holder.blogFrame.setVisibility(View.VISIBLE);
			holder.blogImg.setImageResource(R.drawable.icon_big_image_default);
			String pic = ImageUtil.getKsYunImageUrl(picUrl.get(0),
					mBlogImgeHeight*2, mBlogImgeHeight, true);
			setImageView(holder.blogImg, pic);
			
			List<LocalReply> moveRepliesList = blogDetail.getMovingReply();
			// The first moving reply is shown immediately and the fade cycle starts at index 0;
			// with no replies the overlay is hidden and any running cycle animation is cleared.
			if (moveRepliesList != null && moveRepliesList.size() > 0) {
				holder.floatLay.setVisibility(View.VISIBLE);
				holder.moveReplyContent.setText(FaceHandlerUtil.getInstace()
						.getExpressionString(mContext,
								moveRepliesList.get(0).getReplyContent(),
								mReplyFontSize));
				setImageView(holder.moveIcon, moveRepliesList.get(0).getUserHeadPicUrl());
				startFadeOutAnimation(holder.floatLay, moveRepliesList, 0);
			} else {
			    holder.floatLay.setVisibility(View.GONE);
                holder.floatLay.clearAnimation();
			}
		} else {
			// Clearing the animation stops a fade cycle left over from a previous bind of this
			// recycled row.
			holder.blogFrame.setVisibility(View.GONE);
			holder.floatLay.clearAnimation();
		}

		// A value of -1 means the post id was not found in InitDataUtil's list, so both labels are
		// blanked; otherwise the source number is stored on the post before the labels are set.
		int blogFrom = getBlogFrom(blogDetail);
		if (blogFrom != -1) {
			blogDetail.setBlogFrom(blogFrom);
			setBlogFrom(holder.blogType, holder.address, blogFrom, blogDetail);
		} else {
			holder.blogType.setText("");
			holder.address.setText("");
		}
		
		// Visibility follows whatever text setBlogFrom left, so any source that leaves a label
		// empty hides it.
		if (TextUtils.isEmpty(holder.blogType.getText().toString())) {
			holder.blogType.setVisibility(View.GONE);
		} else {
			holder.blogType.setVisibility(View.VISIBLE);
		}
		
		if (TextUtils.isEmpty(holder.address.getText().toString())) {
			holder.address.setVisibility(View.GONE);
		} else {
			holder.address.setVisibility(View.VISIBLE);
		}
		
		// 发送时间
		blogDetail.getBlogId();
		// Official posts show a fixed string resource instead of a relative time.
		if (blogFrom == CsProtocol.BlogFromType.BLOG_FROM_OFFICIAL.getNumber()) {
			holder.blogTime.setText(R.string.blog_from_offical);
		} else {
			holder.blogTime.setText(CommonUtil.getTimeDesc(mContext,
					blogDetail.getBlogTime()));
		}
		
		// 评论数
		if (blogDetail.getTotalReplyCount() == 0) {
			// A zero count shows as blank rather than "0"; the like count below follows the same
			// rule.
			holder.blogCommentNum.setText("");
		} else {
			holder.blogCommentNum.setText(blogDetail.getTotalReplyCount()
					+ "");
		}

		// 评论点击事件
		holder.commentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the detail with the current reply count, whereas the whole-row click below
				// passes -1.
				IntentUtil.gotoBlogDetail(mContext, blogDetail,
						blogDetail.getTotalReplyCount(), false);
			}
		});
		
		// 点赞数
		setLikeNum(holder.blogLikeNum, convertView, blogDetail);

		// 更多点击事件
		showMore(holder.blogMore, blogDetail);

		// 被点赞的用户列表
		boolean showLikeUser = false;
		// showLikeUser is fixed to false, so the liked-user line and the review container are
		// hidden on every bind.
		holder.likedUsers.setVisibility(View.GONE);

		if (!showLikeUser) {
			holder.reviewLay.setVisibility(View.GONE);
		} else {
			holder.reviewLay.setVisibility(View.VISIBLE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.gotoBlogDetail(mContext, blogDetail, -1, false);
			}
		});
		return convertView;
	}
	
	private void setUserImage(ImageView imageView, LocalBlogDetail blogDetail) {
		// For the signed-in user's own posts, the head picture stored in the local database is
		// preferred, wrapped as a file URI by the image loader's scheme helper; otherwise, or if
		// that path is empty, the post's head URL is used.
		UserProfile mProfile = LocalData.getUserProfile();
		long myUserId = mProfile.getUserId();
		String IconUrl = "";
		if (myUserId == blogDetail.getUserId()) {
			UserInfo user = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(myUserId));
			if (user != null && !TextUtils.isEmpty(user.getHeadPic())) {
				IconUrl = ImageDownloader.Scheme.FILE.wrap(user.getHeadPic());
			} 
		} 
		if (TextUtils.isEmpty(IconUrl)) {
			IconUrl = blogDetail.getUserHeadPicUrl();
		}
		
		setImageView(imageView, IconUrl);
	}
	
	private int getBlogFrom(LocalBlogDetail blogDetail) {
		int ret = -1;
		long blogId = blogDetail.getBlogId();
		// A linear scan where the first matching blog id wins; it runs on every bind.
		List<LocalBlogIdInfo> mBlogIdList = InitDataUtil.getInstance(mContext).getBlogIdInfos();
		if (null == mBlogIdList) {
			return ret;
		}
		for (LocalBlogIdInfo info : mBlogIdList) {
			if (info.getBlogId() == blogId) {
				ret = info.getBlogFrom().getNumber();
				break;
			}
		}
		return ret;
	}
	
	private void setBlogFrom(TextView txtBlogType, TextView txtAddress, int blogFrom, LocalBlogDetail blogDetail) {
		// A non-empty distance gets a " · " prefix so it reads after the type label, e.g. "1km"
		// becomes " · 1km".
		String strDis = CommonUtil.getDistance(mContext,
				blogDetail.getLatitude(), blogDetail.getLongitude());
		if (!TextUtils.isEmpty(strDis)) {
			strDis = " · " + strDis;
		}
		CsProtocol.BlogFromType from = CsProtocol.BlogFromType.valueOf(blogFrom);
		// Each source sets both labels. Official and near show a fixed type word plus the
		// distance, follow shows only the distance, interest derives its label from the tags, and
		// org shows the organisation name in place of the distance. Any other value leaves both
		// labels as they were.
		switch (from) {
		case BLOG_FROM_OFFICIAL:
			txtBlogType.setText("官方");
			txtAddress.setText(strDis);
			break;
		case BLOG_FROM_FOLLOW:
			txtBlogType.setText("");
			txtAddress.setText(strDis);
			break;
		case BLOG_FROM_NEAR:
			txtBlogType.setText("附近");
			txtAddress.setText(strDis);
			break;
		case BLOG_FROM_INTEREST:
			txtBlogType.setText("");
			txtAddress.setText("");
			// Tags are split on "|", and the part of field 3 before "#" is prefixed to "精选"; e.g.
			// "a|b|c|music#2" gives "music精选". With fewer than four fields the type stays blank,
			// and empty tags also leave the distance blank.
			String tag = blogDetail.getBlogTags();
			if (!TextUtils.isEmpty(tag)) {
				String[] str = tag.split("\\|");
				String interest = "";
				if (str.length >= 4) {
					String[] ss = str[3].split("#");
					if (ss.length > 0) {
						interest = ss[0];
					}
					txtBlogType.setText(interest + "精选");
				}
				txtAddress.setText(strDis);
			}
			break;
		case BLOG_FROM_ORG:
			txtBlogType.setText("");
			txtAddress.setText(getOrgName(blogDetail));
			break;
		default:
			break;
		}
	}
	
	private String getOrgName(LocalBlogDetail blogDetail) {
		String result = "";
		String tag = blogDetail.getBlogTags();
		if (!TextUtils.isEmpty(tag)) {
			String[] str = tag.split("\\|");
			// Field 2 of the "|"-split tags is returned; e.g. "a|b|Org" gives "Org", and fewer
			// than three fields give "".
			if (str.length > 2) {
				result = str[2];
			}
		}
		return result;
	}

	/**
	 * 设置用户标签数据
	 * 
	 * @param mLayTag
	 * @param blogDetail
	 */
	private void setUserTagData(LinearLayout mLayTag, LocalBlogDetail blogDetail) {
		String tag = blogDetail.getBlogTags();
		if (!TextUtils.isEmpty(tag)) {
			// Old tag views are removed only in this branch; when the tags are empty the layout is
			// hidden but keeps its children.
			mLayTag.removeAllViews();
			String[] str = tag.split("\\|");
			boolean showTag = false;
			// The layout is shown only if some field is non-empty, so str[0] is read only when at
			// least one field exists.
			for (int i = 0; i < str.length; i++) {
				if (!TextUtils.isEmpty(str[i])) {
					showTag = true;
					break;
				}
			}
			
			if (!showTag) {
				mLayTag.setVisibility(View.GONE);
			} else {
				mLayTag.setVisibility(View.VISIBLE);
				String author = str[0];
				String org = (str.length > 2 ? str[2] : "");
				// endsWith is called on the literal, so the test holds when author is that word or
				// any suffix of it, including "". In that case a non-empty organisation from field
				// 2 replaces the author tag.
				if ("学生".endsWith(author)) {
					if (TextUtils.isEmpty(org)) {
						addUserTag(mLayTag, author);
					} else {
						addUserTag(mLayTag, org);
					}
				} else {
					addUserTag(mLayTag, author);
				}
			}
		} else {
			mLayTag.setVisibility(View.GONE);
		}
	}
	
	private void addUserTag(LinearLayout mLayTag, String text) {
		// Empty text adds nothing; each tag is a freshly inflated TextView sized to wrap its
		// content.
		if (!TextUtils.isEmpty(text)) {
			TextView textView = (TextView) LayoutInflater.from(mContext)
					.inflate(R.layout.blog_user_tag_layout, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(params);
			textView.setText(text);
			mLayTag.addView(textView);
		}
	}

	/**
	 * 更多点击事件
	 * 
	 * @param txtMore
	 * @param blogDetail
	 */
	private void showMore(TextView txtMore,  final LocalBlogDetail blogDetail) {
		txtMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a null callback the more button does nothing.
				if (mLikeCallback != null) {
					mLikeCallback.onShareOrReport(blogDetail);
				}
			}
		});
	}

	/**
	 * 设置点赞数
	 * 
	 * @param txtLike
	 * @param convertView
	 * @param localDetail
	 */
	private void setLikeNum(TextView txtLike, final View convertView, final LocalBlogDetail localDetail) {
		// Relies on the Holder already set as convertView's tag in getView.
		final Holder holder = (Holder) convertView.getTag();
		if (localDetail.getTotalLikeCount() == 0) {
			txtLike.setText("");
		} else {
			txtLike.setText(localDetail.getTotalLikeCount() + "");
		}
		// The icon reflects isInLikeList at bind time. A click flips it to the opposite state
		// right away, but this method never changes isInLikeList itself.
		if (localDetail.isInLikeList()) {
			holder.imgLike.setImageResource(R.drawable.icon_like_blog);
		} else {
			holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
		}
		holder.likeArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView tv = holder.animView;
				// 设置点赞动画
				if (localDetail.isInLikeList()) {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_not_like_blog, 0, 0, 0);
					holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_like_blog, 0, 0, 0);
					holder.imgLike.setImageResource(R.drawable.icon_like_blog);
				}
				tv.bringToFront();
				int[] locChild = new int[2];
				int[] locRoot = new int[2];
				holder.likeArea.getLocationOnScreen(locChild);
				convertView.getLocationOnScreen(locRoot);
				// Screen positions of the like area and the row give the area's offset inside the
				// row; e.g. area at (900, 1500) and row at (0, 1400) give margins of 900 and 100.
				// The parent of animView must accept RelativeLayout params.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(locChild[0] - locRoot[0],
						locChild[1] - locRoot[1], 0, 0);
				tv.setLayoutParams(params);
				// The scale doubles the view from its top-left corner, since no pivot is given.
				// The translation ends half the count's width to the left and twice its height up;
				// e.g. width 40 and height 20 give 20 px left and 40 px up. All three animations
				// run together for 1000 ms.
				Animation scale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
				Animation tranlation = new TranslateAnimation(
						-1, 0.0f, -1,
						-holder.blogLikeNum.getWidth() / 2,
						-1, 0.0f,
						-1, -holder.blogLikeNum.getHeight() * 2);
				
				Animation alpha = new AlphaAnimation(1.0f, 0.0f);
				AnimationSet mAnimSet = new AnimationSet(true);
				mAnimSet.addAnimation(tranlation);
				mAnimSet.addAnimation(alpha);
				mAnimSet.addAnimation(scale);
				mAnimSet.setDuration(1000);
				tv.setVisibility(View.VISIBLE);
				// onLike is tied to the alpha animation's start, and the floating icon is hidden
				// when that animation ends.
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						if (mLikeCallback != null) {
							mLikeCallback.onLike(localDetail);
						}
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						tv.setVisibility(View.GONE);
					}
				});
				tv.startAnimation(mAnimSet);
			}
		});
	}

	/**
	 * 跳转到用户信息界面
	 * 
	 * @param blogDetail
	 */
	private void gotoPersonInfo(LocalBlogDetail blogDetail) {
		long mUserId = LocalData.getUserProfile().getUserId();
		// Tapping your own avatar opens your blog list; any other author opens that user's profile
		// along with their name.
		if (mUserId == blogDetail.getUserId()) { // 查看自己的信息
			IntentUtil.gotoMyBlogListActivity(mContext);
		} else {
			IntentUtil.gotoOtherInfoActivity(mContext, blogDetail.getUserId(),
					blogDetail.getUserName());
		}
	}

	/**
	 * 消失动画
	 */
	private void startFadeOutAnimation(final View view,
			final List<LocalReply> mRepliesList, final int index) {
		// Fades the overlay out, then repositions it, writes a reply into it and hands over to
		// startFadeInAnimation; the fade-in's end restarts this method only while the overlay is
		// visible.
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.fade_out);
		animation.setStartOffset(0);
		// loadAnimation returns a new instance on each call, so each cycle gets its own listener.
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int next = index;
				LocalReply mCurReply = mRepliesList.get(index);
				// A height of zero, such as before layout, skips repositioning.
				int floatHeight = view.getHeight();
				if (floatHeight != 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					// The margin moves down 10 px per cycle and resets to 40 once the overlay
					// would reach past 40 px above the picture's bottom. For example, with a 427
					// px picture, a 60 px overlay and a margin of 330, 340 + 60 = 400 is above
					// 387, so the margin becomes 40. The margin is never below 40. This requires a
					// RelativeLayout parent.
					int dex = params.topMargin + 10;
					if (dex + floatHeight > mBlogImgeHeight - 40) {
						dex = 40;
					}
					if (dex < 40) {
						dex = 40;
					}
					params.topMargin = dex;
					view.setLayoutParams(params);
				}

				// Wraps to 0 after the last reply; e.g. with 3 replies, index 2 gives 3, then (3 -
				// 3) % 3 = 0.
				next = next + 1;
				if (next >= mRepliesList.size()) {
					next = (next - mRepliesList.size()) % mRepliesList.size();
				}
				// 设置评论数据
				ImageView mMoveIcon = (ImageView) view
						.findViewById(R.id.move_icon);
				TextView mMoveReply = (TextView) view
						.findViewById(R.id.move_reply);
				// If the overlay lacks these ids, only the repositioning and the cycle continue.
				if (mMoveIcon != null && mMoveReply != null) {
					setImageView(mMoveIcon, mCurReply);
					mMoveReply.setText(FaceHandlerUtil.getInstace()
							.getExpressionString(mContext,
									mCurReply.getReplyContent(),
									mReplyFontSize));
				}
				startFadeInAnimation(view, mRepliesList, next);
			}

		});
	}

	/**
	 * Applies the same own-avatar preference as setUserImage, but for a reply's author; with no
	 * URL the image is left unchanged.
	 */
	private void setImageView(final ImageView imageView, LocalReply reply) {
		UserProfile mProfile = LocalData.getUserProfile();
		long myUserId = mProfile.getUserId();
		String IconUrl = "";
		if (myUserId == reply.getUserId()) {
			UserInfo user = DBAccesser.getInstance(mContext).getUserInfo(
					String.valueOf(myUserId));
			if (user != null && !TextUtils.isEmpty(user.getHeadPic())) {
				IconUrl = ImageDownloader.Scheme.FILE.wrap(user.getHeadPic());
			} 
		}

		if (TextUtils.isEmpty(IconUrl)) {
			IconUrl = reply.getUserHeadPicUrl();
		}

		if (!TextUtils.isEmpty(IconUrl)) {
			BlosImageLoader.getImageLoader().displayImage(IconUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage == null || loadedImage.isRecycled()) {
								return;
							}
							imageView.setImageBitmap(loadedImage);
						}
					});
		}
	}

	/**
	 * 出现动画
	 * 
	 * @param view
	 */
	private void startFadeInAnimation(final View view,
			final List<LocalReply> mRepliesList, final int index) {
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.fade_in);
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// This visibility check ends the loop once a rebind hides the overlay.
				if (view.getVisibility() == View.VISIBLE) {
					startFadeOutAnimation(view, mRepliesList, index);
				}

			}
		});
	}

	/**
	 * 点赞的回调函数
	 * 
	 * */
	public interface OnLikeCallback {
		/**
		 * Called when the like animation starts, after the icon has already been flipped.
		 */
		void onLike(LocalBlogDetail blogDetail);

		/**
		 * Called from the row's more button, with the post bound to that row.
		 */
		void onShareOrReport(LocalBlogDetail blogDetail);
	}

	/**
	 * 超链接点击事件
	 * 
	 */
	public static class MyURLSpan extends ClickableSpan {
		private long userId = 0;
		private Context mContext = null;

		/**
		 * Keeps the user id parsed from the href, and the context, for the click.
		 */
		MyURLSpan(long id, Context context) {
			userId = id;
			mContext = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Links are drawn in one fixed color without an underline.
			ds.setUnderlineText(false);
			ds.setColor(0xff00bf8e);
		}

		@Override
		public void onClick(View widget) {
			// Your own id opens your blog list; any other id opens that user's profile with an
			// empty name.
			long myUserId = LocalData.getUserProfile().getUserId();
			if (myUserId == userId) {
				IntentUtil.gotoMyBlogListActivity(mContext);
			} else {
				IntentUtil.gotoOtherInfoActivity(mContext, userId, "");
			}
		}
	};

	/**
	 * Cache of a row's child views, filled once at inflation and stored in the row's tag.
	 */
	class Holder {
		ImageView userIcon;// 用户头像
		TextView userName;// 用户名
		ImageView userSex;// 用户性别

		TextView blogContent;// 文章内容
		View blogFrame;// 文章图片
		ImageView blogImg;// 文章图片

		View floatLay;// 浮动评论容器
		ImageView moveIcon;// 浮动评论
		TextView moveReplyContent;// 浮动评论内容

		TextView blogTime;// 发布时间
		TextView blogCommentNum;// 评论数目
		View commentArea; // 评论区域
		TextView blogLikeNum;// 点赞数目
		TextView blogMore; // 更多
		TextView likedUsers;// 被点赞的用户列表
		View reviewLay; // 回复容器
		LinearLayout mTagLay;// 用户标签容器
		TextView blogType; // 发送类型
		TextView address; // 发送地址

		View likeArea; // 点赞动画区域
		TextView animView;// 点赞动画
		ImageView imgLike; // 点赞
		
		TextView topicName;
	}
}
