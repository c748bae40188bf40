/*
 * Shows the users who attended a play and lets the viewer follow or unfollow each of them.
 * onCreate reads the play id from the intent, sets up the title and back button, then sends a
 * play-detail request. Replies arrive in handleCsMessage: play details build the list adapter, and
 * follow replies update the shared UserRelationManager state before the list is redrawn. The
 * adapter calls onAddOrCancle, which sends a follow request that flips the locally stored follow
 * state.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.AttendAdapter;
import com.zaldario.app.custom.adapter.AttendAdapter.AddOrCancleFollow;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.FollowUserReq;
import com.zaldario.protocol.CsProtocol.GetPlayDetailReq;

import java.util.List;

public class AttendListActivity extends BaseActivity implements OnClickListener, AddOrCancleFollow{
	
	private ListView mListView;
	private AttendAdapter mAdapter;
	private long mPlayId;
	/**
	 * Null until the play-detail reply arrives; setActDetailData replaces it on each reply.
	 */
	private List<LocalGeneral> mAttendList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		acquireParams();
		initView();
		getActDetail();
	}
	
	private void acquireParams() {
		// A missing extra yields 0.
		mPlayId = getIntent().getLongExtra("playId", 0L);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setText("已参加");
		
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
	}


	private void getActDetail() {
		if (mPlayId == -1L) {
			Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
		} else {
			// The reply is handled in handleCsMessage under GET_PLAY_DETAIL_RESP.
			CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_PLAY_DETAIL_REQ);
			GetPlayDetailReq.Builder getPlayDetailBuilder = reqBuilder.getGetPlayDetailReqBuilder();
			// The nested builder is cleared, so only the play id set next is sent.
			getPlayDetailBuilder.clear();
			getPlayDetailBuilder.setPlayId(mPlayId);
			
			sendMessage(reqBuilder);
		}
	}
	
	private void setActDetailData(CsMessage resp) {
		// A reply without a play-detail payload is logged, and the list and adapter stay as they
		// were.
		if (!resp.hasGetPlayDetailResp()) {
			printLoadFailLog(resp);
			return;
		}
		
		LocalPlayDetail playDetail = ClassTransFormUtil.registerPlayDetail(resp.getGetPlayDetailResp().getPlay());
		mAttendList = playDetail.getAttendUser();
		LocalGeneral lastGeneral = null;
		if (mAttendList != null && mAttendList.size() > 0) {
			// Only the last entry is checked. For example, three attendees whose last id is 0
			// become two, while an id-0 entry earlier in the list is kept.
			lastGeneral = mAttendList.get(mAttendList.size() -1);
		}
		// Drop a trailing entry that has no user id
		if (lastGeneral != null && lastGeneral.getId() == 0L) {
			mAttendList.remove(lastGeneral);
		}
		// Each reply builds a new adapter rather than updating the old one.
		mAdapter = new AttendAdapter(this, mAttendList, this);
		mListView.setAdapter(mAdapter);
	}
	
	private void addOrCancleAttention(LocalGeneral general) {
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
		FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
		followUserBuilder.clear();
		followUserBuilder.setUserId(general.getId());
		
		// An existing remark name is copied into the request.
		LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(general.getId());
		if (relation != null && !TextUtils.isEmpty(relation.getRemarkName())) {
			followUserBuilder.setRemarkName(relation.getRemarkName());
		}
		
		boolean isAdd;
		// No stored relation, or one not followed, sends follow=true. A relation already followed
		// sends follow=false, so each tap toggles the state.
		if (relation == null) {
			isAdd = true;
		} else {
			if (relation.isFollow()) {
				isAdd = false;
			} else {
				isAdd = true;
			}
		}
		followUserBuilder.setFollow(isAdd);
		
		sendMessage(reqBuilder);
	}
	
	@Override
	public void handleCsMessage(int arg1, int arg2, CsMessage resp) {
		super.handleCsMessage(arg1, arg2, resp);
		// The base handler runs first, then the command picks the handler here. Other commands are
		// ignored.
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case FOLLOW_USER_RESP:
			doFollowSuccess(resp);
			break;
		case GET_PLAY_DETAIL_RESP:
			setActDetailData(resp);
			break;
		default:
			break;
		}
	}
	
	private void doClientError(CsMessage resp) {
		// When offline, the user sees a toast. Otherwise the failure is only logged.
		if (!CommonUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "网络未连接,点击此处设置网络连接", Toast.LENGTH_SHORT).show();
		} else {
			printLoadFailLog(resp);
		}
	}
	
	private void doFollowSuccess(CsMessage resp) {
		if (!resp.hasFollowUserResp()) {
			printLoadFailLog(resp);
			return;
		}
		
		// The stored state follows the server's current follow flag, not the flag that was
		// requested.
		boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
		long userId = resp.getFollowUserResp().getUserId();
		
		LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(userId);
		if (isFollow) {
			if (relation == null) {
				relation = new LocalUserRelation();
				relation.setFan(false);
				relation.setFollow(true);
				relation.setUserId(userId);
				UserRelationManager.getInstance().addFollow(relation);
			} else {
				relation.setFollow(true);
			}
		} else {
			// On unfollow, a user who is still a fan keeps the relation with follow cleared.
			// Otherwise the relation is removed. With no stored relation, nothing changes.
			if (relation != null) {
				if (relation.isFan()) {
					relation.setFollow(false);
				} else {
					UserRelationManager.getInstance().removeRelation(userId);
				}
			}
		}
		// The rows are redrawn so they show the updated follow state.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onAddOrCancle(LocalGeneral localGeneral) {
		// Called by the adapter when a row's follow control is used.
		addOrCancleAttention(localGeneral);
	}

}
