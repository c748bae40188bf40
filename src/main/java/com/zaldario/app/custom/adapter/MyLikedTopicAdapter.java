/*
 * Binds topic details to rows showing an icon, a name, a new-blog badge and an owner flag, reusing
 * views through a Holder tag. Items with topic id -1 or -2 get a fixed icon and their name only.
 * Every other item gets a wrapped name, its first picture URL and a badge from setTopicAffairNum.
 * It also gets a flag when its owner id matches the signed-in user's id from LocalData.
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

import java.util.List;

public class MyLikedTopicAdapter extends BaseAdapter {

	private Context mContext;
	private List<LocalTopicDetail> mListData;

	public MyLikedTopicAdapter(Context context,
			List<LocalTopicDetail> listData) {
		mContext = context;
		mListData = listData;
	}
	
	public List<LocalTopicDetail> getListData(){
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
	
	class Holder {
		ImageView topicIcon;//话题图标
		TextView topicNew; //新信息
		TextView topicName;//话题名字
		ImageView myTopicFlag;//我创建的话题标记
    }

	@Override   
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (null == convertView) {
			holder = new Holder();
			LayoutInflater inflater = LayoutInflater.from(mContext);

			// Passing parent with attachToRoot false lets the item's root layout parameters be
			// resolved against the list while the list attaches the row itself.
			convertView = inflater.inflate(R.layout.home_my_topic_item, parent, false);
			holder.topicIcon = (ImageView)convertView.findViewById(R.id.item_topic_icon);
			holder.topicNew = (TextView)convertView.findViewById(R.id.item_new_msg_count);
			holder.topicName = (TextView)convertView.findViewById(R.id.item_topic_name);
			holder.myTopicFlag = (ImageView)convertView.findViewById(R.id.my_topic_flag);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		final LocalTopicDetail topicDetail = mListData.get(position);

		// The fixed entries hide the badge and owner flag explicitly, since a recycled view may
		// have shown them for a normal topic.
		if(topicDetail.getTopicId() == -1){
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setText(topicDetail.getTopicName());
			holder.topicNew.setVisibility(View.GONE);
			holder.myTopicFlag.setVisibility(View.GONE);
			holder.topicIcon.setImageResource(R.drawable.create_topic_icon);  
		}else if(topicDetail.getTopicId() == -2){
			holder.topicName.setVisibility(View.VISIBLE);
			holder.topicName.setText(topicDetail.getTopicName());
			holder.topicNew.setVisibility(View.GONE);
			holder.myTopicFlag.setVisibility(View.GONE);
			holder.topicIcon.setImageResource(R.drawable.find_topic_icon);
		}else{
			String topicName = "";
			// Names longer than six characters break after the fifth. "ABCDEFGH" becomes
			// "ABCDE\nFGH", while a six-character name stays on one line.
			if(topicDetail.getTopicName().length()>6)
				topicName = topicDetail.getTopicName().substring(0,5)+"\n"+topicDetail.getTopicName().substring(5);
			else
				topicName = topicDetail.getTopicName();
			holder.topicName.setText(topicName);
			// The default icon is set first so a reused row does not keep another topic's picture.
			holder.topicIcon.setImageResource(R.drawable.icon_head_no_img);
			List<String> picUrls = topicDetail.getPicUrl();
			// Only the first URL is used; a null or empty list, or an empty URL, keeps the default
			// icon.
			if (picUrls != null && picUrls.size() > 0) {
				String topicIconUrl = picUrls.get(0);
				if (!TextUtils.isEmpty(topicIconUrl)) {
					BlosImageLoader.getImageLoader().displayImage(topicIconUrl,
							holder.topicIcon);
				}
			}
			
			setTopicAffairNum(holder.topicNew, topicDetail);
			
			// The owner must be non-null here, as its id is read directly for the comparison
			// below.
			LocalGeneral ownerLocalGeneral = topicDetail.getOwnerUser();
			long createUserid = ownerLocalGeneral.getId(); //创建话题的用户ID
			long myUserId = LocalData.getUserProfile().getUserId();
			if(createUserid == myUserId)
				holder.myTopicFlag.setVisibility(View.VISIBLE);
			else
				holder.myTopicFlag.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/** 设置门事件消息 */
	private void setTopicAffairNum(TextView textView, LocalTopicDetail topicDetail) {
		// A positive count is shown as text, e.g. 3 shows "3"; zero or a negative value hides the
		// badge.
		int num = topicDetail.getNewBlogCount();// 门事件数
		if (num > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(num + "");
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
}
