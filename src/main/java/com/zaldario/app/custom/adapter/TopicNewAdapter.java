/*
 * Renders the discovery page's list of new topics, one row per topic with its name, description,
 * icon and a follow button. The button's label and background follow isInLikeList. Tapping the
 * button hands the topic to the OnFollowTopicListener, and tapping the rest of the row opens the
 * topic through IntentUtil. addNews appends to the list passed in and does not notify the view
 * itself.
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

/**
 * 发现页的新话题列表
 */
public class TopicNewAdapter extends BaseAdapter {

	private Context mContext;

	private List<LocalTopicDetail> mListData;
	
	
	private OnFollowTopicListener mListener;
	

	public TopicNewAdapter(Context context, List<LocalTopicDetail> list,
			OnFollowTopicListener listener) {
		this.mContext = context;
		this.mListData = list;
		this.mListener = listener;
	}

	public OnFollowTopicListener getListener() {
		return mListener;
	}

	/**
	 * The click handlers read mListener when a tap happens, not when the row is bound, so a
	 * listener set here also applies to rows already on screen.
	 */
	public void setListener(OnFollowTopicListener listener) {
		this.mListener = listener;
	}

	public List<LocalTopicDetail> getListData() {
		return mListData;
	}

	/**
	 * Appends to the same list the adapter displays. A notifyDataSetChanged call is needed before
	 * the new rows appear.
	 */
	public void addNews(List<LocalTopicDetail> list) {
		mListData.addAll(list);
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
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.find_new_affair_item, parent, false);
			holder = new ViewHolder();
			holder.topicIcon = (ImageView) convertView
					.findViewById(R.id.topic_icon);
			holder.topicName = (TextView) convertView
					.findViewById(R.id.topic_name);
			holder.topicDesc = (TextView) convertView
					.findViewById(R.id.topic_desc);
			holder.btnFollow = (TextView) convertView
					.findViewById(R.id.btn_topic_follow);
			holder.line=convertView.findViewById(R.id.line);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The divider is hidden only on the first row so no line sits above the top item. Both
		// branches are set because rows are recycled.
		if(position==0){
			holder.line.setVisibility(View.GONE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		
		// Declared final so the two anonymous listeners capture this row's topic. Fresh listeners
		// are attached on every bind, so a recycled row always acts on the topic it currently
		// shows.
		final LocalTopicDetail localTopic = mListData.get(position);

		holder.topicName.setText(localTopic.getTopicName());
		holder.topicDesc.setText(localTopic.getTopicDesc());
		holder.topicIcon.setImageResource(R.drawable.icon_head_no_img);
		List<String> list = localTopic.getPicUrl();
		if (list != null && list.size() > 0
				&& (!TextUtils.isEmpty(list.get(0)))) {
			BlosImageLoader.getImageLoader().displayImage(list.get(0),
					holder.topicIcon);
		}
		if (localTopic.isInLikeList()) {
			holder.btnFollow.setText("已关注");
			holder.btnFollow.setBackgroundResource(R.drawable.topic_cancel_follow);
		}else{
			holder.btnFollow.setText("关注");
			holder.btnFollow.setBackgroundResource(R.drawable.topic_add_follow);
		}
		holder.btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, a tap on the follow button is ignored.
				if (mListener != null) {
					mListener.onFollow(localTopic);
				}

			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				IntentUtil.gotoTopicListActivity(mContext, localTopic);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView topicIcon;
		TextView topicName;
		TextView topicDesc;
		TextView btnFollow;
		View line;
	}

	/**
	 * Implemented by the screen that owns this adapter to follow or unfollow the tapped topic.
	 */
	public interface OnFollowTopicListener { 
		void onFollow(LocalTopicDetail localTopic);
	}

}
