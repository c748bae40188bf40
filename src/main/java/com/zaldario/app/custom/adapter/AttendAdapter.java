/*
 * Feeds a list view with follower and followee rows, one per LocalGeneral item, reusing row views
 * through a Holder kept in each view's tag. getView fills in the avatar, name, description, sex
 * icon and first job tag. It then styles the follow button from the relation UserRelationManager
 * holds with the logged-in user from LocalData.getUserProfile(). Button taps go to the
 * AddOrCancleFollow listener, which has to make the actual follow change. Taps on the row or the
 * avatar open a profile screen.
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
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.UserRelationManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * 描述：关注/粉丝的adapter
 **/

public class AttendAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<LocalGeneral> mListData = null;
	/**
	 * Receives follow-button taps; when null, taps on the button do nothing.
	 */
	private AddOrCancleFollow mListener = null;

	/**
	 * Caches the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	class Holder {
		ImageView fanIcon = null;
		TextView fanName = null;
		TextView fanDesc = null;
		ImageView btnAttention = null;
		ImageView fanSex = null;
		TextView fanJobTag = null;
		View line = null;
	}

	public AttendAdapter(Context context, List<LocalGeneral> datas, AddOrCancleFollow listener) {
		this.mContext = context;
		this.mListData = datas;
		this.mListener = listener;
	}

	/**
	 * Appends to the list given to the constructor, so the caller's list grows too; the caller
	 * must call notifyDataSetChanged before the new rows show.
	 */
	public void addNews(List<LocalGeneral> listData) {
		mListData.addAll(listData);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A recycled view keeps the previous row's content, so every field below is set again for
		// the new item.
		if (null == convertView) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_fans_list_item, null);
			holder.fanIcon = (ImageView) convertView.findViewById(R.id.my_fan_head_img);
			holder.fanName = (TextView) convertView.findViewById(R.id.my_fan_name);
			holder.fanDesc = (TextView) convertView.findViewById(R.id.my_fan_desc);
			holder.btnAttention = (ImageView) convertView.findViewById(R.id.add_my_fan);
			holder.fanSex = (ImageView) convertView.findViewById(R.id.my_fan_sex);
			holder.fanJobTag = (TextView) convertView.findViewById(R.id.tag_job);
			holder.line = convertView.findViewById(R.id.interval_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Only the first row hides its separator, so no line is drawn at the top of the list.
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		final LocalGeneral general = mListData.get(position);

		ImageView imageView = holder.fanIcon;

		setUserHeadPic(imageView, general);

		// Cleared first so a recycled row never keeps the previous user's name when this item's
		// name is empty.
		holder.fanName.setText("");
		if (!TextUtils.isEmpty(general.getName())) {
			holder.fanName.setText(general.getName());
		}

		holder.fanDesc.setText(general.getDesc());

		// 类型为1时显示男性图标
		if (1L == general.getType()) {
			holder.fanSex.setImageResource(R.drawable.icon_boy);
		} else {
			holder.fanSex.setImageResource(R.drawable.icon_girl);
		}

		String jobTag = general.getTag();
		if (null != jobTag && !jobTag.isEmpty()) {
			// Shows only the part before the first "|", e.g. "Designer|Painter" shows "Designer";
			// with a limit of -1, "|Painter" shows an empty tag that is still visible.
			holder.fanJobTag.setText(jobTag.split("\\|", -1)[0]);
			holder.fanJobTag.setVisibility(View.VISIBLE);
		} else {
			holder.fanJobTag.setVisibility(View.GONE);
		}
		// 设置关注按钮的状态
		setButtonState(general, holder.btnAttention);
		// Attached on every bind so the listener captures this row's item; taps on the user's own
		// row are ignored here, and the button is also disabled for that row.
		holder.btnAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long myUserId = LocalData.getUserProfile().getUserId();
				if (myUserId != general.getId()) {
					if (mListener != null) {
						mListener.onAddOrCancle(general);
					}
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.gotoOtherInfoActivity(mContext, general.getId(), general.getName());
			}
		});
		return convertView;
	}

	/**
	 * For the user's own row, the head picture stored in the local database is used, wrapped as a
	 * file URI for the image loader; other rows, or an own row with no stored picture, use the
	 * item's picture URL.
	 */
	private void setUserHeadPic(final ImageView imageView, final LocalGeneral general) {
		String url = "";
		UserProfile profile = LocalData.getUserProfile();
		final long userId = profile.getUserId();
		if (userId == general.getId()) {
			UserInfo userInfo = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
			if (!TextUtils.isEmpty(userInfo.getHeadPic())) {
				url = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
			}
		}
		if (TextUtils.isEmpty(url)) {
			url = general.getPicUrl();
		}
		// The placeholder is set before loading so a recycled row doesn't show the old avatar
		// while the new one loads or when there is no URL.
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (null != loadedImage && !loadedImage.isRecycled()) {
						imageView.setImageBitmap(loadedImage);
					}
				}

			});
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userId == general.getId()) {
					IntentUtil.gotoMyBlogListActivity(mContext);
				} else {
					IntentUtil.gotoOtherInfoActivity(mContext, general.getId(), general.getName());
				}
			}
		});
	}

	// 设置关注或取消的状态
	private void setButtonState(LocalGeneral general, ImageView imageView) {
		UserProfile profile = LocalData.getUserProfile();
		long myId = profile.getUserId();
		// Own row gets the mutual-follow look and is disabled. Otherwise no relation or fan-only
		// shows add-follow, follow-only shows the cancel style, and follow plus fan shows mutual
		// follow. The button is re-enabled because a recycled one may have been disabled.
		if (myId == general.getId()) {
			imageView.setImageResource(R.drawable.follow_each_other_icon);
			imageView.setBackgroundResource(R.drawable.topic_follow_each);
			imageView.setEnabled(false);
		} else {
			imageView.setEnabled(true);
			LocalUserRelation localRelation = UserRelationManager.getInstance().getRelationByUserId(general.getId());
			// 根据关注关系，设置图标
			if (null == localRelation) {// 既不是粉丝，也不是关注，显示添加关注
				imageView.setImageResource(R.drawable.mine_fans_add_icon);
				imageView.setBackgroundResource(R.drawable.topic_add_follow);
			} else {
				boolean isFan = localRelation.isFan();
				boolean isFollow = localRelation.isFollow();
				if (isFollow && isFan) {// 互相关注
					imageView.setImageResource(R.drawable.follow_each_other_icon);
					imageView.setBackgroundResource(R.drawable.topic_follow_each);
				} else if (isFollow) {
					imageView.setImageResource(R.drawable.mine_follow_icon);
					imageView.setBackgroundResource(R.drawable.topic_cancel_follow);
				} else {
					imageView.setImageResource(R.drawable.mine_fans_add_icon);
					imageView.setBackgroundResource(R.drawable.topic_add_follow);
				}
			}
		}
	}

	/**
	 * onAddOrCancle receives the tapped item; the adapter changes no relation itself and restyles
	 * the button only on a later bind.
	 */
	public interface AddOrCancleFollow {
		public void onAddOrCancle(LocalGeneral bean);
	}
}
