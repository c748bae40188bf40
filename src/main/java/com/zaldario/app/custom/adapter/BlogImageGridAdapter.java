/*
 * Shows a blog's image URLs as square cells in a three-column grid. The cell side is worked out
 * once in the constructor from the screen width. getView applies that side to each recycled
 * ImageView and loads the URL returned by ImageUtil.getKsYunImageUrl for that size.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.ImageUtil;

import java.util.List;

public class BlogImageGridAdapter extends BaseAdapter{
	private Context mContext ;
	private List<String> mListData;
	private int mWidth ;
	
	public BlogImageGridAdapter(Context context, List<String> urls) {
		super();
		this.mContext = context;
		this.mListData = urls;
		getBlogImageWidth();
	}

	/**
	 * 获取一个blog图片的宽度
	 */
	private void getBlogImageWidth() {
		int numColumn = 3;
		int imgMargin = mContext.getResources().getDimensionPixelSize(R.dimen.blog_detail_blog_image_margin);
		int layMargin = mContext.getResources().getDimensionPixelSize(R.dimen.blog_detail_blog_content_margin);
		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.blog_detail_blog_content_padding);
		// Screen width minus the margins and padding on both sides, split over three columns with
		// integer division; e.g. a 1080 px screen with 10, 20 and 30 px gives (1080 - 120) / 3 =
		// 320 px.
		mWidth = (CommonUtil.getScreenWH(mContext)[0] - (imgMargin + layMargin + padding) * 2)/numColumn;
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
		ViewHolder holder;
		if(null == convertView){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.blog_detail_image_item, parent,false);
			holder = new ViewHolder();
			holder.blogImage = (ImageView) convertView.findViewById(R.id.item_blog_image);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Width and height both get the same side, so every cell is square whatever the layout
		// file says.
		ViewGroup.LayoutParams layoutParams = holder.blogImage.getLayoutParams();
		layoutParams.width = mWidth ;
		layoutParams.height = mWidth ;
        holder.blogImage.setLayoutParams(layoutParams);
        
		String url = mListData.get(position) ;
			setImageView(holder.blogImage, ImageUtil.getKsYunImageUrl(url, mWidth, mWidth, true));
		return convertView;
	}
	
	class ViewHolder{
		ImageView blogImage;
	}
	
	private void setImageView(final ImageView imageView, String picUrl) {
		// The placeholder goes in first so a recycled cell never shows the previous image; an
		// empty URL leaves only the placeholder.
		imageView.setImageResource(R.drawable.pictures_no);
		if(TextUtils.isEmpty(picUrl)){
			return;
		}
		BlosImageLoader.getImageLoader().displayImage(picUrl, imageView);
	}
}
