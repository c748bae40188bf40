/*
 * Feeds a chat list with messages, inflating a right-side row for messages this device sent and a
 * left-side row for received ones. Beside the message list it keeps a parallel list of flags
 * saying whether each row shows its time. The constructor, addNew and insertHistoryMsg all rebuild
 * those flags in full, and getView reads the flag at the same index. Sent rows take their avatar
 * from the locally stored profile, received rows from the URL given to the constructor, and
 * tapping an avatar opens a profile or blog screen.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.IntentUtil;

import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.MessageContent;
import io.rong.imlib.RongIMClient.MessageDirection;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationMsgAdapter extends BaseAdapter {
	private Context mContext;
	private List<Message> mListData;
	/**
	 * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1 so rows
	 * are recycled only into views of the same layout.
	 */
	private final int TYPE_SEND = 0;
	private final int TYPE_RECEIVER = 1;
	private String mHeadUrl;
	/**
	 * Expected to hold a number before its first underscore, which gotoPersonInfo parses as the
	 * other user's id.
	 */
	private String mUserId;
	// 每条消息是否显示时间
	private List<Boolean> mShowTimeList = new ArrayList<Boolean>();
	/**
	 * Text size handed to the emoticon renderer, e.g. a 16 px chat font dimension gives 28.
	 */
	private int mFontSize;

	public ConversationMsgAdapter(Context context, List<Message> list,
			String url, String userId) {
		mContext = context;
		mListData = list;
		this.mHeadUrl = url;
		this.mUserId = userId;
		initTimeList();
		mFontSize = context.getResources().getDimensionPixelSize(
				R.dimen.chat_msg_font_size) + 12;
	}

	/**
	 * Rebuilds the flags from scratch so index i always matches message i. A row shows its time
	 * when at least 60 s have passed since the last row that showed one; sent rows use sent time,
	 * received rows received time. Since lastTime starts at 0, the first message shows its time.
	 * Example: 100000, 130000, 170000 ms give true, false, true, because 130000 is only 30 s after
	 * 100000 but 170000 is 70 s after it.
	 */
	private void initTimeList() {
		long lastTime = 0;
		if (mListData != null) {
			mShowTimeList.clear();
			for (int i = 0; i < mListData.size(); i++) {
				int curType = getItemViewType(i);
				Message msg = mListData.get(i);
				if (curType == TYPE_SEND) {
					if (msg.getSentTime() - lastTime >= 60 * 1000) {
						lastTime = msg.getSentTime();
						mShowTimeList.add(true);
					} else {
						mShowTimeList.add(false);
					}
				} else if (curType == TYPE_RECEIVER) {
					if (msg.getReceivedTime() - lastTime >= 60 * 1000) {
						lastTime = msg.getReceivedTime();
						mShowTimeList.add(true);
					} else {
						mShowTimeList.add(false);
					}
				}
			}
		}
	}

	/**
	 * 获取最新的聊天内容，更新界面
	 * 
	 * @param msg
	 */
	public void addNew(Message msg) {
		// A null list is replaced so a message can arrive before any history is loaded; the flags
		// are rebuilt because each depends on the last shown time before it.
		if (mListData == null) {
			mListData = new ArrayList<Message>();
		}
		mListData.add(msg);
		initTimeList();
		notifyDataSetChanged();
	}

	/**
	 * 在列表开头插入历史聊天内容，更新界面
	 * 
	 * @param list
	 */
	public void insertHistoryMsg(List<Message> list) {
		if (mListData == null) {
			mListData = new ArrayList<Message>();
		}
		// History goes in front and shifts every existing position, so the full rebuild below is
		// needed to keep the flags aligned.
		mListData.addAll(0, list);
		initTimeList();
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
	public int getItemViewType(int position) {
		Message message = mListData.get(position);
		MessageDirection msgDirection = message.getMessageDirection();
		return msgDirection == MessageDirection.SEND ? TYPE_SEND : TYPE_RECEIVER;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two TYPE_ values so each layout has its own recycle pool and the tag cast
		// in getView gets the holder class it expects.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 判断消息发送和接收
		int curType = getItemViewType(position);
		HolderSend holderSend = null;
		HolderReceive holderReceive = null;
		// New rows inflate the layout for their type and cache the child views in a holder stored
		// as the tag; recycled rows read the tag back.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			switch (curType) {
			case TYPE_SEND:
				holderSend = new HolderSend();
				convertView = inflater.inflate(
						R.layout.conversation_item_right_layout, null);
				holderSend.senderIcon = (ImageView) convertView
						.findViewById(R.id.mine_icon);
				holderSend.sendContent = (TextView) convertView
						.findViewById(R.id.mine_content);
				holderSend.sendTime = (TextView) convertView
						.findViewById(R.id.mine_time);
				convertView.setTag(holderSend);
				break;
			case TYPE_RECEIVER:
				holderReceive = new HolderReceive();
				convertView = inflater.inflate(
						R.layout.conversation_item_left_layout, null);
				holderReceive.receiveIcon = (ImageView) convertView
						.findViewById(R.id.other_user_icon);
				holderReceive.receiveContent = (TextView) convertView
						.findViewById(R.id.other_user_content);
				holderReceive.receiveTime = (TextView) convertView
						.findViewById(R.id.other_time);
				convertView.setTag(holderReceive);
				break;
			default:
				break;
			}
		} else {
			switch (curType) {
			case TYPE_SEND:
				holderSend = (HolderSend) convertView.getTag();
				break;
			case TYPE_RECEIVER:
				holderReceive = (HolderReceive) convertView.getTag();
				break;
			default:
				break;
			}
		}
		// Time flags are read by position, so the message list must not be changed without a
		// rebuild of the flags.
		Message msg = mListData.get(position);
		if (curType == TYPE_SEND) {
			setRightImage(holderSend.senderIcon);
			// 设置聊天内容
			setMessageContent(holderSend.sendContent, msg);
			// 设置时间内容
			if (mShowTimeList.get(position)) {
				holderSend.sendTime.setVisibility(View.VISIBLE);
				holderSend.sendTime.setText(CommonUtil.getTimeDesc(mContext,
						msg.getSentTime()));
			} else {
				holderSend.sendTime.setVisibility(View.GONE);
			}
		} else if (curType == TYPE_RECEIVER) {
			setLeftImage(holderReceive.receiveIcon, mHeadUrl);
			// 设置聊天内容
			setMessageContent(holderReceive.receiveContent, msg);
			// 设置时间内容
			if (mShowTimeList.get(position)) {
				holderReceive.receiveTime.setVisibility(View.VISIBLE);
				holderReceive.receiveTime.setText(CommonUtil.getTimeDesc(
						mContext, msg.getReceivedTime()));
			} else {
				holderReceive.receiveTime.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	class HolderSend {
		ImageView senderIcon;
		TextView sendContent;
		TextView sendTime;
	}

	class HolderReceive {
		ImageView receiveIcon;
		TextView receiveContent;
		TextView receiveTime;
	}

	/**
	 * 设置消息内容
	 * 
	 * @param txtView
	 * @param msg
	 */
	private void setMessageContent(TextView txtView, Message msg) {
		// Only text messages set the text, run through the emoticon helper at mFontSize; other
		// content types leave the view's text as it was.
		MessageContent msgContent = msg.getContent();
		if (msgContent instanceof TextMessage) {
			TextMessage textMsg = (TextMessage) msgContent;
			txtView.setText(FaceHandlerUtil.getInstace()
					.getExpressionString(mContext, textMsg.getContent(),
							mFontSize));
		}
	}

	/**
	 * 左边图片
	 * 
	 * @param imageView
	 * @param url
	 */
	private void setLeftImage(final ImageView imageView, String url) {
		// The default head image goes first so a recycled row does not keep the previous avatar
		// while loading or when the URL is empty.
		imageView.setImageResource(R.drawable.icon_head_no_img);
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView,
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
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到对方的个人信息界面
				gotoPersonInfo(true);
			}
		});
	}

	/**
	 * 右侧图片
	 * 
	 * @param imageView
	 */
	private void setRightImage(ImageView imageView) {
		UserProfile userProfile = LocalData.getUserProfile();
		DBAccesser.getInstance(mContext).getUserInfo(
				String.valueOf(userProfile.getUserId()));
		String url = "";
		if (TextUtils.isEmpty(url)) {
			url = userProfile.getUserLogo();
		}
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView);
		}
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到自己的博客列表
				gotoPersonInfo(false);
			}
		});
	}

	private void gotoPersonInfo(boolean isOther) {
		if (isOther) {
			// Takes the part before the first underscore as the id, e.g. "12345_abc" gives 12345;
			// with no underscore indexOf returns -1 and substring throws, and a non-numeric prefix
			// makes parseLong throw.
			int index = mUserId.indexOf("_");
			long userId = Long.parseLong(mUserId.substring(0, index));
			IntentUtil.gotoOtherInfoActivity(mContext, userId, "");
		} else {
			IntentUtil.gotoMyBlogListActivity(mContext);
		}
	}
}
