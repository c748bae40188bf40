/*
 * Shows topic categories in a grid, one name and icon per LocalGeneral. A category's picUrl is
 * either a network address, which is loaded through BlosImageLoader, or a decimal drawable
 * resource id, which is set directly. refreshData replaces the contents of the list handed to the
 * constructor in place.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.util.LogUtil;

import java.util.List;

/**
 * 话题分类适配器
 */
public class TopicTypeAdapter extends BaseAdapter {

	private Context mContext;

	private List<LocalGeneral> mListData;

	public TopicTypeAdapter(Context context, List<LocalGeneral> list) {
		this.mContext = context;
		this.mListData = list;
	}

	public void refreshData(List<LocalGeneral> list) {
		// Clears and refills the constructor's list rather than swapping references. A null
		// argument makes addAll throw NullPointerException.
		mListData.clear();
		mListData.addAll(list);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListData != null ? mListData.size() : 0;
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
		// Logs every bind, so this line runs once for each visible or recycled cell.
		LogUtil.e("shandian", "---getView()--position = " + position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.find_category_item, parent, false);
			holder = new ViewHolder();
			holder.typeIcon = (ImageView) convertView
					.findViewById(R.id.topic_type_icon);
			holder.typeName = (TextView) convertView
					.findViewById(R.id.topic_type_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LocalGeneral localGeneral = mListData.get(position);
		LogUtil.i("topictype", "----"+localGeneral.getId()+" : "+localGeneral.getName());
		holder.typeName.setText(localGeneral.getName());
		String url =localGeneral.getPicUrl();
		// 网络图片地址直接加载，否则按本地资源 id 处理
		if(TextUtils.isEmpty(url) || url.contains("http")){
			
		
		// An empty URL loads nothing and leaves typeIcon as it is.
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url,
					holder.typeIcon);
		}
		}else{
			// Any non-empty value without "http" must be a decimal drawable resource id. parseInt
			// throws NumberFormatException on a non-numeric string.
			int typeIcon = Integer.parseInt(url);
			holder.typeIcon.setImageResource(typeIcon);
		}
		return convertView;
	}

	/**
	 * Holds the icon and name views of one inflated cell for reuse.
	 */
	class ViewHolder {
		ImageView typeIcon;
		TextView typeName;
	}
}
