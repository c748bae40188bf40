/*
 * Supplies blog images to a looping carousel in the same way as the topic carousel. More than one
 * blog reports an endless count, and getView picks a blog by position modulo list size. Each image
 * carries its blog as the view tag for the shared BlosAdvertClickListener. The first picture URL
 * is passed straight to BlosImageLoader without resizing.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.listener.BlosAdvertClickListener;

import java.util.List;

public class UGViewFlowAdapter extends BaseAdapter {

	private Context mContext;

	private List<LocalBlogDetail> mList;

	private BlosAdvertClickListener mClickListener;
	
	public UGViewFlowAdapter(Context context, List<LocalBlogDetail> list) {
		this.mContext = context;
		this.mList = list;
		
		// A single listener handles every image and reads the clicked blog from the view's tag.
		this.mClickListener = new BlosAdvertClickListener(mContext);
	}
	
	@Override
	public int getCount() {

		// More than one item reports Integer.MAX_VALUE for endless scrolling, and getView
		// takes a modulo. One item gives a count of 1, and an empty list gives 0.
		return mList.size() > 1 ? Integer.MAX_VALUE : mList.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself rather than a blog.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.viewflow_image_item, container, false);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// For example, with 4 blogs, position 10 shows blog 10 % 4 = 2.
		LocalBlogDetail item = mList.get(position % mList.size());
		holder.imageView.setImageResource(R.drawable.icon_big_image_default);
		holder.imageView.setTag(item);
		holder.imageView.setOnClickListener(mClickListener);
		
		// Each blog must have at least one picture URL. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		BlosImageLoader.getImageLoader().displayImage(
				(String) item.getBlogPicUrl().get(0), holder.imageView);

		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}

}
