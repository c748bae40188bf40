/*
 * Lists interest names, one row each, with an icon chosen by the name's index in the
 * interst_type_value string array. The first row hides its divider line.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;

import java.util.List;

public class InterestListAdapter extends BaseAdapter {
	
	private List<String> mListData;
	private Context mContext;
	/**
	 * Loaded once in the constructor; the order of this array decides which icon each name
	 * receives.
	 */
	private String[] mInterests;

	public InterestListAdapter(Context context, List<String> listData) {
		mListData = listData;
		mContext = context;
		mInterests = mContext.getResources().getStringArray(R.array.interst_type_value);
	}

	@Override
	public int getCount() {
		return null != mListData ? mListData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear search with exact equals that returns the first matching index, or -1 when the name
	 * is absent or null.
	 */
	private int getIconType(String interestName) {
		int ret = -1;
		
		for (int index = 0; index < mInterests.length; index++) {
			if (mInterests[index].equals(interestName)) {
				ret = index;
				break;
			}
		}
		return ret;
	}
	
	class Holder {
		TextView interestName;
		ImageView interestIcon;
		View line;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.interest_list_item, null);
			
			holder.interestIcon = (ImageView)convertView.findViewById(R.id.interest_type_img);
			holder.interestName = (TextView)convertView.findViewById(R.id.interest_type_name);
			holder.line = (View)convertView.findViewById(R.id.interest_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		// Dividers appear only between rows, so the first row's line is hidden.
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		
		String interestNameStr = mListData.get(position);
		holder.interestName.setText(interestNameStr);
		int interestIconType = getIconType(mListData.get(position));
		// Indices 0 to 7 each pick one icon; any other value, including -1, sets no icon, so a
		// recycled row keeps the icon it had before.
		if (0 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_food);
		} else if (1 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_emotion);
		} else if (2 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_nice_girl);
		} else if (3 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_life);
		} else if (4 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_fun);
		} else if (5 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_art);
		} else if (6 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_travel);
		} else if (7 == interestIconType) {
			holder.interestIcon.setImageResource(R.drawable.icon_asleep);
		}
		
		return convertView;
	}

}
