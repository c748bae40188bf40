/*
 * Shows strings as rows, with a check mark beside the one row whose position equals the stored
 * selected index. An index of -1, or any index that matches no row, checks nothing. Changing the
 * selection rebinds all rows through notifyDataSetChanged.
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
 * Single-choice list: the selected row shows a check mark (-1 selects none).
 */
public class SelectedAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mList;
	private int mSelected;

	public SelectedAdapter(Context context, List<String> list, int selected) {
		mContext = context;
		mList = list;
		mSelected = selected;
	}

	/**
	 * Stores the new index and notifies observers, so every row is rebound and the mark moves.
	 */
	public void setSelectGender(int selected) {
		mSelected = selected;
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.set_select_gender_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txt_gender)).setText(mList.get(position));
		// Set both ways on every bind because a recycled row may still show the mark from another
		// position; INVISIBLE keeps the icon's space so the text does not shift.
		convertView.findViewById(R.id.img_selected)
				.setVisibility(position == mSelected ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
