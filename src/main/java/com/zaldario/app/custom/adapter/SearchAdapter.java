/*
 * Binds a list of strings to rows holding one TextView each, reusing recycled rows. The list is
 * held by reference, so its size and contents are read at each getCount and getView call.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldario.app.R;

import java.util.List;

/**
 * Suggestion list: one line of text per entry.
 */
public class SearchAdapter extends BaseAdapter {
	private final Context mContext;
	private List<String> mList;

	public SearchAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Only swaps the reference. No observers are notified here, so the caller calls
	 * notifyDataSetChanged for a shown list to redraw.
	 */
	public void setList(List<String> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.search_text)).setText(mList.get(position));
		return convertView;
	}
}
