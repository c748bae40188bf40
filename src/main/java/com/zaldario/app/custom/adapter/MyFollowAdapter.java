/*
 * Binds the list of users being followed to list rows, reusing the same row layout and Holder
 * pattern as the fans list. getView fills the avatar, name, gender, description and first tag
 * segment from each LocalUserRelation. The follow button picture comes from the relation
 * UserRelationManager returns for the row's user id. Button taps go to the OnFollowListenser
 * passed in, and row taps open the user's profile through IntentUtil. remove and addNews edit the
 * caller's list in place and need a later data-changed notice to show.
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
import com.zaldario.app.i.OnFollowListenser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;

import java.util.List;

public class MyFollowAdapter extends BaseAdapter {

	private List<LocalUserRelation> mListData;
	private Context mContext;
	private OnFollowListenser mFollowListener;

	public MyFollowAdapter(Context context , List <LocalUserRelation>  listData ,OnFollowListenser onFollowListener){
		mContext = context;
		mListData = listData;	
		mFollowListener = onFollowListener;
	}
	
	public List<LocalUserRelation> getListData(){
		return mListData;
	}

	/**
	 * Removes the first item with the given user id. Breaking right after the removal keeps the
	 * for-each from advancing its iterator over a changed list, which on fail-fast lists such as
	 * ArrayList would throw ConcurrentModificationException.
	 */
	public void remove(long userId){
		for (LocalUserRelation followUser: mListData ){
			if(userId ==  followUser.getUserId()){
				mListData.remove(followUser);
				break;
			}
		}
	}
	
	/**
	 * Appends to the held list, which must be non-null here even though getCount tolerates null.
	 */
	public void addNews(List <LocalUserRelation> listData){
		mListData.addAll(listData);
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
		Holder holder;
		
		if(null == convertView){
			holder = new Holder();
			
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.my_fans_list_item, null);
			holder.fanIcon = (ImageView) convertView.findViewById(R.id.my_fan_head_img);
			holder.fanSex = (ImageView) convertView.findViewById(R.id.my_fan_sex);
			holder.fanName = (TextView) convertView.findViewById(R.id.my_fan_name);
			holder.fanDesc = (TextView) convertView.findViewById(R.id.my_fan_desc);
			holder.btnAttention = (ImageView)convertView.findViewById(R.id.add_my_fan);
			holder.fanJob = (TextView) convertView.findViewById(R.id.tag_job);
			holder.line =  convertView.findViewById(R.id.interval_line);
			convertView.setTag(holder);
		} else{
			holder = (Holder) convertView.getTag();
		}
		
		// Only the first row hides its divider; both branches run so recycled views get the right
		// state.
		if(0 == position)
			holder.line.setVisibility(View.GONE); 
		else
			holder.line.setVisibility(View.VISIBLE); 
		
		final LocalUserRelation localUserRelation = mListData.get(position);
		
		String imgUrl = localUserRelation.getHeadPicUrl();
		final ImageView imageView = holder.fanIcon;
		// The default head picture is set before loading so a reused row never keeps another
		// user's avatar.
		imageView.setImageResource(R.drawable.icon_mine_nor);
		if (! TextUtils.isEmpty(imgUrl) ) {
			BlosImageLoader.getImageLoader().displayImage(imgUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// A recycled bitmap cannot be drawn, so only a live one replaces the
							// default.
							if (loadedImage != null && loadedImage.isRecycled() == false) {
								imageView.setImageBitmap(loadedImage);
							}
						}
					});
		}
		
		// Text is cleared before the conditional set so empty values do not inherit a recycled
		// row's text.
		holder.fanName.setText("");
		if(! TextUtils.isEmpty(localUserRelation.getUserName()))
			holder.fanName.setText(localUserRelation.getUserName());
		
		CsProtocol.GenderType genderType = localUserRelation.getGender();
		holder.fanSex.setVisibility(View.VISIBLE);
		// Every gender other than female, including none, shows the boy icon.
		if(genderType == CsProtocol.GenderType.GENDER_FEMALE)
			holder.fanSex.setImageResource(R.drawable.icon_girl);
		else
			holder.fanSex.setImageResource(R.drawable.icon_boy);
		
		holder.fanDesc.setText("");
		if(! TextUtils.isEmpty(localUserRelation.getUserDesc()))
			holder.fanDesc.setText(localUserRelation.getUserDesc());
		
		String fanJob = localUserRelation.getUserTag();
		if (fanJob != null && !fanJob.isEmpty()) {
			// Keeps the part before the first '|'. "Designer|Writer" shows "Designer", and the
			// non-empty check guarantees the split yields at least one element.
			holder.fanJob.setText(fanJob.split("\\|", -1)[0]);
			holder.fanJob.setVisibility(View.VISIBLE);
		} else {
			holder.fanJob.setVisibility(View.GONE);
		}
		
		setButtonState(localUserRelation,holder.btnAttention);
		
		// Rebinding each time ties the click to the item now at this position.
		holder.btnAttention.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mFollowListener != null){
					mFollowListener.onFollow(localUserRelation);
				}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentUtil.gotoOtherInfoActivity(mContext, localUserRelation.getUserId(), localUserRelation.getUserName());
			}
		});
		
		return convertView;
	}
	
	/** 设置按钮状态 */
	private void setButtonState(LocalUserRelation localUserRelation, ImageView imageView ){
		// Mutual follow shows the mutual icon, and a one-way follow shows the follow icon; both
		// use the cancel background. When not following, the button keeps whatever it showed
		// before.
		LocalUserRelation localUserRelation2 = UserRelationManager.getInstance()
				.getRelationByUserId(localUserRelation.getUserId());
		
		boolean isFollow = localUserRelation2.isFollow();
		boolean isFan = localUserRelation2.isFan();
		
		if (isFollow == true && isFan == true) {
			imageView.setImageResource(R.drawable.follow_each_other_icon); // 互相关注
			imageView.setBackgroundResource(R.drawable.topic_cancel_follow);
		} else if (isFollow == true) { // 关注对方
			imageView.setImageResource(R.drawable.mine_follow_icon); // 取消关注
			imageView.setBackgroundResource(R.drawable.topic_cancel_follow);
		}
	}
	
	class Holder{
		ImageView fanIcon;
		TextView fanName;
		ImageView fanSex;
		TextView fanDesc;
		ImageView btnAttention;
		TextView fanJob;
		View line;
	}

}
