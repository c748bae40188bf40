/*
 * Shows text tags in a grid with single selection. mSelectList holds one flag per entry,
 * changeState flips the tapped flag and the previously recorded one, and getView paints selected
 * tags with inverted colors. The flags are sized once from the constructor's list.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldario.app.R;

import java.util.ArrayList;
import java.util.List;

public class JobGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mListData;
	/**
	 * Parallel to mListData by index; it stays null when the constructor is given a null list.
	 */
	private List<Boolean> mSelectList;

	/**
	 * -1 means no tag has been chosen yet.
	 */
	private int mSelectPos = -1;
	
	public JobGridAdapter(Context context, List<String> listData) {
		mContext = context;
		mListData = listData;
		
		initSelectList(listData);
	}
	
	private void initSelectList(List<String> listData) {
		if (null != listData) {
			mSelectList = new ArrayList<Boolean>();
			for (int i = 0; i < listData.size(); i++) {
				mSelectList.add(false);
			}
		}
	}

	/**
	 * Example: changeState(2) sets flag 2; then changeState(5) sets flag 5, clears flag 2 and
	 * records 5. Tapping the recorded entry again flips it twice, so it stays selected.
	 */
	public void changeState(int pos) {
		mSelectList.set(pos, !mSelectList.get(pos));
		if (mSelectPos != -1) {
			mSelectList.set(mSelectPos, !mSelectList.get(mSelectPos));
		}
		mSelectPos = pos;
	}

	@Override
	public int getCount() {
		return mListData.size();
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
		TextView tag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.reg_tag_item, null);
			holder = new Holder();
			holder.tag = (TextView) convertView.findViewById(R.id.user_tag_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		
		// Size is set on each bind rather than once in the layout.
		holder.tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		holder.tag.setText(mListData.get(position));
		
		// Selected tags get light text on a teal background; unselected tags get the reverse.
		if(mSelectList.get(position)) {
			holder.tag.setTextColor(Color.parseColor("#F5F6F3"));
			holder.tag.setBackgroundColor(Color.parseColor("#18D2C6"));
		} else {
			holder.tag.setTextColor(Color.parseColor("#18D2C6"));
			holder.tag.setBackgroundColor(Color.parseColor("#F5F6F3"));
		}
		

		return convertView;
	}

}
