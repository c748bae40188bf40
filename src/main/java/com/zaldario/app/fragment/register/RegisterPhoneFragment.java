/*
 * Collects a mobile number and checks it with FieldValidator on every text change: a valid number
 * hides the hint, shows the commit button and hides the keyboard, while an invalid one does the
 * reverse. Commit starts the Baidu location service if it is not already running, stores the
 * trimmed number in the activity bundle under "regPhone" and opens the verification-code step. The
 * keyboard is forced open each time the fragment resumes.
 */
package com.zaldario.app.fragment.register;

import android.app.Activity;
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
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.LogUtil;

public class RegisterPhoneFragment extends BaseFragment {
	private EditText mEditPhone;
	private TextView mTxtMsgHint;
	private Button mBtnCommit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.reg_input_phone_number, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mEditPhone = (EditText) view.findViewById(R.id.edt_phone_number);
		mTxtMsgHint = (TextView) view.findViewById(R.id.msg_hint);
		mBtnCommit = (Button) view.findViewById(R.id.phone_commit);

		mEditPhone.requestFocus();
		mEditPhone.addTextChangedListener(new DefaultTextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Validation runs on the untrimmed text, while nextStep stores the trimmed text.
				if (isValidPhoneNum()) {
					mTxtMsgHint.setVisibility(View.GONE);
					mBtnCommit.setVisibility(View.VISIBLE);
					// Focus is cleared before hiding the keyboard so the field does not keep input
					// focus once the number is accepted.
					mEditPhone.clearFocus();
					showOrHideKeyBoard(false);
				} else {
					mTxtMsgHint.setVisibility(View.VISIBLE);
					mBtnCommit.setVisibility(View.GONE);
				}
			}
		});
		
		mBtnCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The service is started only when not already running; the start call is given a
				// null argument.
				if (!BaiduLocationUtil.isRunning()) {
					LogUtil.d("RegisterPhoneFragment", "start baidu location service");
		            BaiduLocationUtil.startLocationService(null);
				} else {
					LogUtil.d("RegisterPhoneFragment", "skip start baidu location service");
				}
				nextStep();
			}
		});
	}

	private void showOrHideKeyBoard(boolean show) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(mEditPhone, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(mEditPhone.getWindowToken(), 0);
		}
	}

	private void nextStep() {
		// Trimmed here even though isValidPhoneNum checked the raw text.
		String phone = mEditPhone.getText().toString().trim();
		mActivity.getmBundle().putString("regPhone", phone);
		mActivity.createFragment(RegisterActivity.RegisterStep.STEP_INPUT_VCODE.getValue(), null);
		// The keyboard is hidden after the next step is requested, so it does not stay up over the
		// verification-code screen.
		showOrHideKeyBoard(false);
	}
	
	private boolean isValidPhoneNum() {
		String phone = mEditPhone.getText().toString();
		return FieldValidator.isValidMobileNumber(phone);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from a later step, and uses SHOW_FORCED.
		showOrHideKeyBoard(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
