/*
 * Drives a two-step mobile registration screen. In the first step the user enters a mobile number
 * and a matching password pair and asks for an SMS code. In the second step the user types that
 * code and submits it. Both requests go out through sendMessage as CsMessage builders, and replies
 * arrive in handleCsMessage, which either stores the returned user id and session key or switches
 * the form back to the step that needs correcting. showViewInputMobileNumber and
 * showViewInputVerifycode toggle which controls are enabled or visible. GetVerifycodeCounter,
 * rescheduled through the activity's simple timer, counts down before another code request is
 * allowed, and mCounter is shared by the click handler, the counter, the view switchers and
 * onDestroy.
 */
package com.zaldario.app.fragment.register;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.MachineUtil;
import com.zaldario.protocol.CsProtocol.AccountType;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GetVerifycodeReq;
import com.zaldario.protocol.CsProtocol.RegisterVerifyReq;
import com.zaldario.util.CryptUtil;

public class RegisterMobileFragment extends BaseFragment {
	private static final String TAG = RegisterMobileFragment.class.getCanonicalName();
	/**
	 * Seconds the countdown starts from before the get-code button is enabled again.
	 */
	private static final int DEFAULT_GET_VERIFYCODE_COUNTER = 60;
	
	/**
	 * The countdown currently scheduled, or null when none runs; the view switcher, onDestroy and
	 * the counter's final run clear it, so a later removeSimpleTimer only targets a live timer.
	 */
	protected GetVerifycodeCounter mCounter;

	private Button mGetVerifycodeButton;
	private EditText mMobileEdit, mPasswordEdit, mPasswordEdit2, mVerifycodeEdit;
	private View mSubmitVerifycodeButton;

	public RegisterMobileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_register_mobile_number,
				container, false);

		mPasswordEdit = (EditText) rootView.findViewById(R.id.edit_password);
		mPasswordEdit2 = (EditText) rootView.findViewById(R.id.edit_password2);
		mMobileEdit = (EditText) rootView.findViewById(R.id.edit_mobile_number);
		mGetVerifycodeButton = (Button) rootView.findViewById(R.id.button_get_verifycode);
		mVerifycodeEdit = (EditText) rootView.findViewById(R.id.edit_verifycode);
		mSubmitVerifycodeButton = rootView.findViewById(R.id.button_submit_verifycode);
		
		// Starts in the first step, with the get-code button disabled until the watcher below sees
		// valid input.
		showViewInputMobileNumber(rootView);

		// One watcher is shared by all three account fields, so editing any of them re-runs the
		// full check of number, password and confirmation.
		TextWatcher watcher = new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isAccountValid()) {
					mGetVerifycodeButton.setEnabled(true);
				} else {
					mGetVerifycodeButton.setEnabled(false);
				}
			}
		};

        mMobileEdit.addTextChangedListener(watcher);
        mPasswordEdit.addTextChangedListener(watcher);
        mPasswordEdit2.addTextChangedListener(watcher);
        
        mGetVerifycodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView viewEditMobileNumber = (TextView) getView().findViewById(R.id.edit_mobile_number);
				final String mobileNumber = viewEditMobileNumber.getText().toString();
				
				CsMessage.Builder csMessage = CsMessage.newBuilder();
				csMessage.setCmd(Command.GET_VERIFYCODE_REQ);
				GetVerifycodeReq.Builder request = csMessage.getGetVerifycodeReqBuilder();
				// The typed digits are sent with a "+86-" prefix, so input NNN goes out as
				// +86-NNN; the same prefix is used again on submit.
				request.setAccount("+86-" + mobileNumber).setType(AccountType.ACCOUNT_MOBILE).setMachineKey(MachineUtil.getMachineKey());
				
				// The view switches right after sending, without waiting for the reply; a
				// GET_VERIFYCODE_RESP carrying ERR_RECORD_EXIST later switches it back.
				sendMessage(csMessage);
				
				showViewInputVerifycode(getView());
				mCounter = new GetVerifycodeCounter();
				// Zero delay makes the first run show the full count at once instead of an
				// unchanged label for one second.
				mActivity.addSimpleTimer(mCounter, 0);
			}
        });
        
		mVerifycodeEdit.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Submit is enabled only while the code field passes validation.
				if (FieldValidator.isValidVerifycode(s.toString())) {
					mSubmitVerifycodeButton.setEnabled(true);
				} else {
					mSubmitVerifycodeButton.setEnabled(false);
				}
			}
		});
        
        mSubmitVerifycodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling submit at once stops a second tap from sending a duplicate request
				// while the reply is pending.
				v.setEnabled(false);
				
				final String mobileNumber = mMobileEdit.getText().toString();
				final String verifycode = mVerifycodeEdit.getText().toString();

				CsMessage.Builder csMessage = CsMessage.newBuilder();
				csMessage.setCmd(Command.REGISTER_VERIFY_REQ);
				RegisterVerifyReq.Builder req = csMessage.getRegisterVerifyReqBuilder();
				req.setAccount("+86-" + mobileNumber).setVerifycode(verifycode)
					.setType(AccountType.ACCOUNT_MOBILE)
					.setPassword(CryptUtil.md5(mPasswordEdit.getText().toString().getBytes()));
				BDLocation location = BaiduLocationUtil.getLastKnownLocation();
				// The cast truncates toward zero, so a latitude of 39.91234 becomes 399123 and
				// digits past the fourth decimal are lost.
				if (location != null) {
				    // coordinates are sent as integers scaled by 10000
				    req.setLatitude((int) (location.getLatitude() * 10000.0))
				       .setLongitude((int) (location.getLongitude() * 10000.0))
				       .setCityName(location.getCity())
				       .setAddress(location.getAddrStr());
				} else {
                    // Without a last known location the fields are still filled, with zeros and
                    // empty strings.
                    req.setLatitude(0)
                       .setLongitude(0)
                       .setCityName("")
                       .setAddress("");				    
				}
				// Device details are added whether or not a location was found.
				req.setMachineKey(MachineUtil.getMachineKey())
				   .setOsName(MachineUtil.getOSName())
				   .setMachineName(MachineUtil.getMobileModel())
				   .setWidth(MachineUtil.getScreenWidth())
				   .setHeight(MachineUtil.getScreenHeight());
				sendMessage(csMessage);
			}
		});
        
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Removes a pending countdown so it cannot run against a destroyed fragment.
		if (mCounter != null) {
			mActivity.removeSimpleTimer(mCounter);
		}
		mCounter = null;
		
		super.onDestroy();
	}
	
	@Override
	public void handleCsMessage(int type, int errorCode, CsMessage resp) {
		super.handleCsMessage(type, errorCode, resp);
		
        // Replies that arrive while the fragment isn't visible are logged and dropped, so no view
        // is touched.
        if (! isVisible()) {
        	LogUtil.d(TAG, "received " + resp.getCmd() + " msg when fragment invisible.");
            return;
        }

        View rootView = getView();
        switch (resp.getCmd()) {
        case GET_VERIFYCODE_RESP:
        	// Only an already-registered number is handled here: the form returns to step one and
        	// the error shows on the number field. Any other result is just logged, leaving the
        	// code step in place.
        	if (ErrorCode.ERR_RECORD_EXIST == resp.getCommonResp().getResult()) {
        		showViewInputMobileNumber(rootView);
        		TextView viewEditMobileNumber = (TextView) rootView.findViewById(R.id.edit_mobile_number);
        		viewEditMobileNumber.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
        	} else {
        		LogUtil.e("Get " + resp.getCmd() + " result " + resp.getCommonResp().getResult());
        	}
        	break;
        case REGISTER_VERIFY_RESP:
        	// On success a new profile with the returned user id and session key is stored; no
        	// view is changed here.
        	if (ErrorCode.SUCCEED == resp.getCommonResp().getResult()) {
        		UserProfile profile = new UserProfile();
    			profile.setUserId(resp.getUserId());
    			profile.setSkey(resp.getSessionKey());
				LocalData.setUserProfile(profile);
        	} else {
        		// Any failure clears the typed code first.
        		TextView viewEditVerifycode = (TextView) rootView.findViewById(R.id.edit_verifycode);
        		viewEditVerifycode.setText("");
        		if (ErrorCode.ERR_RECORD_EXIST == resp.getCommonResp().getResult()) {
        			showViewInputMobileNumber(rootView);
        			TextView viewEditMobileNumber = (TextView) rootView.findViewById(R.id.edit_mobile_number);
        			viewEditMobileNumber.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
        		} else {
        			LogUtil.d(TAG, "Get " + resp.getCmd() + " result " + resp.getCommonResp().getResult());
        			// Other errors return to the code step, which clears and enables the code
        			// field and disables submit; the error is then set on the code field so the
        			// user can type a new code.
        			showViewInputVerifycode(rootView);
        			viewEditVerifycode.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
        		}
        	}
        	break;
        default:
        	break;
        }
	}

	/**
	 * Needs a valid number, a valid password, and a confirmation that equals it exactly, case
	 * included.
	 */
	private boolean isAccountValid() {
		return FieldValidator.isValidMobileNumber(mMobileEdit.getText().toString())
				&& FieldValidator.isValidPassword(mPasswordEdit.getText().toString())
				&& mPasswordEdit.getText().toString()
						.equals(mPasswordEdit2.getText().toString());
	}

	/**
	 * Returns to step one: re-enables the account fields, hides the code controls, restores the
	 * button label and removes any running countdown so it cannot overwrite that label.
	 */
	private void showViewInputMobileNumber(View rootView) {
		mMobileEdit.setEnabled(true);
		mMobileEdit.requestFocus();
		mPasswordEdit.setEnabled(true);
		mPasswordEdit2.setEnabled(true);
		// The button stays disabled until the shared watcher fires on the next edit, even if the
		// fields are still valid.
		mGetVerifycodeButton.setEnabled(false);
		mGetVerifycodeButton.setText(getString(R.string.button_get_verifycode));
		rootView.findViewById(R.id.text_notice_short_message).setVisibility(View.VISIBLE);
		mVerifycodeEdit.setVisibility(View.GONE);
		mSubmitVerifycodeButton.setVisibility(View.GONE);
		if (mCounter != null) {
			mActivity.removeSimpleTimer(mCounter);
			mCounter = null;
		}
	}
	
	/**
	 * Locks the account fields so the number cannot change while the code is entered; the get-code
	 * button is left to the countdown.
	 */
	private void showViewInputVerifycode(View rootView) {
		mMobileEdit.setEnabled(false);
		mPasswordEdit.setEnabled(false);
		mPasswordEdit2.setEnabled(false);
		mGetVerifycodeButton.setEnabled(false);
		rootView.findViewById(R.id.text_notice_short_message).setVisibility(View.GONE);
		// Clearing the text makes the code watcher disable submit; the explicit call below keeps
		// it disabled either way.
		mVerifycodeEdit.setText("");
		mVerifycodeEdit.setVisibility(View.VISIBLE);
        mVerifycodeEdit.setEnabled(true);
        mVerifycodeEdit.setError(null);
		mSubmitVerifycodeButton.setVisibility(View.VISIBLE);
		mSubmitVerifycodeButton.setEnabled(false);
	}
	
	/**
	 * Self-rescheduling countdown: each run updates the button label and posts itself again one
	 * second later until the count reaches zero.
	 */
	private class GetVerifycodeCounter implements Runnable {
		int m_leftSeconds = DEFAULT_GET_VERIFYCODE_COUNTER;

		@Override
		public void run() {
	        // While invisible the run returns without rescheduling, so the countdown stops and
	        // mCounter keeps pointing at it.
	        if (! isVisible()) {
	        	LogUtil.d(TAG, "skip timer GetVerifycodeCounter when fragment invisible.");
	            return;
	        }
	        View rootView = getView();
	        if (rootView == null) {
	        	mCounter = null;
	        } else {
	        	TextView viewButtonGetVerifycode = (TextView) rootView.findViewById(R.id.button_get_verifycode);
	        	// Trace: starting at 60, runs show 60, 59, down to 1 a second apart. The 61st run
	        	// sees 0, restores the label and enables the button and the number field, but not
	        	// the password fields.
	        	if (m_leftSeconds > 0) {
	        		String formatString = getString(R.string.button_get_verifycode_again);
	        		String text = String.format(formatString, m_leftSeconds);
	        		viewButtonGetVerifycode.setText(text);
	        		mActivity.addSimpleTimer(this, 1000L);
	        	} else {
	        		String text = getString(R.string.button_get_verifycode);
	        		viewButtonGetVerifycode.setText(text);
	        		viewButtonGetVerifycode.setEnabled(true);
	        		rootView.findViewById(R.id.edit_mobile_number).setEnabled(true);
	        		mCounter = null;
	        	}
	        	// Decrementing after the check means each label shows the value before decrement;
	        	// after the final run it reaches -1 but nothing reschedules it.
	        	m_leftSeconds--;
	        }
			
		}
		
	}
	
}
