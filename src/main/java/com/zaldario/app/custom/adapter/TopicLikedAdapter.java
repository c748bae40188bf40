/*
 * Backs a grid or list of the topics the user has subscribed to, keeping every topic in one list
 * that the constructor adopts, refreshData replaces, addNewItem and removeItem change, and getView
 * renders. Topic ids -1, -2 and -3 mark fixed entries with built-in icons and no counts, and any
 * other id is drawn as a real topic. Real topics get a name that may wrap onto two lines, an icon
 * loaded through BlosImageLoader, and an owner flag and new-post badge set by setTopicAffairNum.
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
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.local.LocalData;

import java.util.ArrayList;
import java.util.List;

/**
 * 已订阅的话题
 */
public class TopicLikedAdapter extends BaseAdapter {

	private Context mContext;

	private List<LocalTopicDetail> mListData;

	public TopicLikedAdapter(Context context, List<LocalTopicDetail> list) {
		this.mContext = context;
		this.mListData = list;
		// The caller's list is kept as is, not copied, and a null list becomes an empty one so
		// that refreshData, addNewItem and removeItem can use mListData without a null check.
		if (mListData == null) {
			mListData = new ArrayList<LocalTopicDetail>();
		}
	}

	public void refreshData(List<LocalTopicDetail> list) {
		// The list is cleared in place, so a null argument leaves the adapter empty. The redraw
		// comes only from the notifyDataSetChanged call below.
		mListData.clear();
		if (list != null) {
			mListData.addAll(list);
		}

		notifyDataSetChanged();
	}

	public void addNewItem(LocalTopicDetail item) {
		// Does not call notifyDataSetChanged, so the new item shows only after a later refresh or
		// notify.
		mListData.add(item);
	}

	/**
	 * Only the first topic with a matching id is removed, and nothing happens if none matches. The
	 * match is removed after the loop ends because removing during a for-each would throw
	 * ConcurrentModificationException. Like addNewItem, this does not notify the view.
	 */
	public void removeItem(long topicId) {
		LocalTopicDetail delTopic = null;
		if (mListData != null) {
			for (LocalTopicDetail topic : mListData) {
				if (topic.getTopicId() == topicId) {
					delTopic = topic;
					break;
				}
			}
		}
		if (delTopic != null) {
			mListData.remove(delTopic);
		}
	}

	public List<LocalTopicDetail> getListData() {
		return mListData;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_my_topic_item, parent, false);
			holder.topicIcon = (ImageView) convertView.findViewById(R.id.item_topic_icon);
			holder.topicNew = (TextView) convertView.findViewById(R.id.item_new_msg_count);
			holder.topicName = (TextView) convertView.findViewById(R.id.item_topic_name);
			holder.myTopicFlag = (ImageView) convertView.findViewById(R.id.my_topic_flag);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Rows are recycled, so each branch below sets the visibility of every view it uses. -1
		// and -2 show the name with the create or find icon, and -3 shows only the see-all icon.
		LocalTopicDetail localTopicDetail = mListData.get(position);

		// 判断是否是添加话题项
		if (localTopicDetail.getTopicId() == -1) {
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setText(localTopicDetail.getTopicName());
			holder.topicNew.setVisibility(View.GONE);
			holder.myTopicFlag.setVisibility(View.GONE);
			holder.topicIcon.setImageResource(R.drawable.create_topic_icon);
		} else if (localTopicDetail.getTopicId() == -2) {
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setText(localTopicDetail.getTopicName());
			holder.topicNew.setVisibility(View.GONE);
			holder.myTopicFlag.setVisibility(View.GONE);
			holder.topicIcon.setImageResource(R.drawable.find_topic_icon);
		} else if (localTopicDetail.getTopicId() == -3) {
			holder.topicName.setVisibility(View.GONE);
			holder.topicNew.setVisibility(View.GONE);
			holder.myTopicFlag.setVisibility(View.GONE);
			holder.topicIcon.setImageResource(R.drawable.icon_see_all_topic);
		} else {
			holder.topicName.setVisibility(View.VISIBLE);
			// A name longer than six characters is broken after the fifth. For example, "ABCDEFG"
			// (7) becomes "ABCDE" and "FG" on two lines, while a six-character name stays on one
			// line.
			if (localTopicDetail.getTopicName().length() > 6) {
				String topicName = localTopicDetail.getTopicName().substring(0, 5) + "\n" + localTopicDetail.getTopicName().substring(5);
				holder.topicName.setText(topicName);
			} else {
				holder.topicName.setText(localTopicDetail.getTopicName());
			}
			// The placeholder is set first so that a recycled row never keeps the previous topic's
			// picture when this topic has no URL or while its image loads.
			holder.topicIcon.setImageResource(R.drawable.icon_head_no_img);
			List<String> picList = localTopicDetail.getPicUrl();
			if (picList != null && picList.size() > 0 && (!TextUtils.isEmpty(picList.get(0)))) {
				BlosImageLoader.getImageLoader().displayImage(picList.get(0),
						holder.topicIcon);
			}
			setTopicAffairNum(holder.topicNew, holder.myTopicFlag,localTopicDetail);
		}
		return convertView;
	}

	/**
	 * 标记自己创建的话题，并显示话题的新消息数
	 * 
	 * @param txtNew
	 * @param imageView
	 * @param localTopicDetail
	 */
	private void setTopicAffairNum(TextView txtNew,ImageView imageView, LocalTopicDetail localTopicDetail) {
		// The flag is shown only when the topic owner's id equals the logged-in user's id. The
		// badge is shown only for a positive new-blog count.
		LocalGeneral localGeneral=localTopicDetail.getOwnerUser();
		long topicUserId =localGeneral.getId();
		long loginUserId = LocalData.getUserProfile().getUserId();
		if(topicUserId==loginUserId){
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.GONE);
		}
		int count = localTopicDetail.getNewBlogCount();
		if (count > 0) {
			txtNew.setVisibility(View.VISIBLE);
			// The count is turned into a String because TextView.setText(int) would treat the
			// number as a string resource id. For example, 3 shows as "3".
			txtNew.setText(count + "");
		} else {
			txtNew.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the four child views found once per inflated row, so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView topicIcon;
		ImageView myTopicFlag;
		TextView topicNew;
		TextView topicName;
	}

}
