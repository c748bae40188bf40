/*
 * A popup window whose content is a ListView of icon-and-name rows, one per menu item, with a
 * divider between rows. The window is focusable, takes the width of the popmenu_width dimension
 * and wraps its height. Item clicks go to the listener set through setOnItemClickListener, and the
 * popup does not dismiss itself on a click.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.bean.PopMenuItem;

import java.util.List;

/**
 * Drop-down list of icon + name entries; a touch outside or the back key closes it.
 */
public class CustomPopMenu extends PopupWindow {
	private final ListView mListView;

	public CustomPopMenu(Context context, final List<PopMenuItem> items) {
		// Passing true makes the window focusable, so it takes key events, including the back key
		// that closes it.
		super(LayoutInflater.from(context).inflate(R.layout.chat_popmenu_layout, null),
				context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Without a background drawable outside touches and the back key do not dismiss.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		final LayoutInflater inflater = LayoutInflater.from(context);
		mListView = (ListView) getContentView().findViewById(R.id.pop_listview);
		// The anonymous adapter reads the given list directly on each call. Nothing here notifies
		// the ListView of changes to that list.
		mListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chat_popmenu_item, parent, false);
				}
				PopMenuItem item = items.get(position);
				((ImageView) convertView.findViewById(R.id.chat_menu_img)).setImageResource(item.getResId());
				((TextView) convertView.findViewById(R.id.chat_menu_item)).setText(item.getItemName());
				// No divider under the last entry.
				convertView.findViewById(R.id.chat_menu_line)
						.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
				return convertView;
			}
		});
	}

	/**
	 * The listener receives the clicked row's position in the items list; closing the popup is
	 * left to it.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
}
