/*
 * Displays selectable text tags alongside a parallel list of Boolean flags, one per tag, all false
 * at construction. changeState flips a flag and getView colors each tag from its flag, so a caller
 * toggles and then refreshes the widget. getSelectList exposes the flag list so the caller can
 * read which tags are chosen.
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

public class SetInterestAdapter extends BaseAdapter {

	private List<String> mListData;
	private Context mContext;
	private List<Boolean> mSelectList;

	public SetInterestAdapter(Context context, List<String> list) {
		this.mContext = context;
		this.mListData = list;
		initSelectList(list);
	}

	/**
	 * Builds one false flag for each entry the list has at construction time.
	 */
	private void initSelectList(List<String> list) {
		mSelectList = new ArrayList<Boolean>();
		for (int i = 0; i < list.size(); i++) {
			mSelectList.add(false);
		}
	}

	/**
	 * Does not call notifyDataSetChanged, so the tag's color changes only after the caller
	 * refreshes the list.
	 */
	public void changeState(int pos) {
		mSelectList.set(pos, !mSelectList.get(pos));
	}

	/**
	 * Returns the adapter's own list, not a copy, so later toggles are visible through it.
	 */
	public List<Boolean> getSelectList() {
		return mSelectList;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;

		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.reg_tag_item, null);
			holder.tag = (TextView) convertView.findViewById(R.id.user_tag_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tag.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
		holder.tag.setText(mListData.get(position));

		// Selected and unselected tags swap the same two colors between background and text.
		if (mSelectList.get(position)) {
			holder.tag.setBackgroundColor(Color.parseColor("#3C97DC"));
			holder.tag.setTextColor(Color.parseColor("#F5F6F3"));
		} else {
			holder.tag.setBackgroundColor(Color.parseColor("#F5F6F3"));
			holder.tag.setTextColor(Color.parseColor("#3C97DC"));
		}
		return convertView;
	}

	class Holder {
		TextView tag;
	}
}
