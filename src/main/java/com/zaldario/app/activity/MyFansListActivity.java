/*
 * Shows the fans of the local user profile in a list and lets the user follow or unfollow each
 * fan. On create it sends a relation-list request that asks only for fans. The reply comes back
 * through handleCsMessage, which registers and sorts the relations in the shared
 * UserRelationManager and then builds the adapter. Tapping follow on a row goes to onFollow. The
 * follow reply then updates both the shared relation and the adapter row that setMyFanList
 * created.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.MyFansAdapter;
import com.zaldario.app.i.OnFollowListenser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.FollowUserReq;
import com.zaldario.protocol.CsProtocol.GetRelationListReq;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 * 粉丝列表
 */
public class MyFansListActivity extends BaseActivity implements
		OnFollowListenser, OnClickListener {
	private ListView mListView;
	private MyFansAdapter mFansAdapter;
	private boolean isLoadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		initView();
		getMyFansList(isLoadMore);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_info_list);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtTitle.setText(R.string.mine_fans);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mListView.setDividerHeight(0);
	}

	/**
	 * The request is sent with needFans set and needFollows cleared, for the profile's user id.
	 * Its reply arrives later, in handleCsMessage, as GET_RELATION_LIST_RESP.
	 */
	private void getMyFansList(boolean isLoadMore) {
		UserProfile user = LocalData.getUserProfile();
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_RELATION_LIST_REQ);
		GetRelationListReq.Builder getRelationListReq = reqBuilder
				.getGetRelationListReqBuilder();
		getRelationListReq.setUserId(user.getUserId());
		getRelationListReq.setNeedFans(true);
		getRelationListReq.setNeedFollows(false);
		sendMessage(reqBuilder);
	}

	private void setMyFanList(CsMessage resp) {
		if (!resp.hasGetRelationListResp()) {
			printLoadFailLog(resp);
		} else {
			// The converted list is what the adapter shows. The same raw relations are also
			// registered with UserRelationManager, so later lookups by user id in the follow code
			// can find them.
			List<LocalUserRelation> list = ClassTransFormUtil
					.registerUserLocation(resp.getGetRelationListResp()
							.getRelationList());
			UserRelationManager.getInstance().register(
					resp.getGetRelationListResp().getRelationList());
			UserRelationManager.getInstance().sortUserRelation(list, true);
			mFansAdapter = new MyFansAdapter(this, list, this);
			List<LocalUserRelation> fanList = mFansAdapter.getListData();
			if (fanList != null && fanList.size() != 0) {
				// Only the last entry is checked. If its user id is 0 it is removed from the
				// adapter's list before attaching, so three entries ending in id 0 show as two
				// rows.
				LocalUserRelation lastFan = fanList.get(fanList.size() - 1);
				if (lastFan.getUserId() == 0) {
					fanList.remove(lastFan);
				}
				mListView.setOnScrollListener(new PauseOnScrollListener(
						BlosImageLoader.getImageLoader(), true, true));
				mListView.setAdapter(mFansAdapter);
			} else {
				// A null or empty list detaches the adapter, so the list shows no rows.
				mListView.setAdapter(null);
			}
		}
	}

	@Override
	public void handleCsMessage(int fromId, int toId, CsMessage resp) {
		// The base class sees every message first. The switch then routes only the three commands
		// this screen handles, and ignores the rest.
		super.handleCsMessage(fromId, toId, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_RELATION_LIST_RESP:
			setMyFanList(resp);
			break;
		case FOLLOW_USER_RESP:
			doAddOrCancleFollowSuccess(resp);
			break;
		default:
			break;
		}
	}

	private void doClientError(CsMessage resp) {
		// The network state is checked, but both branches log the failure the same way.
		if (CommonUtil.isNetworkConnected(this) == false) {
			printLoadFailLog(resp);
		} else {
			printLoadFailLog(resp);
		}
	}

	private void doAddOrCancleFollowSuccess(CsMessage resp) {
		if (!resp.hasFollowUserResp()) {
			printLoadFailLog(resp);
		} else {
			// The reply's current follow state decides the outcome. The shared relation is changed
			// only when it is a fan whose follow flag differs from the reply. The adapter row is
			// updated by user id in every case.
			boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
			long userId = resp.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance()
					.getRelationByUserId(userId);
			if (!isFollow) {
				if (relation != null && relation.isFan()
						&& relation.isFollow()) {
					relation.setFollow(false);
				}
			} else {
				if (relation != null && relation.isFan()
						&& !relation.isFollow()) {
					relation.setFollow(true);
				}
			}
			mFansAdapter.updateItemValue(userId, isFollow);
			mFansAdapter.notifyDataSetChanged();
		}
	}

	private void addOrCancleAttention(LocalUserRelation relation) {
		CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
		FollowUserReq.Builder followUserBuilder = reqBuilder
				.getFollowUserReqBuilder();
		// Clearing the builder makes the request start with no fields set before the user id is
		// added.
		followUserBuilder.clear();
		followUserBuilder.setUserId(relation.getUserId());
		LocalUserRelation localRelation = UserRelationManager.getInstance()
				.getRelationByUserId(relation.getUserId());
		// A non-empty remark name from the shared relation is sent along with the request.
		if (localRelation != null
				&& !TextUtils.isEmpty(localRelation.getRemarkName())) {
			followUserBuilder.setRemarkName(localRelation.getRemarkName());
		}
		// The flag sent is the opposite of the shared relation's follow state. A followed user
		// gets false, which means unfollow, and an unfollowed user gets true.
		boolean isAdd;
		if (localRelation.isFollow()) {
			isAdd = false;
		} else {
			isAdd = true;
		}
		followUserBuilder.setFollow(isAdd);
		sendMessage(reqBuilder);
	}

	/**
	 * 取消关注提示框
	 */
	private void showCancelFollowDialog(final LocalUserRelation relation) {
		final Dialog dialog = new Dialog(this,
				R.style.blos_NoFullScreenDialog);
		final View lay = initDialogView(dialog, relation);
		dialog.setContentView(lay);
		int[] wh = CommonUtil.getScreenWH(this);
		LayoutParams p = dialog.getWindow().getAttributes();
		// The dialog is 80% of the screen width, so a 1080-pixel-wide screen gives 864.
		p.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, p);
		dialog.show();
	}
	
	private View initDialogView(final Dialog dialog, final LocalUserRelation relation) {
		View lay = LayoutInflater.from(this).inflate(R.layout.cancel_follow_dialog, null);
		TextView txtSure = (TextView) lay.findViewById(R.id.btn_sure);
		TextView txtCancel = (TextView) lay.findViewById(R.id.btn_cancel);
		TextView txtContent = (TextView) lay.findViewById(R.id.txt_warning);
		// The warning names the fan who is about to be unfollowed.
		txtContent.setText("您确定要取消对\"" + relation.getUserName() + "\"的关注吗？");
		txtSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm sends the toggle request and then closes the dialog. Cancel only closes
				// it.
				addOrCancleAttention(relation);
				dialog.cancel();
			}
		});
		txtCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return lay;
	}

	@Override
	public void onFollow(LocalUserRelation relation) {
		// Only unfollowing asks for confirmation, and following sends the request at once. This
		// choice reads the row's relation, while the request itself reads the shared relation.
		if (relation.isFollow()) {
			showCancelFollowDialog(relation);
		} else {
			addOrCancleAttention(relation);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The back area finishes the activity.
		case R.id.lay_back:
			this.finish();
			break;

		default:
			break;
		}
	}
}
