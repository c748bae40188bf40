/*
 * Runs a one-to-one private chat screen with the user passed in the intent. It loads recent
 * history through the Rong IM client, sends typed text, and appends incoming messages. The send
 * callbacks post to mHandler, and the screen is updated when that handler processes the message on
 * the thread that created the activity. An incoming message arrives in two steps: the push service
 * hands the message object to onReceiveChatMsg, which stores it in msgMap by id, and a later
 * broadcast with that id takes it out of the map and shows it. Pull-to-refresh loads older pages,
 * using the oldest shown message id as the cursor.
 */
package com.zaldario.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.custom.adapter.ConversationMsgAdapter;
import com.zaldario.app.custom.view.InputRelativeLayout;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.listener.ReceiveChatMsgListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.service.ChatPushService;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.util.LogUtil;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单独聊天页
 * 
 */
public class ConversationActivity extends BaseActivity implements
		View.OnClickListener, RongIMClient.SendMessageCallback,
		PullRefreshListView.OnRefreshLoadingMoreListener, ReceiveChatMsgListener {
	private final String TAG = "ConversationActivity";

	private View mLayChat;
	private PullRefreshListView mListView;
	private EditText mEdtContent;
	private TextView btnSend;
	private ConversationMsgAdapter mAdapter;
	private RongIMClient.UserInfo mUserInfo;
	private ChatMsgReceiver myReceiver;
	/**
	 * What codes for mHandler: success carries the new message id in arg1, and failure carries
	 * nothing.
	 */
	private final int MSG_SEND_SUCCESS = 4000;
	private final int MSG_SEND_FAIL = 4001;
	/**
	 * Paging cursor passed as the starting id to getHistoryMessages. It begins as the "messageId"
	 * intent extra, or -1 when that extra is absent, and onRefresh replaces it with the id of the
	 * first adapter item.
	 */
	private int mOldestMessageId = -1;
	/**
	 * Messages from this peer that came through the push listener, keyed by message id and waiting
	 * for their broadcast. The map is created on first use, so it stays null until such a message
	 * arrives.
	 */
	private Map<Integer, RongIMClient.Message> msgMap;
	/**
	 * Text of the message being sent, kept so the bubble shows exactly what was sent even if the
	 * box is edited meanwhile.
	 */
	private String mSentContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_layout);
		mOldestMessageId = getIntent().getIntExtra("messageId", -1);
		mUserInfo = getIntent().getParcelableExtra("userInfo");

		myReceiver = new ChatMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ChatMsgReceiver.ACTION_RECEIVED_CHAT_MSG);
		registerReceiver(myReceiver, filter);
		ChatPushService.setReceiveListener(this);

		initView();
	}

	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		// Requires the "userInfo" extra. Both initView and every later use read mUserInfo without
		// a null check.
		mTxtTitle.setText(mUserInfo.getName());

		mViewBack.setOnClickListener(this);
		mLayChat = findViewById(R.id.send_chat_lay);
		btnSend = (TextView) findViewById(R.id.btn_send);
		mEdtContent = (EditText) findViewById(R.id.comment_edit);
		mEdtContent.setHint("");
		mListView = (PullRefreshListView) findViewById(R.id.conversation_list);
		// Removes the load-more footer, so older messages are fetched only by pull-to-refresh.
		mListView.removeLoadMoreView();
		mListView.setOnRefreshListener(this);
		btnSend.setOnClickListener(this);
		if (ConnectRongService.getRongIMClient() != null) {
			List<RongIMClient.Message> list = ConnectRongService
					.getRongIMClient()
					.getHistoryMessages(RongIMClient.ConversationType.PRIVATE,
							mUserInfo.getUserId(), mOldestMessageId, 10);
			MessageComparator comparator = new MessageComparator();
			// Sorts ascending by id so the oldest message is at the top. The two calls below then
			// scroll to the newest message at the bottom.
			Collections.sort(list, comparator);
			mAdapter = new ConversationMsgAdapter(this, list,
					mUserInfo.getPortraitUri(), mUserInfo.getUserId());
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() - 1);
			mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
		} else {
			// Without a client the adapter starts with a null list, and no history is shown.
			mAdapter = new ConversationMsgAdapter(this, null,
					mUserInfo.getPortraitUri(), mUserInfo.getUserId());
			mListView.setAdapter(mAdapter);
		}
	}

	private void sendChatMsg() {
		String content = mEdtContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show();
		} else {
			if (ConnectRongService.getRongIMClient() != null) {
				// Stays disabled until mHandler handles the result. Both doAfterSendSuccess and
				// doAfterSendFailed turn it back on, which allows only one send in flight.
				btnSend.setEnabled(false);
				mSentContent = content;
				TextMessage txtMessage = new TextMessage(content);
				ConnectRongService
						.getRongIMClient()
						.sendMessage(RongIMClient.ConversationType.PRIVATE,
								mUserInfo.getUserId(), txtMessage, this);
			}
		}
	}

	/**
	 * Returns the InputMethodManager result. Callers take true as meaning the keyboard was open
	 * and has now been hidden.
	 */
	private boolean showOrHideKeyBoard(boolean isShowKeyBoard) {
		boolean isClosed;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShowKeyBoard) {
			isClosed = imm.showSoftInput(mEdtContent,
					InputMethodManager.SHOW_FORCED);
		} else {
			isClosed = imm.hideSoftInputFromWindow(
					mEdtContent.getWindowToken(), 0);
		}
		return isClosed;
	}

	/**
	 * A press outside the input area first tries to hide the keyboard. If that returns false it
	 * tries to close the face panel. The touch is consumed when either one closes, so that first
	 * tap only dismisses and does not reach the view under it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isShouldHideInput(mLayChat, ev)) {
				if (!showOrHideKeyBoard(false)) {
					InputRelativeLayout faceLay = (InputRelativeLayout) mLayChat;
					if (faceLay.hideFaceView()) {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Uses window coordinates, and the edges count as outside. Example: top 1000 and height 120
	 * give bottom 1120, so a touch at y 1120 returns true. A view that is not an
	 * InputRelativeLayout always gives false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof InputRelativeLayout)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			// The first tap on back only hides an open keyboard. The activity finishes when the
			// hide call returns false.
			if (!showOrHideKeyBoard(false))
				finish();
			break;
		case R.id.btn_send:
			sendChatMsg();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in onCreate, so the receiver and the static listener no
		// longer point at this destroyed activity.
		unregisterReceiver(myReceiver);
		ChatPushService.setReceiveListener(null);
	}

	@Override
	public void onError(int messageId, RongIMClient.SendMessageCallback.ErrorCode errorCode) {
		mHandler.sendEmptyMessage(MSG_SEND_FAIL);
	}

	@Override
	public void onProgress(int messageId, int percent) {
		LogUtil.e("---发送onProgress()---arg0 = " + messageId + " arg1 = " + percent);
	}

	@Override
	public void onSuccess(int messageId) {
		LogUtil.e("---发送消息成功");
		// The message id travels in arg1 so doAfterSendSuccess can put it on the local message.
		Message msg = mHandler.obtainMessage();
		msg.arg1 = messageId;
		msg.what = MSG_SEND_SUCCESS;
		mHandler.sendMessage(msg);
	}

	private void doAfterSendFailed() {
		btnSend.setEnabled(true);
		Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
	}

	private void doAfterSendSuccess(int messageId) {
		// Builds a SEND-direction message locally from the stored text and the logged-in user's id
		// instead of reading it back from the client.
		Long userId = LocalData.getUserProfile().getUserId();
		// The bubble text is the content kept when the message was sent. The box is cleared
		// below only if it still holds that text.
		String content = mSentContent;
		RongIMClient.Message msg = new RongIMClient.Message();
		msg.setMessageDirection(RongIMClient.MessageDirection.SEND);
		msg.setMessageId(messageId);
		msg.setSenderUserId(String.valueOf(userId));
		msg.setSentTime(System.currentTimeMillis());
		msg.setTargetId(mUserInfo.getUserId());

		TextMessage textMsg = new TextMessage(content);
		msg.setContent(textMsg);

		mAdapter.addNew(msg);
		mListView.setSelection(mAdapter.getCount() - 1);
		mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
		if (content.equals(mEdtContent.getText().toString().trim())) {
			mEdtContent.setText("");
		}
		btnSend.setEnabled(true);
	}
	
	/**
	 * Appends a received message and scrolls to it, the same way a sent message is shown.
	 */
	private void doAftyerReceiveMsg(RongIMClient.Message message) {
		mAdapter.addNew(message);
		mListView.setSelection(mAdapter.getCount() - 1);
		mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_SUCCESS:
				doAfterSendSuccess(msg.arg1);
				break;

			case MSG_SEND_FAIL:
				doAfterSendFailed();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onRefresh() {
		// The list is sorted ascending, so item 0 holds the oldest id shown. With an empty adapter
		// the previous cursor is kept.
		if (mAdapter.getCount() > 0) {
			RongIMClient.Message msg = (RongIMClient.Message) mAdapter.getItem(0);
			mOldestMessageId = msg.getMessageId();
		}
		if (ConnectRongService.getRongIMClient() != null) {
			List<RongIMClient.Message> list = ConnectRongService
					.getRongIMClient()
					.getHistoryMessages(RongIMClient.ConversationType.PRIVATE,
							mUserInfo.getUserId(), mOldestMessageId, 10);
			MessageComparator comparator = new MessageComparator();
			Collections.sort(list, comparator);
			if (mAdapter != null) {
				mAdapter.insertHistoryMsg(list);
			} else {
				mAdapter = new ConversationMsgAdapter(this, list,
						mUserInfo.getPortraitUri(), mUserInfo.getUserId());
				mAdapter.insertHistoryMsg(list);
			}
		}
		// Runs even when there is no client, so the refresh indicator always stops.
		mListView.onRefreshComplete();
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Listens for the chat-message broadcast and displays the matching message stored by
	 * onReceiveChatMsg.
	 */
	private class ChatMsgReceiver extends BroadcastReceiver {
		public static final String ACTION_RECEIVED_CHAT_MSG = "com.zaldario.app.action.RECEIVED_CHAT_MSG";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_RECEIVED_CHAT_MSG)) {
				LogUtil.e("---ChatMsgReceiver---收到聊天消息");
				String sendUserId = intent.getStringExtra("sendUserId");
				int messageId = intent.getIntExtra("messageId", 0);
				// Acts only for this peer, and only after the push listener has stored at least
				// one message. The entry is removed once shown, so the map keeps only messages
				// still waiting.
				if (sendUserId.equals(mUserInfo.getUserId()) && msgMap != null) {
					ConnectRongService.getRongIMClient().getHistoryMessages(RongIMClient.ConversationType.PRIVATE, mUserInfo.getUserId(), -1, 1);
					doAftyerReceiveMsg(msgMap.get(messageId));
					msgMap.remove(messageId);
				}
			}
		}
	}

	/*
	 * 按消息 ID 升序排序
	 */
	private class MessageComparator implements Comparator<RongIMClient.Message> {

		@Override
		public int compare(RongIMClient.Message message1, RongIMClient.Message message2) {
			// Uses explicit comparisons rather than subtraction, so very large or negative ids
			// cannot overflow the result.
			return message1.getMessageId() == message2.getMessageId() ? 0
					: message1.getMessageId() < message2.getMessageId() ? -1 : 1;
		}
	}

	@Override
	public void onReceiveChatMsg(RongIMClient.Message msg) {
		// Stores only messages from the open peer. A repeated id overwrites the earlier entry.
		if (msg.getSenderUserId().equals(mUserInfo.getUserId())) {
			if (msgMap == null) {
				msgMap = new HashMap<Integer, RongIMClient.Message>();
			}
			msgMap.put(msg.getMessageId(), msg);
		}
	}

}
