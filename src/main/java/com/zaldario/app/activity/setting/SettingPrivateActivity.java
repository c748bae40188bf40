package com.zaldario.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;

/**
 * 私聊选项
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
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
