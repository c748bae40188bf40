/*
 * Shows a created topic passed as the "topicDetail" extra and offers to enter it or share it.
 * initData fills the name, description and holder nickname, which it reads from the database by
 * the current user id. The first picture URL, when present, becomes both the share image and the
 * image shown in mImgHolder. The share button sends mShareContent to ShareToFriendActivity.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.ShareContent;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.IntentUtil;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class PostTopicSuccessActivity extends BaseActivity implements View.OnClickListener{
	private TextView mTxtTopicName;
	private TextView mTxtTopicHolder;
	private ImageView mImgHolder;
	private TextView mTxtTopicIntro;
	private Button mBtnEnter;
	private View mViewShare;
	private LocalTopicDetail mTopicDetail;
	private ShareContent mShareContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_topic_suc_layout);
		
		initView();
		initData();
	}
	
	private void initData(){
		// Assumes the extra is present; the later calls on mTopicDetail would throw without it.
		mTopicDetail=(LocalTopicDetail)getIntent().getSerializableExtra("topicDetail");
		mTxtTopicName.setText(mTopicDetail.getTopicName());
		mTxtTopicIntro.setText(mTopicDetail.getTopicDesc());
		mShareContent=new ShareContent();
		
		mShareContent.setName(mTopicDetail.getTopicName());
		mShareContent.setContent(mTopicDetail.getTopicDesc());
		/**
		 * 传递用户的分享图
		 */
		List<String> pics = mTopicDetail.getPicUrl();
		if (pics != null && pics.size() > 0) {
			// The share image is built from the first URL even if it is empty; the display below
			// skips empty URLs.
			mShareContent.setPic(new UMImage(PostTopicSuccessActivity.this,pics.get(0)));
		}
		
		
		String userId = String.valueOf(LocalData.getUserProfile().getUserId());
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(userId);
		
		mTxtTopicHolder.setText(userInfo.getNick());
		// The placeholder stays when there is no usable picture URL.
		mImgHolder.setImageResource(R.drawable.icon_head_no_img);
		if (pics != null && pics.size() > 0 && !TextUtils.isEmpty(pics.get(0))) {
			BlosImageLoader.getImageLoader().displayImage(pics.get(0) , mImgHolder);
		}
	}
	
	private void initView(){
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		
		mTxtTitle.setText("创建成功");
		mViewBack.setOnClickListener(this);
		mTxtTopicName=(TextView)findViewById(R.id.topic_name);
		mTxtTopicHolder=(TextView)findViewById(R.id.topic_holder);
		mImgHolder=(ImageView)findViewById(R.id.topic_icon);
		mTxtTopicIntro=(TextView)findViewById(R.id.topic_intro);
		mBtnEnter=(Button)findViewById(R.id.btn_enter_topic);
		mViewShare=findViewById(R.id.btn_share_friends);
		mViewShare.setOnClickListener(this);
		mBtnEnter.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_enter_topic:
			// The topic list is opened and this screen finished only when a topic was loaded.
			if(mTopicDetail!=null){
				IntentUtil.gotoTopicListActivity(this, mTopicDetail);
				finish();
			}
			break;
		case R.id.lay_back:
			finish();
			break;
		case R.id.btn_share_friends:
			Intent intent=new Intent(this,ShareToFriendActivity.class);
			// Passes the share content under the "set_key" extra.
			intent.putExtra("set_key", mShareContent);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
