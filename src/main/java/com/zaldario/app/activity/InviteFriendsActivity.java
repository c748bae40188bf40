/*
 * Reuses the post-success screen of PostTopicSuccessActivity. When the screen is not opened right
 * after creation, it changes the title, fills in the topic owner's name, and hides the enter
 * button.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalTopicDetail;

/**
 * 邀请好友加入团子：刚创建（justCreate）时就是创建成功页；从团子页进入时标题为邀请好友，
 * 显示团子的圈主，不再显示"进入团子"。
 */
public class InviteFriendsActivity extends PostTopicSuccessActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra("justCreate", false)) {
			// The "topicDetail" extra must be present whenever "justCreate" is false or missing,
			// because the owner lookup below dereferences it.
			LocalTopicDetail topic = (LocalTopicDetail) getIntent().getSerializableExtra("topicDetail");
			mTxtTitle.setText("邀请好友");
			((TextView) findViewById(R.id.topic_holder)).setText(topic.getOwnerUser().getName());
			findViewById(R.id.btn_enter_topic).setVisibility(View.GONE);
		}
	}
}
