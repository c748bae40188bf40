/*
 * Topic section for a list, typed as like or recommend. Position 0 returns the group type as its
 * header, and later positions map to list index position-1. Unlike SearchResult, an empty but
 * non-null list still counts size+1 here, which is 1.
 */
package com.zaldario.app.bean;

import java.util.List;

public class TopicGroup {
	public static final int TYPE_GROUP_LIKE = 0;
	public static final int TYPE_GROUP_RECOMMEND = 1;
	
	
	private List<LocalTopicDetail> mTopicList;
	private int mGroupType;
	
	public TopicGroup(int type, List<LocalTopicDetail> list) {
		mGroupType = type;
		mTopicList = list;
	}
	
	public List<LocalTopicDetail> getTopicList() {
		return mTopicList;
	}

	/**
	 * 分组类别
	 */
	public int getGroupType() {
		return mGroupType;
	}
	
	/**
	 * 插入一项
	 * @param item
	 */
	public void insertItem(LocalTopicDetail item) {
		// Puts the item at the top. This and the other add methods need a non-null list.
		mTopicList.add(0, item);
	}
	
	/**
	 * 加项
	 * @param item
	 */
	public void addItem(LocalTopicDetail item) {
		mTopicList.add(item);
	}
	
	public void addAll(List<LocalTopicDetail> data) {
		mTopicList.addAll(data);
	}
	
	/**
	 * 删除一项
	 * @param topicId
	 */
	public void removeItem(long topicId) {
		// Only the first topic with a matching id is removed, so duplicates after it stay. An
		// unknown id or a null list changes nothing.
		LocalTopicDetail delItem = null;
		if (mTopicList != null) {
			for (LocalTopicDetail topicDetail :mTopicList) {
				if (topicDetail.getTopicId() == topicId) {
					delItem = topicDetail;
					break;
				}
			}
		}
		if (delItem != null) {
			mTopicList.remove(delItem);
		}
	}
	
	/**
	 * 刷新数据
	 * @param list
	 */
	public void addRefreshData(List<LocalTopicDetail> list) {
		// Replaces the list's contents in place, keeping the same list object. With a null list it
		// does nothing.
		if (mTopicList != null) {
			mTopicList.clear();
			mTopicList.addAll(list);
		}
	}
	
	public Object getItem(int position) {
		if (position == 0)
			return mGroupType;
		return mTopicList.get((position) - 1);
	}
	
	public int getItemCount() {
		if (mTopicList != null)
			return mTopicList.size() + 1;//之所以+1,是因为还有第一项为标题
		else
			return 1;
	}
}
