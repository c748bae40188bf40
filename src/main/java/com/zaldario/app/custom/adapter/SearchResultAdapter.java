/*
 * Shows search results as one flat list built from SearchResult groups, each adding a header row
 * followed by its items. A flat position is turned into a group and an index inside it by walking
 * the groups in order and subtracting each group's item count; a relative index of 0 is the
 * header. getView uses the resulting view type to pick a section-title, topic or friend layout.
 * Tapping a row opens the topic list, the user's own blog list or another user's page.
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
import com.zaldario.app.bean.SearchResult;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Groups in display order; getCount, getItem and getItemViewType each walk it from the start.
	 */
	private List<SearchResult> mGroupList;

	public SearchResultAdapter(Context context) {
		mContext = context;
		mGroupList = new ArrayList<SearchResult>();
	}

	/**
	 * Does not notify the list, so the change appears only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void addResult(SearchResult searchResult) {
		mGroupList.add(searchResult);
		LogUtil.e("ADD type:"+searchResult.getGroupType()+" listSize:"+searchResult.getItemCount());
	}
	
	public void clearResult(){
		mGroupList.clear();
	}

	@Override
	public int getCount() {
		// A group's item count includes its header row, since getItemViewType treats a relative
		// index of 0 as the header.
		int count = 0;
		if(mGroupList!=null){
			for(SearchResult result : mGroupList){
				count += result.getItemCount();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// A position equal to getCount passes this check and falls through the loop to return
		// null.
		if (mGroupList == null || position < 0 || position > getCount()) {
			return null;
		}

		int size;
		// index of the current group's first item in the flat list
		int categroyFirstIndex = 0;
		for (SearchResult result : mGroupList) {
			size = result.getItemCount();
			// With groups of 3 and 4 rows, position 5 misses the first group (5 is not below 3)
			// and then gives index 2 in the second group. For a header row, the group's item 0 is
			// returned.
			int categoryIndex = position - categroyFirstIndex;
			if (categoryIndex < size) {
				return result.getItem(categoryIndex);
			}
			categroyFirstIndex += size;
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		if (mGroupList == null || position < 0 || position > getCount()) {
			return -1;
		}
		for (SearchResult result : mGroupList) {
			 if(position == 0){
				 // A header's type is one below its group's type: a TYPE_ITEM_FRIEND (1) group
				 // gives header TYPE_ITEM_FRIEND_GROUP (0), and a TYPE_ITEM_TOPIC (3) group gives
				 // TYPE_ITEM_TOPIC_GROUP (2).
				 return result.getGroupType() -1;
			 }else{
				 if(position<result.getItemCount()){
					 return result.getGroupType();
				 }
			 }
			 position -= result.getItemCount();
		}
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView recycles views per type, so this must cover every type returned, 0 through 3.
		return 4;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int groupType = getItemViewType(position);
		if (groupType == TYPE_ITEM_FRIEND_GROUP || groupType == TYPE_ITEM_TOPIC_GROUP) {
			HolderGroup holderGroup = null;
			// A view id unique to each layout confirms which holder class the tag holds before it
			// is cast; otherwise a new row is inflated.
			if (convertView != null && convertView.findViewById(R.id.section_name) != null) {
				holderGroup = (HolderGroup) convertView.getTag();
			} else {
				holderGroup = new HolderGroup();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.section_name_layout, parent, false);
				holderGroup.groupTitle = (TextView) convertView.findViewById(R.id.section_name);
				convertView.setTag(holderGroup);
			}
			// The friend header and the topic header get different fixed titles.
			if(groupType == TYPE_ITEM_FRIEND_GROUP){
				holderGroup.groupTitle.setText("朋友");
			}else{
				holderGroup.groupTitle.setText("团子");
			}
		} else if (groupType == TYPE_ITEM_TOPIC) {
			HolderItem holderItem = null;
			if (convertView != null && convertView.findViewById(R.id.topic_line) != null) {
				holderItem = (HolderItem) convertView.getTag();
			} else {
				holderItem = new HolderItem();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_topic_list_item, parent, false);
				holderItem.topicLine = convertView.findViewById(R.id.topic_line);
				holderItem.topicIcon = (ImageView) convertView.findViewById(R.id.topic_icon);
				holderItem.topicName = (TextView) convertView.findViewById(R.id.topic_name);
				convertView.findViewById(R.id.topic_affair_num).setVisibility(View.GONE);
				holderItem.topicBlogCount = (TextView) convertView.findViewById(R.id.topic_blog_num);
				holderItem.topicDesc = (TextView) convertView.findViewById(R.id.topic_desc);
				convertView.setTag(holderItem);
			}
			// Rows of type TYPE_ITEM_TOPIC must hold LocalTopicDetail items for this cast.
			final LocalTopicDetail localTopicDetail = (LocalTopicDetail) getItem(position);
			if (position == 0) {
				holderItem.topicLine.setVisibility(View.GONE);
			} else {
				holderItem.topicLine.setVisibility(View.VISIBLE);
			}
			List<String> picUrls = localTopicDetail.getPicUrl();
			if (picUrls != null && picUrls.size() > 0 && !TextUtils.isEmpty(picUrls.get(0))) {
				BlosImageLoader.getImageLoader().displayImage(picUrls.get(0), holderItem.topicIcon);
			} else {
				// Clearing the icon keeps a recycled row from showing the previous topic's image.
				holderItem.topicIcon.setImageDrawable(null);
			}
			holderItem.topicDesc.setText(localTopicDetail.getTopicDesc());
			holderItem.topicName.setText(localTopicDetail.getTopicName());
			holderItem.topicBlogCount.setText(localTopicDetail.getTotalBlogCount() + "条");
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtil.gotoTopicListActivity(mContext, localTopicDetail);
				}
			});
		} else {
			// Friend rows, and rows whose type is -1, end up here; their items must be
			// LocalGeneral.
			FriendItem friendItem = null;
			if (convertView != null && convertView.findViewById(R.id.friend_line) != null) {
				friendItem = (FriendItem) convertView.getTag();
			} else {
				friendItem = new FriendItem();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.select_friend_item, null);
				friendItem.friendLine = convertView.findViewById(R.id.friend_line);
				friendItem.friendName = (TextView) convertView.findViewById(R.id.friend_name);
				friendItem.friendIcon = (ImageView) convertView.findViewById(R.id.friend_icon);
				convertView.findViewById(R.id.friend_selected).setVisibility(View.GONE);
				convertView.setTag(friendItem);
			}
			friendItem.friendLine.setVisibility(View.VISIBLE);
			if (position == 0) {
				friendItem.friendLine.setVisibility(View.GONE);
			}
			final LocalGeneral localGeneral = (LocalGeneral) getItem(position);
			if(!TextUtils.isEmpty(localGeneral.getPicUrl())) {
				BlosImageLoader.getImageLoader().displayImage(localGeneral.getPicUrl(), friendItem.friendIcon);
			} else {
				friendItem.friendIcon.setImageResource(R.drawable.icon_head_no_img);
			}
			friendItem.friendName.setText(localGeneral.getName());
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping one's own entry opens the own blog list instead of the other-user
					// page.
					long myUserId = LocalData.getUserProfile().getUserId();
					if (myUserId == localGeneral.getId()) {
						IntentUtil.gotoMyBlogListActivity(mContext);
					}else{
						IntentUtil.gotoOtherInfoActivity(mContext, localGeneral.getId(), localGeneral.getName());
					}
				}
			});
		}

		return convertView;
	}

	class HolderItem {
		View topicLay;
		View topicMore;
		View topicLine;
		ImageView topicIcon;
		TextView topicName;
		TextView topicBlogCount;
		TextView topicNewNum;
		TextView topicDesc;
		ImageView topicAdd;
	}

	class HolderGroup {
		TextView groupTitle;
	}

	class FriendItem {
		View topicLay;
		View topicMore;
		View friendLine;
		ImageView friendIcon;
		TextView friendName;
		TextView topicBlogCount;
		TextView topicNewNum;
		TextView topicDesc;
		ImageView topicAdd;
	}
	/**
	 * Each header value is one less than its item value; getItemViewType derives header types by
	 * subtracting 1.
	 */
	public static final int TYPE_ITEM_FRIEND_GROUP = 0;
	public static final int TYPE_ITEM_FRIEND = 1;
	public static final int TYPE_ITEM_TOPIC_GROUP = 2;
	public static final int TYPE_ITEM_TOPIC = 3;
	public static final int TYPE_ITEM_UNKNOWN = -1;
}
