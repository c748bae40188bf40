/*
 * Shows a list of shared friends passed in through the launching intent and lets the user unfollow
 * any of them. onCreate reads the list, initView sets up the title and back button, and
 * setInitData binds the list to the adapter. Each adapter callback sends an unfollow request. The
 * server's response then updates the shared relation store and refreshes the list.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.AttendAdapter;
import com.zaldario.app.custom.adapter.AttendAdapter.AddOrCancleFollow;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;

import java.util.List;

/**
 * 共同好友
 */
public class SameFriendsActivity extends BaseActivity implements
		OnClickListener, AddOrCancleFollow {

	private ListView mListView;
	private List<LocalGeneral> mListData;
	private AttendAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		// Unchecked cast of the intent extra; the list is null when the extra is absent, which
		// setInitData tolerates.
		mListData = (List<LocalGeneral>) getIntent().getSerializableExtra(
				"sameFriends");
		initView();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setText("共同好友");
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		setInitData();
	}

	private void setInitData() {
		LocalGeneral lastGeneral = null;
		if (mListData != null && mListData.size() > 0) {
			lastGeneral = mListData.get(mListData.size() - 1);
		}
		// Only the last element is checked: a list of three whose last entry has id 0 is shown as
		// two rows.
		if (lastGeneral != null && lastGeneral.getId() == 0) {
			mListData.remove(lastGeneral);
		}
		mAdapter = new AttendAdapter(this, mListData, this);
		mListView.setAdapter(mAdapter);
	}

	private void cancleAttention(LocalGeneral followGeneral) {
		CsMessage.Builder csMessage = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
		CsProtocol.FollowUserReq.Builder followUserReq = csMessage
				.getFollowUserReqBuilder();
		// Clears any fields left on the reused builder before this request is filled in.
		followUserReq.clear();
		followUserReq.setUserId(followGeneral.getId());
		followUserReq.setFollow(false);
		sendMessage(csMessage);
	}

	@Override
	public void handleCsMessage(int msgId, int len, CsMessage resp) {
		super.handleCsMessage(msgId, len, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case FOLLOW_USER_RESP:
			doCancleFollowSuccess(resp);
			break;
		default:
			break;
		}
	}

	private void doClientError(CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(this)) {
			Toast.makeText(SameFriendsActivity.this, "网络未连接,点击此处设置网络连接",
					Toast.LENGTH_SHORT).show();
		} else {
			printLoadFailLog(resp);
		}
	}

	private void doCancleFollowSuccess(CsMessage resp) {
		if (!resp.hasFollowUserResp()) {
			printLoadFailLog(resp);
		} else {
			boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
			long userId = resp.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance()
					.getRelationByUserId(userId);
			// A relation whose user is still a fan is kept with only its follow flag cleared,
			// while any other relation is removed. A response that still reports following leaves
			// the store untouched.
			if (!isFollow && relation != null) {
				if (relation.isFan()) {
					relation.setFollow(false);
				} else {
					UserRelationManager.getInstance().removeRelation(userId);
				}
			}
			// Redraws the rows even when no relation changed.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAddOrCancle(LocalGeneral followGeneral) {
		// Every callback is sent as an unfollow, whatever the entry's current follow state.
		cancleAttention(followGeneral);
	}
}
