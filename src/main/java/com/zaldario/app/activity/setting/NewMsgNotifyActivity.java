package com.zaldario.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;

/**
 * 新消息提醒
 */
public class NewMsgNotifyActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_new_message);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting_msg_notify);
		mViewBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
