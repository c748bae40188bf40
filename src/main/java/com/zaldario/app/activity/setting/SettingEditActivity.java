/*
 * Edits one text field of the user profile, chosen by the "set_from" extra: 3000 for the nickname,
 * 3001 for the signature, 3002 for the account. initView sets the title, a counter text and the
 * text watchers for that mode, then prefills the field from "set_key". Save starts disabled until
 * the text changes. On Save, setReturnValue takes the trimmed text and hands it back through the
 * activity result.
 */
package com.zaldario.app.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.util.FieldValidator;

public class SettingEditActivity extends BaseActivity implements
		View.OnClickListener {
	private int fromTag = 0;
	private EditText mEdtNick;
	private String fromValue = "";
	private TextView mTxtEnergy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_edit_layout);
		fromTag = getIntent().getIntExtra("set_from",
				0);
		fromValue = getIntent().getStringExtra("set_key");
		initView();
	}

	private void initView() {
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mEdtNick = (EditText) findViewById(R.id.set_edt_nick);
		mTxtEnergy = (TextView) findViewById(R.id.txt_nick_energy_value);
		mTxtRight.setText(R.string.set_save);
		mViewRight.setVisibility(View.VISIBLE);
		if(fromTag == 3000){
			mTxtTitle.setText(R.string.set_nick);
			// Only the nickname mode gets an actual LengthFilter; for 3001 and 3002 the number
			// shown does not limit input.
			mTxtEnergy.setText("8");
			mEdtNick.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					8) });
			setNickChangeListener();
		}else if(fromTag == 3001){
			mTxtTitle.setText(R.string.set_sign);
			mTxtEnergy.setText("50");
			setOtherTextWatcher();
		}else if(fromTag == 3002){
			mTxtTitle.setText(R.string.set_account);
			mTxtEnergy.setText("20");
			setOtherTextWatcher();
		}
		mEdtNick.setText(fromValue);
		Editable etext = mEdtNick.getText();  
		// Puts the cursor after the prefilled text.
		Selection.setSelection(etext, fromValue.length()); 
		// Save stays disabled until a watcher sees the text change, so an untouched value cannot
		// be saved.
		mViewRight.setEnabled(false);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
	}
	
	private void setOtherTextWatcher(){
		mEdtNick.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, spaces included, enables Save in signature and account
				// modes.
				if (!TextUtils.isEmpty(s.toString())) {
					mViewRight.setEnabled(true);
				} else {
					mViewRight.setEnabled(false);
				}
			}
		});
	}

	private void setNickChangeListener() {
		mEdtNick.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String editable = mEdtNick.getText().toString();
				// 过滤昵称中的不可见字符
				String str = FieldValidator.replaceUnInvisibleChar(editable);
				// Calling setText fires this watcher again; the second pass finds nothing to
				// strip, so it stops after one rewrite.
				if (!editable.equals(str)) {
					mEdtNick.setText(str);
					mEdtNick.setSelection(str.length());// 设置光标在最后
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Unlike the other modes, a nickname made only of spaces keeps Save disabled.
				if (!TextUtils.isEmpty(s.toString().trim())) {
					mViewRight.setEnabled(true);
				} else {
					mViewRight.setEnabled(false);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			saveEdit();
			break;
		default:
			break;
		}
	}
	
	private void saveEdit() {
		setReturnValue();
	}
	
	private void setReturnValue(){
		Intent intent = new Intent();
		// Nickname and signature are written to the user record and returned as "regNick" and
		// "regSign"; the account is only returned as "regAccount". Any other tag returns RESULT_OK
		// with no extras.
		switch (fromTag) {
			case 3000:
				DBAccesser.getInstance(this).updateUsreInfo("nick", mEdtNick.getText().toString().trim());
				intent.putExtra("regNick",
						mEdtNick.getText().toString().trim());
				break;
			case 3001:
				DBAccesser.getInstance(this).updateUsreInfo("sign", mEdtNick.getText().toString().trim());
				intent.putExtra("regSign",
						mEdtNick.getText().toString().trim());
				break;
			case 3002:
				intent.putExtra("regAccount",
						mEdtNick.getText().toString().trim());
				break;
			default:
				break;
			}
			setResult(RESULT_OK, intent);
			finish();
	}
}
