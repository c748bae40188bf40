/*
 * Shows a friend list in which at most one row is marked as selected. Each row gets the friend's
 * name, an avatar, a divider except on the first row, and a check image only where the position
 * equals selectPos. changeSelectPos updates that index and triggers a redraw, so selection is
 * driven from outside the adapter. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.listener.BlosImageLoadingListener;

import java.util.List;

public class SelectFriendAdapter extends BaseAdapter {

	private Context mContext;
	private List<LocalUserRelation> mListData;

	/**
	 * Index of the selected row, or -1 for none; only one row can be marked because a single int
	 * is compared with each position.
	 */
	private int selectPos = -1;

	public SelectFriendAdapter(Context context, List<LocalUserRelation> list) {
		this.mContext = context;
		this.mListData = list;
	}

	/**
	 * Any value that matches no position, such as -1, clears the check mark on every row.
	 */
	public void changeSelectPos(int pos) {
		selectPos = pos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListData != null ? mListData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.select_friend_item, null);

			viewHolder.mLine = convertView.findViewById(R.id.friend_line);
			viewHolder.mFriendName = (TextView) convertView
					.findViewById(R.id.friend_name);
			viewHolder.mFriendIcon = (ImageView) convertView
					.findViewById(R.id.friend_icon);
			viewHolder.mImgSelected = (ImageView) convertView
					.findViewById(R.id.friend_selected);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset to visible first, then hidden for row 0, so a recycled view that was once row 0
		// shows its divider again.
		viewHolder.mLine.setVisibility(View.VISIBLE);
		if (position == 0) {
			viewHolder.mLine.setVisibility(View.GONE);
		}

		LocalUserRelation userRelation = mListData.get(position);
		setFriendHeadPic(viewHolder.mFriendIcon, userRelation.getHeadPicUrl());
		viewHolder.mFriendName.setText(userRelation.getUserName());

		if (selectPos == position) {
			viewHolder.mImgSelected.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mImgSelected.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Sets the placeholder before loading, so a recycled row shows it instead of the previous
	 * friend's avatar while the new image loads or when the URL is empty. The listener assigns the
	 * bitmap only when it is non-null and not recycled.
	 */
	private void setFriendHeadPic(final ImageView imageView, String imgUrl) {
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if (!TextUtils.isEmpty(imgUrl)) {
			BlosImageLoader.getImageLoader().displayImage(imgUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null
									&& !loadedImage.isRecycled()) {
								imageView.setImageBitmap(loadedImage);
							}
						}

					});
		}
	}

	class ViewHolder {
		View mLine;
		ImageView mFriendIcon;
		TextView mFriendName;
		ImageView mImgSelected;
	}
}
