/*
 * Binds seven notification switches to boolean entries in the PREF_SETTING preferences, each
 * defaulting to true when nothing is stored. SWITCH_IDS and SWITCH_KEYS are parallel arrays: index
 * i pairs a view id with its key. The static bindSwitch is also used by SettingCommonActivity and
 * SettingPrivateActivity. Only the back area has a click listener, and it finishes the screen.
 */
package com.zaldario.app.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.util.ZaldarioConstants;

/**
 * 新消息提醒：各开关保存在"setting"中，默认打开
 */
public class NewMsgNotifyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The order must match SWITCH_KEYS. For example, index 2 pairs check_msg_shake with
	 * SP_NOTIFY_SHAKE. The loop runs over SWITCH_IDS.length, so each new switch needs an entry at
	 * the same index in both arrays.
	 */
	private static final int[] SWITCH_IDS = { R.id.check_new_msg, R.id.check_msg_sound, R.id.check_msg_shake,
			R.id.check_comment_me, R.id.check_like_me, R.id.check_follow_me, R.id.check_comment_play };
	private static final String[] SWITCH_KEYS = { ZaldarioConstants.SP_NOTIFY_NEW_MSG,
			ZaldarioConstants.SP_NOTIFY_SOUND, ZaldarioConstants.SP_NOTIFY_SHAKE, ZaldarioConstants.SP_NOTIFY_COMMENT,
			ZaldarioConstants.SP_NOTIFY_LIKE, ZaldarioConstants.SP_NOTIFY_FOLLOW,
			ZaldarioConstants.SP_NOTIFY_PLAY_COMMENT };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_new_message);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting_msg_notify);
		mViewBack.setOnClickListener(this);
		for (int i = 0; i < SWITCH_IDS.length; i++) {
			bindSwitch(this, (CompoundButton) findViewById(SWITCH_IDS[i]), SWITCH_KEYS[i], true);
		}
	}

	/** 开关显示"setting"中key的值（没有时为defValue），切换时保存 */
	static void bindSwitch(Context context, CompoundButton box, final String key, boolean defValue) {
		final SharedPreferences pref = context.getSharedPreferences(ZaldarioConstants.PREF_SETTING,
				Context.MODE_PRIVATE);
		// The stored value is shown before the listener is attached, so displaying it does not
		// write it back.
		box.setChecked(pref.getBoolean(key, defValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle is committed synchronously, so the stored value always follows the
				// switch.
				pref.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back area registers this listener, so any click here closes the screen.
		finish();
	}
}
