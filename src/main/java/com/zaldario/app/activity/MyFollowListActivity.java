/*
 * Shows the signed-in user's follow list and lets the user unfollow people from it. onCreate reads
 * a starting follow count from the intent, builds the views and sends a relation-list request. The
 * reply comes back through handleCsMessage, which hands it to setMyFollowList to fill the list. A
 * row's callback, onFollow, opens a confirmation dialog whose confirm button sends a follow
 * request with follow set to false. The reply updates the shared relation registry, drops the row
 * and lowers the count. onDestroy stores and broadcasts that count if any unfollow went through.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.MyFollowAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.i.OnFollowListenser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.CsMessage.Builder;
import com.zaldario.protocol.CsProtocol.FollowUserReq;
import com.zaldario.protocol.CsProtocol.GetRelationListReq;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 * 显示当前用户所有的关注列表
 * 
 *
 */
public class MyFollowListActivity extends BaseActivity implements OnFollowListenser, OnClickListener {

	private ListView mListView;
	private MyFollowAdapter mFollowAdapter;
	/**
	 * Starts from the "set_key" intent extra and drops by one for each reply reporting an
	 * unfollow; onDestroy writes it back. A missing extra starts it at 0.
	 */
	private int mFollowNum = 0;
	/**
	 * Set by the first reply that reports an unfollow; it gates the write and broadcast in
	 * onDestroy.
	 */
	private boolean hasCancle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_fans_layout);
		mFollowNum = getIntent().getIntExtra("set_key", 0);
		
		initView();

		// The request is asynchronous, so the list stays empty until a GET_RELATION_LIST_RESP
		// reaches handleCsMessage.
		getMyFollowList();

	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setText(R.string.mine_follow);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mListView.setDividerHeight(0);
	}

	private void getMyFollowList() {
		UserProfile user = LocalData.getUserProfile();

		Builder reqBuilder = newCsMessageBuilder(Command.GET_RELATION_LIST_REQ);
		GetRelationListReq.Builder getRelationListReq = reqBuilder.getGetRelationListReqBuilder();
		getRelationListReq.setUserId(user.getUserId());
		// Only the users this user follows are requested, not their fans.
		getRelationListReq.setNeedFans(false);
		getRelationListReq.setNeedFollows(true);
		sendMessage(reqBuilder);
	}

	private void setMyFollowList(CsMessage resp) {
		if (!resp.hasGetRelationListResp()) {
			printLoadFailLog(resp);
		} else {
			List<LocalUserRelation> list = ClassTransFormUtil.registerUserLocation(resp.getGetRelationListResp().getRelationList());
			// The relations are registered in the shared UserRelationManager so later unfollow
			// code can look them up by user id.
			UserRelationManager.getInstance().register(resp.getGetRelationListResp().getRelationList());
			UserRelationManager.getInstance().sortUserRelation(list, false);

			mFollowAdapter = new MyFollowAdapter(this, list,this);

			// The list is read back from the adapter, so the trimming below changes the data the
			// adapter shows.
			List<LocalUserRelation> followList = mFollowAdapter.getListData();
			if (followList == null || followList.size() == 0) {
				// With no entries the list view gets no adapter and shows nothing.
				mListView.setAdapter(null);
			} else {
				LocalUserRelation lastFollow = followList.get(followList.size() - 1);
				// Only the last position is checked; an entry there with user id 0 is removed
				// before binding.
				if (lastFollow.getUserId() == 0 ) {
					followList.remove(lastFollow);
				}
				// Image loading pauses while the list scrolls and while it flings.
				mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true));
				mListView.setAdapter(mFollowAdapter);
			}

		}
	}

	@Override
	public void handleCsMessage(int arg0, int arg1, CsMessage resp) {
		// The base class sees every message first; then the command picks this screen's handler.
		super.handleCsMessage(arg0, arg1, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_RELATION_LIST_RESP:
			setMyFollowList(resp);
			break;
		case FOLLOW_USER_RESP:
			doCancleFollowSuccess(resp);
			break;
		default:
			break;
		}
	}

	/**
	 * Both branches only log the failure, whether or not the network is connected.
	 */
	private void doClientError(CsMessage resp) {
		if (!CommonUtil.isNetworkConnected(this)) {
			printLoadFailLog(resp);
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
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(userId);
			// A reply that still reports following changes nothing.
			if (!isFollow) {
				if (relation != null) {
					if (relation.isFan()) {
						relation.setFollow(false);// 只是取消对这个人的关注
					} else {
						// 这个关系人，是属于单向关注了
						UserRelationManager.getInstance().removeRelation(userId);
					}
				}
				// The row is removed even when the registry has no relation for that id.
				mFollowAdapter.remove(userId);
				mFollowAdapter.notifyDataSetChanged();

				hasCancle = true;
				mFollowNum--;
			}

		}
	}

	/**
	 * 取消对某个人的关注
	 * 
	 * @param relation
	 */
	private void cancleAttention(LocalUserRelation relation) {
		Builder reqBuilder = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
		FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
		// Any fields already on the nested builder are reset before the target id is set.
		followUserBuilder.clear();
		followUserBuilder.setUserId(relation.getUserId());
		
		LocalUserRelation localRelation = UserRelationManager.getInstance().getRelationByUserId(relation.getUserId());
		// A remark name is sent only when the registry holds a non-empty one for this user.
		if (localRelation != null && !TextUtils.isEmpty(localRelation.getRemarkName())) {
			followUserBuilder.setRemarkName(localRelation.getRemarkName());
		}
		followUserBuilder.setFollow(false);
		sendMessage(reqBuilder);
	}

	/**
	 * 显示取消关注的确认对话框
	 * 
	 * @param relation
	 */
	private void showCancelFollowDialog(final LocalUserRelation relation) {
		final Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog,relation);
		dialog.setContentView(lay);
		int[] wh = CommonUtil.getScreenWH(this);
		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The dialog is 80% as wide as the first value getScreenWH returns, for example 1080 gives
		// 864.
		params.width = (int)(wh[0] *0.8);
		// The content view is set again, this time with the adjusted layout params.
		dialog.setContentView(lay, params);
		dialog.show();
	}

	private View initDialogView(final Dialog dialog, final LocalUserRelation relation) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View lay = inflater.inflate(R.layout.cancel_follow_dialog, null);
		TextView txtSure = (TextView) lay.findViewById(R.id.btn_sure);
		TextView txtCancel = (TextView) lay.findViewById(R.id.btn_cancel);
		TextView txtContent = (TextView) lay.findViewById(R.id.txt_warning);
		txtContent.setText("您确定要取消对\"" + relation.getUserName() + "\"的关注吗？");

		txtSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  
				// Confirming only sends the request and closes the dialog; the row goes away when
				// the FOLLOW_USER_RESP arrives.
				cancleAttention(relation);
				dialog.cancel();

			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return lay;
	}

	@Override
	public void onFollow(LocalUserRelation relation) {
		// Every follow-button tap from the adapter asks for confirmation first; nothing is sent
		// here.
		showCancelFollowDialog(relation);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		// Only the back view is wired to this listener.
		case R.id.lay_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The count is saved under "follow_num" and broadcast with the same "set_key" extra that
		// onCreate reads.
		if (hasCancle) {
			// 更新关注的数字
			DBAccesser.getInstance(this).updateInteger("follow_num",mFollowNum );
			// 发广播通知其他页面
			Intent intent = new Intent("com.zaldario.app.action.REFRESH_FOLLOW_NUM");
			intent.putExtra("set_key",mFollowNum);
			sendBroadcast(intent);
		}
	}

}
