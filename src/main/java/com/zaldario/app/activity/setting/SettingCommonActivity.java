package com.zaldario.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.async.BlosImageLoader;

/**
 * 常规选项：清除图片的内存和磁盘缓存
 */
public class SettingCommonActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_general);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting_common);
		mViewBack.setOnClickListener(this);
		findViewById(R.id.lay_del).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_del:
			BlosImageLoader.clearMemory();
			BlosImageLoader.clearDiscCache();
			Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
			break;
		default:
			finish();
			break;
		}
	}
}
