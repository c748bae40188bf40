/*
 * Shows selectable tags whose selection flags come from the caller in a list that the adapter then
 * edits in place. In multi-choose mode each tap flips one flag. In single mode changeState moves
 * the one set flag from the index tracked in mSelectPos to the new index. getView colors each tag
 * from its flag, and the caller reads the result back through getSelectList.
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

import java.util.List;

public class SetTagAdapter extends BaseAdapter {

	private List<String> mListData;
	private Context mContext;
	/**
	 * Parallel to mListData by index; getView reads it at every position, so it must be at least
	 * as long as the tag list.
	 */
	private List<Boolean> mSelectList;
	private boolean multiChoose = false;
	/**
	 * Index of the selected tag in single mode, or -1 when none; not used in multi-choose mode.
	 */
	private int mSelectPos = -1;

	public SetTagAdapter(Context context, List<String> list,
			boolean multiChoose, List<Boolean> selectList) {
		this.mContext = context;
		this.mListData = list;
		this.multiChoose = multiChoose;
		this.mSelectList = selectList;
		if (!multiChoose) {
			initSelectPos(selectList);
		}
	}

	/**
	 * Takes the first true flag; any later true flags stay set but are not tracked.
	 */
	private void initSelectPos(List<Boolean> selectList) {
		for (int i = 0; i < selectList.size(); i++) {
			if (selectList.get(i)) {
				mSelectPos = i;
				break;
			}
		}
	}

	public void changeState(int pos) {
		if (multiChoose) {
			mSelectList.set(pos, !mSelectList.get(pos));
		} else {
			// Example: with flags [false, true, false] and mSelectPos 1, changeState(2) turns
			// index 2 on and index 1 off, giving [false, false, true] and mSelectPos 2. Choosing
			// the index that is already selected changes nothing.
			if (mSelectPos != pos) {
				mSelectList.set(pos, !mSelectList.get(pos));
				if (mSelectPos != -1) {
					mSelectList.set(mSelectPos, !mSelectList.get(mSelectPos));
				}
			}
			mSelectPos = pos;
		}
	}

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
					R.layout.set_tag_layout, null);
			holder.tag = (TextView) convertView
					.findViewById(R.id.user_tag_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		holder.tag.setText(mListData.get(position));

		if (mSelectList.get(position)) {
			holder.tag.setBackgroundColor(Color.parseColor("#3C97DC"));
			holder.tag.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			holder.tag.setBackgroundColor(Color.parseColor("#F5F6F3"));
			holder.tag.setTextColor(Color.parseColor("#333333"));
		}
		return convertView;
	}

	class Holder {
		TextView tag;
	}
}
