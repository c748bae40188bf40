/*
 * Turns a list of LocalAffair records into the rows of a news feed, with one row layout for follow
 * notices and one for every other affair kind. getView picks the layout through getItemViewType,
 * inflates it or reuses the holder tagged on a recycled row, then fills it in two passes:
 * setBaseData for the avatar, name and time every row shares, and setOtherData for the fields of
 * that layout. It then attaches a row click that opens a screen chosen by the affair type. The
 * list given to the constructor is kept by reference, and addNews and inserToFirst change it
 * without calling notifyDataSetChanged, so the list view refreshes only when the caller asks.
 * Follow rows also read and update the relation records held by UserRelationManager.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalAffair;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol.AffairType;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
	
	/**
	 * The two view types must stay 0 and 1: BaseAdapter wants types from 0 to getViewTypeCount() -
	 * 1, and getView compares against the literals 0 and 1.
	 */
	private final int TYPE_FOLLOW = 0;
	private final int TYPE_OTHER = 1;
	/**
	 * Pixel size handed to FaceHandlerUtil when the blog text is turned into an expression string;
	 * the constructor adds 6 pixels to the dimension resource.
	 */
	private int mBlogFontSize ;
	private int replyFontSize;
	private Context mContext;
	private List<LocalAffair> mListData;
	private OnAddFollowListener mFollowListener;
	
	public interface OnAddFollowListener{
		void onAddFollow(LocalAffair affair);
	}
	
	/**
	 * Font sizes are read once here, so a dimension of 14 px gives a blog size of 20 and a reply
	 * size of 26 for the life of the adapter.
	 */
	public NewsAdapter(Context context, List<LocalAffair> data, OnAddFollowListener followListener){
		mContext = context;
		mListData = data;
		this.mFollowListener = followListener;
		mBlogFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.new_affair_blog_font_size);
		mBlogFontSize += 6;
		replyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.new_affair_reply_font_size);
		replyFontSize += 12;
	}
	
	public List<LocalAffair> getListData(){
		return this.mListData;
	}
	
	/**
	 * Appends to the held list in place; the caller must refresh the list view itself.
	 */
	public void addNews(List<LocalAffair> data){
		mListData.addAll(data);
	}
	
	/**
	 * Inserts the whole batch ahead of the current first item and keeps the batch's own order.
	 */
	public void inserToFirst(List<LocalAffair> data){
		mListData.addAll(0, data);
	}
	
	@Override
	public int getCount() {
		// A last affair whose id is 0 is never counted, so it is never drawn: 11 items ending in
		// an id-0 affair give a count of 10. A null or empty list gives 0.
		int count = 0;
		if(mListData != null && mListData.size() > 0){
			LocalAffair affair = mListData.get(mListData.size()-1);
			if(affair.getAffairId() == 0){
				count = mListData.size()-1;
			}else{
				count = mListData.size();
			}
		}else{
			count = 0;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever inserToFirst adds items at the
		// front.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only the user-follow type gets the follow layout; every other affair type, known or not,
		// shares the second layout.
		LocalAffair affair = mListData.get(position);
		AffairType affairType = AffairType.valueOf(affair.getAffairType());
		switch(affairType){
		case AFFAIR_TYPE_USER_FOLLOW:
			return TYPE_FOLLOW;
		default:
			return TYPE_OTHER;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder1 holder1 = null;
		Holder2 holder2 = null;
		
		// The type is worked out before the view is touched, because the list view only hands back
		// a convertView built for the same type, which makes the holder cast below match.
		int curType = getItemViewType(position);
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			switch(curType){
			case TYPE_FOLLOW:
				holder1 = new Holder1();
				convertView = inflater.inflate(R.layout.news_follow_item, null);
				holder1.userIcon= (ImageView) convertView.findViewById(R.id.user_icon);
				holder1.btnFollow = (ImageView) convertView.findViewById(R.id.btn_follow);
				holder1.userName = (TextView) convertView.findViewById(R.id.user_name);
				holder1.userOrg = (TextView) convertView.findViewById(R.id.user_org);
				holder1.followContent = (TextView) convertView.findViewById(R.id.follow_content);
				holder1.publishTime = (TextView) convertView.findViewById(R.id.publish_time);
				holder1.tagLay = (LinearLayout) convertView.findViewById(R.id.new_tag_layout);
				
				convertView.setTag(holder1);
				break;
			case TYPE_OTHER:
				holder2 = new Holder2();
				convertView = inflater.inflate(R.layout.news_play_item, null);
				holder2.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
				holder2.blogContent = (TextView) convertView.findViewById(R.id.blog_content);
				holder2.blogImg = (ImageView) convertView.findViewById(R.id.blog_act_img);
				holder2.userName = (TextView) convertView.findViewById(R.id.user_name);
				holder2.likeImg = (ImageView) convertView.findViewById(R.id.like_flag);
				holder2.replyContent = (TextView) convertView.findViewById(R.id.reply_content);
				holder2.publishTime = (TextView) convertView.findViewById(R.id.publish_time);
				
				convertView.setTag(holder2);
				break;
			}
		}else{
			switch(curType){
			case TYPE_FOLLOW:
				holder1 = (Holder1) convertView.getTag();
				break;
			case TYPE_OTHER:
				holder2 = (Holder2) convertView.getTag();
				break;
			}
		}
		// Both setter calls take the holder filled for this type; setOtherData casts it again from
		// the affair type, which gives the same answer because both come from getItemViewType.
		LocalAffair affair = mListData.get(position);
		if(curType == 0){
			setBaseData(holder1, affair);
			setOtherData(holder1, affair);
		}else if(curType == 1){
			setBaseData(holder2, affair);
			setOtherData(holder2, affair);
		}
		// The click handler is set on every bind, since a recycled row still holds the handler for
		// the affair it showed before.
		setContentClick(convertView,affair);
		return convertView;
	}
	
	private void setContentClick(View view, final LocalAffair affair){
		// The type is resolved once at bind time and captured for the click, rather than being
		// looked up again on each tap.
		final AffairType affairType = AffairType.valueOf(affair.getAffairType());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (affairType) {
				case AFFAIR_TYPE_PLAY_REPLY:
				case AFFAIR_TYPE_PLAY_ATTEND:
				case AFFAIR_TYPE_PLAY_QUIT:
				case AFFAIR_TYPE_PLAY_CANCEL:
					// Activity-related affairs open the activity detail for the affair's mainId.
					IntentUtil.gotoActDetail(mContext, affair.getMainId());
					break;
				case AFFAIR_TYPE_BLOG_REPLY:
				case AFFAIR_TYPE_BLOG_LIKE:
				case AFFAIR_TYPE_BLOG_ADD_INTEREST:
				case AFFAIR_TYPE_BLOG_HIDE:
				case AFFAIR_TYPE_BLOG_TOP:
				case AFFAIR_TYPE_BLOG_RECOMMEND:
				case AFFAIR_TYPE_BLOG_POST:			// 团子新发表
					// Blog affairs open the blog detail for mainId, passing -1 and false as the
					// two extra arguments.
					IntentUtil.gotoBlogDetail(mContext, affair.getMainId(), -1, false);
					break;	
				case AFFAIR_TYPE_TOPIC_LIKE:
				case AFFAIR_TYPE_TOPIC_UNLIKE:
				case AFFAIR_TYPE_TOPIC_CREATE:
				case AFFAIR_TYPE_TOPIC_RECOMMEND:		// 首页推荐	
				case AFFAIR_TYPE_TOPIC_CLOSE_WARN:		// 自动关闭团子警告	
				case AFFAIR_TYPE_TOPIC_ENOUGH_FOLLOW:	// 团子关注人数足够
					// The topic screen gets a LocalTopicDetail that carries only the topic id
					// taken from mainId.
					LocalTopicDetail topic = new LocalTopicDetail();
					topic.setTopicId(affair.getMainId());
					IntentUtil.gotoTopicListActivity(mContext, topic);
					break;
				case AFFAIR_TYPE_USER_FOLLOW:
					gotoPersonInfo(affair);
					break;
				// Delete, report, auto-close and unknown types leave the row without any
				// navigation.
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Official affairs (see isOfficialAffair) show the app icon and a fixed name with no avatar
	 * click. Other affairs show a placeholder first, so a recycled row does not keep the previous
	 * user's face while the new picture loads.
	 */
	private void setBaseData(Holder holder, final LocalAffair affair){
		if(isOfficialAffair(affair.getAffairType())){
			holder.userIcon.setImageResource(R.drawable.ic_launcher);
			holder.userIcon.setClickable(false);
		}else{
			holder.userIcon.setImageResource(R.drawable.icon_head_no_img);
			setImageView(affair.getFromUserHeadPicUrl(), holder.userIcon);
			holder.userIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					gotoPersonInfo(affair);
				}
			});
		}
		if(isOfficialAffair(affair.getAffairType())){
			holder.userName.setText("年糕君");
		}else{
			// A missing sender name is written as an empty string, so a reused row never shows the
			// last row's name.
			if(!TextUtils.isEmpty(affair.getFromUserName())){
				holder.userName.setText(affair.getFromUserName());
			}else{
				holder.userName.setText("");
			}
		}
		
		holder.publishTime.setText("");
		holder.publishTime.setText(CommonUtil.getTimeDesc(mContext, affair.getCreateTime()));
	}
	
	private void gotoPersonInfo(LocalAffair affair){
		// Tapping your own affair opens your blog list; any other sender opens that user's info
		// screen.
		long myUserId = LocalData.getUserProfile().getUserId();
		if(myUserId == affair.getFromUserId()){
			IntentUtil.gotoMyBlogListActivity(mContext);
		}else{
			IntentUtil.gotoOtherInfoActivity(mContext, affair.getFromUserId(), affair.getFromUserName());
		}
	}
	
	/**
	 * For follow rows, referDesc is a pipe-separated record: a gender flag, an organisation and
	 * '#'-separated tags. "1|Some School|a#b" gives the boy icon, the organisation text and two
	 * tags. Other rows show the picture when there is one, and the quoted text when there is not.
	 */
	private void setOtherData(Holder holder, LocalAffair affair){
		AffairType type = AffairType.valueOf(affair.getAffairType());
		if(type == AffairType.AFFAIR_TYPE_USER_FOLLOW){
			Holder1 holderFollow = (Holder1) holder;
			String mainDsc = affair.getReferDesc();
			String[] strArray = null;
			// The icon is cleared and the organisation and tags hidden before parsing, so a reused
			// row or an empty referDesc shows none of the previous values.
			holderFollow.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holderFollow.userOrg.setVisibility(View.GONE);
			holderFollow.tagLay.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(mainDsc)){
				// String.split drops empty trailing fields, so "1||" yields one element and both
				// the organisation and the tag row stay hidden.
				strArray = mainDsc.split("\\|");
				if(strArray.length != 0){
					// The first field must parse as an integer; 1 gives the boy icon and any other
					// number the girl icon.
					if(Integer.parseInt(strArray[0]) == 1){
						holderFollow.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_boy, 0);
					}else{
						holderFollow.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_girl, 0);
					}
					if(strArray.length > 1){
						if(!TextUtils.isEmpty(strArray[1])){
							holderFollow.userOrg.setVisibility(View.VISIBLE);
							holderFollow.userOrg.setText(strArray[1]);
						}else{
							holderFollow.userOrg.setVisibility(View.GONE);
						}
					}else{
						holderFollow.userOrg.setVisibility(View.GONE);
					}
					if(strArray.length > 2){
						// "a##b" splits into "a", "", "b"; addUserTag skips the empty one, so two
						// tags are shown.
						String[] userTags = strArray[2].split("#");
						if(userTags.length > 0){
							holderFollow.tagLay.setVisibility(View.VISIBLE);
							// Old tag views are removed first so that rebinding a recycled row
							// does not stack tags.
							holderFollow.tagLay.removeAllViews();
							for(String strTag:userTags){
								addUserTag(holderFollow.tagLay, strTag);
							}
						}else{
							holderFollow.tagLay.setVisibility(View.GONE);
						}
					}else{
						holderFollow.tagLay.setVisibility(View.GONE);
					}
				}
			}
			
			holderFollow.followContent.setText(affair.getFromUserName() +" 关注了你");
			setFollowButton(affair, holderFollow.btnFollow);
		}else{
			Holder2 holderReply = (Holder2) holder;
			String picUrl = affair.getPicUrl();
			// The picture and the quoted text use the same area: a non-empty picUrl hides the
			// text, and no picUrl hides the image.
			if(!TextUtils.isEmpty(picUrl)){
				holderReply.blogContent.setVisibility(View.GONE);
				holderReply.blogImg.setVisibility(View.VISIBLE);
				setImageView(picUrl, holderReply.blogImg);
			}else{
				holderReply.blogImg.setVisibility(View.GONE);
				holderReply.blogContent.setVisibility(View.VISIBLE);
				holderReply.blogContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext,
						affair.getReferDesc(), mBlogFontSize));
			}
			setReplyContent(holderReply, affair);
		}
	}
	
	/**
	 * 是否是官方消息
	 */
	private static boolean isOfficialAffair(int affairType){
		try {
			AffairType type = AffairType.valueOf(affairType);
			return type.name().endsWith("_DELETE")
					|| type.name().startsWith("AFFAIR_TYPE_REPORT_")
					|| type==AffairType.AFFAIR_TYPE_BLOG_ADD_INTEREST
					|| type==AffairType.AFFAIR_TYPE_BLOG_RECOMMEND
					|| type==AffairType.AFFAIR_TYPE_TOPIC_RECOMMEND
					|| type==AffairType.AFFAIR_TYPE_TOPIC_CLOSE_WARN
					|| type==AffairType.AFFAIR_TYPE_TOPIC_AUTO_CLOSE
					|| type==AffairType.AFFAIR_TYPE_TOPIC_ENOUGH_FOLLOW;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Every branch sets likeImg visibility itself, because the holder is reused; only blog likes
	 * show the heart. Types that are not listed get a message asking the user to upgrade.
	 */
	private void setReplyContent(Holder2 holder, LocalAffair affair){
		AffairType type = AffairType.valueOf(affair.getAffairType());
		switch(type){
		case AFFAIR_TYPE_BLOG_REPLY:
			holder.likeImg.setVisibility(View.GONE);
			
			String reply = mContext.getResources().getString(R.string.newest_reply);
			// The reply line is the sender name, a space, the reply prefix resource and the reply
			// body, all passed through the expression converter at replyFontSize.
			String str = affair.getFromUserName() + " " + reply + affair.getAffairContent();
			holder.replyContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext, str, replyFontSize));
			break;
		case AFFAIR_TYPE_BLOG_LIKE:
			holder.likeImg.setVisibility(View.VISIBLE);
			
			String strLike = mContext.getResources().getString(R.string.newest_blog_like);
			holder.replyContent.setText(affair.getFromUserName()+ " " + strLike);
			
			break;
		case AFFAIR_TYPE_BLOG_DELETE:
			holder.likeImg.setVisibility(View.GONE);
			String strDel = mContext.getResources().getString(R.string.newest_blog_delete);
			holder.replyContent.setText(strDel);
			break;
		case AFFAIR_TYPE_BLOG_REPLY_DELETE:
			holder.likeImg.setVisibility(View.GONE);
			String strReplyDel = mContext.getResources().getString(R.string.newest_blog_reply_delete);
			holder.replyContent.setText(strReplyDel);
			break;
		case AFFAIR_TYPE_BLOG_ADD_INTEREST:			// 自动添加到兴趣圈
			holder.likeImg.setVisibility(View.GONE);
			String strInterest = mContext.getResources().getString(R.string.newest_blog_add_interest);
			// The interest name from affairContent follows the resource text directly, with no
			// separator.
			holder.replyContent.setText(strInterest+affair.getAffairContent());
			break;
		case AFFAIR_TYPE_BLOG_HIDE:					// 被隐藏显示
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("你发表的内容已被移出团子");
			break;	
		case AFFAIR_TYPE_BLOG_TOP:					// 被置顶显示	
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("你发表的内容已在团子中置顶");
			break;	
		case AFFAIR_TYPE_BLOG_RECOMMEND:			// 首页推荐	
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("该内容已被设置为首页推荐");
			break;	
		case AFFAIR_TYPE_BLOG_POST:					// 团子新发表
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText(affair.getFromUserName()+" 在团子中发表新的内容");
			break;
		case AFFAIR_TYPE_PLAY_REPLY:
			holder.likeImg.setVisibility(View.GONE);
			String reply1 = mContext.getResources().getString(R.string.newest_reply);
			String str1 = affair.getFromUserName() + " " + reply1 + affair.getAffairContent();
			holder.replyContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext, str1, replyFontSize));
			break;
		case AFFAIR_TYPE_PLAY_ATTEND:
			holder.likeImg.setVisibility(View.GONE);
			
			String strAttend= mContext.getResources().getString(R.string.newest_attend_play);
			holder.replyContent.setText(affair.getFromUserName()+" " + strAttend);
			
			break;
		case AFFAIR_TYPE_PLAY_QUIT:
			holder.likeImg.setVisibility(View.GONE);
			String strQuitAttend = mContext.getResources().getString(R.string.newest_quit_play);
			holder.replyContent.setText(affair.getFromUserName() + " " + strQuitAttend);
			break;
		case AFFAIR_TYPE_PLAY_CANCEL:
			holder.likeImg.setVisibility(View.GONE);
			String strPlayCancel = mContext.getResources().getString(R.string.newest_cancel_play);
			holder.replyContent.setText(strPlayCancel);
			break;
		case AFFAIR_TYPE_PLAY_DELETE:
			holder.likeImg.setVisibility(View.GONE);
			String strPlayDel= mContext.getResources().getString(R.string.newest_play_delete);
			holder.replyContent.setText(strPlayDel);
			break;
		case AFFAIR_TYPE_PLAY_REPLY_DELETE:
			holder.likeImg.setVisibility(View.GONE);
			String strPlayReplyDel= mContext.getResources().getString(R.string.newest_play_reply_delete);
			holder.replyContent.setText(strPlayReplyDel);
			break;
		// 团子消息
		case AFFAIR_TYPE_TOPIC_LIKE:				// 某人关注团子
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText(affair.getFromUserName() + " 关注团子");
			break;
		case AFFAIR_TYPE_TOPIC_UNLIKE:			// 某人取消关注团子
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText(affair.getFromUserName() + " 取消关注团子");
			break;
		case AFFAIR_TYPE_TOPIC_CREATE:			// 某人创建团子
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText(affair.getFromUserName() + " 创建团子 " + affair.getReferDesc());
			break;
		case AFFAIR_TYPE_TOPIC_DELETE:			// 团子被删除
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("团子 " + affair.getReferDesc() + " 已被删除");
			break;	
		case AFFAIR_TYPE_TOPIC_RECOMMEND:			// 首页推荐	
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("团子 " + affair.getReferDesc() + " 被设置为首页推荐");
			break;
		case AFFAIR_TYPE_TOPIC_CLOSE_WARN:			// 自动关闭团子警告	
			holder.likeImg.setVisibility(View.GONE);
			// affairContent holds the deadline text that is placed inside the warning.
			holder.replyContent.setText("团子在" + affair.getAffairContent() + "之前达不到足够关注人数将被自动关闭");
			break;	
		case AFFAIR_TYPE_TOPIC_AUTO_CLOSE:		// 团子被自动关闭	
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("由于团子 " + affair.getReferDesc() + " 持续达不到足够关注人数，已自动关闭");
			break;	
		case AFFAIR_TYPE_TOPIC_ENOUGH_FOLLOW:	// 团子关注人数足够	
			holder.likeImg.setVisibility(View.GONE);
			// affairContent holds the follower count shown in the message.
			holder.replyContent.setText("已经有" + affair.getAffairContent() +"位小伙伴关注了你的团子。");
			break;	
		default:
			holder.likeImg.setVisibility(View.GONE);
			holder.replyContent.setText("未知新动态，需要升级新版本才能识别。");
			break;
		}
	}
	
	private void setFollowButton(final LocalAffair affair, ImageView followButton){
		// With no known relation to the sender, a record marked fan-but-not-followed is registered
		// with UserRelationManager, so later binds of the same sender go through the else branch.
		LocalUserRelation localRelation = UserRelationManager.getInstance().getRelationByUserId(affair.getFromUserId());
		if(localRelation == null){
			followButton.setImageResource(R.drawable.mine_fans_add_icon);
			localRelation = new LocalUserRelation();
			localRelation.setFan(true);
			localRelation.setFollow(false);
			localRelation.setUserId(affair.getFromUserId());
			UserRelationManager.getInstance().addFollow(localRelation);
			followButton.setEnabled(true);
		}else{
			boolean  isFollow = localRelation.isFollow();
			// Already following back shows the mutual icon and disables the button; otherwise the
			// add icon stays tappable and the sender is marked as a fan.
			if(isFollow){
				followButton.setEnabled(false);
				followButton.setImageResource(R.drawable.follow_each_other_icon);
			}else{
				followButton.setEnabled(true);
				followButton.setImageResource(R.drawable.mine_fans_add_icon);
			}
			UserRelationManager.getInstance().setFan(affair.getFromUserId(), true);
		}
		followButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mFollowListener != null){
					// The button is disabled before the listener runs so repeated taps do not send
					// more follow requests. The icon only changes when the row is bound again, and
					// nothing happens without a listener.
					v.setEnabled(false);
					mFollowListener.onAddFollow(affair);
				}
			}
		});
	}
	
	/**
	 * An empty url leaves the view's current image untouched; for avatars that is the placeholder
	 * set in setBaseData.
	 */
	private void setImageView(String url, final ImageView imageView){
		if(!TextUtils.isEmpty(url)){
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener(){

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Only a loaded bitmap that has not been recycled is put on the view.
					if(loadedImage != null && !loadedImage.isRecycled()){
						imageView.setImageBitmap(loadedImage);
					}
				}
				
			});
		}
	}
	
	/**
	 * The fields shared by both layouts sit in one base class, so setBaseData can fill either
	 * holder.
	 */
	class Holder{
		ImageView userIcon;
		TextView userName;
		TextView publishTime;
	}
	class Holder1 extends Holder{
		ImageView btnFollow;
		TextView followContent;
		
		TextView userOrg;
		LinearLayout tagLay;
	}
	class Holder2 extends Holder{
		TextView blogContent;
		ImageView blogImg;
		ImageView likeImg;
		TextView replyContent;
	}
	
	/**
	 * Empty tags add no view. Each tag is inflated on its own, gets a random background from
	 * getTagBackground and has 5 pixels of horizontal padding.
	 */
	private void addUserTag(LinearLayout mLayTag,String strTag){
		if(!TextUtils.isEmpty(strTag)){
			int tagId = getTagBackground();
			TextView v = (TextView) LayoutInflater.from(mContext).inflate(R.layout.blog_user_tag_layout, null);
			LinearLayout.LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(layoutParams);
			v.setPadding(5, 0, 5, 0);
			
			v.setText(strTag);
			v.setBackgroundResource(tagId);
			mLayTag.addView(v);
		}
	}
	
	private int  getTagBackground(){
		int resId = R.drawable.icon_affair_bg1;
		// Math.random() is in [0, 1), so 1 + r * 4 lies in [1, 5) and the int cast gives 1 to 4; r
		// = 0.6 gives 3.4, then 3, then the third background.
		int type = (int)(1+Math.random()*(4));
		switch(type){
		case 1:
			resId = R.drawable.icon_affair_bg1;
			break;
		case 2:
			resId = R.drawable.icon_affair_bg2;
			break;
		case 3:
			resId = R.drawable.icon_affair_bg3;
			break;
		case 4:
			resId = R.drawable.icon_affair_bg4;
			break;
		}
		return resId;
	}
}
