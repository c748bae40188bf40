/*
 * Binds a list of blog posts to list rows. It inflates one row layout and keeps its child views in
 * a Holder set as the row tag, so recycled rows skip the view lookups. getView resets and refills
 * each part of a row: avatar, sex icon, optional topic name, either a one-image or a multi-image
 * layout sized from the screen width measured once at construction, a distance-or-city label,
 * comment and like counts, and click handlers that open other screens through IntentUtil. Tapping
 * the like area swaps the icon, plays a floating animation over the row and reports the post to
 * OnLikeCallback. Two private methods hand a reply view back and forth between fade-out and
 * fade-in, stepping through a reply list.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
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
import com.zaldario.app.util.IntentUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class TopicDetailAdapter extends BaseAdapter {
	private List<LocalBlogDetail> mList;
	private OnLikeCallback mLikeCallback;
	private Context mContext;
	/**
	 * Reply font size: the dimension in pixels plus 6. It is copied into mReplyFontSize and passed
	 * to FaceHandlerUtil for reply text.
	 */
	private int sReplyFontSize;
	/**
	 * Post text size in pixels: the dimension plus 12. It is passed to FaceHandlerUtil so inline
	 * expression images match the text.
	 */
	private int mBlogFontSize;
	private int mReplyFontSize;
	/**
	 * Side length in pixels of every square thumbnail. It is computed once in the constructor and
	 * never recomputed afterwards.
	 */
	private int imgWidth;
	/**
	 * Used only as the lower bound that startFadeOutAnimation checks against when it moves a reply
	 * view down.
	 */
	private int mBlogImgeHeight = 0;
	private boolean fromHome;

	/**
	 * onLike fires once per tap, when the like animation starts. The adapter changes neither the
	 * like count nor isInLikeList, so the receiver must update the model and refresh the list.
	 */
	public interface OnLikeCallback {
		void onLike(LocalBlogDetail blogDetail);
	}

	/**
	 * Stored as the row's tag in getView. setLikeNum reads it back through getTag, so the tag must
	 * be set before setLikeNum runs.
	 */
	class Holder {
		ImageView userIcon;
		TextView userName;
		ImageView userSex;
		TextView topicName;
		LinearLayout layMultiImages;
		LinearLayout layImages;
		ImageView blogImg1;
		ImageView blogImg2;
		ImageView blogImg3;
		TextView blogContent;
		TextView blogTime;
		TextView blogCommentNum;
		TextView blogLikeNum;
		TextView address;
		ImageView imgLike;
		View commentArea;
		TextView animView;
		View likeArea;

		LinearLayout layOneImage;
		TextView txtBlogOne;
		ImageView imgBlogOne;
	}

	/**
	 * The list is kept by reference, so callers that change it later change what the adapter
	 * shows.
	 */
	public TopicDetailAdapter(Context context, List<LocalBlogDetail> list, OnLikeCallback callback, boolean fromHome) {
		mContext = context;
		mList = list;
		mLikeCallback = callback;
		this.fromHome = fromHome;
		sReplyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_reply_font_size) + 6;
		mBlogFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_blog_content_font_size) + 12;
		mReplyFontSize = sReplyFontSize;
		calculateImgHeifht();
	}

	private void calculateImgHeifht() {
		int[] wh = CommonUtil.getScreenWH(mContext);
		// Example: with a 1080 px screen width and a density of 3, 75dp is 225 px, and integer
		// division gives (1080 - 225) / 2 = 427.
		mBlogImgeHeight = (wh[0] - CommonUtil.dip2px(mContext, 75)) / 2;
		int outPaddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.blog_item_padding_left);
		int outPaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.blog_item_padding_right);

		int inPaddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.blog_item_in_padding_left);
		int inPaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.blog_item_in_padding_right);

		int layPaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.home_multi_images_padding_right);
		int imageMargin = mContext.getResources().getDimensionPixelSize(R.dimen.blog_image_margin);

		// Subtracts the outer and inner row paddings, the image row's right padding and two image
		// margins from the screen width.
		int width = wh[0] - outPaddingLeft - outPaddingRight - inPaddingLeft - inPaddingRight - layPaddingRight
				- imageMargin * 2;
		// Takes off a further 22dp and splits the rest into three equal squares. Example: width
		// 1000 px at density 3 gives (1000 - 66) / 3 = 311.
		imgWidth = (width - CommonUtil.dip2px(mContext, 22)) / 3;
	}

	/**
	 * addNews appends at the end, while insertData and insertItem prepend. None of them calls
	 * notifyDataSetChanged, so the caller must call it afterwards.
	 */
	public void addNews(List<LocalBlogDetail> list) {
		mList.addAll(list);
	}

	public void insertData(List<LocalBlogDetail> data) {
		mList.addAll(0, data);
	}

	public void insertItem(LocalBlogDetail localeBlogDetial) {
		mList.add(0, localeBlogDetial);
	}

	public List<LocalBlogDetail> getListData() {
		return mList;
	}

	/**
	 * Only getCount handles a null list; getItem and getView would throw on null.
	 */
	public void setListData(List<LocalBlogDetail> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (mList != null ? mList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so every ID shifts when items are inserted at the front.
		return position;
	}

	/**
	 * A null or empty URL leaves the current image unchanged, which is why callers set a
	 * placeholder first.
	 */
	private void setImageView(ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_detail_blog_item, null);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.blog_user_image);
			holder.userName = (TextView) convertView.findViewById(R.id.blog_user_name);
			holder.userSex = (ImageView) convertView.findViewById(R.id.blog_user_sex);
			holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
			holder.layMultiImages = (LinearLayout) convertView.findViewById(R.id.lay_multi_images);
			holder.blogContent = (TextView) convertView.findViewById(R.id.blog_content);
			holder.layImages = (LinearLayout) convertView.findViewById(R.id.lay_blog_images);
			holder.blogImg1 = (ImageView) convertView.findViewById(R.id.blog_image1);
			holder.blogImg2 = (ImageView) convertView.findViewById(R.id.blog_image2);
			holder.blogImg3 = (ImageView) convertView.findViewById(R.id.blog_image3);

			holder.layOneImage = (LinearLayout) convertView.findViewById(R.id.lay_blog_one_image);
			holder.txtBlogOne = (TextView) convertView.findViewById(R.id.blog_content_one);
			holder.imgBlogOne = (ImageView) convertView.findViewById(R.id.blog_image_one);

			holder.blogTime = (TextView) convertView.findViewById(R.id.blog_send_time);
			holder.blogCommentNum = (TextView) convertView.findViewById(R.id.blog_comment_num);
			holder.commentArea = convertView.findViewById(R.id.area_comment);
			holder.blogLikeNum = (TextView) convertView.findViewById(R.id.blog_like_num);
			holder.address = (TextView) convertView.findViewById(R.id.blog_address);
			// floating animation textview
			holder.animView = (TextView) convertView.findViewById(R.id.anim_like);
			holder.likeArea = convertView.findViewById(R.id.area_like);
			holder.imgLike = (ImageView) convertView.findViewById(R.id.img_like);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final LocalBlogDetail blogDetail = mList.get(position);
		// The placeholder goes in before loading, so a recycled row never shows the previous
		// poster's face while the new image loads.
		holder.userIcon.setImageResource(R.drawable.icon_head_no_img);
		boolean isGirl = false;
		// Only the lowest bit of the flag decides the icon: bit set shows the girl icon, any other
		// value the boy icon.
		if ((blogDetail.getBlogFlag() & 0x01) == 0x01) {
			isGirl = true;
		}
		if (isGirl) {
			holder.userSex.setImageResource(R.drawable.icon_girl);
		} else {
			holder.userSex.setImageResource(R.drawable.icon_boy);
		}
		setUserImage(holder.userIcon, blogDetail);
		holder.userIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoPersonInfo(blogDetail);
			}
		});
		// When the name is empty, the text and the listener are cleared, so a recycled row keeps
		// neither the old name nor its click target.
		if (!TextUtils.isEmpty(blogDetail.getUserName())) {
			holder.userName.setText(blogDetail.getUserName());
			holder.userName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoPersonInfo(blogDetail);
				}
			});
		} else {
			holder.userName.setText("");
			holder.userName.setOnClickListener(null);
		}
		// The topic label appears only in the home list.
		if(fromHome){
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setText(blogDetail.getTopicName());
			setTopicNameClick(holder.topicName, blogDetail);
		}else {
			holder.topicName.setVisibility(View.GONE);
		}

		setBlogImageAndContent(holder, blogDetail);
		holder.blogTime.setText(CommonUtil.getTimeDesc(mContext, blogDetail.getBlogTime()));
		
		// A distance from 1 to 100 km is shown in km. Zero, negative or larger values fall back to
		// the city name, and without a city the label is hidden. Example: a distance of 0 with
		// city set shows " · " followed by the city.
		int dis = CommonUtil.getDistanceKm(mContext, blogDetail.getLatitude(), blogDetail.getLongitude());
		if (dis <= 100 && dis > 0) {
			holder.address.setVisibility(View.VISIBLE);
			holder.address.setText(" · " + dis + mContext.getString(R.string.distance_km));
		}else if(!TextUtils.isEmpty(blogDetail.getCityName())){
			holder.address.setVisibility(View.VISIBLE);
			holder.address.setText(" · " + blogDetail.getCityName());
		}else{
			holder.address.setVisibility(View.GONE);
		}
			
		// A count of zero shows the label string instead of the digit 0.
		if (blogDetail.getTotalReplyCount() == 0) {
			holder.blogCommentNum.setText(R.string.txt_comment);
		} else {
			holder.blogCommentNum.setText(blogDetail.getTotalReplyCount() + "");
		}
		blogDetail.getBlogId();
		holder.commentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the comment area passes the post's blogFrom value, while tapping the
				// whole row passes -1.
				IntentUtil.gotoBlogDetail(mContext, blogDetail, blogDetail.getBlogFrom(), fromHome);
			}
		});
		setLikeNum(holder.blogLikeNum, convertView, blogDetail);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.gotoBlogDetail(mContext, blogDetail, -1, fromHome);
			}
		});
		return convertView;
	}
	/**
	 * 点击话题跳转话题列表
	 */
	private void setTopicNameClick(final View view, final LocalBlogDetail blogDetail) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalTopicDetail ltd = new LocalTopicDetail();
				ltd.setTopicId(blogDetail.getTopicId());
				ltd.setTopicName(blogDetail.getTopicName());
				IntentUtil.gotoTopicListActivity(mContext, ltd);
			}
		});
	}

	/**
	 * For the signed-in user's own post, a non-empty head picture stored in the local database is
	 * preferred and wrapped as a file URI. Otherwise the post's server URL is used, and if both
	 * are empty the image is left unchanged.
	 */
	private void setUserImage(ImageView imageView, LocalBlogDetail blogDetail) {
		UserProfile localProfile = LocalData.getUserProfile();
		String imgUri = "";
		long userId = localProfile.getUserId();
		if (userId == blogDetail.getUserId()) {
			UserInfo info = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
			if (null != info && !TextUtils.isEmpty(info.getHeadPic())) {
				imgUri = ImageDownloader.Scheme.FILE.wrap(info.getHeadPic());
			}
		}
		if (TextUtils.isEmpty(imgUri)) {
			imgUri = blogDetail.getUserHeadPicUrl();
		}
		setImageView(imageView, imgUri);
	}

	/**
	 * Tags are split on '|': part 0 is taken as the vocation and part 2 as the school. The view is
	 * hidden when the string is null or empty or when every part is empty; for example "||" splits
	 * into no parts at all.
	 */
	private void setJobTag(TextView txtJob, LocalBlogDetail blogDetail) {
		String tagStr = blogDetail.getBlogTags();
		if (!TextUtils.isEmpty(tagStr)) {
			String[] blogTags = tagStr.split("\\|");
			boolean isSetData = false;
			for (int i = 0; i < blogTags.length; i++) {
				if (!TextUtils.isEmpty(blogTags[i])) {
					isSetData = true;
					break;
				}
			}

			if (!isSetData) {
				txtJob.setVisibility(View.GONE);
				return;
			}
			txtJob.setVisibility(View.VISIBLE);
			String vocation = blogTags[0];
			String school = "";
			// A school exists only when there are at least three parts.
			if (blogTags.length > 2) {
				school = blogTags[2];
			}
			// The test checks that the literal ends with the vocation, so it also holds for its
			// last character or an empty first part. For example, "|x|Y" shows Y.
			if ("学生".endsWith(vocation)) {
				if (TextUtils.isEmpty(school)) {
					txtJob.setText(vocation);
				} else {
					txtJob.setText(school);
				}
			} else {
				txtJob.setText(vocation);
			}
		} else {
			txtJob.setVisibility(View.GONE);
		}
	}

	/**
	 * Exactly one image together with non-empty text uses the side-by-side layout. Every other
	 * case, including no image list, falls to the multi-image layout, which also handles text-only
	 * posts.
	 */
	private void setBlogImageAndContent(Holder holder, LocalBlogDetail locaDetail) {
		List<String> images = locaDetail.getBlogPicUrl();
		if (null != images) {
			String blogContent = locaDetail.getBlogContent();
			if (null != images && images.size() == 1 && !TextUtils.isEmpty(blogContent)) {
				holder.layOneImage.setVisibility(View.VISIBLE);
				holder.layMultiImages.setVisibility(View.GONE);
				setBlogOfImageView(holder.imgBlogOne, 0, images);
				holder.txtBlogOne
						.setText(FaceHandlerUtil.getInstace().getExpressionString(
								mContext,
								locaDetail.getBlogContent(),
								mBlogFontSize));

			} else {
				holder.layOneImage.setVisibility(View.GONE);
				holder.layMultiImages.setVisibility(View.VISIBLE);
				setBlogImages(holder, locaDetail);
			}
		} else {
			holder.layOneImage.setVisibility(View.GONE);
			holder.layMultiImages.setVisibility(View.VISIBLE);
			setBlogImages(holder, locaDetail);
		}
	}

	private void setBlogImages(Holder holder, LocalBlogDetail locaDetail) {

		if (!TextUtils.isEmpty(locaDetail.getBlogContent())) {
			holder.blogContent.setVisibility(View.VISIBLE);
			holder.blogContent.setText(FaceHandlerUtil.getInstace().getExpressionString(
					mContext, locaDetail.getBlogContent(), mBlogFontSize));
		} else {
			holder.blogContent.setVisibility(View.GONE);
		}

		List<String> images = locaDetail.getBlogPicUrl();
		// The visibility of the first thumbnail is never toggled here; hiding layImages covers the
		// case with no images.
		if (null != images && images.size() > 0) {
			int imgCount = images.size();
			holder.layImages.setVisibility(View.VISIBLE);
			if (imgCount >= 1) {
				setBlogOfImageView(holder.blogImg1, 0, images);
			}
			if (imgCount >= 2) {
				holder.blogImg2.setVisibility(View.VISIBLE);
				setBlogOfImageView(holder.blogImg2, 1, images);
			} else {
				holder.blogImg2.setVisibility(View.GONE);
			}
			if (imgCount >= 3) {
				holder.blogImg3.setVisibility(View.VISIBLE);
				setBlogOfImageView(holder.blogImg3, 2, images);
			} else {
				holder.blogImg3.setVisibility(View.GONE);
			}

		} else {
			holder.layImages.setVisibility(View.GONE);
		}
	}

	/**
	 * Forces the view to a square of imgWidth. This requires LinearLayout params, otherwise the
	 * cast throws. The click opens the image browser at this index with the whole URL list.
	 */
	private void setBlogOfImageView(ImageView imgView, int pos, List<String> blogUrlList) {
		LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) imgView.getLayoutParams();
		mParams.width = imgWidth;
		mParams.height = imgWidth;
		imgView.setLayoutParams(mParams);

		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.gotoImageBrowserActivity(mContext, pos, blogUrlList);
			}
		});
		// Asks ImageUtil for a URL sized to the thumbnail rather than loading the full image.
		String imgUrl = ImageUtil.getKsYunImageUrl(blogUrlList.get(pos), imgWidth, imgWidth, true);
		// The placeholder replaces any image left on a recycled view before the new load starts.
		imgView.setImageResource(R.drawable.pictures_no);
		setImageView(imgView, imgUrl);
	}
 
	/**
	 * Uses the Holder that getView stored as the row's tag.
	 */
	private void setLikeNum(TextView txtLike, View convertView, final LocalBlogDetail localDetail) {
		final Holder holder = (Holder) convertView.getTag();
		if (localDetail.getTotalLikeCount() == 0) {
			txtLike.setText(R.string.txt_like);
		} else {
			txtLike.setText(localDetail.getTotalLikeCount() + "");
		}
		if (localDetail.isInLikeList()) {
			holder.imgLike.setImageResource(R.drawable.icon_like_blog);
		} else {
			holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
		}

		holder.likeArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TextView animView = holder.animView;

				// The icon flips relative to the model's current state. The model is not changed
				// here, so the icon only stays correct if the callback updates isInLikeList.
				if (localDetail.isInLikeList()) {
					animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_like_blog, 0, 0, 0);
					holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
				} else {
					animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_like_blog, 0, 0, 0);
					holder.imgLike.setImageResource(R.drawable.icon_like_blog);
				}

				animView.bringToFront();
				int[] localtion = new int[2];
				int[] localtion2 = new int[2];
				// The margins are the like area's on-screen position minus the row's, which places
				// the floating view over the like area relative to the row's origin.
				holder.likeArea.getLocationOnScreen(localtion);
				convertView.getLocationOnScreen(localtion2);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(localtion[0] - localtion2[0], localtion[1] - localtion2[1], 0, 0);
				animView.setLayoutParams(lp);

				// Scale, move and fade run together for 1000 ms. The move goes left by half the
				// count text's width and up by twice its height; for example, a 40x20 px count
				// moves by (-20, -40).
				Animation mAnimScale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
				Animation mtranslate = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, -holder.blogLikeNum.getWidth() / 2, Animation.ABSOLUTE,
						0.0f, Animation.ABSOLUTE, -holder.blogLikeNum.getHeight() * 2);
				Animation mAlpha = new AlphaAnimation(1.0f, 0f);

				AnimationSet mAnimSet = new AnimationSet(true);
				mAnimSet.addAnimation(mtranslate);
				mAnimSet.addAnimation(mAlpha);
				mAnimSet.addAnimation(mAnimScale);

				mAnimSet.setDuration(1000);

				animView.setVisibility(View.VISIBLE);

				// The listener sits on the alpha child, so onLike fires as the whole set starts,
				// and the floating view is hidden when the set ends.
				mAlpha.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (mLikeCallback != null) {
							mLikeCallback.onLike(localDetail);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animView.setVisibility(View.GONE);
					}
				});

				animView.startAnimation(mAnimSet);
			}
		});

	}

	/**
	 * Opens the user's own post list for their own posts, and the other user's profile page
	 * otherwise.
	 */
	private void gotoPersonInfo(LocalBlogDetail blogDetail) {
		long userId = LocalData.getUserProfile().getUserId();
		if (userId == blogDetail.getUserId()) {
			IntentUtil.gotoMyBlogListActivity(mContext);
		} else {
			IntentUtil.gotoOtherInfoActivity(mContext, blogDetail.getUserId(), blogDetail.getUserName());
		}
	}

	/**
	 * After fading out, the view moves down 10 px, wrapping back to 40 once its bottom would pass
	 * mBlogImgeHeight - 40. It then shows the reply at index and fades in with the next index.
	 * Example: with a margin of 340, a height of 60 and a bound of 427, 350 + 60 is greater than
	 * 387, so the margin resets to 40.
	 */
	private void startFadeOutAnimation(final View moveView, final List<LocalReply> replys, final int index) {
		Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		scaleAnim.setStartOffset(0);
		moveView.startAnimation(scaleAnim);
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int moveIndex = index;
				// The reply is read at index before the increment. The index must lie within the
				// list, so an empty list throws here.
				final LocalReply reply = replys.get(moveIndex);

				int imgHeight = moveView.getHeight();
				// A view that has not been laid out yet has height 0, so its position is left as
				// it is.
				if (imgHeight != 0) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moveView.getLayoutParams();
					int dex = lp.topMargin + 10;
					if (dex + imgHeight > mBlogImgeHeight - 40) {
						dex = 40;
					}
					if (dex < 40) {
						dex = 40;
					}

					lp.topMargin = dex;
					moveView.setLayoutParams(lp);
				}

				moveIndex++;
				if (moveIndex >= replys.size()) {
					// With index below the size, moveIndex can only reach the size itself, which
					// wraps to 0. Example: a size of 3 and index 2 give 3, which becomes 0.
					moveIndex = (moveIndex - replys.size()) % replys.size();
				}
				ImageView imgView = (ImageView) moveView.findViewById(R.id.move_icon);
				TextView txtReplyMove = (TextView) moveView.findViewById(R.id.move_reply);
				if (null != imgView && txtReplyMove != null) {
					setImageView(imgView, reply);
					txtReplyMove.setText(FaceHandlerUtil.getInstace().getExpressionString(
							mContext,
							reply.getReplyContent(),
							mReplyFontSize));
				}

				startFadeInAnimation(moveView, replys, moveIndex);
			}
		});
	}

	/**
	 * Picks the avatar the same way as setUserImage. The listener sets the bitmap again only when
	 * it is non-null and not recycled.
	 */
	private void setImageView(final ImageView imageView, LocalReply reply) {

		UserProfile localProfile = LocalData.getUserProfile();
		String imgUri = "";
		long userId = localProfile.getUserId();
		if (userId == reply.getUserId()) {
			UserInfo info = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
			if (null != info && !TextUtils.isEmpty(info.getHeadPic())) {
				imgUri = ImageDownloader.Scheme.FILE.wrap(info.getHeadPic());
			}
		}
		if (TextUtils.isEmpty(imgUri)) {
			imgUri = reply.getUserHeadPicUrl();
		}
		if (!TextUtils.isEmpty(imgUri)) {
			BlosImageLoader.getImageLoader().displayImage(imgUri, imageView, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (null != loadedImage && !loadedImage.isRecycled()) {
						imageView.setImageBitmap(loadedImage);
					}
				}
			});
		}
	}

	/**
	 * The cycle continues only while the view is visible; making it GONE or INVISIBLE ends the
	 * loop after the current fade-in.
	 */
	private void startFadeInAnimation(final View moveView, final List<LocalReply> replys, final int index) {
		Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		moveView.startAnimation(scaleAnim);
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (moveView.getVisibility() == View.VISIBLE) {
					startFadeOutAnimation(moveView, replys, index);
				}
			}
		});
	}

	/**
	 * Clickable span drawn without an underline in a fixed color. A click opens the user's own
	 * post list for their own ID, and otherwise that user's profile with an empty name.
	 */
	public static class MyURLSpan extends ClickableSpan {
		private long userId;
		private Context mContext;

		MyURLSpan(long userId, Context context) {
			this.userId = userId;
			mContext = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);// 去掉下划线
			ds.setColor(0xff18d2c6);
		}

		@Override
		public void onClick(View widget) {
			long userIdentfier = LocalData.getUserProfile().getUserId();
			if (userIdentfier == userId) {
				IntentUtil.gotoMyBlogListActivity(mContext);
			} else {
				IntentUtil.gotoOtherInfoActivity(mContext, userId, "");
			}
		}
	}
}
