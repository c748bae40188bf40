/*
 * Lists topics given as LocalGeneral entries, each row showing a name, a description and an icon,
 * and opens the topic's list when a row is tapped. Rows are recycled through a view holder kept in
 * the view's tag.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.util.IntentUtil;

import java.util.List;

public class SameTopicAdapter extends BaseAdapter {
	private Context mContext;
	private List<LocalGeneral> mListData;

	public SameTopicAdapter(Context context,List<LocalGeneral> listData) {
		this.mContext = context;
		this.mListData = listData;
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
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.find_list_item, parent, false);
			holder.topicIcon = (ImageView) convertView.findViewById(R.id.topic_icon);
			holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
			holder.topicDesc = (TextView) convertView.findViewById(R.id.topic_desc);
			holder.blogTotalNum = (TextView) convertView.findViewById(R.id.topic_blog_counter);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The blog counter in the shared row layout is not used for these rows.
		holder.blogTotalNum.setVisibility(View.GONE);
		final LocalGeneral localGeneral = mListData.get(position);
		holder.topicName.setText(localGeneral.getName());
		holder.topicDesc.setText(localGeneral.getDesc());
		// The default icon is set before the load so that a recycled row does not keep the
		// previous topic's icon; with an empty URL, the default stays.
		holder.topicIcon.setImageResource(R.drawable.icon_head_no_img);
		String url = localGeneral.getPicUrl();
		if(!TextUtils.isEmpty(url)){
			BlosImageLoader.getImageLoader().displayImage(url, holder.topicIcon);
		}
		// A new listener is attached on every bind, so a click always uses this row's entry rather
		// than the one the view showed before.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalTopicDetail topicDetail = new LocalTopicDetail();
				// Only the id and name are copied into the LocalTopicDetail passed to the topic
				// list screen.
				topicDetail.setTopicId(localGeneral.getId());
				topicDetail.setTopicName(localGeneral.getName());
				IntentUtil.gotoTopicListActivity(mContext, topicDetail);
			}
		});
		return convertView;
	}

	class Holder {
		ImageView topicIcon;
		TextView topicName;
		TextView topicDesc;
		TextView blogTotalNum;
	}
}
