package com.zaldario.app.custom.city;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldario.app.R;

import java.util.List;

/**
 * City list grouped by section: the initial of the pinyin, or the whole label for other groups
 * ("#", the common cities). The first city of a section shows the section over it.
 */
public class SortAdapter extends BaseAdapter {
	private final Context mContext;
	private List<SortModel> mList;

	public SortAdapter(Context context, List<SortModel> list) {
		mContext = context;
		mList = list;
	}

	public void updateListView(List<SortModel> list) {
		mList = list;
		notifyDataSetChanged();
	}

	private static String sectionOf(SortModel model) {
		String letters = model.getSortLetters();
		return letters.matches("[A-Z]+") ? letters.substring(0, 1) : letters;
	}

	/** The first position whose sort letters start with the given char, or -1. */
	public int getPositionForSection(char section) {
		for (int i = 0; i < mList.size(); i++) {
			String letters = mList.get(i).getSortLetters();
			if (letters.length() > 0 && letters.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.city_list_item, parent, false);
		}
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		SortModel model = mList.get(position);
		String section = sectionOf(model);
		if (position == 0 || !section.equals(sectionOf(mList.get(position - 1)))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(section);
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(model.getName());
		return convertView;
	}
}
