/*
 * Lists blog posts built from protocol BlogDetail objects, each with the author's icon, text,
 * first picture, relative time and reply and like counts. A trailing entry whose blog id is 0 is
 * left out of the count. Tapping the picture opens the blog detail view with a converted copy of
 * the entry.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogIdInfo;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.List;

public class MyBlogListAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The caller's list itself; addNews appends to it in place.
	 */
	private List<CsProtocol.BlogDetail> mListData;

	public MyBlogListAdapter(Context context, List<CsProtocol.BlogDetail> list) {
		mContext = context;
		mListData = list;
	}
	
	public List<CsProtocol.BlogDetail> getListData() {
		return mListData;
	}
	
	/**
	 * New entries go after the current last element, so a trailing entry with id 0 ends up in the
	 * middle and is then counted and shown.
	 */
	public void addNews(List<CsProtocol.BlogDetail> list) {
		mListData.addAll(list);
	}

	@Override
	public int getCount() {
		int count = 0;
		if(null != mListData && mListData.size() > 0) {
			// A trailing entry with blog id 0 is not shown
			CsProtocol.BlogDetail blog = mListData.get(mListData.size() - 1);
			// For example, 10 entries whose last has id 0 give 9 rows; a null or empty list gives
			// 0.
			if (blog.getBlogId() == 0) {
				count = mListData.size() - 1;
			} else {
				count = mListData.size();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * An empty URL leaves the view unchanged; a loaded bitmap is set only when it is non-null and
	 * not recycled.
	 */
	private void setImageView(final ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (null == loadedImage || loadedImage.isRecycled()) {
					} else {
						imageView.setImageBitmap(loadedImage);
					}
				}
			});
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_blog_list_item, null);
			
			holder.userIcon = (ImageView) convertView.findViewById(R.id.blog_user_image);
			holder.blogContent = (TextView) convertView.findViewById(R.id.blog_content);
			holder.blogImg = (ImageView) convertView.findViewById(R.id.blog_image);
			holder.blogTime = (TextView) convertView.findViewById(R.id.blog_send_time);
			holder.blogCommentNum = (TextView) convertView.findViewById(R.id.blog_comment_num);
			holder.blogLikeNum = (TextView) convertView.findViewById(R.id.blog_like_num);
			holder.blogMore = (TextView) convertView.findViewById(R.id.blog_more);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		final CsProtocol.BlogDetail blogDetail = mListData.get(position);
		
		setImageView(holder.userIcon, blogDetail.getUserHeadPicUrl());
		// Empty content clears the text.
		if (!TextUtils.isEmpty(blogDetail.getBlogContent())) {
			holder.blogContent.setText(blogDetail.getBlogContent());
		} else {
			holder.blogContent.setText("");
		}
		List<String> list = blogDetail.getBlogPicUrlList();
		if (null != list && list.size() > 0) {
			// Only the first picture of the post is shown.
			setImageView(holder.blogImg, blogDetail.getBlogPicUrl(0));
			final long blogId = blogDetail.getBlogId();
			holder.blogImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtil.gotoBlogDetail(mContext, ClassTransFormUtil.registerBlogDetail(
							blogDetail), -1, false);
				}
			});
		} else {
			// Clears the image and the listener so a recycled row neither shows nor opens the
			// previous post's picture.
			holder.blogImg.setImageDrawable(null);
			holder.blogImg.setOnClickListener(null);
		}
		holder.blogTime.setText(CommonUtil.getTimeDesc(mContext, blogDetail.getBlogTime()));
		// Counts are turned into strings because setText with an int would treat the value as a
		// resource id.
		holder.blogCommentNum.setText(blogDetail.getTotalReplyCount() + "");
		holder.blogLikeNum.setText(blogDetail.getTotalLikeCount() + "");
		return convertView;
	}

	class Holder {
		ImageView userIcon;
		TextView blogContent;
		ImageView blogImg;
		TextView blogTime;
		TextView blogCommentNum;
		TextView blogLikeNum;
		TextView blogMore;
	}
	
	/**
	 * Finds the first LocalBlogIdInfo with this blog id and returns its blog-from enum number, or
	 * 0 if no entry matches.
	 */
	private int getBlogFrom(CsProtocol.BlogDetail blogDetail) {
		long id = blogDetail.getBlogId();
		List<LocalBlogIdInfo> mBlogIdList = InitDataUtil.getInstance(mContext).getBlogIdInfos();
		int type = 0;
		for (LocalBlogIdInfo info : mBlogIdList) {
			if (info.getBlogId() == id) {
				type = info.getBlogFrom().getNumber();
				break;
			}
		}
		return type;
	}

}
