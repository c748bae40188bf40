/*
 * Single option screen: the radio_only_follow view is bound through
 * NewMsgNotifyActivity.bindSwitch to SP_CHAT_ONLY_FOLLOW, defaulting to false, so it is stored and
 * restored like the notification switches. The back area finishes the screen.
 */
package com.zaldario.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.util.ZaldarioConstants;

/**
 * 私聊选项：谁可以私聊我（仅我关注的人时，其他人的私聊消息不提醒）
 */
public class SettingPrivateActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_private_layout);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting_private);
		mViewBack.setOnClickListener(this);
		// The radio view is cast to CompoundButton so that bindSwitch can drive it.
		NewMsgNotifyActivity.bindSwitch(this, (CompoundButton) findViewById(R.id.radio_only_follow),
				ZaldarioConstants.SP_CHAT_ONLY_FOLLOW, false);
	}

	@Override
	public void onClick(View v) {
		// Only the back area registers this listener.
		finish();
	}
}
