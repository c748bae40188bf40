/*
 * Drives a grid of image tiles: one per string in the list, plus a trailing take-picture tile.
 * Views are cached per position in viewMap and reused for that same position instead of being
 * taken from convertView. Every tile is resized to a square of imageHeight pixels.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldario.app.R;
import com.zaldario.app.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class PostGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mListData;
	private int imageHeight;
	/**
	 * Maps each position to its inflated tile; entries are never removed, so each position keeps
	 * one view for the adapter's lifetime.
	 */
	private HashMap<Integer, View> viewMap;
	public PostGridAdapter(Context context, List<String> list, int imageHeight) {
		super();
		this.mContext = context;
		this.mListData = list;
		this.imageHeight = imageHeight;
		viewMap = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		// The extra count is the take-picture tile at index mListData.size().
		return mListData != null ? mListData.size()+1 : 0;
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
		Holder holder;
		if(viewMap.containsKey(position)&&viewMap.get(position)!=null){
			convertView = viewMap.get(position);
			holder = (Holder) convertView.getTag();
		}else{
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.post_multi_img_item, parent,false);
			holder.image = (ImageView) convertView.findViewById(R.id.mutil_image);
			viewMap.put(position, convertView);
			convertView.setTag(holder);
		}
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
		ll.height = imageHeight;
		ll.width = imageHeight;
		holder.image.setLayoutParams(ll);
		// Clearing the bitmap first stops a cached view from keeping an earlier image.
		holder.image.setImageBitmap(null);
		LogUtil.e("xuewei", "---position = "+position+"viewMap.get() = "+viewMap.get(position));
		if(position==mListData.size()){
			holder.image.setImageResource(R.drawable.act_take_picture);
			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// With nine entries, the take-picture tile sits at index 9 and is hidden.
			if(position == 9){
				holder.image.setVisibility(View.GONE);
			}
		}else{
			// Every other tile shows a fixed drawable resource.
			holder.image.setImageResource(R.drawable.icon_life);
		}
		return convertView;
	}

	class Holder {
		ImageView image;
	}

}
