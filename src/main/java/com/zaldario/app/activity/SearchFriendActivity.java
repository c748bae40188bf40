/*
 * Lets the user search for other users by a typed key and follow or unfollow people in the
 * results. A search sends a SEARCH_USER_REQ message, either when the trimmed input reaches 11
 * characters or when Enter is released. Server replies come back through handleCsMessage, which
 * passes each one on by command. Search results rebuild the list adapter. Follow replies update
 * the shared UserRelationManager entry and refresh the rows. The adapter's follow button calls
 * back into onAddOrCancle, which sends FOLLOW_USER_REQ.
 */
package com.zaldario.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.custom.adapter.AttendAdapter;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's callback interface so each result row can ask this screen to send a
 * follow or unfollow request.
 */
public class SearchFriendActivity  extends BaseActivity implements
		View.OnClickListener, AttendAdapter.AddOrCancleFollow {

	private ListView mListView;

	private EditText mEdtSearch;
	private View mViewDel;
	/**
	 * Created anew for every search result, and refreshed by doFollowSuccess after a follow reply.
	 */
	private AttendAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend_layout);
		initView();
	}

	private void initView(){
		mListView = (ListView) findViewById(R.id.search_result_list);
		mEdtSearch = (EditText)findViewById(R.id.edt_search);
		mViewDel = findViewById(R.id.lay_del);
		mTxtTitle = (TextView)findViewById(R.id.txt_title);
		mTxtTitle.setText("搜索朋友");
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mViewDel.setOnClickListener(this);
		// The clear button starts hidden and is shown only while the box has text.
		mViewDel.setVisibility(View.GONE);

		mEdtSearch.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int idx, int before,
									  int count) {
				if (!TextUtils.isEmpty(s))
					mViewDel.setVisibility(View.VISIBLE);
				else
					mViewDel.setVisibility(View.GONE);

				//输入满11位号码时，直接提交
				String phone = mEdtSearch.getText().toString().trim();
				// The search fires as soon as the trimmed text is exactly 11 characters long.
				// Typing a twelfth character does not fire again, but deleting back down to 11
				// does.
				if (phone.length() == 11){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden and the search sent only while the input method is
					// active.
					if (imm.isActive()) {
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
						imm.hideSoftInputFromWindow(mViewDel.getApplicationWindowToken(),0);
						gotoSearch(phone);
					}
				}
			}
		});
		mEdtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release triggers the search, so one press sends one request; the
				// key-down event is returned as not handled.
				if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
						gotoSearch(mEdtSearch.getText().toString().trim());
						// Disabled until a SEARCH_USER_RESP reaches setListView, which turns it
						// back on.
						mEdtSearch.setEnabled(false);
					}
					return true;
				}
				return false;
			}
		});
	}

	private void gotoSearch(String key){
		CsProtocol.CsMessage.Builder msgBuilder = newCsMessageBuilder(CsProtocol.Command.SEARCH_USER_REQ);
		CsProtocol.SearchUserReq.Builder newsBuilder = msgBuilder.getSearchUserReqBuilder();
		// The raw trimmed text is sent as the search key, with no format check here.
		newsBuilder.setOpts(key);
		sendMessage(msgBuilder);
	}

	private void setListView(CsProtocol.CsMessage resp){
		// Re-enabled first, so a failed response also unlocks the box.
		mEdtSearch.setEnabled(true);
		if (!resp.hasSearchUserResp()){
			printLoadFailLog(resp);
		} else {
			List<LocalGeneral> list = ClassTransFormUtil.registerGeneralList(resp.getSearchUserResp().getUserList());
			// A null conversion result becomes an empty list, so the new adapter shows no rows in
			// place of the old results.
			if (list == null)
				list = new ArrayList<>();
			LogUtil.d("result list size:" + list.size());
			mAdapter = new AttendAdapter(this,list,this);
			mListView.setAdapter(mAdapter);
		}
	}





	@Override
	public void handleCsMessage(int serviceIndex, int reqId, CsProtocol.CsMessage msg) {
		// The base class sees every message first; commands not listed below are ignored here.
		super.handleCsMessage(serviceIndex,reqId,msg);
		CsProtocol.Command command = msg.getCmd();
		switch (command){
			case SEARCH_USER_RESP:
				setListView(msg);
				break;
			case CLIENT_ERROR:
				doClientError(msg);
				break;
			case FOLLOW_USER_RESP:
				doFollowSuccess(msg);
				break;
		}
	}

	private void doClientError(CsProtocol.CsMessage serverMsg){
		boolean isNetworkConnected = CommonUtil.isNetworkConnected(this);
		if (!isNetworkConnected) {
			printLoadFailLog(serverMsg);
		} else {
			printLoadFailLog(serverMsg);
		}
	}

	private boolean isValidPhoneNum(){
		String phone = mEdtSearch.getText().toString();
		return FieldValidator.isValidMobileNumber(phone);
	}


	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id){
			case R.id.lay_del:
				mEdtSearch.setText("");
				break;
			case R.id.lay_back:
				finish();
				break;
		}
	}

	private void doFollowSuccess(CsProtocol.CsMessage serverMsg){
		if (!serverMsg.hasFollowUserResp()){
			printLoadFailLog(serverMsg);
		} else {
			// The reply carries the follow state after the change and the user it applies to.
			boolean isFollow = serverMsg.getFollowUserResp().getCurrentFollow();
			long userId = serverMsg.getFollowUserResp().getUserId();
			LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(userId);
			// On follow, a missing relation is created as followed but not a fan. On unfollow, a
			// relation that is still a fan is kept with follow set to false; otherwise the whole
			// relation is removed from the manager.
			if (isFollow){
				//follow
				if (relation == null){
					relation = new LocalUserRelation();
					relation.setFan(false);
					relation.setFollow(true);
					relation.setUserId(userId);
					UserRelationManager.getInstance().addFollow(relation);
				} else {
					relation.setFollow(true);
				}
			} else {
				//cancle follow
				if (relation != null) {
					if (relation.isFan())
						relation.setFollow(false);
					else
						UserRelationManager.getInstance().removeRelation(userId);
				}
			}
			// Rebinds the visible rows so they show the changed follow state.
			mAdapter.notifyDataSetChanged();
		}
	}

	private void addOrCancleAttention(LocalGeneral general) {
		CsProtocol.CsMessage.Builder msgBuilder = newCsMessageBuilder(CsProtocol.Command.FOLLOW_USER_REQ);
		CsProtocol.FollowUserReq.Builder followUserReqBuilder = msgBuilder.getFollowUserReqBuilder();
		followUserReqBuilder.clear();
		followUserReqBuilder.setUserId(general.getId());
		LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(general.getId());
		// A non-empty remark name already stored for this user is sent along with the request.
		if (relation != null && !TextUtils.isEmpty(relation.getRemarkName()))
			followUserReqBuilder.setRemarkName(relation.getRemarkName());
		// Acts as a toggle: with no relation, or a relation that is not followed, the request asks
		// to follow; otherwise it asks to unfollow.
		boolean isAdd = relation == null || !relation.isFollow();
		followUserReqBuilder.setFollow(isAdd);
		sendMessage(msgBuilder);
	}

	@Override
	public void onAddOrCancle(LocalGeneral localGeneral) {
		// Called by the adapter when a row's follow button is used.
		addOrCancleAttention(localGeneral);
	}
}
