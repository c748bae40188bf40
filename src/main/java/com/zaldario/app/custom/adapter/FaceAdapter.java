/*
 * Adapter for one page of the emoji keyboard. Each ChatEmoji in the list becomes one key showing
 * its drawable id, and an id of 0 shows nothing. The list is kept by reference, so the count and
 * items follow the caller's list.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.bean.ChatEmoji;

import java.util.List;

/**
 * One page of the emoji keyboard: a key per emoji showing its drawable (nothing for an id of 0).
 */
public class FaceAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<ChatEmoji> mList;

	public FaceAdapter(Context context, List<ChatEmoji> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// One key per emoji in the list.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id because the items have no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused when one is offered, so each row inflates at most once.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.face_item_layout, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.img_item_face);
		int id = mList.get(position).getId();
		// A recycled key is cleared so it does not keep the previous emoji's image.
		if (id == 0) {
			image.setImageDrawable(null);
		} else {
			image.setImageResource(id);
		}
		return convertView;
	}
}
