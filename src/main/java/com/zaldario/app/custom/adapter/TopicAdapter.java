/*
 * Lays out two groups of topics in one list, followed topics first and recommended topics second,
 * each starting with a header row. Positions are flat: getItem, getItemPosition and
 * getItemViewType walk the groups in order, subtracting each group's item count, to find which
 * group a position falls in and its index inside that group. Index 0 in a group is the header and
 * holds an Integer group type; other indexes hold topic details, where ids -1 and -2 produce
 * special rows that open the discovery page instead of a topic. Clicking a topic opens its list
 * screen and clears the new-post badge for followed topics.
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
import com.zaldario.app.activity.BaseFragmentActivity;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.TopicGroup;
import com.zaldario.app.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter {

	private List<TopicGroup> mGroupList;
	private Context mContext;

	/**
	 * The two view types returned by getItemViewType; getViewTypeCount must stay 2 so recycled
	 * views go back only to rows of the same type and the holder casts in getView hold.
	 */
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_ITEM = 1;

	public TopicAdapter(Context context) {
		this.mContext = context;
		mGroupList = new ArrayList<TopicGroup>();
	}

	/**
	 * Order matters because isInLikeList treats index 0 as the followed group. Replaces both
	 * groups but does not call notifyDataSetChanged.
	 */
	public void setTopics(TopicGroup followGroup, TopicGroup recomGroup) {
		mGroupList.clear();
		mGroupList.add(followGroup);
		mGroupList.add(recomGroup);
	}

	@Override
	public int getCount() {
		// Sum of both groups' item counts, headers included, since each header is item 0 of its
		// group.
		int count = 0;
		if (mGroupList != null) {
			for (TopicGroup group : mGroupList) {
				count += (group.getItemCount());
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if (mGroupList != null && position >= 0 && position <= getCount()) {
			// Example: with group sizes 3 and 4, position 4 gives categoryIndex 4 in the first
			// group, which is not below 3, so the start moves to 3 and categoryIndex 1 selects the
			// second group's item 1.
			int categroyFirstIndex = 0;
			for (TopicGroup group : mGroupList) {
				int size = group.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < size) {
					obj = group.getItem(categoryIndex);
					break;
				}
				categroyFirstIndex += size;
			}
		}
		return obj;
	}

	/**
	 * True for header and topic rows of the first group, because it compares the flat position
	 * with that group's item count.
	 */
	public boolean isInLikeList(int position) {
		int count = 0;
		count = mGroupList.get(0).getItemCount();
		return position < count ? true : false;
	}

	/**
	 * Returns the index inside the owning group, so 0 is a header and 1 the first topic under it;
	 * -1 when no group covers the position.
	 */
	public int getItemPosition(int position) {
		if (mGroupList != null && position >= 0 && position <= getCount()) {
			int categroyFirstIndex = 0;
			for (TopicGroup group : mGroupList) {
				int size = group.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < size) {
					return categoryIndex;
				}
				categroyFirstIndex += size;
			}
		}
		return -1;
	}

	@Override
	public int getItemViewType(int position) {
		if (mGroupList != null && position >= 0 && position <= getCount()) {
			int categroyFirstIndex = 0;
			for (TopicGroup bean : mGroupList) {
				int size = bean.getItemCount();// 每条中条目数量
				int categoryIndex = position - categroyFirstIndex;
				// A position is a header only when it lands exactly on a group's first index; with
				// sizes 3 and 4, positions 0 and 3 are headers.
				if (categoryIndex == 0) {
					return TYPE_GROUP;
				}

				categroyFirstIndex += size;
			}
		}

		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		int itemType = getItemViewType(position);
		HolderGroup holderGroup = null;
		HolderItem holderItem = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			switch (itemType) {
			case TYPE_GROUP:
				holderGroup = new HolderGroup();
				convertView = inflater.inflate(
						R.layout.home_topic_group_item, parent, false);
				holderGroup.groupTitle = (TextView) convertView
						.findViewById(R.id.topic_group_title);
				holderGroup.txtBtn = (TextView) convertView
						.findViewById(R.id.btn_post_topic);
				convertView.setTag(holderGroup);
				break;
			case TYPE_ITEM:
				holderItem = new HolderItem();
				convertView = inflater.inflate(
						R.layout.home_topic_list_item, parent, false);
				holderItem.topicLine = convertView.findViewById(R.id.topic_line);
				holderItem.topicIcon = (ImageView) convertView
						.findViewById(R.id.topic_icon);
				holderItem.topicName = (TextView) convertView
						.findViewById(R.id.topic_name);
				holderItem.topicAdd = (ImageView) convertView
						.findViewById(R.id.topic_add);

				holderItem.topicNewNum = (TextView) convertView
						.findViewById(R.id.topic_affair_num);
				holderItem.topicDesc = (TextView) convertView
						.findViewById(R.id.topic_desc);
				holderItem.topicBlogCount = (TextView) convertView
						.findViewById(R.id.topic_blog_num);
				holderItem.topicLay = convertView
						.findViewById(R.id.lay_topic);
				holderItem.topicMore = convertView
						.findViewById(R.id.recom_more_topic);
				convertView.setTag(holderItem);
				break;
			}
		} else {
			switch (itemType) {
			case TYPE_GROUP:
				holderGroup = (HolderGroup) convertView.getTag();
				break;
			case TYPE_ITEM:
				holderItem = (HolderItem) convertView.getTag();
				break;
			}
		}

		// For a header row the item is the group's type as an Integer: 0 selects the title with a
		// visible create button, and any other value hides the button.
		Object obj = getItem(position);
		if (itemType == TYPE_GROUP) {
			Integer type = (Integer) obj;
			if (type == 0) {
				holderGroup.groupTitle.setText("我关注的团子");
				holderGroup.txtBtn.setText("创建团子");
				holderGroup.txtBtn.setVisibility(View.VISIBLE);
			} else {
				holderGroup.groupTitle.setText("年糕推荐团子");
				holderGroup.txtBtn.setText("更多...");
				holderGroup.txtBtn.setVisibility(View.GONE);
			}
			// The type is stored on the button so the shared clickListener can tell which header
			// was tapped.
			holderGroup.txtBtn.setTag(type);
			holderGroup.txtBtn.setOnClickListener(clickListener);
		} else {
			final LocalTopicDetail topicDetail = (LocalTopicDetail) obj;
			// Id -1 turns the row into the more entry, id -2 shows the add icon in place of the
			// topic picture, and any other id is a normal topic.
			if (topicDetail.getTopicId() == -1) {
				holderItem.topicIcon.setVisibility(View.INVISIBLE);
				holderItem.topicMore.setVisibility(View.VISIBLE);
				holderItem.topicLay.setVisibility(View.GONE);
			} else if (topicDetail.getTopicId() == -2) {
				holderItem.topicIcon.setVisibility(View.INVISIBLE);
				holderItem.topicAdd.setVisibility(View.VISIBLE);
				holderItem.topicMore.setVisibility(View.GONE);
				holderItem.topicLay.setVisibility(View.VISIBLE);
			} else {
				holderItem.topicIcon.setVisibility(View.VISIBLE);
				holderItem.topicAdd.setVisibility(View.GONE);
				holderItem.topicMore.setVisibility(View.GONE);
				holderItem.topicLay.setVisibility(View.VISIBLE);
			}
			// Hides the divider on the first topic under each header, which sits directly below
			// the header row.
			if (getItemPosition(position) == 1) {
				holderItem.topicLine.setVisibility(View.GONE);
			} else {
				holderItem.topicLine.setVisibility(View.VISIBLE);
			}

			// Cleared first so a recycled row does not keep the previous topic's name when this
			// one has none.
			holderItem.topicName.setText("");
			if(!TextUtils.isEmpty(topicDetail.getTopicName())){
				holderItem.topicName.setText(topicDetail.getTopicName());
			}
			
			// The placeholder is set before any load, so rows without a picture, or still loading,
			// show the default head image.
			holderItem.topicIcon.setImageResource(R.drawable.icon_head_no_img);
			List<String> picList = topicDetail.getPicUrl();
			if (picList != null && picList.size() > 0
					&& !TextUtils.isEmpty(picList.get(0))) {
				BlosImageLoader.getImageLoader().displayImage(picList.get(0),
						holderItem.topicIcon);
			}

			// Followed topics show only a count of new posts, while recommended topics show the
			// description and total post count instead; counts of zero leave the text empty.
			boolean inLikeList = isInLikeList(position);
			if (inLikeList) {
				holderItem.topicNewNum.setVisibility(View.VISIBLE);
				holderItem.topicDesc.setVisibility(View.GONE);
				holderItem.topicBlogCount.setVisibility(View.GONE);
				holderItem.topicNewNum.setText("");
				if (topicDetail.getNewBlogCount() > 0) {
					holderItem.topicNewNum.setText(topicDetail
							.getNewBlogCount() + "");
				}
			} else {
				holderItem.topicNewNum.setVisibility(View.GONE);
				holderItem.topicDesc.setVisibility(View.VISIBLE);
				holderItem.topicBlogCount.setVisibility(View.VISIBLE);
				holderItem.topicDesc.setText(topicDetail.getTopicDesc());
				holderItem.topicBlogCount.setText("");
				if (topicDetail.getTotalBlogCount() > 0) {
					holderItem.topicBlogCount.setText(topicDetail
							.getTotalBlogCount() + "条");
				}
			}
			setItemClickListener(convertView, holderItem.topicNewNum,
					topicDetail);
		}
		return convertView;
	}

	/**
	 * Shared by all header buttons; only type 0 launches the post-topic screen, and other tags do
	 * nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof Integer) {
				int type = (Integer) v.getTag();
				switch (type) {
				case 0:
					IntentUtil.gotoPostTopicActivity(mContext);
					return;
				}
			}
		}
	};

	/**
	 * Bound on each getView call so the listener captures the current topic and its badge view.
	 */
	private void setItemClickListener(View view, final TextView txtNewNum,
			final LocalTopicDetail topicDetail) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long topicId = topicDetail.getTopicId();
				if (topicId == -1) {
					// 去更多
					if (mContext instanceof BaseFragmentActivity) {
						((BaseFragmentActivity) mContext)
								.createFragment(
										MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue(),
										null);
					}
				} else if (topicId == -2) {
					// 添加团子
					if (mContext instanceof BaseFragmentActivity) {
						((BaseFragmentActivity) mContext)
								.createFragment(
										MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue(),
										null);
					}
				} else {
					// After opening a topic, the new-post badge is cleared at once, but only when
					// the topic reports that it is in the followed list.
					IntentUtil.gotoTopicListActivity(mContext, topicDetail);
					if (topicDetail.isInLikeList()) {
						txtNewNum.setText("");
					}
				}
			}
		});
	}

	class HolderGroup {
		TextView groupTitle;
		TextView txtBtn;
	}

	class HolderItem {
		ImageView topicIcon;
		TextView topicName;
		TextView topicNewNum;
		TextView topicDesc;
		TextView topicBlogCount;
		View topicLine;
		ImageView topicAdd;
		View topicLay;
		View topicMore;
	}
}
