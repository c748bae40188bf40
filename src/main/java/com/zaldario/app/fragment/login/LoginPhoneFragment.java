/*
 * Collects a phone number as the first login step. Each edit re-validates the field: while the
 * number is invalid the hint shows, and once it passes the commit button replaces the hint and
 * focus and the soft keyboard are dropped. Committing stores the trimmed number in the host
 * activity's bundle under "regPhone" and asks the host to create the verification-code step. A
 * shared Timer forces the keyboard open 300 ms after each resume and is cancelled on destroy.
 */
package com.zaldario.app.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.LoginActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.util.FieldValidator;

import java.util.Timer;
import java.util.TimerTask;

public class LoginPhoneFragment extends BaseFragment {
	private EditText mEditPhone;
	private TextView mTxtMsgHint;
	private Button mBtnCommit;
	/**
	 * Shared by every onResume; cancelled and cleared in onDestroy.
	 */
	Timer timer = new Timer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.login_input_phone, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mEditPhone = (EditText)view.findViewById(R.id.edt_login_phone);
		mTxtMsgHint = (TextView)view.findViewById(R.id.login_msg_hint);
		mBtnCommit = (Button)view.findViewById(R.id.login_phone_commit);
		mEditPhone.requestFocus();
		mEditPhone.addTextChangedListener(new DefaultTextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Validation reads the raw, untrimmed text, while the commit handler stores the
				// trimmed text.
				if(isValidPhoneNum()) {
					mTxtMsgHint.setVisibility(View.GONE);
					mBtnCommit.setVisibility(View.VISIBLE);
					mEditPhone.clearFocus();
					showOrHideKeyBoard(false);
				} else {
					mTxtMsgHint.setVisibility(View.VISIBLE);
					mBtnCommit.setVisibility(View.GONE);
				}
			}
			
		});
		mBtnCommit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone = mEditPhone.getText().toString().trim();
				// The number travels through the host's shared bundle; createFragment itself
				// receives null arguments.
				mActivity.getmBundle().putString("regPhone", phone);
				mActivity.createFragment(LoginActivity.LoginStep.LOGIN_INPUT_VCODE.getValue(), null);
			}
		});
		init();
	}
	
	private void init(){
		// Also reapplied each time the fragment is shown again; the field text is not cleared
		// here.
		mTxtMsgHint.setVisibility(View.VISIBLE);
		mBtnCommit.setVisibility(View.GONE);
	}

	private boolean isValidPhoneNum() {
		String phone = mEditPhone.getText().toString();
		return FieldValidator.isValidMobileNumber(phone);
	}
	
	private void showOrHideKeyBoard(boolean bShow){
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(bShow){
			imm.showSoftInput(mEditPhone, InputMethodManager.SHOW_FORCED);
		}else{
			imm.hideSoftInputFromWindow(mEditPhone.getWindowToken(), 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fires once, 300 ms after each resume, on the Timer's own background thread.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				//强制弹出软键盘
				showOrHideKeyBoard(true);
			}
		}, 300);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden)
			init();
	}
}
