/*
 * Shows the signed-in user's chat conversations from the RongIM client and keeps the list current.
 * When the view is created it registers a receiver for the received-chat broadcast, then sends a
 * GET_USER_GENERAL_REQ for the user ids stored in the local database. The reply comes back through
 * handleCsMessage and fills the shared user-info map in InitDataUtil; conversations are then
 * fetched, filtered against that map and bound to the adapter. isLoadSuccess records whether that
 * load reached the RongIM client: refresh and unhide events either repeat the request or rebuild
 * the list from the client, while new-message broadcasts and deletions always rebuild it. A long
 * press offers deletion of a conversation, and a tap opens ConversationActivity for the chat
 * partner.
 */
package com.zaldario.app.fragment.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.ConversationActivity;
import com.zaldario.app.activity.SelectFriendActivity;
import com.zaldario.app.bean.PopMenuItem;
import com.zaldario.app.custom.adapter.ConversationListAdapter;
import com.zaldario.app.custom.view.CustomPopMenu;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public class MainChatsFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	
	private final String TAG = "MainChatsFragment";
	
	private ListView mListView;
	
	private View mViewLoading;
	
	private View mViewNoData;
	
	private CustomPopMenu mPopMenu;
	
	private ConversationListAdapter mAdapter;
	
	private ImageView mImgLoading;
	
	/**
	 * Created and registered on the host activity in onCreateView and unregistered in onDestroy.
	 */
	private ConversationReceiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.e("jdoe", "---MainChatsFragment---onCreateView()---");
		
		View newView = inflater.inflate(R.layout.fragment_main_messages, container, false);
		
		mReceiver = new ConversationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldario.app.action.RECEIVED_CHAT_MSG");
		mActivity.registerReceiver(mReceiver, filter);
		
		initView(newView);
		
		getUserGeneralList();
		return newView;
	}
	
	private void initView(View view) {
		mListView = (ListView) view.findViewById(R.id.chat_list);
		mViewLoading = view.findViewById(R.id.loading_lay);
		mViewNoData = view.findViewById(R.id.lay_no_data);
		mImgLoading = (ImageView) view.findViewById(R.id.img_loading);
		
		mListView.setOnItemLongClickListener(this);
		
		mListView.setOnItemClickListener(this);
		
		// Menu position 0 opens friend selection; position 1 only dismisses the menu.
		mPopMenu = new CustomPopMenu(mActivity, getChatMenuItems());
		mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0) {
					mPopMenu.dismiss();
					Intent intent = new Intent(mActivity, SelectFriendActivity.class);
					startActivity(intent);
				} else if(position == 1) {
					mPopMenu.dismiss();
				}
			}
			
		});
	}
	
	private List<PopMenuItem> getChatMenuItems() {
		// Keeps at most two entries: index 0 gets the add-friend icon, index 1 the add-group icon,
		// and a third string returns early. A three-string array therefore yields a list of two.
		List<PopMenuItem> list = new ArrayList<PopMenuItem>();
		String[] strs = getResources().getStringArray(R.array.chat_menu_item);
		for(int i = 0; i < strs.length; i++) {
			PopMenuItem popMenuItem = new PopMenuItem();
			popMenuItem.setItemName(strs[i]);
			if(i == 0) {
				popMenuItem.setResId(R.drawable.chat_add_friend);
			} else if(i == 1) {
				popMenuItem.setResId(R.drawable.chat_add_group);
			} else {
				return list;
			}
			list.add(popMenuItem);
		}
		return list;
	}
	
	private void getUserGeneralList() {
		// The reply is handled asynchronously in handleCsMessage, which calls setUserGeneralList.
		CsProtocol.CsMessage.Builder reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.GET_USER_GENERAL_REQ);
		CsProtocol.GetUserGeneralReq.Builder getUserGeneralReq = reqBuilder.getGetUserGeneralReqBuilder();
		
		List<Long> list = DBAccesser.getInstance(mActivity).getUserIdList(LocalData.getUserProfile().getUserId());
		// With no stored ids, no request is sent and only the empty view shows, so isLoadSuccess
		// is left unchanged and a later refresh or unhide calls this again.
		if(list != null && list.size() > 0) {
			mViewLoading.setVisibility(View.VISIBLE);
			mImgLoading.setImageResource(R.anim.rotate_loading);
			getUserGeneralReq.addAllUserId(list);
			
			sendMessage(reqBuilder);
		} else {
			mViewNoData.setVisibility(View.VISIBLE);
		}
	}
	
	private void setUserGeneralList(CsProtocol.CsMessage resp) {
		// A reply without the GetUserGeneralResp body is only logged, and the loading view stays
		// visible.
		if(!resp.hasGetUserGeneralResp()) {
			mActivity.printLoadFailLog(resp);
		} else {
			mViewLoading.setVisibility(View.GONE);
			List<CsProtocol.General> list = resp.getGetUserGeneralResp().getUserList();
			if(list != null && list.size() > 0) {
				// filterInvilideData and the click handlers look partners up in this map, so it
				// must be filled before the list is built.
				InitDataUtil.getInstance(mActivity).setUserInfoMap(list);
			}
			if(ConnectRongService.getRongIMClient() != null) {
				List<RongIMClient.Conversation> listData = filterInvilideData(getConversationById());
				if(listData != null && listData.size() > 0) {
					mViewNoData.setVisibility(View.GONE);
					mAdapter = new ConversationListAdapter(mActivity, listData);
					mListView.setAdapter(mAdapter);
				} else {
					mViewNoData.setVisibility(View.VISIBLE);
				}
				isLoadSuccess = true;
			} else {
				Toast.makeText(mActivity, "加载聊天信息失败！", Toast.LENGTH_SHORT).show();
				// Keeping the flag false makes onRefresh and onHiddenChanged resend the user
				// request instead of reading conversations.
				isLoadSuccess = false;
			}
		}
	}
	
	/**
	 * 过滤不存在(或不合法)的聊天对象信息
	 */
	private List<RongIMClient.Conversation> filterInvilideData(List<RongIMClient.Conversation> mListData) {
		// Rong ids are the local user id plus "_dev" or "_idc", chosen by PackageUtil.CHAT_DEV, so
		// user 42 becomes "42_dev" or "42_idc". The partner is the sender when the target is this
		// user, otherwise the target. Conversations whose partner has no user-info entry are
		// removed from the passed list itself, which is then returned; null or empty input comes
		// back unchanged.
		if(mListData != null && mListData.size() > 0) {
			Long userId = LocalData.getUserProfile().getUserId();
			String rongUserId;
			if (PackageUtil.CHAT_DEV) {
				rongUserId = userId + "_dev";
			} else {
				rongUserId = userId + "_idc";
			}
			
			// Matches are collected and removed after the loop, because removing inside a for-each
			// would throw ConcurrentModificationException.
			List<RongIMClient.Conversation> delList = new ArrayList<RongIMClient.Conversation>();
			for(RongIMClient.Conversation c : mListData) {
				String chatObjUserId;
				if(rongUserId.equals(c.getTargetId())) {// 聊天对象是自己
					chatObjUserId = c.getSenderUserId();
				} else {
					chatObjUserId = c.getTargetId();
				}
				
				RongIMClient.UserInfo userInfo = (RongIMClient.UserInfo) InitDataUtil.getInstance(mActivity)
						.getUserInfoMap().get(chatObjUserId);
				if (userInfo == null) {
					delList.add(c);
				}
			}
			if(delList != null && delList.size() > 0) {
				mListData.removeAll(delList);
			}
			return mListData;
		}
		return mListData;
	}
	
	// 获取最新聊天列表
	private List<RongIMClient.Conversation> getConversationById() {
		// Keeps a conversation if its latest message came from this user, or if the sender's
		// numeric id (the part before the first "_", so "57_idc" gives 57) is among the stored
		// user ids.
		List<RongIMClient.Conversation> list = new ArrayList<RongIMClient.Conversation>();
		long userId = LocalData.getUserProfile().getUserId();
		String rongUserId;
		if (PackageUtil.CHAT_DEV) {
			rongUserId = userId + "_dev";
		} else {
			rongUserId = userId + "_idc";
		}
		
		List<RongIMClient.Conversation> conversationList = ConnectRongService.getRongIMClient().getConversationList();
		List<Long> chatList = DBAccesser.getInstance(mActivity).getUserIdList(LocalData.getUserProfile().getUserId());
		for (RongIMClient.Conversation c : conversationList) {
			String sendUserId = c.getSenderUserId();
			int index = sendUserId.indexOf("_");
			long sendId = Long.parseLong(sendUserId.substring(0, index));
			// 最新消息不是自己发送的，且发送者不在聊天列表中时，不显示该会话
			if (!c.getSenderUserId().equals(rongUserId) && !chatList.contains(sendId)) {
				continue;
			}
			list.add(c);
		}
		return list;
	}

	@Override
	public void handleCsMessage(int requestType, int requestId, CsProtocol.CsMessage resp) {
		// The superclass handles the reply first; only CLIENT_ERROR and GET_USER_GENERAL_RESP are
		// acted on here.
		super.handleCsMessage(requestType,requestId, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_USER_GENERAL_RESP:
			setUserGeneralList(resp);
			break;
		default:
			break;
		}
	}
	
	private void doClientError(CsProtocol.CsMessage resp) {
		// A toast is shown when offline; otherwise the error reply is logged.
		if (!CommonUtil.isNetworkConnected(mActivity)) {
			Toast.makeText(mActivity, "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		} else {
			mActivity.printLoadFailLog(resp);
		}
	}
	
	@Override
	public void onRightClick(View v) {
		Intent intent = new Intent(mActivity, SelectFriendActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onRefresh(Intent intent) {
		LogUtil.i(TAG, "----onRefresh()----");
		// If the first load failed, the whole request is retried. Otherwise the list is rebuilt
		// from the client: the adapter is created on the first non-empty result, and later results
		// are passed to addNew.
		if (!isLoadSuccess) {
			getUserGeneralList();
		} else {
			List<RongIMClient.Conversation> listData = filterInvilideData(getConversationById());
			if(listData != null && listData.size() > 0) {
				mViewNoData.setVisibility(View.GONE);
				if (mAdapter == null) {
					mAdapter = new ConversationListAdapter(mActivity, listData);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.addNew(listData);
				}
			} else {
				mViewNoData.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(mReceiver);
	}
	
	/**
	 * 收到新的消息之后
	 */
	private void afterReceivedMsg() {
		// Does not check isLoadSuccess. Unlike onRefresh, an empty result is still passed to an
		// existing adapter before the empty view is shown, so a removed last conversation reaches
		// the adapter.
		List<RongIMClient.Conversation> listData = filterInvilideData(getConversationById());
		if(listData != null && listData.size() > 0) {
			mViewNoData.setVisibility(View.GONE);
			if (mAdapter == null) {
				mAdapter = new ConversationListAdapter(mActivity, listData);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.addNew(listData);
			}
		} else {
			if(mAdapter != null) {
				mAdapter.addNew(listData);
			}
			mViewNoData.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.e("jdoe", "---MainChatsFragment---onHiddenChanged()---hidden = " + hidden);
		// Runs only when the fragment becomes visible and repeats the onRefresh logic.
		if (!hidden) {
			if (!isLoadSuccess) {
				getUserGeneralList();
			} else {
				List<RongIMClient.Conversation> listData = filterInvilideData(getConversationById());
				if(listData != null && listData.size() > 0) {
					mViewNoData.setVisibility(View.GONE);
					if (mAdapter == null) {
						mAdapter = new ConversationListAdapter(mActivity, listData);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.addNew(listData);
					}
				} else {
					mViewNoData.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void showDelDialog(String name, final String targetId) {
		final Dialog dialog = new Dialog(mActivity, R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog, name, targetId);
		dialog.setContentView(lay);
		
		int[] wh = CommonUtil.getScreenWH(mActivity);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80% of the screen width, so a 1080-pixel screen gives 864. The content
        // view is set again together with these params.
        params.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, params);
		
		dialog.show();
	}
	
	private View initDialogView(final Dialog dialog, String name, final String targetId) {
		View lay = LayoutInflater.from(mActivity).inflate(R.layout.del_conversation_layout, null);
		TextView txtName = (TextView) lay.findViewById(R.id.chat_obj_name);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		
		txtName.setText(name);
		txtView.setText(R.string.del_img);
		
		txtView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The conversation is deleted before the dialog closes, so the list is already
				// rebuilt when the dialog goes away.
				deleteConversation(targetId);
				dialog.cancel();
			}
		});
		
		return lay;
	}
	
	/**
	 * 删除会话及聊天信息
	 * @param targetId 会话对象的ID
	 */
	public void deleteConversation(String targetId) {
		// Removes the private conversation and clears its messages, then rebuilds the list through
		// afterReceivedMsg.
		ConnectRongService.getRongIMClient().removeConversation(RongIMClient.ConversationType.PRIVATE, targetId);
		ConnectRongService.getRongIMClient().clearMessages(RongIMClient.ConversationType.PRIVATE, targetId);
		afterReceivedMsg();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		RongIMClient.Conversation conversation = (RongIMClient.Conversation) mAdapter.getItem(position);
		String targetId = conversation.getTargetId();
		String name = conversation.getConversationTitle();
		// Without a title, the name and id come from the partner's user info. Rows in the adapter
		// passed filterInvilideData, which kept only partners present in the map when the list was
		// built.
		if(TextUtils.isEmpty(name)) {
			Long userId = LocalData.getUserProfile().getUserId();
			String rongUserId;
			if (PackageUtil.CHAT_DEV) {
				rongUserId = userId + "_dev";
			} else {
				rongUserId = userId + "_idc";
			}
			
			String chatObjUserId;
			if(rongUserId.equals(conversation.getTargetId())) {// 聊天对象是自己
				chatObjUserId = conversation.getSenderUserId();
			} else {
				chatObjUserId = conversation.getTargetId();
			}
			RongIMClient.UserInfo userInfo = (RongIMClient.UserInfo) InitDataUtil.getInstance(mActivity)
					.getUserInfoMap().get(chatObjUserId);
			name = userInfo.getName();
			targetId = userInfo.getUserId();
		}
		showDelDialog(name, targetId);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The partner is resolved the same way as in filterInvilideData, and its UserInfo is
		// passed to ConversationActivity as the "userInfo" extra.
		RongIMClient.Conversation conversation = (RongIMClient.Conversation) mAdapter.getItem(position);
		Long userId = LocalData.getUserProfile().getUserId();
		String rongUserId;
		if (PackageUtil.CHAT_DEV) {
			rongUserId = userId + "_dev";
		} else {
			rongUserId = userId + "_idc";
		}
		
		String chatObjUserId;
		if(rongUserId.equals(conversation.getTargetId())) {// 聊天对象是自己
			chatObjUserId = conversation.getSenderUserId();
		} else {
			chatObjUserId = conversation.getTargetId();
		}
		RongIMClient.UserInfo userInfo = (RongIMClient.UserInfo) InitDataUtil.getInstance(mActivity)
				.getUserInfoMap().get(chatObjUserId);
		
		Intent intent = new Intent(mActivity, ConversationActivity.class);
		intent.putExtra("userInfo", userInfo);
		
		startActivity(intent);
	}
	
	@Override
	public void onClickTitleBar() {
		super.onClickTitleBar();
		// Jumps to the top first, then smooth-scrolls so the list ends at position 0.
		mListView.setSelection(0);
		mListView.smoothScrollToPosition(0);
	}
	
	private class ConversationReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the chat-message action is acted on; the filter registers only that action.
			if(intent.getAction().equals("com.zaldario.app.action.RECEIVED_CHAT_MSG")) {
				afterReceivedMsg();
			}
		}

	}
}
