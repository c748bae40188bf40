/*
 * Lists the user's friends from UserRelationManager's relation map. Choosing one builds a
 * RongIMClient.UserInfo whose id carries a "_dev" or "_idc" suffix, chosen by
 * PackageUtil.CHAT_DEV. That info is cached both in the database, under the logged-in user's id,
 * and in InitDataUtil. It then opens ConversationActivity with the info and finishes.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.SelectFriendAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.app.util.UserRelationManager;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectFriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private ListView mListView;
	private SelectFriendAdapter mAdapter;
	/**
	 * -1 means no friend chosen; the txt_right branch refuses to proceed in that case.
	 */
	private int selectPos=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friend_layout);
		initView();
	}

	private void initView(){
		mTxtTitle = (TextView)findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText("选择好友");
		mViewBack.setOnClickListener(this);
		mAdapter=new SelectFriendAdapter(this,getInitData());
		mListView=(ListView)findViewById(R.id.friend_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	private List<LocalUserRelation> getInitData(){
		// Copies the map values into a new list; their order follows the map's key iteration
		// order.
		Map<Long,LocalUserRelation>  map=UserRelationManager.getInstance().getRelationMap();
		List<LocalUserRelation> friends=new ArrayList<LocalUserRelation>();
		for(Long key:map.keySet()){
			LocalUserRelation relation=map.get(key);
			friends.add(relation);
		}
		return friends;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lay_back:
			finish();
			break;
		case R.id.txt_right:
			if(selectPos != -1){
				
				LocalUserRelation relation=(LocalUserRelation) mAdapter.getItem(selectPos);
				String userId=String.valueOf(relation.getUserId());
				String saveId;
				// For example, user id 42 becomes "42_dev" when CHAT_DEV is true, otherwise
				// "42_idc".
				if(PackageUtil.CHAT_DEV){
					saveId=userId+"_dev";
				}else{
					saveId=userId+"_idc";
				}
				RongIMClient.UserInfo userInfo=new RongIMClient.UserInfo(saveId, relation.getUserName(), relation.getHeadPicUrl());
				// The cache entry is stored against the current user's id, so cached chat partners
				// are kept per account.
				DBAccesser.getInstance(this).cacheChatUserInfo(userInfo, LocalData.getUserProfile().getUserId());
				InitDataUtil.getInstance(this).addChatUserInfo(saveId, userInfo);
				Intent intent=new Intent(this,ConversationActivity.class);
				intent.putExtra("userInfo", userInfo);
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(this, "您还没有选择聊天对象", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The selection is recorded and highlighted, but a tap also opens the conversation and
		// finishes at once, repeating the txt_right steps.
		selectPos=position;
		mAdapter.changeSelectPos(position);
		LocalUserRelation relation=(LocalUserRelation) mAdapter.getItem(selectPos);
		String userId=String.valueOf(relation.getUserId());
		String saveId;
		if(PackageUtil.CHAT_DEV){
			saveId=userId+"_dev";
		}else{
			saveId=userId+"_idc";
		}
		RongIMClient.UserInfo userInfo=new RongIMClient.UserInfo(saveId, relation.getUserName(), relation.getHeadPicUrl());
		DBAccesser.getInstance(this).cacheChatUserInfo(userInfo, LocalData.getUserProfile().getUserId());
		InitDataUtil.getInstance(this).addChatUserInfo(saveId, userInfo);
		Intent intent=new Intent(this,ConversationActivity.class);
		intent.putExtra("userInfo", userInfo);
		startActivity(intent);
		finish();
	}
	
}
