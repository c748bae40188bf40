/*
 * Feeds a blog's comment list from LocalReply items, reusing row views through a ViewHolder kept
 * in each view's tag. Each row shows an avatar and a name line whose user names are links made
 * with BlogAdapter.MyURLSpan. It also shows the comment text with expression images from
 * FaceHandlerUtil and a formatted time. Taps and long presses on a row go to the OnReviewListener.
 * Rows added with addNew or addNews show only after the caller calls notifyDataSetChanged.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.view.TextViewFixTouchConsume;
import com.zaldario.app.custom.view.UserImageView;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	
	private Context mContext ;
	private List<LocalReply> mListData ;
	private OnReviewListener mReviewListener ;
	private int replyFontSize;
	
	public CommentAdapter(Context context, List<LocalReply> initData, OnReviewListener listener){
		this.mContext = context ;
		this.mListData = initData ;
		this.mReviewListener = listener ;
		// Expression images in comment text are sized from the detail font dimension plus 12 px.
		replyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.blog_play_detail_font_size) + 12;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it change what the adapter
	 * shows.
	 */
	public List<LocalReply> getListData(){
		return mListData ;
	}
	
	public void addNew(LocalReply reply){
		mListData.add(reply);
	}
	
	public void addNews(List<LocalReply> list){
		mListData.addAll(list);
	}
	
	@Override
	public int getCount() {
		return null != mListData ? mListData.size() : 0 ;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.e("devuser", "---position = "+position);
		ViewHolder viewHolder ;
		if(null == convertView){
			viewHolder = new ViewHolder() ;
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_detail_comment_item, null) ;
			viewHolder.reviewerImg = (UserImageView)convertView.findViewById(R.id.reviewer_image) ;
			viewHolder.reviewerName = (TextView)convertView.findViewById(R.id.reviewer_name) ;
			viewHolder.reviewContent = (TextView)convertView.findViewById(R.id.blog_review) ;
			viewHolder.reviewTime = (TextView)convertView.findViewById(R.id.blog_review_time) ;
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag() ;
		}
		final LocalReply reply = mListData.get(position) ;
		ImageView imageView = viewHolder.reviewerImg;
		setUserHeadPic(imageView, reply);
		SpannableString spannableString;
		// A toReplyId of 0 marks a direct comment on the blog; any other value marks an answer to
		// a user, shown as author, reply word, recipient.
		if(reply.getToReplyId() == 0){
			//直接回复
	        String userName = reply.getUserName();  
	        spannableString = new SpannableString(userName);  
	        spannableString.setSpan(new BlogAdapter.MyURLSpan(reply.getUserId(), mContext), 0, userName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);  
			viewHolder.reviewerName.setText(spannableString);
			// The movement method lets the link spans receive taps; without it the names can't be
			// clicked.
			viewHolder.reviewerName.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance_2());
		}else{
			//间接回复(回复某人)
			String replyWord = mContext.getResources().getString(R.string.reply);
			String strReply = new StringBuilder(String.valueOf(reply.getUserName())).append(" ").append(replyWord).append(" ").append(reply.getToUserName()).toString() ;
			spannableString = new SpannableString(strReply) ;
			//回复字的位置
			int index = strReply.indexOf(replyWord) ;
			// The author link ends before the space that precedes the reply word. The recipient
			// link starts at index+3, which is the recipient's first character only when the reply
			// word has two characters. E.g. author "Ann" gives index 4: the author link covers
			// characters 0 to 2 and the recipient link starts at 7.
			spannableString.setSpan(new BlogAdapter.MyURLSpan(reply.getUserId(), mContext), 0, index-1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);  
			spannableString.setSpan(new BlogAdapter.MyURLSpan(reply.getToUserId(), mContext), index+3, strReply.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);  
			viewHolder.reviewerName.setText(spannableString);
			viewHolder.reviewerName.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance_2());
		}
        
        spannableString = FaceHandlerUtil.getInstace().getExpressionString(mContext, reply.getReplyContent(), replyFontSize);
        viewHolder.reviewContent.setText(spannableString);
		viewHolder.reviewTime.setText(CommonUtil.getMDFormatTime(mContext, reply.getReplyTime())) ;
		// Set again on every bind so the listeners capture this row's reply, not one left from a
		// recycled view.
		convertView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(null != mReviewListener){
					mReviewListener.onReview(reply) ;
				}
			}
		}) ;
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(null != mReviewListener){
					mReviewListener.onContentLongClick(reply) ;
				}
				// Returning true consumes the long press, so the row's click listener doesn't fire
				// as well.
				return true;
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		UserImageView reviewerImg ;
		TextView reviewerName ;
		TextView reviewContent ;
		TextView reviewTime ;
	}
	
	/**
	 * For the user's own comments the stored head picture, as a file URI, wins over the reply's
	 * URL. The default icon is set first so a recycled row never shows someone else's avatar.
	 */
	private void setUserHeadPic(final ImageView imageView, final LocalReply reply) {
		String url = "";
		UserProfile profile = LocalData.getUserProfile();
		final long userId = profile.getUserId();
		if (userId == reply.getUserId()) {
			UserInfo userInfo = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
			if (!TextUtils.isEmpty(userInfo.getHeadPic())) {
				url = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
			}
		}
		if (TextUtils.isEmpty(url)) {
			url = reply.getUserHeadPicUrl();
		}
		imageView.setImageResource(R.drawable.icon_mine_nor);
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (null != loadedImage && !loadedImage.isRecycled()) {
						imageView.setImageBitmap(loadedImage);
					}
				}

			});
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userId == reply.getUserId()) {
					IntentUtil.gotoMyBlogListActivity(mContext);
				} else {
					IntentUtil.gotoOtherInfoActivity(mContext, reply.getUserId(), reply.getUserName());
				}
			}
		});
	}

	/**
	 * onReview receives the tapped reply and onContentLongClick the long-pressed one; with a null
	 * listener both gestures do nothing.
	 */
	public interface OnReviewListener{
		public void onReview(LocalReply reply) ;
		
		void onContentLongClick(LocalReply reply);
	}
}
