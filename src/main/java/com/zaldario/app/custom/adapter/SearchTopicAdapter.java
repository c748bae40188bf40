/*
 * Binds a list of topic details to list rows, reusing each row view through a Holder kept in the
 * view's tag. getView fills in the icon, name, description and blog count, hides the divider on
 * the first row, and makes the whole row open the topic list screen for that entry. addNews
 * appends to the same list the adapter reads from.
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
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.util.IntentUtil;

import java.util.List;

public class SearchTopicAdapter extends BaseAdapter {

	/**
	 * Held by reference, so changes the caller makes to this list show up here; getCount treats
	 * null as empty.
	 */
	private List<LocalTopicDetail> mListData;
	private Context mContext;

	public SearchTopicAdapter(Context context, List<LocalTopicDetail> news) {
		this.mContext = context;
		this.mListData = news;
	}

	/**
	 * Only appends; the caller must call notifyDataSetChanged afterwards for the list to redraw.
	 */
	public void addNews(List<LocalTopicDetail> list) {
		mListData.addAll(list);
	}

	@Override
	public int getCount() {
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;

		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.home_topic_list_item, parent, false);
			holder.topicLine = convertView.findViewById(R.id.topic_line);
			holder.topicIcon = (ImageView) convertView
					.findViewById(R.id.topic_icon);
			holder.topicName = (TextView) convertView
					.findViewById(R.id.topic_name);
			// The shared row layout's new-post count view has no use in this list, so it is hidden
			// once when the row is created.
			convertView
					.findViewById(R.id.topic_affair_num)
					.setVisibility(View.GONE);
			holder.topicNum = (TextView) convertView
					.findViewById(R.id.topic_blog_num);
			holder.topicDesc = (TextView) convertView
					.findViewById(R.id.topic_desc);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final LocalTopicDetail localTopicDetail = mListData.get(position);

		// Both branches set visibility because a recycled row keeps whatever state its previous
		// position left, and row 0 has no divider above it.
		if (position == 0) {
			holder.topicLine.setVisibility(View.GONE);
		} else {
			holder.topicLine.setVisibility(View.VISIBLE);
		}
		
		List<String> picList=localTopicDetail.getPicUrl();
		if(picList!=null && picList.size()>0  && !TextUtils.isEmpty(picList.get(0))){
			BlosImageLoader.getImageLoader().displayImage(picList.get(0), holder.topicIcon);
		} else {
			// Clearing the drawable stops a recycled row from showing the previous topic's picture
			// when this topic has none.
			holder.topicIcon.setImageDrawable(null);
		}
		
		holder.topicDesc.setText(localTopicDetail.getTopicDesc());
		holder.topicName.setText(localTopicDetail.getTopicName());
		holder.topicNum.setText(localTopicDetail.getTotalBlogCount()+"条");

		// Rebound on every call so the listener captures this position's item rather than the one
		// the recycled view first showed.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.gotoTopicListActivity(mContext,localTopicDetail);
			}
		});

		return convertView;
	}

	class Holder {
		ImageView topicIcon;
		TextView topicName;
		TextView topicNum;
		TextView topicDesc;
		View topicLine;
		
	}
}
