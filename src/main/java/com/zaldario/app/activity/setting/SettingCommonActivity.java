/*
 * Settings screen with one switch and one action. The sound-off switch reuses
 * NewMsgNotifyActivity.bindSwitch with the key SP_SOUND_OFF and a default of false, so it starts
 * unchecked until the user turns it on. Tapping lay_del clears BlosImageLoader's memory and disc
 * caches and shows a toast. The back area is the only other view with this listener, and it closes
 * the screen.
 */
package com.zaldario.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.util.ZaldarioConstants;

/**
 * 常规选项：关闭声音（新消息提醒不响铃），清除图片的内存和磁盘缓存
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
		// bindSwitch takes any CompoundButton, so the CheckBox cast fits.
		NewMsgNotifyActivity.bindSwitch(this, (CheckBox) findViewById(R.id.check_sound_off),
				ZaldarioConstants.SP_SOUND_OFF, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_del:
			// Both caches are cleared in turn and the screen stays open.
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
