/*
 * Search section for a list: position 0 is the header, which returns the group type as an Integer,
 * and position n returns list item n-1.
 */
package com.zaldario.app.bean;

import java.util.List;

public class SearchResult {
	private List<Object> mList;
	private int mGroupType;
	
	public SearchResult(int type, List<Object> list) {
		mGroupType = type;
		mList = list;
	}
	
	public List<Object> getTopicList() {
		return mList;
	}

	/**
	 * 分组类别
	 */
	public int getGroupType() {
		return mGroupType;
	}
	
	public Object getItem(int position) {
		if (position == 0)
			return mGroupType;
		return mList.get((position) - 1);
	}
	
	public int getItemCount() {
		// A null or empty list still gives a count of 1 for the header. A list of 3 gives 4, and
		// getItem(3) returns list.get(2).
		if (mList != null && mList.size() > 0)
			return mList.size() + 1;//之所以+1,是因为还有第一项为标题
		else
			return 1;
	}
}
