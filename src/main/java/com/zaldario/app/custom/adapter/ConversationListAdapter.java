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
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.PackageUtil;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation rows: the partner's avatar, title, latest text message, time and unread badge.
 */
public class ConversationListAdapter extends BaseAdapter {
	private Context mContext ;
	private List<RongIMClient.Conversation> mListData ;
	private int mMsgFontSize;
	
	
	public ConversationListAdapter(Context context,
			List<RongIMClient.Conversation> listData) {
		super();
		this.mContext = context;
		this.mListData = listData;
		mMsgFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_list_msg_font_size) + 12;
	}
	
	/**
	 * Replaces rather than appends. It clears the held list (the one given to the constructor),
	 * copies listData in, and refreshes. null leaves the list empty. So does passing the held list
	 * itself, because clear runs first.
	 */
	public void addNew(List<RongIMClient.Conversation> listData){
		if (null == mListData) {
			mListData = new ArrayList<RongIMClient.Conversation>();
		}
		mListData.clear();
		if (null != listData) {
			mListData.addAll(listData);
		}
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return null != mListData ? mListData.size() : 0 ;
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
		ViewHolder viewHolder ;
		if(null == convertView){
			viewHolder = new ViewHolder() ;
			convertView = LayoutInflater.from(mContext).inflate(R.layout.conversation_list_item, null) ;
			viewHolder.mLine = convertView.findViewById(R.id.conversation_line);
			viewHolder.mImgHeadPic = (ImageView)convertView.findViewById(R.id.conversation_icon) ;
			viewHolder.mTxtTime = (TextView)convertView.findViewById(R.id.conversation_time) ;
			viewHolder.mTxtTitle = (TextView)convertView.findViewById(R.id.conversation_title) ;
			viewHolder.mTxtContent = (TextView)convertView.findViewById(R.id.conversation_content) ;
			viewHolder.mTxtUnread = (TextView)convertView.findViewById(R.id.txt_unread_num) ;
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag() ;
		}
		RongIMClient.Conversation conversation = mListData.get(position) ;
		Long userId = LocalData.getUserProfile().getUserId();
		String rongUserId;
		// Chat ids are the app user id plus an environment suffix. E.g. user 42 is "42_dev" on the
		// dev build and "42_idc" otherwise.
		if(PackageUtil.CHAT_DEV){
			rongUserId = userId + "_dev";
		}else{
			rongUserId = userId + "_idc";
		}
		String targetId;
		// When this user is the target, the other party is the sender.
		if(rongUserId.equals(conversation.getTargetId())){
			targetId = conversation.getSenderUserId() ;
			viewHolder.mTxtTime.setText(CommonUtil.getTimeDesc(mContext, conversation.getReceivedTime())) ;
		}else{
			targetId = conversation.getTargetId() ;
			viewHolder.mTxtTime.setText(CommonUtil.getTimeDesc(mContext, conversation.getReceivedTime())) ;
		}
		
		
		//获取对方用户信息
		RongIMClient.UserInfo userInfo = (RongIMClient.UserInfo) InitDataUtil.getInstance(mContext).getUserInfoMap().get(targetId) ;
		//设置头像
		setImage(viewHolder.mImgHeadPic, userInfo.getPortraitUri()) ;
		//隐藏首项分隔条
		viewHolder.mLine.setVisibility(View.VISIBLE);
		if(0 == position){
			viewHolder.mLine.setVisibility(View.GONE);
		}
		// The conversation title wins, and the partner's name is the fallback.
		if(!TextUtils.isEmpty(conversation.getConversationTitle())){
			viewHolder.mTxtTitle.setText(conversation.getConversationTitle()) ;
		}else{
			viewHolder.mTxtTitle.setText(userInfo.getName()) ;
		}
		RongIMClient.MessageContent messageContent = conversation.getLatestMessage();
		// Only text messages set the content line. Other message types leave its current text.
		if(messageContent instanceof TextMessage){
			TextMessage message = (TextMessage)messageContent ;
			viewHolder.mTxtContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext, message.getContent(), mMsgFontSize));
		}
		
		int unReadNum = conversation.getUnreadMessageCount() ;
		// The badge shows only for positive counts; zero hides it.
		if(unReadNum > 0){
			viewHolder.mTxtUnread.setVisibility(View.VISIBLE);
			viewHolder.mTxtUnread.setText(unReadNum+"");
		}else{
			viewHolder.mTxtUnread.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	class ViewHolder{
		ImageView mImgHeadPic ;
		TextView mTxtTitle ;
		TextView mTxtContent ;
		TextView mTxtTime ;
		TextView mTxtUnread;
		View mLine;
	}
	
	
	private void setImage(final ImageView imageView, String picUrl) {
		
		// The placeholder is set first, so an empty URL does not keep the previous avatar.
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if(!TextUtils.isEmpty(picUrl)){
			BlosImageLoader.getImageLoader().displayImage(picUrl, imageView, new BlosImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(null != loadedImage && !loadedImage.isRecycled()){
						imageView.setImageBitmap(loadedImage);
					}
				}
			
			});
		}
	}

}
