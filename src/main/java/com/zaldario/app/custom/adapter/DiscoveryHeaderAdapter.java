/*
 * Fills a list of interest categories from their names. The first eight positions get fixed icons
 * and the last position a "more" icon. Tapping the last row opens the more-interests screen, while
 * tapping any other row opens the list for that row's own name.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.util.IntentUtil;

import java.util.List;

public class DiscoveryHeaderAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mList;

	public DiscoveryHeaderAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// The list must be non-null, since its size is read directly.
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
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.discovery_header_item, null);
			holder.actType = (TextView) convertView
					.findViewById(R.id.act_cate_name);
			holder.actMore = (TextView) convertView
					.findViewById(R.id.act_cate_more);
			holder.actImg = (ImageView) convertView
					.findViewById(R.id.act_cate_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// 设置图片
		if (position == 0) {
			holder.actImg.setImageResource(R.drawable.icon_food);
		} else if (position == 1) {
			holder.actImg.setImageResource(R.drawable.icon_emotion);
		} else if (position == 2) {
			holder.actImg.setImageResource(R.drawable.icon_nice_girl);
		} else if (position == 3) {
			holder.actImg.setImageResource(R.drawable.icon_life);
		} else if (position == 4) {
			holder.actImg.setImageResource(R.drawable.icon_fun);
		} else if (position == 5) {
			holder.actImg.setImageResource(R.drawable.icon_art);
		} else if (position == 6) {
			holder.actImg.setImageResource(R.drawable.icon_travel);
		} else if (position == 7) {
			holder.actImg.setImageResource(R.drawable.icon_asleep);
		} else if (position == mList.size() - 1) {
			// The more icon applies only when the last position is past 7; with 5 names, position
			// 4 keeps its fixed icon. Positions from 8 up to just before the last set no icon and
			// keep whatever the inflated or recycled view shows.
			holder.actImg.setImageResource(R.drawable.icon_more_interest);
		}
		
		// Final so the click listener sends this row's own name.
		final String interest = mList.get(position);
		holder.actType.setText(interest);
		
		// The last position always opens the more-interests screen, even when it shows a fixed
		// icon; each bind replaces the previous listener.
		if (position == mList.size() - 1) {
			// 查看更多热门兴趣
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					IntentUtil.gotoMoreInterest(mContext);
				}
			});
		} else {
			// 跳转到兴趣列表
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IntentUtil.gotoBlogInterestList(mContext, interest);
				}
			});
		}
		return convertView;
	}

	class Holder {
		TextView actType;
		TextView actMore;
		ImageView actImg;
	}
}
