/*
 * Binds a list of follower relations to list rows, reusing each row through a Holder kept as the
 * view's tag. getView fills the avatar, name, gender icon, first tag segment and description from
 * the row's LocalUserRelation. setButtonState then picks the follow button picture from the
 * relation UserRelationManager returns for that user id. Tapping the button passes the item to the
 * OnFollowListenser given at construction, and tapping the row opens that user's profile through
 * IntentUtil. The list is held by reference, so updateItemValue and addNews change the caller's
 * list and only appear after the adapter is told its data changed.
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

/** 我的粉丝列表 
 * */
public class MyFansAdapter extends BaseAdapter {

	private List<LocalUserRelation> mListData;
	private Context mContext;
	private OnFollowListenser mFollowListenser;

	public MyFansAdapter(Context context , List <LocalUserRelation>  listData ,OnFollowListenser onFollowListenser){
		mContext = context;
		mListData = listData;
		mFollowListenser = onFollowListenser;
	}
	
	public List<LocalUserRelation> getListData(){
		return mListData;
	}

	/**
	 * Sets the follow flag on the first item with the given user id and stops; an id not in the
	 * list changes nothing.
	 */
	public void updateItemValue(long userId,boolean isFollow){
		for (LocalUserRelation followUser: mListData ){
			if(userId ==  followUser.getUserId()){
				followUser.setFollow(isFollow);
				break;
			}
		}
	}
	
	/**
	 * Appends to the held list; unlike getCount, this needs a non-null list.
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
			holder.fanName = (TextView) convertView.findViewById(R.id.my_fan_name);
			holder.fanSex = (ImageView) convertView.findViewById(R.id.my_fan_sex);
			holder.fanJob = (TextView) convertView.findViewById(R.id.tag_job);
			holder.fanDesc = (TextView) convertView.findViewById(R.id.my_fan_desc);
			holder.btnAttention = (ImageView)convertView.findViewById(R.id.add_my_fan); 
			holder.line =  convertView.findViewById(R.id.interval_line);
			convertView.setTag(holder);
		} else{
			holder = (Holder) convertView.getTag();
		}
		
		// The divider is hidden only above the first row; both branches are needed because a
		// recycled view may come from either case.
		if(0 == position)
			holder.line.setVisibility(View.GONE); 
		else
			holder.line.setVisibility(View.VISIBLE); 
		
		final LocalUserRelation localUserRelation = mListData.get(position);
		String imgUrl = localUserRelation.getHeadPicUrl();
		final ImageView imageView = holder.fanIcon;
		// Resetting to the default picture first keeps a recycled row from showing the previous
		// user's avatar while the new URL loads or when there is none.
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if (! TextUtils.isEmpty(imgUrl) ) {
			BlosImageLoader.getImageLoader().displayImage(imgUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Only a live bitmap is set, since drawing a recycled bitmap fails.
							if (loadedImage != null && loadedImage.isRecycled() == false) {
							
								imageView.setImageBitmap(loadedImage);
							}
						}
					});
		}
		
		// Clearing first keeps an empty name from leaving the previous row's text in a recycled
		// view.
		holder.fanName.setText("");
		if(! TextUtils.isEmpty(localUserRelation.getUserName()) )
			holder.fanName.setText(localUserRelation.getUserName());
		
		CsProtocol.GenderType genderType = localUserRelation.getGender();
		holder.fanSex.setVisibility(View.VISIBLE);
		// Any gender other than female, including an unset one, shows the boy icon.
		if(genderType == CsProtocol.GenderType.GENDER_FEMALE)
			holder.fanSex.setImageResource(R.drawable.icon_girl);
		else
			holder.fanSex.setImageResource(R.drawable.icon_boy);
		
		String fanJob = localUserRelation.getUserTag();
		if (fanJob != null && ! fanJob.isEmpty()) {
			// Shows only the text before the first '|': "Designer|Writer" gives "Designer", and a
			// tag without '|' is shown whole.
			holder.fanJob.setText(fanJob.split("\\|", -1)[0]);
			holder.fanJob.setVisibility(View.VISIBLE);
		} else {
			holder.fanJob.setVisibility(View.GONE);
		}
			
		holder.fanDesc.setText("");
		if(! TextUtils.isEmpty(localUserRelation.getUserDesc()))
			holder.fanDesc.setText(localUserRelation.getUserDesc());
		
		setButtonState(localUserRelation,holder.btnAttention);	

		// Listeners are set on every bind so they capture this position's item, not the one the
		// recycled view held before.
		holder.btnAttention.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mFollowListenser != null){
					mFollowListenser.onFollow(localUserRelation);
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
	private void setButtonState(LocalUserRelation localUserRelation, ImageView imageView){
		// Follow plus fan shows the mutual icon, and not following shows the add icon. Following
		// without being a fan leaves the button as it already was.
		LocalUserRelation localUserRelation2 = UserRelationManager.getInstance()
				.getRelationByUserId(localUserRelation.getUserId());
		
		boolean isFollow = localUserRelation2.isFollow();
		boolean isFan = localUserRelation2.isFan();
		
		if (isFollow == true && isFan == true) {
			imageView.setImageResource(R.drawable.follow_each_other_icon); // 互相关注
			imageView.setBackgroundResource(R.drawable.topic_cancel_follow);
		} else if (isFollow == false) { // 未关注对方
			imageView.setImageResource(R.drawable.mine_fans_add_icon); // 被关注
			imageView.setBackgroundResource(R.drawable.topic_add_follow);
		} 
	}
	
	class Holder{
		ImageView fanIcon;
		TextView fanName;
		ImageView fanSex;
		TextView fanJob;
		TextView fanDesc;
		ImageView btnAttention;
		View line;
	}
	
}
