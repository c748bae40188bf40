/*
 * Lists the users who liked a blog, each row showing a head picture, a name and a relation icon.
 * In the current user's own row, the head picture comes from the local database and the relation
 * icon is disabled; other rows take their icon from UserRelationManager. Tapping the row or the
 * head picture opens the user's own blog list or the other user's info page.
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
import com.zaldario.app.bean.LocalBlogLike;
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

public class LikedAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The caller's list itself; addNews appends to it, so it must be non-null and modifiable.
	 */
	private List<LocalBlogLike> mListData;

	public LikedAdapter(Context context, List<LocalBlogLike> list) {
		mContext = context;
		mListData = list;
	}
	
	public interface AddOrCancleFollow {
		void onAddOrCancle(LocalGeneral general) ;
	}
	
	public void addNews(List<LocalBlogLike> list) {
		mListData.addAll(list);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_fans_list_item, null);
			
			holder.likedHeadPic = (ImageView) convertView.findViewById(R.id.my_fan_head_img);
			holder.likedName = (TextView) convertView.findViewById(R.id.my_fan_name);
			holder.likedDesc = (TextView) convertView.findViewById(R.id.my_fan_desc);
			holder.btnAttention = (ImageView) convertView.findViewById(R.id.add_my_fan);
			holder.line = (View) convertView.findViewById(R.id.interval_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Only rows after the first show the divider.
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		
		final LocalBlogLike blogLike = mListData.get(position);
		
		
		ImageView headImgView = holder.likedHeadPic;
		setUserHeadPic(headImgView, blogLike);
		
		// Cleared first so that a recycled row does not keep the previous name when this user's
		// name is empty.
		holder.likedName.setText("");
		if (!TextUtils.isEmpty(blogLike.getUserName())) {
			holder.likedName.setText(blogLike.getUserName());
		}
		setButtonState(blogLike, holder.btnAttention);
		holder.btnAttention.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The liker's id is compared with the logged-in user's id to choose between the
				// user's own page and another user's page.
				long id = LocalData.getUserProfile().getUserId();
				if (id == blogLike.getUserId()) {
					IntentUtil.gotoMyBlogListActivity(mContext);
				} else {
					IntentUtil.gotoOtherInfoActivity(mContext, blogLike.getUserId(), blogLike.getUserName());
				}
			}
		});
		return convertView;
	}
	
	/**
	 * For the current user, a non-empty local head-picture path wrapped as a file URI takes
	 * precedence; otherwise the liker's remote URL is used. The placeholder is set first, and a
	 * null or recycled bitmap leaves it in place.
	 */
	private void setUserHeadPic(final ImageView imageView, final LocalBlogLike blogLike) {
		UserProfile profile = LocalData.getUserProfile();
		long userId = profile.getUserId();
		String headUrl = "";
		if (userId == blogLike.getUserId()) {
			UserInfo info = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
			if (!TextUtils.isEmpty(info.getHeadPic())) {
				headUrl = ImageDownloader.Scheme.FILE.wrap(info.getHeadPic());
			}
		}
		
		if (TextUtils.isEmpty(headUrl)) {
			headUrl = blogLike.getUserHeadPicUrl();
		}
		
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if (!TextUtils.isEmpty(headUrl)) {
			BlosImageLoader.getImageLoader().displayImage(headUrl, imageView, new BlosImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap loadedImage) {
					if (null == loadedImage || loadedImage.isRecycled()) {
					} else {
						imageView.setImageBitmap(loadedImage);
					}
				}
			});
		}
		
		// Applies the same navigation as the row click, so taps on the picture lead to the same
		// page.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userId == blogLike.getUserId()) {
					IntentUtil.gotoMyBlogListActivity(mContext);
				} else {
					IntentUtil.gotoOtherInfoActivity(mContext, blogLike.getUserId(), blogLike.getUserName());
				}
			}
		});
	}
	
	/**
	 * Icon mapping: the current user gets the mutual icon, disabled; no relation record gets the
	 * add icon; follow and fan gets the mutual icon; follow only gets the follow icon; fan only or
	 * neither gets the add icon.
	 */
	private void setButtonState(final LocalBlogLike blogLike, ImageView view) {
		UserProfile profile = LocalData.getUserProfile();
		long userId = profile.getUserId();
		if (userId == blogLike.getUserId()) {
			view.setImageResource(R.drawable.follow_each_other_icon);
			view.setEnabled(false);
		} else {
			// Re-enabled explicitly because a recycled view may have been the current user's
			// disabled row.
			view.setEnabled(true);
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(blogLike.getUserId());
			if (null == relation) {
				view.setImageResource(R.drawable.mine_fans_add_icon);
			} else {
				boolean isMyFollow = relation.isFollow();
				boolean isMyFans = relation.isFan();
				
				if (isMyFollow && isMyFans) {
					view.setImageResource(R.drawable.follow_each_other_icon);
				} else if (isMyFollow) {
					view.setImageResource(R.drawable.mine_follow_icon);
				} else {
					view.setImageResource(R.drawable.mine_fans_add_icon);
				}
			}
		}
	}
	
	class Holder {
		ImageView likedHeadPic;
		TextView likedName;
		TextView likedDesc;
		ImageView btnAttention;
		View line;
	}

}
